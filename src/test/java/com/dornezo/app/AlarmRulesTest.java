/*
 * Checks alarm rules below the screens, with shared setup from Phone.setUp and the app's DBHelper
 * instance. Each test builds AlarmTimeObject values and stores some through DBHelper. It then runs
 * AlarmManagerHelper.setAlarms or drives AddAlarmActivity directly, and reads back the shadow
 * alarm and notification managers or the database. Expected times come from a separate Calendar
 * reading, so setUp steps past minute edges that could split that reading from the code's own.
 */
package com.dornezo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.DaysOfWeek;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the Alarms jobs rest on: day and snooze rules, the next time chosen, the "Alarm set
 * for" line, storage, and the text helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    private Context context;
    private DBHelper dbHelper;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        context = RuntimeEnvironment.getApplication();
        dbHelper = DBHelper.getInstance(context);
        // Keeps each test inside one minute, and "later today" inside today.
        Calendar now = Calendar.getInstance();
        // Waits out the last three seconds of any minute and the whole of 23:59. At 10:15:58 it
        // sleeps 3 s, to 10:16:01; at 23:59:10 it sleeps 51 s, past midnight.
        if (now.get(Calendar.SECOND) >= 57 || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) == 23 * 60 + 59) {
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
        }
    }

    @Test
    public void ringingClearsTodayOnlyWhileAnotherDayIsLeft() {
        // Calendar days run from 1 (Sunday) to 7 (Saturday); today % 7 + 1 wraps 7 to 1, so
        // Saturday's tomorrow is Sunday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int tomorrow = today % 7 + 1;
        AlarmTimeObject alarm = new AlarmTimeObject(7, 0);
        alarm.updateSelectedDay(today, 1);
        alarm.updateSelectedDay(tomorrow, 1);
        assertEquals(2, alarm.countSelectedDays());

        // First ringing: another selected day is left, so only today's flag is expected to clear
        // while the alarm stays enabled.
        alarm.updateSelectedDayAndDisableCurrentDay();
        assertFalse(alarm.checkDaySelected(today));
        assertTrue(alarm.checkDaySelected(tomorrow));
        assertTrue(alarm.isEnabled);

        // Second ringing: only tomorrow is left, so the alarm is expected to switch off and keep
        // tomorrow selected.
        alarm.updateSelectedDayAndDisableCurrentDay();
        assertTrue(alarm.checkDaySelected(tomorrow));
        assertFalse(alarm.isEnabled);
    }

    @Test
    public void snoozeRunsUntilItsRepeatsAreUsed() {
        AlarmTimeObject alarm = new AlarmTimeObject(7, 0);
        assertFalse(alarm.snoozeIsRuning());
        assertTrue(alarm.allowRunSnooze());
        // A repeat count of 2 still allows another snooze; at 3 the snooze still counts as running
        // but no further one is allowed.
        alarm.snoozeCurrentRepeat = 2;
        assertTrue(alarm.snoozeIsRuning());
        assertTrue(alarm.allowRunSnooze());
        alarm.snoozeCurrentRepeat = 3;
        assertTrue(alarm.snoozeIsRuning());
        assertFalse(alarm.allowRunSnooze());
    }

    @Test
    public void setAlarmsPicksLaterTodayThisWeekOrNextWeek() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // 23:59 today is still ahead, because setUp never lets a test start inside 23:59. 00:00
        // today has already passed, so that alarm must move a full week on.
        AlarmTimeObject laterToday = store(23, 59, today);
        AlarmTimeObject tomorrow = store(12, 0, today % 7 + 1);
        AlarmTimeObject nextWeek = store(0, 0, today);
        // Stored but disabled, so it must not be scheduled; this is why three alarms are expected,
        // not four.
        AlarmTimeObject disabled = new AlarmTimeObject(12, 0);
        disabled.isEnabled = false;
        disabled.alarmTone = Phone.ALARM;
        dbHelper.insertAlarmClockTime(disabled);

        AlarmManagerHelper.setAlarms(context);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(at(now, 0, 23, 59), triggerOf(alarms, laterToday.oid));
        assertEquals(at(now, 1, 12, 0), triggerOf(alarms, tomorrow.oid));
        assertEquals(at(now, 7, 0, 0), triggerOf(alarms, nextWeek.oid));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification names the soonest alarm, the one later today: today's weekday with the
        // time replaced by 23:59, for example "Tue 23:59".
        String next = new SimpleDateFormat("EEE HH:mm").format(now.getTime()).replaceAll("\\d\\d:\\d\\d", "23:59");
        assertEquals("Next alarm set for " + next, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void setAlarmsFindsTheNextWeekendDayWhereTheWeekStartsOnMonday() {
        Locale locale = Locale.getDefault();
        // With the week starting on Monday, Sunday sorts after Saturday; both alarms must still
        // fall within the coming seven days.
        Locale.setDefault(Locale.GERMANY);
        try {
            store(12, 0, Calendar.SATURDAY);
            store(12, 0, Calendar.SUNDAY);
            AlarmManagerHelper.setAlarms(context);
        } finally {
            // Restored even if setAlarms throws, so later tests run in the usual locale.
            Locale.setDefault(locale);
        }

        long now = System.currentTimeMillis();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * 24 * 3600 * 1000L);
        }
    }

    @Test
    public void alarmSetForCountsFromNow() {
        AddAlarmActivity editor = Robolectric.setupActivity(AddAlarmActivity.class);
        TextView timeLeft = (TextView) editor.findViewById(R.id.timeLeftTextView);
        Calendar alarm = Calendar.getInstance();
        // 125 minutes ahead reads as 2 hours and 5 minutes; the expected text keeps its double
        // space.
        alarm.add(Calendar.MINUTE, 125);

        editor.onDialogTimeSet(0, alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE));
        assertEquals("Alarm set for  2 hour and 5 minutes from now", timeLeft.getText().toString());

        Calendar now = Calendar.getInstance();
        editor.onDialogTimeSet(0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        DaysOfWeek days = new DaysOfWeek();
        // DaysOfWeek index 0 is Sunday, so the Calendar day minus one selects today. An alarm at
        // the current minute on today only has passed, so the next ring is seven days away.
        days.set(now.get(Calendar.DAY_OF_WEEK) - 1, true);
        editor.updateDaysOfWeek(days);
        assertEquals("Alarm set for 7 days from now", timeLeft.getText().toString());
    }

    @Test
    public void storesUpdatesAndDeletesAlarms() {
        AlarmTimeObject alarm = new AlarmTimeObject(5, 45);
        alarm.isFriday = 1;
        alarm.snoozeEnabled = true;
        alarm.dismissAlarmBy = 1;
        AlarmTimeObject stored = dbHelper.insertAlarmClockTime(alarm);
        assertTrue(stored.oid > 0);

        AlarmTimeObject read = dbHelper.getAlarmsByOid(stored.oid);
        assertEquals(45, read.minutes);
        assertEquals(1, read.isFriday);
        assertTrue(read.snoozeEnabled);
        assertEquals(1, read.dismissAlarmBy);
        assertNull(read.alarmTone);

        read.hours = 9;
        read.alarmTone = Phone.ALARM;
        // Inserting an object that already has an oid updates that row and keeps the oid.
        assertEquals(stored.oid, dbHelper.insertAlarmClockTime(read).oid);
        assertEquals(Phone.ALARM, dbHelper.getAllAlarmsTimes().get(0).alarmTone);
        assertEquals(9, dbHelper.getAlarmsByOid(stored.oid).hours);
        assertTrue(dbHelper.updateAlarmTimeEnabled(stored.oid, false, null));
        assertFalse(dbHelper.getAlarmsByOid(stored.oid).isEnabled);

        assertTrue(dbHelper.deleteAlarmTimeByOid(stored.oid));
        assertFalse(dbHelper.deleteAlarmTimeByOid(stored.oid));
        // Once the row is deleted, saving the object again under its oid yields null rather than a
        // new row.
        assertNull(dbHelper.insertAlarmClockTime(read));
        assertTrue(dbHelper.getAllAlarmsTimes().isEmpty());
    }

    @Test
    public void formatsTimesAndReadsNumbers() {
        // Hours and minutes are zero-padded to two digits.
        assertEquals("07:05", Utils.createTime(new AlarmTimeObject(7, 5)));
        assertEquals("12:30", Utils.createTime(new AlarmTimeObject(12, 30)));
        assertEquals(10, Utils.getNumberFromString("10 minutes"));
        assertEquals(0, Utils.getNumberFromString("never"));
        // A number too large for an int reads as 0, the same as text with no digits.
        assertEquals(0, Utils.getNumberFromString("99999999999 times"));
    }

    private AlarmTimeObject store(int hours, int minutes, int day) {
        AlarmTimeObject alarm = new AlarmTimeObject(hours, minutes);
        alarm.updateSelectedDay(day, 1);
        alarm.alarmTone = Phone.ALARM;
        return dbHelper.insertAlarmClockTime(alarm);
    }

    private static String at(Calendar now, int days, int hours, int minutes) {
        Calendar calendar = (Calendar) now.clone();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // The first 17 characters are "yyyy-MM-dd HH:mm:", so seconds are forced to 00, matching a
        // trigger on the whole minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()).substring(0, 17) + "00";
    }

    private static String triggerOf(ShadowAlarmManager alarms, int oid) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches each pending intent by its "oid" extra; returns null when no scheduled alarm
            // carries that oid.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("oid", 0) == oid) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(alarm.triggerAtTime);
            }
        }
        return null;
    }
}
