package com.dornezo.app;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dornezo.app.common.Definitions;

public class SnoozeService extends IntentService {
	
  public SnoozeService(String name) {
	super(name);
  }

  public SnoozeService() {
	  // IntentService needs a no-argument constructor for the system to create it; the name only
	  // labels the worker thread.
	  super("SnoozeService");
  }

/**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
	  
	int oid = intent.getIntExtra("oid", 0);
	// Without an oid there is no alarm to snooze, so nothing is done.
	if (oid != 0) {
		
		// Released by ChangesDetectionActivity; if the screen is already showing, this is a second
		// acquire on the same helper.
		WakeLocker.acquire(this);
		
		
      // An existing screen ends its own snooze when it receives the broadcast with type 0 rather
      // than stacking a second instance.
      if (ChangesDetectionActivity.activityActive) { //update the existing activity instead of running new one
    	  ChangesDetectionActivity.activityActive = true;
			try {
			       Intent i = new Intent(ChangesDetectionActivity.UPDATE_SNOOZE);
			       i.putExtra("type", Definitions.SNOOZE_UPDATE);
			       sendBroadcast(i);
			   }catch (Exception e){
			       Log.e("SnoozeService", "onHandleIntent", e);   
			   }
			
      }
      else {
    	// Launch Alarm screen, with the extras passed to this service
	      Intent i = new Intent(getBaseContext(), ChangesDetectionActivity.class);
	      // Since it's a service, we have to say that we want to start a new
	      // activity.
	      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      // Forwards the oid and other extras so the new screen reloads the same alarm.
	      i.putExtras(intent);
	      this.getApplication().startActivity(i);
      }

      
		
	}
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
  }
}
