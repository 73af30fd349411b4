/*
 * Shows the fall detector's screen: a toggle starts and stops iFallDetectionService, and three
 * check marks show how far its state machine has got. The service's state broadcasts reach
 * StateReceiver, which is registered only between onResume and onPause and maps each state to a
 * visibility change. The options menu opens the threshold settings in this app or the alert
 * settings in a separate package.
 */
package cs.fsu.iFall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

public class iFallMain extends Activity {
    
	private static final String TAG = "cs.fsu.iFall.iFallMain";
	public static final String STATECHANGE = "ACTION_STATECHANGE";
	private Intent ifallServiceIntent;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "Activity onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        //We shall not spin!
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initTBFallDetect();

        ifallServiceIntent = new Intent(this, iFallDetectionService.class);
    }
    
    @Override
    protected void onResume() {
    	Log.d(TAG, "Activity onResume");
    	
    	super.onResume();
    	
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
        // Registered only while the activity is visible; broadcasts sent while it is paused are
        // missed, so the marks can lag until the next transition.
        registerReceiver(stateReceiver, new IntentFilter(STATECHANGE));
        
    }
    
    @Override 
    protected void onPause() {
    	Log.d(TAG, "Activity onPause");
	   	unregisterReceiver(stateReceiver);
	   	
	   	super.onPause();
    }
    
    /**
     * States 1 to 3 each reveal one more mark and state 0 hides all three; state 4 and unknown
     * values change nothing.
     */
    class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which reaches the default branch and only logs.
			int state = intent.getIntExtra("currentstate", -1);
			View layout = findViewById(R.id.AbsoluteLayout01);
			Runnable r = null;
			switch(state) {
			case 0:
				r = new Runnable() {
					public void run() {
						findViewById(R.id.chkLower).setVisibility(View.INVISIBLE);
						findViewById(R.id.chkUpper).setVisibility(View.INVISIBLE);
						findViewById(R.id.chkLongLie).setVisibility(View.INVISIBLE);
					}
				};
				break;
			case 1:
				r = new Runnable() {
					public void run() {
						findViewById(R.id.chkLower).setVisibility(View.VISIBLE);
					}
				};
				break;
			case 2:
				r = new Runnable() {
					public void run() {
						findViewById(R.id.chkUpper).setVisibility(View.VISIBLE);
					}
				};
				break;
			case 3:
				r = new Runnable() {
					public void run() {
						findViewById(R.id.chkLongLie).setVisibility(View.VISIBLE);
					}
				};
				break;
			case 4:
				break;
			default:
				Log.w(TAG, "Unknown State " + state);
				break;
				
			}
			// The visibility change is posted to the layout's message queue rather than applied
			// inside onReceive.
			if (r != null)
				layout.post(r);
		}
    	
    }
    
    private StateReceiver stateReceiver = new StateReceiver();

    
    private void initTBFallDetect()
    {
    	final ToggleButton tBFallDetect = (ToggleButton)findViewById(R.id.ToggleFallDetection);

        // Reflect a service that is already running
        if( iFallDetectionService.getState() != -1 ){
        	// getState is -1 only before the listener is registered or after it is removed, so a
        	// screen opened over a listening service starts with the toggle on.
        	tBFallDetect.setChecked(true);
        }
        
        tBFallDetect.setOnClickListener( new View.OnClickListener(){
        	public void onClick(View v) {
        		// The marks are cleared on both start and stop because the service's onDestroy
        		// sends no state broadcast that would clear them.
        		findViewById(R.id.chkLongLie).setVisibility(View.INVISIBLE);
        		findViewById(R.id.chkLower).setVisibility(View.INVISIBLE);
        		findViewById(R.id.chkUpper).setVisibility(View.INVISIBLE);
        		
        		if(tBFallDetect.isChecked())
        		{
        			// startService leads to onStartCommand, which registers the accelerometer and
        			// sets state 0.
        			startService(ifallServiceIntent);
        		} else {
        			stopService(ifallServiceIntent);
        		}
        	}
		});
    }
    
    //initializes the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Monitor Settings")
    						.setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "Alert Settings")
    						.setIcon(android.R.drawable.ic_menu_edit);
    	return true;
    }
    
    /** Called when an options menu item is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean retVal = true;
    	
    	Intent intent = new Intent();
    	
    	switch (item.getItemId()){
    		case Menu.FIRST:
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.setClass(getBaseContext(), iFallThresholds.class);
    			
    			startActivity(intent); 
    			Log.d(TAG, "startService from iFallMain.java");

    		break;
    		
    		case Menu.FIRST + 1:
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			// Names an activity in a separate package; if that app is absent, startActivity
    			// throws ActivityNotFoundException and a toast is shown instead.
    			intent.setClassName("cs.fsu.iFallAlert", "cs.fsu.iFallAlert.AlertPreference");

    			try {
    				startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				Toast.makeText(this, "Alert app not installed", Toast.LENGTH_SHORT).show();
    			}
    		break;
    		
    		default:
    			// Returning false for unknown items leaves them to the default handling.
    			retVal = false;
    		break;
    	} // end switch

      return retVal;
    }
   
}
