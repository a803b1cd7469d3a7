/*
 * Runs as a started service that, given a nonzero alarm oid, watches the accelerometer and cancels
 * that alarm's snooze once the y-axis reading moves far enough, then stops itself. onStartCommand
 * sets up the sensor manager, the sensor and a single-thread executor, and only then calls
 * startDetection, which registers the listener from that executor. cancelSnooze either broadcasts
 * a cancel to a running ChangesDetectionActivity or updates the stored alarm and reschedules
 * alarms itself. The started flag blocks a second start until onDestroy clears it.
 */
package com.dornezo.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.common.Definitions;
import com.dornezo.app.fragments.AlarmFragment;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccelerometerService extends Service {

    /**
     * Set on the first start that has an intent and cleared in onDestroy; while it is true, later
     * start commands return at once without registering another listener.
     */
    private boolean mIsServiceStarted = false;

    private Context mContext = null;

    private SensorManager mSensorManager = null;

    private Sensor mSensor;

    private float lastY;

    private ExecutorService mExecutor = null;

    public AccelerometerService() {
    }

    public AccelerometerService(Context context) {
        if (context != null) {
            mContext = context;
        } else {
            mContext = getBaseContext();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, is ignored, and so is a repeat start while
        // detection runs; both still keep the service sticky.
        if (intent == null || isServiceStarted() == true)
            return Service.START_STICKY;

        mIsServiceStarted = true;

        // A missing or explicit oid of 0 means there is no alarm to watch, so the service stops
        // itself.
        final int oid = intent.getIntExtra("oid", 0);
        if (oid != 0) {
            mContext = this.getBaseContext();
            mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The executor must exist before startDetection submits the listener registration to
            // it; onDestroy shuts it down.
            mExecutor = Executors.newSingleThreadExecutor();
            startDetection(oid);
        } else
            stopSelf();

        return START_STICKY;
    }

    private void startDetection(final int oid) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mSensorManager.registerListener(new SensorEventListener() {

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        float y = event.values[1];
                        float deltaY = Math.abs(lastY - y);
                        // Changes below 2 are zeroed, so the later test passes only for a change
                        // of at least 2. For example, a change of 1.5 is ignored and 2.3 triggers.
                        if (deltaY < 2)
                            deltaY = 0;
                        if ((deltaY > 1)) {
                            // The listener unregisters itself first, so later sensor events cannot
                            // cancel the snooze a second time.
                            mSensorManager.unregisterListener(this);
                            cancelSnooze(oid);
                            stopSelf();
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }

                }, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        });
    }

    private void cancelSnooze(int oid) {

        // When the detection activity is showing, it is told by broadcast to cancel the snooze;
        // otherwise the service does the work on the stored alarm itself.
        if(ChangesDetectionActivity.activityActive)
        {
            ChangesDetectionActivity.activityActive = true;
            try {
                Intent intent = new Intent(ChangesDetectionActivity.UPDATE_SNOOZE);
                intent.putExtra("type", Definitions.SNOOZE_CANCEL);
                sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("AccelerometerService", "cancelSnooze", e);
            }
        }else {
            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
            AlarmTimeObject alarmTimeObject = dbHelper.getAlarmsByOid(oid);

            if (alarmTimeObject != null) {
                // The snooze counter is reset, and an alarm with repeat 0 also goes through
                // updateSelectedDayAndDisableCurrentDay, before it is saved and all alarms are
                // rescheduled, so the list and the alarm manager agree.
                alarmTimeObject.snoozeCurrentRepeat = 0;
                if (alarmTimeObject.repeat == 0) {
                    alarmTimeObject.updateSelectedDayAndDisableCurrentDay();
                }
                dbHelper.insertAlarmClockTime(alarmTimeObject);
                AlarmManagerHelper.cancelSnoozeService(this, alarmTimeObject);
                AlarmManagerHelper.setAlarms(getApplicationContext());
                AlarmTimesAdapter.updateAlarmTimeList();
                AlarmFragment.setUpdateData(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsServiceStarted = false;
        // The executor exists only after a start with a nonzero oid, hence the null check.
        if (mExecutor != null)
            mExecutor.shutdown();
    }

    public boolean isServiceStarted() {
        return mIsServiceStarted;
    }
}
