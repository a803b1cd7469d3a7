package com.dornezo.app.objects;

import android.net.Uri;

/**
 * oid is never set by this constructor, so it stays 0 unless assigned elsewhere.
 */
public class SettingsObject {

    //Stored setting global id.
    public int oid;
    //Alarm camera sensitivity.
    public int alarmCameraSensitivity;
    //Intervals camera sensitivity.
    public int intervalsCameraSensitivity;
    //Intervals alarm ringtone.
    public Uri intervalsRingtone;


    /**
     * Constructor
     */
    public SettingsObject(int alarmCameraSensitivity, int intervalsCameraSensitivity, Uri intervalsRingtone) {
        this.alarmCameraSensitivity = alarmCameraSensitivity;
        this.intervalsCameraSensitivity = intervalsCameraSensitivity;
        this.intervalsRingtone = intervalsRingtone;
    }
}
