/*
 * Static helpers that share one cached SettingsObject. getSettingsObject loads it from
 * SharedPreferences once, or writes defaults on first use. insertSettings saves it and replaces
 * the cache, and deleteSharedPreferences wipes the file and drops the cache. The same preferences
 * file also stores an intervals time as a comma-joined string. Other helpers format an alarm time,
 * email a logcat dump, post or cancel a notification, and pull the first number out of a string.
 */
package com.dornezo.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dornezo.app.MainActivity;
import com.dornezo.app.R;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.SettingsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {


    private static final String TAG = "Utils";
    private static final String SHARED_PREFERENCES_NAME = "com.example.owner.gymtimer";
    private static final String INTERVALS_TIME = "intervalsTime";
    private static final String INTERVALS_CAMERA_SENSITIVITY_KEY = "intervalsCameraSensitivity";
    private static final String INTERVALS_ALARM_TONE = "intervalsAlarmTone";
    private static final String ALARM_CAMERA_SENSITIVITY_KEY = "alarmCameraSensitivity";
    /**
     * Cache shared by getSettingsObject, insertSettings and deleteSharedPreferences. While it is
     * null, the next getSettingsObject reads the preferences again.
     */
    private static SettingsObject mainSettingsObject;

    /**
     * Pads hours and minutes below 10 with a zero. For example, 7 and 5 give "07:05", and 13 and
     * 45 give "13:45".
     */
    public static String createTime(AlarmTimeObject alarmTimeObject) {
        String data = "";
        String minutesPrefix = "";
        if (alarmTimeObject.minutes < 10) {
            minutesPrefix = "0";
        }

        String hourPrefix = "";
        if (alarmTimeObject.hours < 10) {
            hourPrefix = "0";
        }

        data = hourPrefix + alarmTimeObject.hours + ":" + minutesPrefix + alarmTimeObject.minutes;
        return data;
    }

    public static SettingsObject getSettingsObject(Context context) {
        if (mainSettingsObject == null) {
            SettingsObject settingsObject = null;
            try {
                SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

                // An alarm sensitivity of 0 is the missing-key default, so it is treated as first
                // use and the defaults are built and saved.
                int alarmCameraSensitivity = settings.getInt(ALARM_CAMERA_SENSITIVITY_KEY, 0);
                int intervalsCameraSensitivity = settings.getInt(INTERVALS_CAMERA_SENSITIVITY_KEY, 0);
                String intervalsAlarmTone = settings.getString(INTERVALS_ALARM_TONE, "");
                if (alarmCameraSensitivity == 0) {
                    // insertSettings already caches this object. The assignment below stores the
                    // same reference, or null if an exception happened first, which makes the next
                    // call read the preferences again.
                    settingsObject = new SettingsObject(80, 80, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
                    insertSettings(settingsObject, context);
                } else {
                    settingsObject = new SettingsObject(alarmCameraSensitivity, intervalsCameraSensitivity, Uri.parse(intervalsAlarmTone));
                }

            } catch (Exception e) {
                Log.e(TAG, "getSettingsObject", e);
            }
            mainSettingsObject = settingsObject;
        }
        return mainSettingsObject;
    }

    /**
     * apply writes to disk in the background, but the cache is replaced right away, so
     * getSettingsObject returns the new values at once. A null ringtone is stored as an empty
     * string.
     */
    public static boolean insertSettings(SettingsObject settingsObject, Context context) {
        boolean success = true;
        try {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(ALARM_CAMERA_SENSITIVITY_KEY, settingsObject.alarmCameraSensitivity);
            editor.putInt(INTERVALS_CAMERA_SENSITIVITY_KEY, settingsObject.intervalsCameraSensitivity);

            editor.putString(INTERVALS_ALARM_TONE, settingsObject.intervalsRingtone != null ? settingsObject.intervalsRingtone.toString() : "");

            editor.apply();

            mainSettingsObject = settingsObject;
        } catch (Exception e) {
            Log.e(TAG, "insertSettings", e);
            success = false;
        }
        return success;
    }

    public static void deleteSharedPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit blocks until the clear is written; the cache is dropped, so the next read gives
        // the defaults.
        editor.commit();
        mainSettingsObject = null;
    }

    public static boolean insertTime(int hour, int minute, int second, Context context) {
        boolean success = true;
        try {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Saved as comma-joined text, for example 0, 1 and 30 become "0,1,30". getTime returns
            // that text, or null if it was never saved.
            editor.putString(INTERVALS_TIME, hour + "," + minute + "," + second);

            editor.apply();

        } catch (Exception e) {
            Log.e(TAG, "insertTime", e);
            success = false;
        }
        return success;
    }

    public static String getTime(Context context) {
        String time = null;
        try {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            time = settings.getString(INTERVALS_TIME, null);
        } catch (Exception e) {
            Log.e(TAG, "getTime", e);
        }


        return time;
    }

    public static void sendLogcatMail(Context context) {
        StringBuilder builder = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        try {
            // "logcat -d" prints the current log buffer and exits, so the read loop ends at end of
            // stream.
            Process process = Runtime.getRuntime().exec("logcat -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));


            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append(newLine);
            }
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {

        }
        // The mail is sent even if reading the log failed, with whatever lines were read before
        // the failure.
        sendEmail("feedback@mail.example", "log", builder.toString(), context);
    }

    public static void sendEmail(String email, String subject, String text, Context context) {
        String[] recipients = {email};
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        // setType clears the data Uri given to the constructor, so apps are matched by the
        // message/rfc822 type alone.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // the user can choose the email client
            context.startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens MainActivity when tapped. The fixed id 0 means each call replaces the previous
     * notification.
     */
    public static void createAlarmNotification(String title, String text, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Build notification
        Notification n = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.alarm_notification)
                .setContentIntent(pIntent)
                .setAutoCancel(true).getNotification();
        // Assigning flags replaces those set by the builder, including auto-cancel. The
        // notification therefore stays until it is cancelled, for example by
        // cancelAllNotifications.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, n);

    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
    }

    /**
     * Returns the first run of digits, or 0 when there is none. For example, "abc12de34" gives 12.
     * Digits beyond int range throw NumberFormatException, which is caught, so the result stays 0.
     */
    public static int getNumberFromString(String text) {
        int number = 0;

        try {
            Pattern p = Pattern.compile("([0-9]+)");
            Matcher m = p.matcher(text);


            if (m.find()) {
                number = Integer.valueOf(m.group(1));
            }

        } catch (NumberFormatException e) {
            Log.e("getNumberFromString", "getNumberFromString", e);
        }
        return number;
    }
}
