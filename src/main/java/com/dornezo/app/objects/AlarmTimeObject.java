package com.dornezo.app.objects;

import android.net.Uri;

import java.util.Calendar;

/**
 * Each weekday and repeat flag is stored as an int, 1 for on and 0 for off; any other value counts
 * as off.
 */
public class AlarmTimeObject {
    //Stored alarm time global id.
    public int oid = 0;
    //Stored alarm time hours format 24.
    public int hours = 0;
    //Stored alarm time minutes.
    public int minutes = 0;
    //Stored selected week day status (is disabled or enabled)
    public int isSunday = 0;
    public int isMonday = 0;
    public int isTuesday = 0;
    public int isWednesday = 0;
    public int isThursday = 0;
    public int isFriday = 0;
    public int isSaturday = 0;
    //Stored alarm time repeat status (is disabled or enabled)
    public int repeat = 0;
    //Stored alarm tone.
    public Uri alarmTone;
    //Stored alarm time name
    public String name = "";
    public boolean isEnabled = true;
    public boolean vibrate = false;
    public boolean snoozeEnabled;
    /**
     * Snooze defaults are 5 for the interval and 3 for the repeats, with no snoozes used yet.
     */
    public int snoozeIntervals = 5;
    public int snoozeRepeat = 3;
    public int snoozeCurrentRepeat = 0;
    public int dismissAlarmBy = 0;


    /*
     * Constructor
     */
    public AlarmTimeObject(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }


    /**
     * AlarmTimeObject
     *
     * @param id           - global id.
     * @param hours        - hours format 24.
     * @param minutes      - minutes.
     * @param sunday       - status (is disabled or enabled).
     * @param monday       - status (is disabled or enabled).
     * @param tuesday      - status (is disabled or enabled).
     * @param wednesday    - status (is disabled or enabled).
     * @param thursday     - status (is disabled or enabled).
     * @param friday       - status (is disabled or enabled).
     * @param saturday     - status (is disabled or enabled).
     * @param repeat       - status (is disabled or enabled).
     * @param alarmTone    - selected alarm tone.
     * @param name         - user alarm name.
     * @param isEnabled    - alarm is enabled or disabled.
     * @param vibrate      - allow vibrate or not.
     * @param snoozeRepeat - maximum number of snooze repeats.
     */
    public AlarmTimeObject(int id, int hours, int minutes, int sunday, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int repeat, Uri alarmTone, String name, boolean isEnabled, boolean vibrate, int snoozeRepeat, int snoozeCurrentRepeat, int snoozeIntervals, boolean snoozeEnabled, int dismissAlarmBy) {
        this.oid = id;
        this.hours = hours;
        this.minutes = minutes;
        this.isSunday = sunday;
        this.isMonday = monday;
        this.isTuesday = tuesday;
        this.isWednesday = wednesday;
        this.isThursday = thursday;
        this.isFriday = friday;
        this.isSaturday = saturday;
        this.repeat = repeat;
        this.alarmTone = alarmTone;
        this.name = name;
        this.isEnabled = isEnabled;
        this.vibrate = vibrate;
        this.snoozeRepeat = snoozeRepeat;
        this.snoozeCurrentRepeat = snoozeCurrentRepeat;
        this.snoozeIntervals = snoozeIntervals;
        this.snoozeEnabled = snoozeEnabled;
        this.dismissAlarmBy = dismissAlarmBy;
    }

    /**
     * Check if the day is selected.
     *
     * @param day the day of week.
     * @return true if selected or false.
     */
    public boolean checkDaySelected(int day) {
        boolean resultValue = false;
        switch (day) {
            // Day numbers follow Calendar.DAY_OF_WEEK, Sunday being 1 through Saturday being 7;
            // other values return false.
            case Calendar.SUNDAY:  //Selected Sunday.
                resultValue = isDaySelected(isSunday);
                break;
            case Calendar.MONDAY:   //Selected Monday.
                resultValue = isDaySelected(isMonday);
                break;
            case Calendar.TUESDAY:  //Selected Tuesday.
                resultValue = isDaySelected(isTuesday);
                break;
            case Calendar.WEDNESDAY:    //Selected Wednesday.
                resultValue = isDaySelected(isWednesday);
                break;
            case Calendar.THURSDAY: //Selected Thursday.
                resultValue = isDaySelected(isThursday);
                break;
            case Calendar.FRIDAY:   //Selected Friday.
                resultValue = isDaySelected(isFriday);
                break;
            case Calendar.SATURDAY: //Selected Saturday.
                resultValue = isDaySelected(isSaturday);
                break;
        }

        return resultValue;
    }

