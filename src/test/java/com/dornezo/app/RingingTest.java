/*
 * Runs alarm clocks end to end against Robolectric shadows. Alarms are stored through DBHelper and
 * scheduled, and each scheduled PendingIntent is fired by handing its saved intent to
 * AlarmService, SnoozeService or AccelerometerService. ChangesDetectionActivity receives camera
 * preview frames built in the test, and it only reacts after surfaceCreated has run its holder
 * callbacks and fed a dark reference frame, so every path that opens a screen or rings it again
 * calls surfaceCreated before change or feed. Results are read back from the database, the
 * AlarmManager, notification and vibrator shadows, and the screen's private media player.
 * IntervalsTest also uses the static helpers.
 */
package com.dornezo.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornezo.app.data.Preferences;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static com.dornezo.app.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm as the phone runs it: ringing until the camera sees a change, Stop, snooze, pick-up
 * dismissal and boot.
 */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * DARK is the reference brightness that surfaceCreated feeds; a BRIGHT frame after it differs
     * across the whole picture.
     */
    static final int DARK = 16;
    static final int BRIGHT = 235;

    private Application context;
    private DBHelper dbHelper;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        context = RuntimeEnvironment.getApplication();
        // DBHelper is fetched after Phone.setUp has cleared its singleton, so it opens the current
        // test's database.
        dbHelper = DBHelper.getInstance(context);
    }

    @Test
    public void ringsUntilTheSceneChanges() {
        // A one-shot alarm without snooze, which the database marks disabled once AlarmService has
        // fired it.
        AlarmTimeObject alarm = store(false);
        AlarmManagerHelper.setAlarms(context);
        ChangesDetectionActivity screen = ring(alarms().getScheduledAlarms().get(0));
        assertFalse(dbHelper.getAlarmsByOid(alarm.oid).isEnabled);

        MediaPlayer player = ReflectionHelpers.getField(screen, "mp");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(vibrator().isVibrating());
        assertNotNull(screen.findViewById(R.id.alarm_image).getAnimation());
        // The alarm volume is read at the start and again after 6 s of looper time, so the rise
        // must come from work posted on the main thread.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int startVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > startVolume);

        // Five dark frames match the reference and the screen keeps ringing; bright, dark, bright
        // then finishes it and stops sound and vibration.
        for (int i = 0; i < 5; i++) {
            feed(DARK);
        }
        assertFalse(screen.isFinishing());
        feed(BRIGHT);
        feed(DARK);
        feed(BRIGHT);
        assertTrue(screen.isFinishing());
        assertFalse(player.isPlaying());
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void stopButtonDismissesAndEndsTheSnooze() {
        AlarmTimeObject alarm = store(true);
        // Stored again with one snooze already counted, so that Stop has a counter to reset.
        alarm.snoozeCurrentRepeat = 1;
        dbHelper.insertAlarmClockTime(alarm);
        AlarmManagerHelper.setAlarms(context);
        ChangesDetectionActivity screen = ring(alarms().getScheduledAlarms().get(0));

        screen.findViewById(R.id.stopButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(screen, "mp")).isPlaying());
        // The one-shot alarm is off, and the ring AlarmService set for next week goes with it.
        assertFalse(dbHelper.getAlarmsByOid(alarm.oid).isEnabled);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aChangeSnoozesUntilTheRepeatsAreUsed() {
        AlarmTimeObject alarm = store(true);
        // With 2 repeats, the first and second change each snooze and count up; the third, with
        // the count already at 2, dismisses the alarm.
        ChangesDetectionActivity screen = open(alarm);
        long before = System.currentTimeMillis();

        change();
        assertFalse(screen.isFinishing());
        assertEquals(1, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        assertEquals("Snooze set", notification().extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager.ScheduledAlarm snooze = snoozeAlarm();
        // The snooze alarm lands 5 minutes after the first change, within 5 s. The countdown reads
        // 00:04:xx or 00:05:xx depending on when it is read, and after a second the typewriter
        // text begins with z.
        assertTrue(Math.abs(snooze.triggerAtTime - before - 5 * 60 * 1000) < 5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.snoozeTimerTextView).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.snoozeTimerTextView)).getText().toString().matches("00:0[45]:\\d\\d"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) screen.findViewById(R.id.typewriter)).getText().toString().startsWith("z"));

        endSnooze();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "mp")).isPlaying());
        assertTrue(vibrator().isVibrating());
        assertEquals(View.GONE, screen.findViewById(R.id.snoozeTimerTextView).getVisibility());

        // surfaceCreated runs again after each snooze so that a dark reference frame comes before
        // the next change.
        surfaceCreated(screen);
        change();
        assertEquals(2, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        endSnooze();
        surfaceCreated(screen);
        change();
        assertTrue(screen.isFinishing());
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        assertNull(snoozeAlarm());
    }

    @Test
    public void aSnoozeRingsAgainAfterItsScreenWasClosed() {
        AlarmTimeObject alarm = store(true);
        ActivityController<ChangesDetectionActivity> controller = Robolectric.buildActivity(ChangesDetectionActivity.class, intent(alarm)).setup();
        surfaceCreated(controller.get());
        change();
        // The screen is destroyed while snoozing, so firing the snooze must start a new
        // ChangesDetectionActivity for the same oid.
        controller.pause().stop().destroy();

        endSnooze();
        Intent again = shadowOf(context).getNextStartedActivity();
        assertEquals(ChangesDetectionActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(alarm.oid, again.getIntExtra("oid", 0));
    }

    @Test
    public void tappingASnoozingAlarmStopsItsSnooze() {
        AlarmTimeObject alarm = store(true);
        // The last snooze: beginSnooze counts it before it runs.
        alarm.snoozeCurrentRepeat = alarm.snoozeRepeat;
        dbHelper.insertAlarmClockTime(alarm);
        // Schedules the snooze a minute ahead; tapping the only row of the alarm list must clear
        // both the counter and the scheduled snooze.
        AlarmManagerHelper.startSnoozeService(context, alarm, System.currentTimeMillis() + 60000);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        ListView list = (ListView) main.findViewById(R.id.alarmTimesListView);

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        assertNull(snoozeAlarm());
    }

    @Test
    public void pickingUpThePhoneEndsTheSnooze() throws Exception {
        AlarmTimeObject alarm = storePickUp();
        ChangesDetectionActivity screen = open(alarm);
        // With dismissAlarmBy set to 1, a snooze starts AccelerometerService; its intent is kept
        // so the service can be started again for each reading.
        change();
        Intent watch = shadowOf(context).getNextStartedService();
        assertEquals(AccelerometerService.class.getName(), watch.getComponent().getClassName());

        // A y reading of 1 leaves the snooze alone; 5 ends it, finishes the screen and resets the
        // counter.
        lift(watch, 1f);
        assertFalse(screen.isFinishing());
        lift(watch, 5f);
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);

        // With no screen open, the service itself ends the snooze in the database.
        alarm.snoozeCurrentRepeat = 1;
        dbHelper.insertAlarmClockTime(alarm);
        ChangesDetectionActivity.activityActive = false;
        lift(watch, 5f);
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
        assertFalse(dbHelper.getAlarmsByOid(alarm.oid).isEnabled);
    }

    @Test
    public void pickingUpThePhoneWhileItRingsAgainEndsTheAlarm() throws Exception {
        AlarmTimeObject alarm = storePickUp();
        ChangesDetectionActivity screen = open(alarm);
        change();
        Intent watch = shadowOf(context).getNextStartedService();
        // Here the snooze has rung again before the phone is lifted, so picking it up ends the
        // ringing itself: sound and vibration stop.
        endSnooze();

        lift(watch, 5f);
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(screen, "mp")).isPlaying());
        assertFalse(vibrator().isVibrating());
        assertEquals(0, dbHelper.getAlarmsByOid(alarm.oid).snoozeCurrentRepeat);
    }

    @Test
    public void bootSetsEveryEnabledAlarmAgain() {
        // Three alarms, one of them switched off; the first receiver registered for BOOT_COMPLETED
        // must schedule only the 2 enabled ones.
        store(false);
        store(true);
        AlarmTimeObject off = store(false);
        dbHelper.updateAlarmTimeEnabled(off.oid, false, null);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(shadowOf(context).getReceiversForIntent(boot).isEmpty());

        shadowOf(context).getReceiversForIntent(boot).get(0).onReceive(context, boot);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmServiceKeepsRepeatingAndSnoozingAlarmsOn() {
        AlarmTimeObject weekly = store(false);
        // repeat is stored back under the same oid. After every scheduled alarm rings, both the
        // weekly and the snoozing alarm stay enabled, unlike the one-shot alarm in
        // ringsUntilTheSceneChanges.
        weekly.repeat = 1;
        dbHelper.insertAlarmClockTime(weekly);
        AlarmTimeObject snoozing = store(true);
        AlarmManagerHelper.setAlarms(context);

        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms().getScheduledAlarms()) {
            ring(scheduled);
        }
        assertTrue(dbHelper.getAlarmsByOid(weekly.oid).isEnabled);
        assertTrue(dbHelper.getAlarmsByOid(snoozing.oid).isEnabled);
    }

    @Test
    public void preferencesChooseTheLumaDetector() {
        // With the luma detector, a single bright frame after the dark reference ends the alarm,
        // where the default detector was given bright, dark, bright. The preferences are static,
        // so finally restores USE_RGB on and USE_LUMA off for later tests.
        Preferences.USE_RGB = false;
        Preferences.USE_LUMA = true;
        try {
            ChangesDetectionActivity screen = open(store(false));
            feed(BRIGHT);
            assertTrue(screen.isFinishing());
        } finally {
            Preferences.USE_RGB = true;
            Preferences.USE_LUMA = false;
        }
    }

    /**
     * An alarm for later today on today only, with vibration, and snooze (5 minutes, 2 repeats)
     * when asked.
     */
    private AlarmTimeObject store(boolean snooze) {
        AlarmTimeObject alarm = new AlarmTimeObject(23, 59);
        // Uses today's DAY_OF_WEEK, so with 23:59 the alarm falls later today;
        // insertAlarmClockTime returns the alarm with its oid set, which tests use to read it
        // back.
        alarm.updateSelectedDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), 1);
        alarm.alarmTone = Phone.ALARM;
        alarm.vibrate = true;
        alarm.snoozeEnabled = snooze;
        alarm.snoozeRepeat = 2;
        return dbHelper.insertAlarmClockTime(alarm);
    }

    /**
     * A snoozing alarm that picking up the phone dismisses.
     */
    private AlarmTimeObject storePickUp() {
        AlarmTimeObject alarm = store(true);
        // Stored again on the same object and oid, so reads by oid see dismissAlarmBy.
        alarm.dismissAlarmBy = 1;
        return dbHelper.insertAlarmClockTime(alarm);
    }

    /**
     * Fires the scheduled alarm: AlarmService runs and opens the detection screen.
     */
    private ChangesDetectionActivity ring(ShadowAlarmManager.ScheduledAlarm scheduled) {
        // The saved intent goes to a newly built AlarmService with flags 0 and start id 1; the
        // activity it then starts must be the detection screen.
        Intent serviceIntent = shadowOf(scheduled.operation).getSavedIntent();
        Robolectric.buildService(AlarmService.class, serviceIntent).create().startCommand(0, 1);
        Intent screenIntent = shadowOf(context).getNextStartedActivity();
        assertEquals(ChangesDetectionActivity.class.getName(), screenIntent.getComponent().getClassName());
        return start(screenIntent);
    }

    private ChangesDetectionActivity open(AlarmTimeObject alarm) {
        return start(intent(alarm));
    }

    private Intent intent(AlarmTimeObject alarm) {
        // Opens the screen directly as an alarm clock: type 1 (an interval round arrives with 0 in
        // IntervalsTest), the alarm's oid, its tone and vibration on.
        return new Intent(context, ChangesDetectionActivity.class).putExtra("type", 1).putExtra("oid", alarm.oid)
                .putExtra("alarmTone", Phone.ALARM.toString()).putExtra("vibration", true);
    }

    static ChangesDetectionActivity start(Intent intent) {
        // setup runs the screen through onResume before its surface callbacks run.
        ChangesDetectionActivity screen = Robolectric.buildActivity(ChangesDetectionActivity.class, intent).setup().get();
        surfaceCreated(screen);
        return screen;
    }

    static void surfaceCreated(ChangesDetectionActivity screen) {
        // Calls every callback the screen registered on the preview's surface holder, then feeds
        // the dark reference frame.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        feed(DARK);
    }

    /**
     * One NV21 preview frame of even brightness from the open front camera.
     */
    static void feed(int luma) {
        // The frame goes to the camera held in the screen's static camera field, at that camera's
        // preview size.
        Camera camera = ReflectionHelpers.getStaticField(ChangesDetectionActivity.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 layout: width*height luma bytes, then width*height/2 interleaved chroma bytes set
        // to 128, the neutral value; a 4 by 2 preview gives 12 bytes, 8 of luma and 4 of 128.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < size.width * size.height ? luma : 128);
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Three changed frames in a row, after the dark reference frame.
     */
    static void change() {
        feed(BRIGHT);
        feed(DARK);
        feed(BRIGHT);
        // idle runs the main-thread work the third frame causes, such as finishing or snoozing.
        idle();
    }

    private void lift(Intent watch, float y) throws Exception {
        // Each reading builds and starts a new AccelerometerService from the saved intent. Its
        // listener may register after startCommand returns, so the loop waits up to 100 polls of
        // 20 ms, 2 s in all. The reading (0, y, 0) then goes to every registered listener.
        Robolectric.buildService(AccelerometerService.class, watch).create().startCommand(0, 1);
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        for (int i = 0; i < 100 && sensors.getListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{0f, y, 0f}).build());
    }

    /**
     * Fires the scheduled snooze: SnoozeService tells the open screen to ring again.
     */
    private void endSnooze() {
        // Calls onHandleIntent directly with the saved intent of the pending snooze alarm, then
        // idles so the screen's reaction on the main thread takes place.
        Robolectric.buildIntentService(SnoozeService.class).create().get().onHandleIntent(shadowOf(snoozeAlarm().operation).getSavedIntent());
        idle();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm snoozeAlarm() {
        // Returns the first scheduled alarm whose intent targets SnoozeService, or null when no
        // snooze is pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SnoozeService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification notification() {
        // The first posted notification, where the snooze notice is expected.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }
}
