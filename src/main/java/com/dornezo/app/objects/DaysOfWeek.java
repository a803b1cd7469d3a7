package com.dornezo.app.objects;

/**
 * Eight flags: indexes 0 to 6 are Sunday to Saturday, index 7 is "repeat weekly".
 */
public class DaysOfWeek {

    public static final int REPEAT = 7;

    private final boolean[] mDays = new boolean[REPEAT + 1];

    /**
     * day must be 0 to 7; anything else throws. Calendar.DAY_OF_WEEK values need 1 subtracted
     * first.
     */
    public void set(int day, boolean set) {
        mDays[day] = set;
    }

    public boolean isSet(int day) {
        return mDays[day];
    }

    public boolean isRepeatSet() {
        return mDays[REPEAT];
    }
}
