/*
 * Robolectric tests that drive MainActivity's Settings tab the way a user would, then check the
 * labels, the stored SettingsObject and a static field of the detection screen. Each test runs
 * after Phone.setUp, and most build the screen through open, which selects tab 2 and idles the
 * main looper before any view is looked up. The helpers drag, pickTone and text do the work: drag
 * calls a seek bar's listener around a progress change, and pickTone clicks the tone row, answers
 * the picker it starts and returns that picker intent for inspection.
 */
package com.dornezo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornezo.app.objects.SettingsObject;
import com.dornezo.app.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static com.dornezo.app.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings tab as a user changes it, and the stored settings behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for strings, the settings store and the shared preferences
     * file.
     */
    private Application context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the last test calls it again partway through, so what it reads
        // afterwards comes from storage rather than from the object built earlier.
        Phone.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void changesKeepAfterTheTabIsBuiltAgain() {
        MainActivity main = open();
        assertEquals("80", text(main, R.id.alarmCameraSensitivityDataTextView));
        assertEquals("80", text(main, R.id.intervalsCameraSensitivityDataTextView));
        assertEquals("Notification.ogg", text(main, R.id.interval_label_tone_selection));

        // The saved toast proves the drag alone triggers a save, with no other button involved.
        drag(main, R.id.alarm_camera_sensitivity_seekBar, 55);
        assertEquals("55", text(main, R.id.alarmCameraSensitivityDataTextView));
        assertEquals(context.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        drag(main, R.id.intervals_camera_sensitivity_seekBar, 30);
        Uri picked = Uri.parse("file:///system/media/audio/notifications/Picked.ogg");
        pickTone(main, Activity.RESULT_OK, picked);
        assertEquals("Picked.ogg", text(main, R.id.interval_label_tone_selection));

        // A second open builds a new activity and tab, so these values can only come from what was
        // stored, not from the first views.
        MainActivity again = open();
        assertEquals(55, ((SeekBar) again.findViewById(R.id.alarm_camera_sensitivity_seekBar)).getProgress());
        assertEquals("30", text(again, R.id.intervalsCameraSensitivityDataTextView));
        assertEquals("Picked.ogg", text(again, R.id.interval_label_tone_selection));
        // Launching the detection screen with type 1 must pick up the alarm sensitivity, 55,
        // rather than the interval one, 30.
        RingingTest.start(new Intent(context, ChangesDetectionActivity.class).putExtra("type", 1));
        assertEquals(55, (int) ReflectionHelpers.getStaticField(ChangesDetectionActivity.class, "percentLimit"));
    }

    @Test
    public void aPickedToneKeepsAfterVisitingAlarms() {
        MainActivity main = open();
        Uri picked = Uri.parse("file:///system/media/audio/notifications/Bell.ogg");
        pickTone(main, Activity.RESULT_OK, picked);
        // The pager drops the Settings page when Alarms shows and builds it again on return.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        idle();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        idle();

        assertEquals("Bell.ogg", text(main, R.id.interval_label_tone_selection));
        // This drag saves from the rebuilt tab, so if that tab had lost the tone, the save would
        // overwrite Bell.ogg and the next assert would fail.
        drag(main, R.id.alarm_camera_sensitivity_seekBar, 50);
        assertEquals(picked, Utils.getSettingsObject(context).intervalsRingtone);
    }

    @Test
    public void aCancelledPickerChangesNothing() {
        MainActivity main = open();
        // A cancelled result carries a null URI; the picker must still be offered the current
        // tone, Phone.NOTIFICATION, as its existing choice.
        Intent picker = pickTone(main, Activity.RESULT_CANCELED, null);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(Phone.NOTIFICATION, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertEquals("Notification.ogg", text(main, R.id.interval_label_tone_selection));
        assertEquals(Phone.NOTIFICATION, Utils.getSettingsObject(context).intervalsRingtone);
    }

    @Test
    public void aToneThatCannotPlayLeavesTheLabelEmpty() {
        Uri gone = Uri.parse("file:///sdcard/Removed.ogg");
        // The media player shadow throws for this one data source, so the stored tone cannot be
        // loaded when the tab shows it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, gone), new IOException("removed"));
        Utils.insertSettings(new SettingsObject(70, 60, gone), context);
        MainActivity main = open();
        assertEquals("", text(main, R.id.interval_label_tone_selection));
        assertEquals("70", text(main, R.id.alarmCameraSensitivityDataTextView));

        pickTone(main, Activity.RESULT_OK, Phone.RINGTONE);
        // A null pick follows a real one, so the empty label and null stored tone come from the
        // null result, not from the earlier unplayable tone.
        pickTone(main, Activity.RESULT_OK, null);
        assertEquals("", text(main, R.id.interval_label_tone_selection));
        assertNull(Utils.getSettingsObject(context).intervalsRingtone);
    }

    @Test
    public void bugReportOpensAnEmailChooserWithTheLog() {
        MainActivity main = open();
        main.findViewById(R.id.bugReportLinearLayout).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("log", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the type of the body is checked, since the log text it carries differs from run to
        // run.
        assertEquals(String.class, email.getExtras().get(Intent.EXTRA_TEXT).getClass());
    }

    @Test
    public void settingsStartWithDefaultsAndAreCachedUntilSaved() throws Exception {
        SettingsObject first = Utils.getSettingsObject(context);
        assertEquals(80, first.alarmCameraSensitivity);
        assertEquals(80, first.intervalsCameraSensitivity);
        assertEquals(Phone.NOTIFICATION, first.intervalsRingtone);
        // Reading the settings the first time wrote the defaults to this preferences file, so 80
        // is found there.
        SharedPreferences stored = context.getSharedPreferences("com.example.owner.gymtimer", Context.MODE_PRIVATE);
        assertEquals(80, stored.getInt("alarmCameraSensitivity", 0));

        stored.edit().putInt("alarmCameraSensitivity", 10).commit();
        // Editing the file directly does not reach the cached object, so the very same instance
        // comes back.
        assertSame(first, Utils.getSettingsObject(context));

        Utils.insertSettings(new SettingsObject(20, 40, null), context);
        assertEquals(20, Utils.getSettingsObject(context).alarmCameraSensitivity);
        Phone.setUp();
        SettingsObject read = Utils.getSettingsObject(context);
        assertEquals(40, read.intervalsCameraSensitivity);
        // A null ringtone was stored, and a fresh read from storage turns it into Uri.EMPTY rather
        // than null.
        assertEquals(Uri.EMPTY, read.intervalsRingtone);
    }

    private MainActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Tab 2 is Settings; idling lets the pager build its page so findViewById can find the
        // views.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        idle();
        return main;
    }

    private static void drag(MainActivity main, int id, int progress) {
        SeekBar seekBar = (SeekBar) main.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    private static Intent pickTone(MainActivity main, int result, Uri picked) {
        main.findViewById(R.id.intervalToneLinearLayout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picked URI goes in EXTRA_RINGTONE_PICKED_URI even when null, so the tab sees an
        // intent that has the key but holds no URI.
        shadowOf(main).receiveResult(picker.intent, result, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        idle();
        return picker.intent;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
