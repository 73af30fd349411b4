/*
 * Draws a scrolling red trace of the accelerometer magnitude on a surface. onSensorChanged stores
 * 5 times the magnitude of the acceleration vector in _y. Each onDraw call joins the previous
 * point to the current one and moves x right by half a pixel. A GraphingThread is built from the
 * holder and this view; surfaceCreated starts it along with the sensor listener, and
 * surfaceDestroyed stops and joins it.
 */
package cs.fsu.iFall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class GraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener{

	private GraphingThread _thread;
	private Sensor accSensor;
	private SensorManager mySManager;
	private List<Sensor> sensors;
	
	SharedPreferences sp;
	
	private Paint paint = new Paint();
	
	private float _x = 0;
	private float prevX = 0;
	private float _y = 0;
	private float prevY = 0;
	
	private boolean cleanCanvas = true;
	
	public GraphSurfaceView(Context context) {
		super(context);
		init();
	}
	
	public GraphSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GraphSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		getHolder().addCallback(this);
		
		_thread = new GraphingThread(getHolder(), this);
		mySManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		sensors = mySManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if( sensors.size() > 0) {
			// accSensor stays null when the device reports no accelerometer.
			accSensor = sensors.get(0);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		//Clear the board on the first draw
		if(cleanCanvas){
			canvas.drawColor(Color.BLACK);
			cleanCanvas = false;
		}
		
		//Wrap around and clear once the line reaches the right edge
		if( _x > getWidth() ) {
			_x = 0;
			prevX = 0;
			cleanCanvas = true;
			canvas.drawColor(Color.BLACK);
			
		}
		paint.setColor(Color.RED);
		
		// Y is measured up from the bottom edge, so a larger magnitude draws higher; at rest, near
		// 9.81 m/s², _y is about 49 pixels.
		canvas.drawLine(prevX, getHeight() - prevY, _x, getHeight() - _y, paint);
		
		prevX = _x;
		prevY = _y;
		 _x += 0.5;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// A fresh thread is made here because a Java Thread can only be started once; the one
		// built in init is replaced before it runs.
		_thread = new GraphingThread(getHolder(), this);
	    _thread.setRunning(true);
	    _thread.start();
	    mySManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_UI);
	    
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
	    _thread.setRunning(false);
	    mySManager.unregisterListener(this);
	    // join is retried after each interrupt, so this method does not return while the thread is
	    // still alive.
	    while (retry) {
	      try {
	    	  //Wait for the thread to finish up other tasks
	        _thread.join();
	        retry = false;
	      } catch (InterruptedException e) {
	        // we will try it again and again...
	      }     
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		float x = sensorEvent.values[0];
		float y = sensorEvent.values[1];
		float z = sensorEvent.values[2];
		
		Force(x, y, z);
	}
	
	public void Force(float x, float y, float z) {
		_y = (float)(5 * Math.sqrt(x * x + y * y + z * z));
	}
}
