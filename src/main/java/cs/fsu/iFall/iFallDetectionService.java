/*
 * Runs fall detection as a background service: the magnitude of each accelerometer event drives a
 * state machine (0 base, 1 lower threshold broken, 2 upper threshold broken, 3 lying still, -1 not
 * listening). Its thresholds and timeouts are read from shared preferences in onCreate. One Timer
 * holds the pending task: the transitions out of 0, 1 and 2 cancel it and schedule a ResetTask,
 * which returns to state 0 if the next step is late, and a confirmed long lie ends in AlertTask.
 * State changes are broadcast to iFallMain and mirrored in one notification with id 1.
 */
package cs.fsu.iFall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class iFallDetectionService extends Service 
  implements SensorEventListener{

  private SharedPreferences sp;
  private String TAG = "cs.fsu.iFall.Service";
  private SensorManager sensorManager;
  /**
   * Replaced rather than reused after every cancel, because a cancelled Timer accepts no more
   * tasks; onSensorChanged, the long-lie task and the cancel receiver lock on the service around
   * each swap.
   */
  private Timer timer = new Timer();
  private AlertCancelReceiver alertCancelReceiver= new AlertCancelReceiver();
  private int oldState;
  /**
   * Static so that iFallMain.getState can read it without binding; it is set to 0 only once the
   * listener is registered.
   */
  private static int currentState = -1;
  private float lowerThreshold;
  private float upperThreshold;
  private float lieUpper;
  private float lieLower;
  private long lowerTimeout;
  private long upperTimeout;
  private long bounceTimeout;
  private long lieTimeout;
  /**
   * Becomes true only when the bounce delay after entering state 3 has passed; until then the lie
   * range is not checked.
   */
  boolean longlie;

  public enum FALL_STATE { 
    BASE, 
    LOWER_BROKE, 
    UPPER_BROKE, 
    LONG_LIE, 
    ALERT };
  
  public static int getState(){
	  return currentState;
  }
  @Override
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "Service onBind");
    return null;
  }

  @Override
  public void onCreate() {
	  
	 
    Log.v(TAG, "Service Starting");
    super.onCreate();

    sp = PreferenceManager.getDefaultSharedPreferences(this);
    // Values are stored as strings, so a non-numeric preference throws NumberFormatException here.
    // With the default 0.0 a magnitude can never be below the lower threshold, so the machine
    // stays in state 0 until this is set.
    lowerThreshold = Float.parseFloat(sp.getString("lower_threshold",
        "0.0"));
    upperThreshold = Float.parseFloat(sp.getString("upper_threshold",
        "100.0"));
    lieUpper = Float.parseFloat(sp.getString("long_lie_upper", "100.0"));
    lieLower = Float.parseFloat(sp.getString("long_lie_lower", "0.0"));
    // Timeouts are parsed as float and truncated to whole milliseconds, so "1500.9" gives 1500.
    lowerTimeout = (long) Float.parseFloat(sp.getString("lower_timeout",
        "1000"));
    upperTimeout = (long) Float.parseFloat(sp.getString("upper_timeout",
        "2000"));
    bounceTimeout = (long) Float.parseFloat(sp.getString("bounce_timeout",
	    "500"));
    
    lieTimeout = (long) Float.parseFloat(sp.getString("lie_timeout",
        "5000"));
    
    Log.d(TAG, "lowerThreshold " + lowerThreshold);
    Log.d(TAG, "UpperThreshold " + upperThreshold);
    
    longlie = false;
    sensorManager = (SensorManager) getBaseContext().getSystemService(
        SENSOR_SERVICE);
    
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "Service Stopping");
    unregisterListener();
    this.unregisterReceiver(alertCancelReceiver);
    timer.cancel();
    
    // Removes the notification with id 1, whichever stage it was showing.
    changeNotification(0);
    
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    Log.d(TAG, "onStart");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "onStartCommand");
    registerAccelerometerListener();
    changeNotification(1);
    
    this.registerReceiver(alertCancelReceiver, new IntentFilter(
        alertCancelReceiver.FALL_CANCEL));
    
    return START_STICKY_COMPATIBILITY;
  }
  
  /**
   * noti picks the stage: 0 removes the notification, 1 shows green active, 2 shows yellow fall
   * detected, 3 shows red alerting, and any other value shows a fallback icon. Every case posts
   * with id 1, so each call replaces the earlier notification instead of adding one.
   */
  public void changeNotification(int noti)
  {
	  String ns = Context.NOTIFICATION_SERVICE;
	  NotificationManager mNotificationManager = 
		  (NotificationManager)getSystemService(ns);

	  CharSequence tickerText  = "iFall Monitor";
	  long when = System.currentTimeMillis();  
	  
	  Log.d(TAG, "----------------- entered changeNotification function!!");
	 
	  switch(noti){
		  case 0:
			  mNotificationManager.cancel(1);
			  return;
		  case 1:
			  //This will be up when it is running, or just nothing
			  //if it isn't
			  int icon = R.drawable.icon_green;
			  
			  CharSequence contentTitle = "iFall Active!";
			  CharSequence contentText = "Feel free to Fall!";
			  
			  Notification notification = new Notification(icon, 
			    tickerText, when);
			  
			  Context context = getApplicationContext();      
			  Intent notificationIntent = new Intent(this, iFallMain.class);
			  
			  PendingIntent contentIntent = PendingIntent.getActivity(this, 
			    0, notificationIntent, 0);
			  
			  notification.setLatestEventInfo(context, 
			    contentTitle, contentText, contentIntent);

			  mNotificationManager.notify(1, notification);

			  //Now the static int 1 is the only way of referencing
			  //this notification
			  
			  break;
		  case 2:
			  icon = R.drawable.icon_yellow;
			  contentTitle = "Detected a Fall!";
			  contentText = "Waiting for Long Lie...";
			  
			  notification = new Notification(icon, 
			    tickerText, when);
			  
			  context = getApplicationContext();      
			  notificationIntent = new Intent(this, iFallMain.class);
			  
			  contentIntent = PendingIntent.getActivity(this, 
			    0, notificationIntent, 0);
			  
			  notification.setLatestEventInfo(context, 
			    contentTitle, contentText, contentIntent);

			  mNotificationManager.notify(1, notification);
			  //Now replaces the prior iFall is Active Notification 
			  //because both notifications are in the same place.
			  
			  break;
		  case 3:
			  icon = R.drawable.icon_red;
			  contentTitle = "Alerting!";
			  contentText = "If NO response within wait time a " +
			  		"call will be made!";
			  
			  notification = new Notification(icon, 
			    tickerText, when);
			  
			  context = getApplicationContext();      
			  notificationIntent = new Intent(this, iFallMain.class);
			  
			  contentIntent = PendingIntent.getActivity(this, 
			    0, notificationIntent, 0);
			  
			  notification.setLatestEventInfo(context, 
			    contentTitle, contentText, contentIntent);

			  mNotificationManager.notify(1, notification);
			  //As with part 2, notification is completely replaced
			  
			  break;
		  default:
			  icon = R.drawable.icon;
			  contentTitle = "This shouldn't happen.";
			  contentText = "Really! This shouldn't happen!!";
			  
			  notification = new Notification(icon, 
			    tickerText, when);
			  
			  context = getApplicationContext();      
			  notificationIntent = new Intent(this, iFallMain.class);
			  
			  contentIntent = PendingIntent.getActivity(this, 
			    0, notificationIntent, 0);
			  
			  notification.setLatestEventInfo(context, 
			    contentTitle, contentText, contentIntent);

			  mNotificationManager.notify(1, notification);
			  //As with part 2, notification is completely replaced
			  //used in case somehow a state input didn't come in 
			  //correctly
			  
			  break;
	  }
	  
  }

  @Override
  public synchronized void onSensorChanged(SensorEvent event) {
	  float [] val = event.values;
	  // Magnitude in m/s², gravity included: about 9.81 when the phone is still and near 0 in free
	  // fall.
	  double sqrtOfsumOfSqs = Math.sqrt(
		  (val[0]*val[0])+
		  (val[1]*val[1])+
		  (val[2]*val[2])
	  );
	  
	  //Make a copy to check if we have a new state at end
	  oldState = currentState;
	  
	  /*
	   * For the evaluation, we will take into consideration
	   * the upper-bounds and lower-bounds for all the
	   * state transitions that will be occuring within this
	   * method call.
	   */
	  switch (currentState) {
      case 0: // We're at base and waiting for a fall
        // A drop below lowerThreshold starts a fall; a reading at or above the upper threshold
        // must follow within lowerTimeout ms, or ResetTask returns to 0.
        if (sqrtOfsumOfSqs < lowerThreshold) 
        {
          currentState = 1;
          timer.cancel();
          timer = new Timer();
          timer.schedule(new ResetTask(), lowerTimeout);
        }
        break;
      case 1: // We broke the Lower Threshold
        // An impact at or above upperThreshold moves to state 2, which then has upperTimeout ms to
        // settle.
        if (sqrtOfsumOfSqs >= upperThreshold) 
        {
          currentState = 2;
          timer.cancel();
          timer = new Timer();
          timer.schedule(new ResetTask(), upperTimeout);
        }
        break;
      case 2: // We broke the Upper Threshold
    	// Settling inside [lieLower, lieUpper] enters state 3. Both tasks go on the same fresh
    	// timer. With the defaults the lie task runs at 500 ms, cancels that timer and so drops
    	// the 2000 ms reset, then arms AlertTask for lieTimeout ms (5000 by default).
    	if(sqrtOfsumOfSqs <= lieUpper 
    		&& sqrtOfsumOfSqs >= lieLower )
        {
          currentState = 3;
          timer.cancel();
          timer = new Timer();
          timer.schedule(new ResetTask(), upperTimeout);
          
          TimerTask lieTask = new TimerTask() {
			  @Override
			  public void run() {
				// Locks the service because this runs on the timer thread and replaces the same
				// timer field that onSensorChanged uses.
				synchronized (iFallDetectionService.this) {
				timer.cancel();
		        timer = new Timer();
		        longlie = true;
		        
		        timer.schedule(new AlertTask(), lieTimeout);

		        //GO YELLOW!
		        changeNotification(2);
				}
			  }  
          };
          
          //Schedule this timer because we will do the actual lie when
          //the bounce time is up
          timer.schedule(lieTask, bounceTimeout);
          
        }
      case 3: //We are in Long Lie
        if( longlie == true) {
	         // Any reading outside the lie range during the long lie counts as movement, so the
	         // pending alert goes with the old timer and a reset runs at once.
	         if (sqrtOfsumOfSqs > lieUpper || sqrtOfsumOfSqs < lieLower) 
	         {
	        	
	        	 //Instant reset if the lie isn't valid.  False alarm!
	           timer.cancel();
	           timer = new Timer();
	           timer.schedule(new ResetTask(), 0);
	           
	         }
        }
        break;
      default:
        Log.w(TAG, "Unknown State Transition " + currentState);
        return;
	  }
	  
	  // Broadcast only on change, so each transition reaches the activity once; resets are
	  // broadcast separately by ResetTask.
	  if (oldState != currentState) {
		 Log.v(TAG,"Transition Broadcast state " + currentState);
		 Intent i = new Intent(iFallMain.STATECHANGE);
		 i.putExtra("currentstate", currentState);
		 getBaseContext().sendBroadcast(i);
	  }
	  
  }

  public void registerAccelerometerListener() {
    List<Sensor> sensors = sensorManager
        .getSensorList(Sensor.TYPE_ACCELEROMETER);
	
	// The stored number is passed straight to registerListener as the sensor delay; the default 2
	// equals SENSOR_DELAY_UI.
	int accSpeed = Integer.parseInt(sp.getString("acc_speed", "2"));
	
	Log.i(TAG, "acc speed = " + accSpeed);
	
    if (sensors.size() > 0) 
    {
      sensorManager.registerListener(this, sensors.get(0), accSpeed);
      // State 0 is set only when a sensor was found, so getState keeps returning -1 on a device
      // without one.
      currentState = 0;
    } 
    else 
    {
      Log.w(TAG, "No accelerometers found on device");
    }
  }

  public void unregisterListener() {
    sensorManager.unregisterListener(this);
    currentState = -1;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * Handles the cancel broadcast: it registers the listener again, which sets state 0, then runs
   * an immediate ResetTask that clears longlie and turns the notification back to green.
   */
  class AlertCancelReceiver extends BroadcastReceiver {
    private static final String FALL_CANCEL = "alert.intent.action.CANCEL";

    @Override
    public void onReceive(Context context, Intent intent) {
      // Re-register for accelerometer event
      registerAccelerometerListener();
      synchronized (iFallDetectionService.this) {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new ResetTask(), 0);
      }
      
    }
  }

  /**
   * Runs lieTimeout ms into a long lie with no movement: it turns the notification red and
   * broadcasts the alert action, and currentState stays 3.
   */
  class AlertTask extends TimerTask {

	  public void run() {
	    Log.i(TAG, "Broadcasting Alert");
	    
	    changeNotification(3);
	    
	    Intent i = new Intent("alert.intent.action.ALERT");
	    sendBroadcast(i);
	  }
	  
  }

  /**
   * Returns to the base state from any stage and always broadcasts state 0, even if the state was
   * already 0.
   */
  class ResetTask extends TimerTask {

	  public void run() {
	    currentState = 0;
	    longlie = false;
	    Log.v(TAG, "Reset Broadcast State 0");
	    
	    changeNotification(1);
	    Intent i = new Intent(iFallMain.STATECHANGE);
	    i.putExtra("currentstate", currentState);
	    
	    getBaseContext().sendBroadcast(i);
	  }
	  
  }
}
