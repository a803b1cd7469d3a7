/*
 * Schedules each enabled stored alarm with the system alarm manager at its next selected weekday
 * and time, and shows a notification naming the earliest one. Any broadcast this receiver gets
 * reschedules everything. Alarms, snoozes and interval checks each start a service through a
 * pending intent. Alarms and snoozes use the alarm's oid as request code, while the interval alarm
 * uses 0. Cancelling rebuilds an equal pending intent, so the target service and request code must
 * match between scheduling and cancelling.
 */
package com.dornezo.app;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dornezo.app.common.Definitions;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {

    /**
     * Extra keys that the alarm and snooze intents carry for the started service.
     */
    public static final String TONE = "alarmTone";
    public static final String OID = "oid";
    public static final String NAME = "name";
    public static final String RECEIVER = "receiver";
    public static final String TIME_HOUR = "timeHour";
    public static final String TIME_MINUTE = "timeMinute";
    public static final String VIBRATION = "vibration";
    private static final int INTERVAL_REQUEST_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reschedules every alarm from the database on any broadcast delivered to this receiver.
        setAlarms(context);
    }

    /**
     * Each enabled alarm is scheduled once, at its first occurrence. A first pass tries the
     * selected days from today to Saturday, and a second pass falls back to the earliest selected
     * day up to today, one week on. recentAlarmCalendar ends as the earliest of these occurrences
     * across all alarms.
     */
    public static void setAlarms(Context context) {
        boolean setNotification = false;
        // Every stored alarm is cancelled first, so disabled alarms or removed days leave no stale
        // alarm behind.
        cancelAlarms(context);
        DBHelper dbHelper = DBHelper.getInstance(context);
        List<AlarmTimeObject> alarmClockTimeList = dbHelper.getAllAlarmsTimes();

        Calendar recentAlarmCalendar = null;
        for (AlarmTimeObject item : alarmClockTimeList) {
            if (item.isEnabled) {

                PendingIntent pIntent = createPendingIntent(context, item);

                Calendar calendar = Calendar.getInstance();
                // The week runs Sunday to Saturday in every locale, as the passes below count it.
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                calendar.set(Calendar.HOUR_OF_DAY, item.hours);
                calendar.set(Calendar.MINUTE, item.minutes);
                calendar.set(Calendar.SECOND, 0);

                boolean noDateSet = true;
                // Now is read separately, since the alarm calendar already holds the alarm's time.
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);

                for (int i = 1; i <= 7; i++) {
                    if (item.checkDaySelected(i)) {
                        if (i >= currentDay) {
                            if (i == currentDay) {
                                // Today is used only if the alarm time is still ahead; a time
                                // equal to the current minute counts as passed.
                                if (item.hours < currentHour || (item.hours == currentHour && item.minutes <= currentMinute))
                                    continue;
                            }
                            calendar.set(Calendar.DAY_OF_WEEK, i);
                            // Each alarm gets a fresh calendar, so keeping the reference holds the
                            // earliest occurrence seen so far.
                            if (recentAlarmCalendar == null || (recentAlarmCalendar.getTime().getTime() > calendar.getTime().getTime())) {
                                recentAlarmCalendar = calendar;
                            }
                            noDateSet = false;
                            setAlarm(context, calendar, pIntent);
                            setNotification = true;
                            break;
                        }
                    }
                }

                // With no selected day left this week, the first selected day up to today is taken
                // and moved one week on. Example: on Wednesday at 10:00, an 08:00 alarm on Monday
                // and Wednesday skips today in the first pass, then gets next Monday.
                if (noDateSet) {
                    for (int i = 1; i <= 7; i++) {
                        if (item.checkDaySelected(i)) {
                            if (i <= currentDay) {
                                calendar.set(Calendar.DAY_OF_WEEK, i);
                                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                if (recentAlarmCalendar == null || recentAlarmCalendar.getTime().getTime() > calendar.getTime().getTime())
                                    recentAlarmCalendar = calendar;
                                setAlarm(context, calendar, pIntent);
                                setNotification = true;
                                break;
                            }
                        }
                    }
                }
            }

        }
        // When no alarm was scheduled, any shown notification is removed instead.
        if (!setNotification) {
            Utils.cancelAllNotifications(
                    context);
        } else {
            // Shows the weekday abbreviation and 24-hour time of the earliest alarm, in the
            // default locale.
            SimpleDateFormat format = new SimpleDateFormat("EEE HH:mm");
            String formatted = format.format(recentAlarmCalendar.getTime());

            String title = context.getResources().getString(R.string.alarm_set);
            String description = context.getResources().getString(R.string.next_alarm_set_for) + " " + formatted;
            Utils.createAlarmNotification(title, description, context);
        }
    }

    @SuppressLint("NewApi")
    private static void setAlarm(Context context, Calendar calendar, PendingIntent pIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set may deliver late to batch alarms, so setExact keeps the exact
        // trigger time; both calls wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pIntent);
    }

    /**
     * Cancels each stored alarm's main pending intent; snooze and interval alarms are cancelled by
     * their own methods.
     */
    public static void cancelAlarms(Context context) {

        DBHelper dbHelper = DBHelper.getInstance(context);
        List<AlarmTimeObject> alarmClockTimeList = dbHelper.getAllAlarmsTimes();
        // Every stored alarm is cancelled, so one disabled since it was scheduled keeps no pending
        // intent.
        if (alarmClockTimeList != null)
            for (AlarmTimeObject item : alarmClockTimeList) {
                // The rebuilt pending intent matches the scheduled one by target service and oid
                // request code, which is what cancel needs; the extras take no part in the match.
                PendingIntent pendingIntent = createPendingIntent(context, item);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                alarmManager.cancel(pendingIntent);
            }
    }


    private static PendingIntent createPendingIntent(Context context, AlarmTimeObject item) {
        Intent alarmIntent = new Intent(context, AlarmService.class);

        alarmIntent.putExtra(OID, item.oid);
        alarmIntent.putExtra(NAME, item.name);
        alarmIntent.putExtra(TIME_HOUR, item.hours);
        alarmIntent.putExtra(TIME_MINUTE, item.minutes);
        alarmIntent.putExtra(TONE, item.alarmTone.toString());
        alarmIntent.putExtra(VIBRATION, item.vibrate);
        alarmIntent.putExtra("type", Definitions.PARAM_DETECTION_TYPE_ALARM);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same oid,
        // so rescheduling carries edited alarm data.
        return PendingIntent.getService(context, item.oid, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    public static void createPendingIntervalIntent(Context context, Calendar calendar, IntervalResultReceiver intervalResultReceiver) {
        Intent detectionActivityIntent = createIntervalIntent(context);

        // The result receiver travels as an extra to the started service.
        detectionActivityIntent.putExtra("intervalResultReceiver", intervalResultReceiver);

        // The interval alarm uses a fixed request code of 0, which no stored alarm's oid takes;
        // extras do not tell pending intents apart.
        PendingIntent pIntent = PendingIntent.getService(context, INTERVAL_REQUEST_CODE,
                detectionActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(context, calendar, pIntent);
    }

    public static void cancelIntervalIntent(Context context) {
        // Cancelling rebuilds the same target and request code 0; the result receiver extra is not
        // needed for the match.
        Intent detectionActivityIntent = createIntervalIntent(context);
        PendingIntent pIntent = PendingIntent.getService(context, INTERVAL_REQUEST_CODE,
                detectionActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    public static Intent createIntervalIntent(Context context) {
        Intent detectionActivityIntent = new Intent(context, AlarmService.class);
            detectionActivityIntent.putExtra("type", Definitions.PARAM_DETECTION_TYPE_INTERVALS);
        return detectionActivityIntent;
    }


    private static PendingIntent createPendingSnoozeIntent(Context context, AlarmTimeObject item) {
        // Snooze intents target SnoozeService, so they stay apart from the alarm's own pending
        // intent even though both use the oid as request code.
        Intent alarmIntent = new Intent(context, SnoozeService.class);

        alarmIntent.putExtra(OID, item.oid);
        alarmIntent.putExtra(NAME, item.name);
        alarmIntent.putExtra(TIME_HOUR, item.hours);
        alarmIntent.putExtra(TIME_MINUTE, item.minutes);
        alarmIntent.putExtra(TONE, item.alarmTone.toString());
        alarmIntent.putExtra(VIBRATION, item.vibrate);
        alarmIntent.putExtra("type", Definitions.PARAM_DETECTION_TYPE_ALARM);

        return PendingIntent.getService(context, item.oid, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startSnoozeService(Context context, AlarmTimeObject item, long time) {
        PendingIntent pendingIntent = createPendingSnoozeIntent(context, item);
        Calendar calendar = Calendar.getInstance();
        // time is a wall-clock time in milliseconds since the epoch, the form the alarm manager
        // takes.
        calendar.setTimeInMillis(time);

        setAlarm(context, calendar, pendingIntent);
    }

    public static void cancelSnoozeService(Context context, AlarmTimeObject item) {
        PendingIntent pendingIntent = createPendingSnoozeIntent(context, item);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
