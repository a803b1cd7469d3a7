package com.dornezo.app.interfaces;

public interface OnAlarmTimesAdapterUpdate {
    /**
     * position is the list row of the alarm whose enabled switch was toggled.
     */
    void updateEnabled(int position, boolean isEnable);
}
