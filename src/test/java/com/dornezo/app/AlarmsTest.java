/*
 * Drives the Alarms screens as a user would, under Robolectric: MainActivity's list and add
 * button, and the AddAlarmActivity editor with its time picker, preference rows and dialogs.
 * Activities started for a result are taken from the shadow and built by hand. The editor's answer
 * is then delivered back to MainActivity with receiveResult. After each step, idle runs pending
 * main-thread work before the database, the scheduled alarms and the notifications are checked.
 */
package com.dornezo.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.dornezo.app.Phone.click;
import static com.dornezo.app.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Alarms tab as a user drives it: add, edit, delete, switch off and on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        context = RuntimeEnvironment.getApplication();
        // Forces the 24-hour setting so times read as "07:30" and not in a 12-hour form.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @Test
    public void addsAnAlarmFromTheEditor() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.addAlarmButton).performClick();
        // The add button starts the editor for a result. The same intent builds the editor and
        // later carries its result back to MainActivity.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class, request).setup().get();
        TextView timeLeft = (TextView) editor.findViewById(R.id.timeLeftTextView);

        editor.findViewById(R.id.selectTimeTextView).performClick();
        idle();
        View picker = editor.getSupportFragmentManager().findFragmentByTag("time_dialog").getView();
        // Typing 7, 3, 0 on the keypad picker gives 07:30.
        for (String digit : new String[]{"7", "3", "0"}) {
            click(picker, digit);
        }
        picker.findViewById(R.id.set_button).performClick();
        idle();
        assertEquals("07:30", ((TextView) editor.findViewById(R.id.selectTimeTextView)).getText().toString());
        String beforeDays = timeLeft.getText().toString();
        assertTrue(beforeDays.startsWith("Alarm set for"));

        // Rows by position: 0 opens the tone picker, 1 is clicked before saving and vibrate is
        // expected on afterwards, 2 opens the repeat dialog and 3 opens the snooze dialog.
        ListView rows = preferenceRows(editor);
        clickRow(rows, 2);
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Monday and item 7 is repeat weekly, which matches isMonday and repeat both
        // being 1 below.
        clickRow(repeat.getListView(), 1);
        clickRow(repeat.getListView(), 7);
        repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(timeLeft.getText().toString().startsWith("Alarm set for"));

        clickRow(rows, 0);
        Intent ringtonePicker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker must open with the default tone Phone.ALARM already marked.
        assertEquals(Phone.ALARM, ringtonePicker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri picked = Uri.parse("file:///system/media/audio/alarms/Picked.ogg");
        // -1 is Activity.RESULT_OK.
        shadowOf(editor).receiveResult(ringtonePicker, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        clickRow(rows, 1);
        clickRow(rows, 3);
        AlertDialog snooze = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) snooze.findViewById(R.id.intervalsGroup)).check(R.id.tenMinutes);
        ((RadioGroup) snooze.findViewById(R.id.repeatGroup)).check(R.id.fiveTime);
        ((RadioGroup) snooze.findViewById(R.id.dismissAlarmRadioGroup)).check(R.id.dismissAlarmByPickupThePhone);
        snooze.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        editor.findViewById(R.id.addAlarmButton).performClick();
        idle();
        assertTrue(editor.isFinishing());
        List<AlarmTimeObject> stored = DBHelper.getInstance(context).getAllAlarmsTimes();
        assertEquals(1, stored.size());
        AlarmTimeObject alarm = stored.get(0);
        assertEquals(7, alarm.hours);
        assertEquals(30, alarm.minutes);
        assertEquals(1, alarm.isMonday);
        assertEquals(0, alarm.isSunday);
        assertEquals(1, alarm.repeat);
        assertEquals(picked, alarm.alarmTone);
        assertTrue(alarm.vibrate);
        assertTrue(alarm.snoozeEnabled);
        // The three radio choices map to a 10-minute interval, 5 repeats and dismissAlarmBy 1.
        assertEquals(10, alarm.snoozeIntervals);
        assertEquals(5, alarm.snoozeRepeat);
        assertEquals(1, alarm.dismissAlarmBy);

        // Hands the editor's OK back to MainActivity. MainActivity is expected to reload the list,
        // schedule the new alarm under its oid and post the "Alarm set" notification.
        shadowOf(main).receiveResult(request, -1, null);
        idle();
        ListView list = (ListView) main.findViewById(R.id.alarmTimesListView);
        assertEquals(1, list.getAdapter().getCount());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        assertEquals(alarm.oid, shadowOf(scheduled.operation).getSavedIntent().getIntExtra("oid", 0));
        assertEquals("Alarm set", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void editsAndDeletesAnAlarmFromALongPress() {
        AlarmTimeObject alarm = new AlarmTimeObject(6, 15);
        alarm.isTuesday = 1;
        alarm.alarmTone = Phone.ALARM;
        alarm.vibrate = true;
        alarm.snoozeEnabled = true;
        int oid = DBHelper.getInstance(context).insertAlarmClockTime(alarm).oid;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.alarmTimesListView);

        // A long press on row 0 opens the change dialog. Option 1 edits the alarm and option 0
        // deletes it, and that index arrives as the result type.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class, request).setup().get();
        assertEquals("06:15", ((TextView) editor.findViewById(R.id.selectTimeTextView)).getText().toString());
        PreferenceFragment settings = (PreferenceFragment) editor.getFragmentManager().findFragmentById(R.id.addAlarmSettingsContent);
        assertTrue(((android.preference.SwitchPreference) settings.findPreference("vibrate")).isChecked());
        assertTrue(((android.preference.SwitchPreference) settings.findPreference("soooze")).isChecked());
        // Sets 08:45 directly, without going through the picker.
        editor.onDialogTimeSet(0, 8, 45);
        editor.findViewById(R.id.addAlarmButton).performClick();
        shadowOf(main).receiveResult(request, -1, null);
        idle();
        List<AlarmTimeObject> stored = DBHelper.getInstance(context).getAllAlarmsTimes();
        assertEquals(1, stored.size());
        // Editing updates the same row: still one alarm, with the same oid and new hour, and its
        // Tuesday flag kept.
        assertEquals(oid, stored.get(0).oid);
        assertEquals(8, stored.get(0).hours);
        assertEquals(1, stored.get(0).isTuesday);
        assertEquals("08:45", ((TextView) list.getChildAt(0).findViewById(R.id.alarm_item_time)).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        // Delete takes effect straight from the dialog. The row, the list entry and the scheduled
        // alarm must all be gone without the editor opening.
        assertNull(DBHelper.getInstance(context).getAlarmsByOid(oid));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void switchesAnAlarmOffAndOn() {
        AlarmTimeObject alarm = new AlarmTimeObject(6, 15);
        alarm.isWednesday = 1;
        alarm.alarmTone = Phone.ALARM;
        int oid = DBHelper.getInstance(context).insertAlarmClockTime(alarm).oid;
        // Scheduled before the screen opens, so the switch starts checked with one alarm pending.
        AlarmManagerHelper.setAlarms(context);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        ListView list = (ListView) main.findViewById(R.id.alarmTimesListView);
        Switch toggle = (Switch) list.getChildAt(0).findViewById(R.id.alarm_item_toggle);
        assertTrue(toggle.isChecked());

        // Switching off must cancel the alarm and clear the notification; switching on again must
        // bring both back.
        toggle.performClick();
        idle();
        assertFalse(DBHelper.getInstance(context).getAlarmsByOid(oid).isEnabled);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        toggle.performClick();
        idle();
        assertTrue(DBHelper.getInstance(context).getAlarmsByOid(oid).isEnabled);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("Alarm set", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anEditorRebuiltAfterTheAppWasEndedKeepsItsTime() {
        ActivityController<AddAlarmActivity> first = Robolectric.buildActivity(AddAlarmActivity.class).setup();
        first.get().onDialogTimeSet(0, 6, 45);
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop();
        // The phone ends the app's process while the editor is in the background.
        ReflectionHelpers.setStaticField(AddAlarmActivity.class, "currentAlarmTimeObject", null);
        ReflectionHelpers.setStaticField(AlarmTimesAdapter.class, "alarmTimeList", null);

        // Rebuilt from the saved bundle while both static fields are null, so 06:45 can only come
        // from saved instance state, and saving it must store minute 45.
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class).setup(saved).get();
        assertEquals("06:45", ((TextView) editor.findViewById(R.id.selectTimeTextView)).getText().toString());
        editor.findViewById(R.id.addAlarmButton).performClick();
        assertEquals(45, DBHelper.getInstance(context).getAllAlarmsTimes().get(0).minutes);
    }

    /**
     * The editor's settings rows, in the order the preference fragment shows them.
     */
    static ListView preferenceRows(AddAlarmActivity editor) {
        PreferenceFragment settings = (PreferenceFragment) editor.getFragmentManager().findFragmentById(R.id.addAlarmSettingsContent);
        return (ListView) settings.getView().findViewById(android.R.id.list);
    }

    static void clickRow(ListView list, int position) {
        // Uses the visible child at that position, so it suits only rows on screen without
        // scrolling; idle lets any dialog or activity it opens settle.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        // The first posted notification; the call fails with an index error when none has been
        // posted.
        return shadowOf(notifications()).getAllNotifications().get(0);
    }
}
