/*
 * Rings an alarm or interval and waits for the front camera to see movement before silencing it.
 * onCreate picks the ringtone and camera sensitivity by intent type, then startEffects plays the
 * sound on the alarm stream and may vibrate. Once the preview surface exists, surfaceCreated opens
 * the camera and each frame goes through changeIsDetected to the detector. A detected change calls
 * stop(false), which either starts a snooze or finishes. When a snooze ends, an UPDATE_SNOOZE
 * broadcast reaches snoozeUpdated, which restarts the sound and camera. The static activityActive
 * and detectionIsRun flags are shared with SnoozeService and with the camera restart logic.
 */
package com.dornezo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.common.Definitions;
import com.dornezo.app.data.GlobalData;
import com.dornezo.app.data.Preferences;
import com.dornezo.app.detection.AggregateLumaMotionDetection;
import com.dornezo.app.detection.IMotionDetection;
import com.dornezo.app.detection.LumaMotionDetection;
import com.dornezo.app.detection.RgbMotionDetection;
import com.dornezo.app.fragments.AlarmFragment;
import com.dornezo.app.fragments.IntervalFragment;
import com.dornezo.app.image.ImageProcessing;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.SettingsObject;
import com.dornezo.app.objects.Typewriter;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Typefaces;
import com.dornezo.app.util.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screen has two modes, chosen by the "type" extra: intervals (full volume, plays once) and
 * alarm (looping, gradual volume, optional snooze).
 */
public class ChangesDetectionActivity extends Activity {
    private static final String TAG = "ChangesDetectionActivity";
    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static boolean inPreview = false;
    private static long SECOND = 1000;
    private static long MINUTE = 60 * SECOND;
    /**
     * Guards frame analysis so only one preview frame is processed at a time; frames that arrive
     * while one is being analysed are skipped, not queued.
     */
    private static volatile AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Static, so it is shared by all instances; onCreate always overwrites it from settings, and
     * it is passed to the detector as the change threshold.
     */
    private static int percentLimit = 90;
	private Typewriter writer;
	private TextView snoozeTimerTextView;
	private TextView snoozeRepeatsTextView;

	/**
	 * Vibrator timings in milliseconds: start at once, vibrate 300, pause 500; the repeat index 0
	 * used with it loops this until cancelled.
	 */
	private final static long[] vibrationPattern = {0, 300, 500};
    /**
     * True from surfaceCreated until stopCamera or onDestroy; startPreview only recreates the
     * surface while it is false.
     */
    public static boolean detectionIsRun = false; 
    /**
     * SnoozeService reads this to decide between broadcasting to the open screen and launching a
     * new one.
     */
    public static boolean activityActive = false;
    /**
     * Used both as the receiver's filter action here and as the broadcast action in SnoozeService,
     * so the two strings must match.
     */
    public static String UPDATE_SNOOZE = "UPDATE_SNOOZE";
    /**
     * Static and shared, so onDestroy must remove the volume runnable or it would keep raising the
     * volume after the screen is gone.
     */
    private static Handler increaseGraduallyVolumeHandler = new Handler();
   
    
    
    private IMotionDetection detector = null;

    private boolean changeIsDetected = false;
    private MediaPlayer mp;
	private Button stopButton;
	private Vibrator vibrationObject;
	private boolean vibrate = false;
	private int originalVolume;
	private AudioManager mAudioManager;
	/**
	 * Wall-clock milliseconds when the current snooze ends; 0 means no countdown is running, so
	 * snoozeRunnable does nothing.
	 */
	private long snoozeEndTime = 0;
	private Handler snoozeTimeDisplayHandler = new Handler();
	private Context context;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * True between onStop and onStart; snoozeUpdated uses it to relaunch the screen instead of
	 * restarting sound in a stopped activity.
	 */
	private boolean activityStop = false;
	private Intent starterIntent;
	/**
	 * Present only when an intervals caller passed one; it is sent code 1 with an empty bundle so
	 * the caller can continue.
	 */
	private ResultReceiver intervalResultReceiver; 
	private AlarmTimeObject alarmTimeObject;
	private DBHelper dbHelper;
	private Uri ringtone;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Kept so snoozeUpdated can relaunch the screen with exactly the same extras.
    	starterIntent = getIntent();
    	
