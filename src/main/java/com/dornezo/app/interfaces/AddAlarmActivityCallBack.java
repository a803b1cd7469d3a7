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
     * dismissPosition is the index of the chosen dismiss mode in the snooze dialog.
     */
    void updateSnooze(int snoozeRepeat, int snoozeIntervals, int dismissPosition);

}
