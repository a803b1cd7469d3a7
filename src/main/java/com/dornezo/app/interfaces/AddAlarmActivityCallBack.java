package com.dornezo.app.interfaces;

import android.net.Uri;

import com.dornezo.app.objects.DaysOfWeek;

/**
 * Lets the alarm editor pass changes from its sub-dialogs back to the activity.
 */
public interface AddAlarmActivityCallBack {

    void updateDaysOfWeek(DaysOfWeek daysOfWeek);

    void updateAlarm(Uri selected);

    void updateSnoozeEnabled(boolean enabled);

    /**
     * snoozeCurrentRepeat is passed along with the limits so the count of snoozes used can be
     * carried over.
     */
    void updateSnooze(int snoozeIntervals, int snoozeRepeat, int snoozeCurrentRepeat);

}