    /**
     * Update the alarm's attributes.
     */
    public void update(Uri alarmTone, DaysOfWeek daysOfWeek, boolean vibrate) {
        this.alarmTone = alarmTone;
        updateDaysOfWeek(daysOfWeek);
        this.vibrate = vibrate;
        //TODO: allow update other attributes.
    }

    /**
     * Save selected day of week.
     *
     * @param daysOfWeek - selected days of week.
     */
    public void updateDaysOfWeek(DaysOfWeek daysOfWeek){
        // DaysOfWeek bits start at 0 for Sunday, unlike the Calendar numbers, which start at 1.
        isSunday = (daysOfWeek.isSet(0)) ? 1 : 0;
        isMonday = (daysOfWeek.isSet(1)) ? 1 : 0;
        isTuesday = (daysOfWeek.isSet(2)) ? 1 : 0;
        isWednesday = (daysOfWeek.isSet(3)) ? 1 : 0;
        isThursday = (daysOfWeek.isSet(4)) ? 1 : 0;
        isFriday = (daysOfWeek.isSet(5)) ? 1 : 0;
        isSaturday = (daysOfWeek.isSet(6)) ? 1 : 0;
        repeat = (daysOfWeek.isRepeatSet()) ? 1 : 0;
    }

    /**
     * Check if the day is selected.
     *
     * @param result the result value.
     * @return true if selected or false.
     */
    public boolean isDaySelected(int result) {
        // Only exactly 1 counts as selected.
        return (result == 1);
    }

    /**
     * check if all day is not selected.
     *
     * @return true if not selected or false.
     */
    public boolean dayNotSelected() {
        return isSunday == 0 && isMonday == 0 && isTuesday == 0 && isWednesday == 0 && isThursday == 0
                && isFriday == 0 && isSaturday == 0;
    }

    /**
     * Count total selected days
     *
     * @return count day selected.
     */
    public int countSelectedDays() {
        int countDaysSelected = 0;
        // Runs from 0 to 7, but 0 matches no Calendar day, so only 1 to 7 can add to the count.
        for (int i = 0; i <= 7; i++) {
            if (checkDaySelected(i)) {
                countDaysSelected++;
            }
        }
        return countDaysSelected;
    }

    /**
     * Disable Today Alarm if it's selected alarm day
     */
    public void updateSelectedDayAndDisableCurrentDay() {
        //Today
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        //Count selected day.
        int countSelectedDay = countSelectedDays();
        // With one day or none selected, today is left untouched; the alarm is then disabled
        // below.
        if (countSelectedDay > 1) {
            // Clears today's flag, so the alarm will not ring again on this weekday.
            updateSelectedDay(today, 0);
        }
        //TODO: verify the potential error.
        isEnabled = (countSelectedDay >= 2);
    }


    /**
     * Update selected day
     *
     * @param dayOfWeek - day of week.
     * @param data      - status value (0 = disabled | 1 = enabled).
     */
    public void updateSelectedDay(int dayOfWeek, int data) {
        // Takes Calendar.DAY_OF_WEEK numbers; an unknown day changes nothing.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:  //Selected Sunday.
                isSunday = data;
                break;
            case Calendar.MONDAY:   //Selected Monday.
                isMonday = data;
                break;
            case Calendar.TUESDAY:  //Selected Tuesday.
                isTuesday = data;
                break;
            case Calendar.WEDNESDAY:    //Selected Wednesday.
                isWednesday = data;
                break;
            case Calendar.THURSDAY: //Selected Thursday.
                isThursday = data;
                break;
            case Calendar.FRIDAY:   //Selected Friday.
                isFriday = data;
                break;
            case Calendar.SATURDAY: //Selected Saturday.
                isSaturday = data;
                break;
        }
    }

    /**
     * Check if any Snooze is runing
     */
    public boolean snoozeIsRuning() {
        // True once at least one snooze has happened, up to and including the last. Example:
        // with a limit of 3, a count of 1, 2 or 3 gives true, and 0 gives false.
        return (snoozeCurrentRepeat != 0) && (snoozeCurrentRepeat <= snoozeRepeat);
    }


    public boolean allowRunSnooze() {
        // A count of 0 always allows a snooze, even when the repeat limit is 0.
        return ((snoozeCurrentRepeat == 0) || (snoozeCurrentRepeat < snoozeRepeat));
    }

}
