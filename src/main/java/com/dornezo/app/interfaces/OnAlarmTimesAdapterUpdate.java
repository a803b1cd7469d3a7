package com.dornezo.app.interfaces;

public interface OnAlarmTimesAdapterUpdate {
    /**
     * oid is the stored id of the alarm whose enabled switch was toggled.
     */
    void updateEnabled(int oid, boolean isEnable);
}