    	activityActive = true;
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_changes_detection);
        context = this;
        
        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Required for camera preview on older Android versions; newer versions ignore it.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        
        stopButton = (Button) findViewById(R.id.stopButton);
        Intent i = getIntent();
        intervalResultReceiver = i.getParcelableExtra("intervalResultReceiver");
        int type = i.getIntExtra("type", -1);
        int oid = i.getIntExtra("oid", 0);
        SettingsObject settingsObject = Utils.getSettingsObject(this);
        // A detector is also created in surfaceCreated, so each camera session starts without
        // frames left over from the previous one.
        initDetector();
        dbHelper = DBHelper.getInstance(this.getApplicationContext());
        
        // If the comming intent is Intervals, load intervals sensitivity and ringtone from preferences
    	if (type == Definitions.PARAM_DETECTION_TYPE_INTERVALS) {
    		ringtone = settingsObject.intervalsRingtone;
    		percentLimit = settingsObject.intervalsCameraSensitivity;
    	}
    	else { //intent is alarm
    		// An oid of 0 leaves alarmTimeObject null, which stop() treats as an alarm without
    		// snooze.
    		if (oid != 0) {
    			 alarmTimeObject = dbHelper.getAlarmsByOid(oid);
    		}

    		// play the default ringtone
    		ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
    		percentLimit = settingsObject.alarmCameraSensitivity;
    		
    		// These views are looked up only for alarms; beginSnooze uses them but runs only when
    		// alarmTimeObject is set, which also happens only here.
    		writer = (Typewriter) findViewById(R.id.typewriter);
	        snoozeTimerTextView = (TextView) findViewById(R.id.snoozeTimerTextView);
	        snoozeRepeatsTextView = (TextView) findViewById(R.id.snoozeRepeatsTextView);
	        
	        snoozeRepeatsTextView.setTypeface(Typefaces.get(context, "fonts/roboto.ttf"));
	        
	        // Hidden until beginSnooze shows them, and hidden again by snoozeUpdated.
	        snoozeTimerTextView.setVisibility(View.GONE);
	        snoozeRepeatsTextView.setVisibility(View.GONE);
    	}
    	
    	// if we have a tone provided (loading preview if tone voice) replace in from the tone from settings or ringtone.
    	String alarmTone = getIntent().getStringExtra("alarmTone");
    	// An empty string is ignored, so the tone chosen above stays in effect.
    	if (alarmTone != null && alarmTone.length()>0) {
    		ringtone = Uri.parse(alarmTone);
    	}
    	
    	// Read before startEffects, which decides from this flag whether to start the vibrator.
    	vibrate = getIntent().getBooleanExtra("vibration", false);
		
		startEffects(type);
		
        // The stop button always dismisses, so any pending snooze is cancelled rather than
        // started.
        stopButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			stop(true);
    			finish();
    		}
    	});
        
        stopButton.setTypeface(Typefaces.get(this, 
        		"fonts/wlm_carton.ttf"));
        
        
        broadcastReceiver = new BroadcastReceiver() {  //receives snooze updates and cancellations
            public void onReceive(Context context, Intent intent) {
            	int type = intent.getIntExtra("type", 0);
            	if (type == Definitions.SNOOZE_UPDATE) {
            		snoozeUpdated();
            	} else if (type == Definitions.SNOOZE_CANCEL) {
            		stop(true);
            	}
            }
        };
        // Unregistered in onDestroy; SNOOZE_UPDATE ends a snooze period, SNOOZE_CANCEL dismisses
        // the alarm.
        registerReceiver(broadcastReceiver, new IntentFilter(UPDATE_SNOOZE));
        
    }
    
    private void startEffects(final int type) {
		
		// Lets the screen wake the device and show over the lock screen; clearFlags removes the
		// same four flags during a snooze.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved so onDestroy can restore the user's alarm volume.
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Step size is max/10 rounded up, so any nonzero max gives a step of at least 1; for
        // example max 7 gives 1 and max 15 gives 2.
        int newVol = BigDecimal.valueOf(maxVolume).divide(BigDecimal.TEN, 0, BigDecimal.ROUND_UP).intValue();
        
        //when it is interval set volume to max, otherwise set it gradually
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, type == Definitions.PARAM_DETECTION_TYPE_ALARM ? newVol : maxVolume, 0);
        
        
        // A player left from before a snooze is released before its replacement is made.
        if (mp != null)
        	mp.release();
        mp = new MediaPlayer();

        // The listener is set before the synchronous prepare, which reports to it, and the start comes from here.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                // Rewinds so playback after a snooze starts from the beginning of the tone.
                mp.seekTo(0);
                mp.start();
                
                //we have to incrase volume because it is set to maxTimes/10 before.
                if (type == Definitions.PARAM_DETECTION_TYPE_ALARM)
                	increaseGraduallyVolumeHandler.postDelayed(increaseGraduallyRunnable, 5000);
                

            }
        });
        
        try {
        	mp.setDataSource(getApplicationContext(), ringtone);
			mp.setAudioStreamType(AudioManager.STREAM_ALARM);
			// If the tone cannot be loaded, the IOException is only logged; the player never
			// prepares, so nothing plays, but vibration and detection still start.
			mp.prepare();
		} catch (IOException e) {
			Log.e("startEffects:", "startEffects:", e);
		}
        
        // Only alarms loop and spin the image; an interval tone plays once.
        if (type == Definitions.PARAM_DETECTION_TYPE_ALARM) {
	        mp.setLooping(true);
	        ImageView myImage = (ImageView) findViewById(R.id.alarm_image);
	        Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotator);
	        myImage.startAnimation(myRotation);

	    }
        
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
            }
        });
        
        
        if (vibrate) {
	        vibrationObject = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	        
	        // Repeats until stop() cancels the vibrator.
	        vibrationObject.vibrate(vibrationPattern, 0);
        }
	}

    private void initDetector() {
        // RGB takes priority over luma; the aggregate luma detector is used when neither flag is
        // set.
        if (Preferences.USE_RGB) {
            detector = new RgbMotionDetection();
        } else if (Preferences.USE_LUMA) {
            detector = new LumaMotionDetection();
        } else {
            /* Using State based (straight forward) */
            detector = new AggregateLumaMotionDetection();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// Reset, so a snooze that ends after this screen is gone makes SnoozeService launch a new
    	// one instead of broadcasting to no receiver.
    	activityActive = false;
    	detectionIsRun = false;
    	// Restores the volume saved in startEffects and stops any further gradual increase.
    	mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
    	increaseGraduallyVolumeHandler.removeCallbacks(increaseGraduallyRunnable);
    	snoozeTimeDisplayHandler.removeCallbacks(snoozeRunnable);
    	if (mp != null)
    		mp.release();
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(broadcastReceiver);
    	// Releases the wake lock that AlarmService or SnoozeService acquired before launching this
    	// screen.
    	WakeLocker.release();
        super.onDestroy();
    }

    @Override
	protected void onStop() {
		super.onStop();
		activityStop = true;
	}
    
    /**
     * Clearing detectionIsRun here is what allows startPreview to reopen the camera after a
     * snooze.
     */
    private void stopCamera() {
    	if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            detectionIsRun = false;
        }
    }
   
 /**
  * Toggles the preview visibility so the surface is recreated
  * and the detection starts again
  */
    private void startPreview() {
    	// If the camera is still running, nothing happens, so a second session is never opened.
    	if (!detectionIsRun) {
    		preview.setVisibility(View.GONE);
    		preview.setVisibility(View.VISIBLE);
    	}
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

    	
    	
        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (data == null)
                return;
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null)
                return;
            // While GlobalData reports the phone in motion, frames are dropped, so movement of the
            // device itself does not count as a change.
            if (!GlobalData.isPhoneInMotion()) {
            changeIsDetected = changeIsDetected(data, size.width, size.height, getApplication());
            }

        }
    };

    /**
     * Returns the smallest supported size within the bounds; with 100000 x 100000 that is the
     * smallest size overall, keeping per-frame work low.
     */
    private static Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        // Keeps the in-bounds size with the smallest area; on equal areas the first one listed
        // wins.
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea < resultArea)
                        result = size;
                }
            }
        }
        return result;
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        /**
         * {@inheritDoc}
         */
        
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	// Set before the camera opens, so a repeated startPreview call in the meantime does
        	// nothing.
        	detectionIsRun = true;
            // findFrontFacingCamera yields -1 when the device reports no cameras.
            camera = Camera.open(findFrontFacingCamera());
            initDetector();

            Camera.Parameters p = camera.getParameters();
            
            // Bounds this large exclude no size, so the smallest preview size overall is chosen.
            Camera.Size smallestSize = getSmallestPreviewSize(100000, 100000, p);
            if (smallestSize != null) {
                p.setPreviewSize(smallestSize.width, smallestSize.height);
            }
            // The preview size must be applied before startPreview for frames to arrive at that
            // size.
            camera.setParameters(p);

            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                Log.e("surfaceCallback:", "surfaceCallback:", e);
            }
            // Each frame is delivered to previewCallback, which feeds changeIsDetected.
            camera.setPreviewCallback(previewCallback);

            camera.startPreview();

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            try {
                inPreview = true;
            } catch (Exception e) {
                Log.e("surfaceChanged", "Exception in surfaceChanged()", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // If stopCamera already ran, camera is null and the receiver is not notified here;
            // stop() notifies it through returnIntervalsResult instead.
            if (camera != null) {    	
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
          
                //so Intervals can continue
                if (intervalResultReceiver != null) {
                	intervalResultReceiver.send(1, new Bundle());
                }
                
                Log.d("surfaceDestroyed", "surfaceDestroyed");
            }
        }
    };

    // Returns the front camera, or the last camera if there is none
    private int findFrontFacingCamera() {
        // Stays -1 only when the device reports zero cameras.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameraId = i;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(TAG, "fronted Camera found");
                break;
            }
        }
        return cameraId;
    }

    public boolean changeIsDetected(byte[] data, int width, int height, Context contex) {
        boolean toReturn = false; 
    	// Only the caller that flips the flag from false to true analyses the frame; every other
    	// caller returns false at once.
    	if (processing.compareAndSet(false, true)) {
            try {
                if (Preferences.SAVE_PREVIOUS) {
                    detector.getPrevious();
                }

                int[] img = null;
                if (Preferences.USE_RGB) {
                    // Converts the NV21 (YUV420SP) preview bytes to one int per pixel, either
                    // colour or brightness, to match the detector chosen in initDetector.
                    img = ImageProcessing.decodeYUV420SPtoRGB(data, width, height);
                } else {
                    img = ImageProcessing.decodeYUV420SPtoLuma(data, width, height);
                }

                if (Preferences.SAVE_ORIGINAL && img != null) {
                    img.clone();
                }

                
                
                // The detector compares this frame with earlier ones against percentLimit; a true
                // result silences the alarm without dismissing it.
                if (img != null && detector.detect(img, width, height, percentLimit)) {
                    
                    // This is the place where statements go if motion is
                    // detected
                	stop(false);
                	toReturn = true;
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                // Reset in finally so an exception in decoding or detection cannot block all later
                // frames.
                processing.set(false);
            }
        }
        return toReturn;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	activityStop = false;
    }
    
   
    /**
     * Silences sound, vibration and camera, then branches: a dismissal cancels any snooze,
     * notifies the intervals caller and finishes. A detected change starts a snooze if the alarm
     * allows one; otherwise it ends the same way as a dismissal.
     */
    public void stop(boolean dismiss) {
    	
    	//dismissAlarm
    	if (vibrationObject != null)
    		vibrationObject.cancel();
    		
        if (mp != null) {
        	// The player is only stopped here; startEffects or onDestroy releases it.
        	mp.stop();
        }
        stopCamera();
        boolean alarmHasSnooze = (alarmTimeObject != null && alarmTimeObject.snoozeEnabled);
        if (dismiss) {
        	if (alarmHasSnooze) {
        		cancelSnooze();
        	}
        		
        	returnIntervalsResult();
        	
            setResult(RESULT_OK);
            finish();
        }
        else {
        	// allowRunSnooze decides whether another snooze is left; if none is, the alarm ends as
        	// if dismissed.
        	if (alarmHasSnooze && alarmTimeObject.allowRunSnooze()) {
        		beginSnooze();
        	}
        	else {
        		//cancel
        		if (alarmHasSnooze) {
            		cancelSnooze();
            	}
        		returnIntervalsResult();
            	setResult(RESULT_OK);
                finish();
        	}
        }
    }
    
    public void returnIntervalsResult() {
    	//so Intervals can continue
        if (intervalResultReceiver != null) {
        	Bundle b = new Bundle();
        	intervalResultReceiver.send(1, b);
        }
    }
    
    private void beginSnooze() { 
    	// The incremented count is saved before scheduling, so it persists if the screen is later
    	// recreated.
    	alarmTimeObject.snoozeCurrentRepeat ++;
    	dbHelper.insertAlarmClockTime(alarmTimeObject);
    	// The time shown is the real wake-up, one interval from now.
		Calendar alarmSetForCalendar = Calendar.getInstance();
		// With snoozeIntervals of 5, a snooze begun at 07:00 sets this to 07:05, shown as weekday
		// plus "07:05".
		alarmSetForCalendar.add(Calendar.MINUTE, alarmTimeObject.snoozeIntervals);
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE HH:mm");
        String currentDate = sdfDate.format(alarmSetForCalendar.getTime());
    	
        
        String alarmSetTextTitle = this.getResources().getString(R.string.snooze_set);
        String alarmSetText = this.getResources().getString(R.string.next_snooze_set_for) + " " + currentDate;
        Utils.createAlarmNotification(alarmSetTextTitle, alarmSetText, this);
    	
        // The actual wake-up is the time shown above, one interval from now.
        long startWhen = alarmSetForCalendar.getTimeInMillis();
    	AlarmManagerHelper.startSnoozeService(this, alarmTimeObject, startWhen);
    	
    	// Drops the wake-screen flags and the wake lock so the device can sleep until the snooze
    	// ends.
    	clearFlags();
    	
    	snoozeEndTime = startWhen;
        snoozeTimeDisplayHandler.removeCallbacks(snoozeRunnable);
        // Any earlier countdown is removed first so two loops never run; the zero delay shows the
        // time at once.
        snoozeTimeDisplayHandler.postDelayed(snoozeRunnable, 0);
    	snoozeTimerTextView.setVisibility(View.VISIBLE);
    	
    	snoozeRepeatsTextView.setText("snoozed " + alarmTimeObject.snoozeCurrentRepeat + " times");
    	snoozeRepeatsTextView.setVisibility(View.VISIBLE);
    	writer.setCharacterDelay(500, startWhen);
		writer.animateText("zZ");
		writer.setVisibility(View.VISIBLE);
		
		// Pick-up dismissal is monitored only during a snooze, by AccelerometerService.
		checkAccelerometerDetection();
    }
    
    private void clearFlags() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// The wake lock is released here and again in onDestroy.
		WakeLocker.release();
    }
    
    public void cancelSnooze() {
    	// Resets the snooze count so the next ring of this alarm starts from zero.
    	alarmTimeObject.snoozeCurrentRepeat = 0;
    	// A non-repeating alarm is disabled for the current day, as AlarmService does for alarms
    	// without snooze.
    	if (alarmTimeObject.repeat == 0) {
    		alarmTimeObject.updateSelectedDayAndDisableCurrentDay();
    	}
		
		dbHelper.insertAlarmClockTime(alarmTimeObject);
		AlarmManagerHelper.cancelSnoozeService(this, alarmTimeObject);
		// Reschedules alarms after the saved change so the next ring uses the updated state.
		AlarmManagerHelper.setAlarms(context);
		AlarmTimesAdapter.updateAlarmTimeList();
		AlarmFragment.setUpdateData(true);
   		setResult(RESULT_OK);
    	finish();
    }

    public void snoozeUpdated() { //run when the snooze period is over
    	// A stopped screen is replaced by a fresh launch with the original intent, which runs
    	// onCreate and startEffects again.
    	if (activityStop) {
    		finish();
			startActivity(starterIntent);
    	}
    	else {
    		// The alarm type restarts looping sound and gradual volume as for a fresh alarm.
    		startEffects(Definitions.PARAM_DETECTION_TYPE_ALARM);
    		// The camera was closed when the snooze began, so the surface is recreated to reopen
    		// it.
    		startPreview();
		    snoozeTimerTextView.setVisibility(View.GONE);
	    	snoozeRepeatsTextView.setVisibility(View.GONE);
	    	writer.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onBackPressed() {
    }
    
    Runnable snoozeRunnable = new Runnable() {
        @Override
        public void run() {
        	if (snoozeEndTime > 0) {
        		long snoozeVsCurent = snoozeEndTime - System.currentTimeMillis();

        		// All three parts come from the remaining seconds, rounded up; for example 3724
        		// seconds left gives 1 hour, 62 % 60 = 2 minutes and 4 seconds, shown as 01:02:04.
        		int snoozeSeconds = new BigDecimal(snoozeVsCurent).divide(IntervalFragment.thousand, BigDecimal.ROUND_UP).intValue() % 60;
        		int snoozeMinutes = (new BigDecimal(snoozeVsCurent).divide(IntervalFragment.thousand, BigDecimal.ROUND_UP).intValue() / 60) % 60;
        		int snoozeHours = new BigDecimal(snoozeVsCurent).divide(IntervalFragment.thousand, BigDecimal.ROUND_UP).intValue() / 3600;
        		
    			// Once the end time passes, the loop stops rescheduling and the last shown value
    			// stays until snoozeUpdated hides the view.
    			if (snoozeVsCurent > 0) {
    				String sHours = String.format("%02d", snoozeHours);
    				String sMins = String.format("%02d", snoozeMinutes);
    				String sSecs = String.format("%02d", snoozeSeconds);
    				
    				snoozeTimerTextView.setText(sHours + ":" + sMins + ":" + sSecs);
    				snoozeTimeDisplayHandler.postDelayed(this, SECOND);
    			}
        	}
        }
    };
    
    
    Runnable increaseGraduallyRunnable = new Runnable() {
        @Override
        public void run() {
            int currVol = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int newVol = BigDecimal.valueOf(maxVolume).divide(BigDecimal.TEN, 0, BigDecimal.ROUND_UP).intValue();
            
        	// Raises the alarm volume by the same ceil(max/10) step as startEffects, every five
        	// seconds.
        	mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, currVol + newVol, 0);
        	// The check uses the level read before this step's increase.
        	if (currVol < maxVolume)
	            increaseGraduallyVolumeHandler.postDelayed(this, 5000);
        }
	};
	
	public void checkAccelerometerDetection() {
		// Starts pick-up monitoring only for snooze-enabled alarms whose dismiss mode is picking
		// up the phone, passing the oid so the service can find the alarm.
		if (alarmTimeObject.snoozeEnabled && alarmTimeObject.dismissAlarmBy == Definitions.DISMISS_ALARM_BY_PICKUP_THE_PHONE) {
			Intent i = new Intent(context, AccelerometerService.class);
			i.putExtra("oid", alarmTimeObject.oid);
			context.startService(i);
		}
	}
}
