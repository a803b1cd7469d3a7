/*
 * Holds constants shared across the app: parameter keys, day indexes, snooze action codes,
 * millisecond durations, camera detection types and alarm dismiss modes.
 */
package com.dornezo.app.common;

/**
 * A class for common definitions to be easy shared.
 */
public class Definitions {

    public static final String PARAM_HOUR = "hour";
    public static final String PARAM_MINUTES = "minutes";
    public static final String PARAM_OID = "oid";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TYPE = "type";

    /**
     * Days are numbered from Sunday as 0, so SATURDAY is 6.
     */
    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;
 
    /**
     * Snooze related
     */
    public static final int SNOOZE_UPDATE = 0;
    public static final int SNOOZE_CANCEL = 1;

    public static int SECOND = 1000;
    /**
     * The durations are in milliseconds and built from one another: MINUTE is 60000, HOUR is
     * 3600000 and DAY is 86400000, which still fits in an int. Each value is computed once when
     * the class loads, so changing SECOND at run time does not update the others.
     */
    public static int MINUTE = SECOND * 60;
    public static int HOUR = MINUTE * 60;
    public static int DAY = HOUR * 24;

    /**
     * Camera detection
     */
    public static final int PARAM_DETECTION_TYPE_INTERVALS = 0;
    public static final int PARAM_DETECTION_TYPE_ALARM = 1;

    
    /*
     * Dismiss alarm definition
     */
    public static int DISMISS_ALARM_BY_SCREEN_BUTTON = 0;
    public static int DISMISS_ALARM_BY_PICKUP_THE_PHONE = 1;
}
