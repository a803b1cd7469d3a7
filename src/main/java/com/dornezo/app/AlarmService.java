package com.dornezo.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.common.Definitions;
import com.dornezo.app.fragments.AlarmFragment;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;

/**      
 * This class is responsible to start Alarm 
 * 
 */
public class AlarmService extends Service {
	
	/**
	 * Log tag derived from the class name, so it follows a rename.
	 */
	public static String TAG = AlarmService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses any binding.
        return null;
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
          
            // The lock is taken here and released only by ChangesDetectionActivity, in onDestroy
            // or when a snooze begins, so the screen can wake before that activity appears.
            WakeLocker.acquire(this);
            
            // Launch Alarm screen, with the extras passed to this service
            Intent i = new Intent(getBaseContext(), ChangesDetectionActivity.class);
            // Since it's a service, we have to say that we want to start a new
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All extras, including "type", "oid", "alarmTone" and "vibration", are forwarded so
            // the activity sees exactly what the alarm was scheduled with.
            i.putExtras(intent);
            
            int type = intent.getIntExtra("type", -1);
            
            
            //if running alarm is without repeat and without snooze then disable it and update list
            if (type == Definitions.PARAM_DETECTION_TYPE_ALARM) {
            	
            	// An oid of 0 is treated as "no alarm record", so no database lookup is made for
            	// it.
            	int oid = intent.getIntExtra("oid", 0);
            	DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
	    		
	    		if (oid != 0) {
	    			AlarmTimeObject alarmTimeObject = dbHelper.getAlarmsByOid(oid);
	    			if (alarmTimeObject != null) {
	    				// Only one-shot alarms without snooze are disabled here; snoozing alarms
	    				// are disabled later by cancelSnooze once the snooze chain ends.
	    				if (alarmTimeObject.repeat == 0 && alarmTimeObject.snoozeEnabled == false) {
	    					alarmTimeObject.updateSelectedDayAndDisableCurrentDay();
	    					dbHelper.insertAlarmClockTime(alarmTimeObject);
	    					AlarmTimesAdapter.updateAlarmTimeList();
	    					AlarmFragment.setUpdateData(true);
	    				}
	    			}
	    		}
            }

            
            
            // Started from the application context, which is why the intent carries
            // FLAG_ACTIVITY_NEW_TASK.
            this.getApplication().startActivity(i);

            
            //reschedule the alarms
            AlarmManagerHelper.setAlarms(this);
        }
        
        //stop service
        stopSelf();
        // stopSelf was already requested above; the return value only tells the system how to
        // treat a restart.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
