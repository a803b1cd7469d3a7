/*
 * Holds helpers shared by the Robolectric tests. setUp must run at the start of each test, before
 * any activity or service is built. It writes the three system sound URIs into Settings.System,
 * registers a front camera and an accelerometer, and gives each media source a 3000 ms duration.
 * It also resets the app's static singletons and flags. idle, click and find let tests run pending
 * main-looper work and press a view by its visible text.
 */
package com.dornezo.app;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.fragments.IntervalFragment;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Robolectric's stand-in phone lacks and a phone has: default alarm, notification and
 * ringtone sounds, a front camera, an accelerometer, and a media player that knows the tones. It also clears the
 * app's static caches, which outlive one test's application.
 */
public class Phone {

    /**
     * These file URIs become the default alarm, notification and ringtone, and tests compare a
     * screen's chosen tone against them.
     */
    public static final Uri ALARM = Uri.parse("file:///system/media/audio/alarms/Alarm.ogg");
    public static final Uri NOTIFICATION = Uri.parse("file:///system/media/audio/notifications/Notification.ogg");
    public static final Uri RINGTONE = Uri.parse("file:///system/media/audio/ringtones/Ringtone.ogg");

    public static void setUp() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, Settings.System.ALARM_ALERT, ALARM.toString());
        Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, NOTIFICATION.toString());
        Settings.System.putString(resolver, Settings.System.RINGTONE, RINGTONE.toString());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers the front camera under id 0, the only camera info added here.
        ShadowCamera.addCameraInfo(0, front);

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // MediaInfo(3000, 0) gives every data source a 3000 ms duration and no preparation delay,
        // so players can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // Static fields outlive a test's Application in the same JVM. Nulling the DBHelper
        // singleton and its cached database makes the next getInstance open one for the current
        // application. false resets the flags kept by the ringing screen and the interval timer.
        clear(DBHelper.class, "mInstance", null);
        clear(DBHelper.class, "myWritableDb", null);
        clear(Utils.class, "mainSettingsObject", null);
        clear(AlarmTimesAdapter.class, "dbHelper", null);
        clear(ChangesDetectionActivity.class, "activityActive", false);
        clear(ChangesDetectionActivity.class, "detectionIsRun", false);
        clear(IntervalFragment.class, "runTimer", false);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view below root whose text is text, then lets the main looper run.
     */
    public static void click(View root, String text) {
        find(root, text).performClick();
        idle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView, buttons included, whose
     * text equals text, or null if there is none; contentEquals compares characters only, so
     * styling spans on the shown text do not matter.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The field is static, hence the null receiver, and setAccessible opens private ones; a name
     * that does not exist throws NoSuchFieldException and fails setUp.
     */
    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
