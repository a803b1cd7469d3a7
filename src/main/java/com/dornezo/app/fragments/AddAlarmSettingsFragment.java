package com.dornezo.app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.dornezo.app.R;
import com.dornezo.app.interfaces.AddAlarmActivityCallBack;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.DaysOfWeek;
import com.dornezo.app.preference.AlarmPreference;
import com.dornezo.app.preference.RepeatPreference;
import com.dornezo.app.preference.SnoozeSwitchPreference;

//  AddAlarmSettingsFragment extends PreferenceFragment and shows settings data for adding and editing AlarmTime items
//  includes: 1.setRepeat 2.setAlarmSound 3.setVibratePhone 4.setSnoozeOption

public class AddAlarmSettingsFragment extends PreferenceFragment {

    //preferences
    private AlarmPreference mAlarmPref;
    private SwitchPreference mVibratePref;
    private RepeatPreference mRepeatPref;
    private SnoozeSwitchPreference snoozeSwitchPreference;

    //callback to the host activity
    private AddAlarmActivityCallBack addAlarmActivityCallBack;


    //constructor method
    public AddAlarmSettingsFragment() {}


    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before findPreference, otherwise every lookup returns
        // null and the casts below fail on first use.
        addPreferencesFromResource(R.xml.add_alarm_settings);
        mAlarmPref = (AlarmPreference) findPreference("alarm");
        mVibratePref = (SwitchPreference) findPreference("vibrate");
        mRepeatPref = (RepeatPreference) findPreference("setRepeat");
        // The key must match the one in add_alarm_settings exactly as spelled, or the lookup
        // returns null.
        snoozeSwitchPreference = (SnoozeSwitchPreference) findPreference("soooze");

        // start with the default alarm sound
        mAlarmPref.setAlert(mAlarmPref.mDefaultAlert);
        //Registering preference listeners to pass data back to the host activity
        mRepeatPref.onCloseListener(addAlarmActivityCallBack);
        mAlarmPref.onCloseListener(addAlarmActivityCallBack);
        snoozeSwitchPreference.onCloseListener(addAlarmActivityCallBack);
    }


    //onAttach
    //It casting AddAlarmActivityCallBack for using it as a listener object in preference
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity does not implement
        // AddAlarmActivityCallBack; it runs before onCreate, so the listeners registered there get
        // a non-null callback.
        addAlarmActivityCallBack = (AddAlarmActivityCallBack) activity;
        super.onAttach(activity);
    }


    //updateAlarmTimeSettingsData
    //methos:inserting data froms preference to alarmTime
    public void updateAlarmTimeSettingsData(AlarmTimeObject alarmTimeObject) {
        Uri sound = mAlarmPref.getAlert();
        boolean vibrate = mVibratePref.isChecked();
        DaysOfWeek days = mRepeatPref.getDaysOfWeek();
        // The snooze setting is not read here; the snooze preference reports through the callback
        // instead.
        alarmTimeObject.update(sound, days, vibrate);
    }


    //setSettingsData
    //methos:inserting data from alarmTime to preferences
    public void setSettingsData(AlarmTimeObject alarm) {
        mAlarmPref.setAlert(alarm.alarmTone);
        // Indexes 0 to 6 map Sunday to Saturday and index 7 holds the repeat flag, so DaysOfWeek
        // must hold at least eight slots.
        mRepeatPref.getDaysOfWeek().set(0, alarm.isSunday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(1, alarm.isMonday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(2, alarm.isTuesday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(3, alarm.isWednesday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(4, alarm.isThursday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(5, alarm.isFriday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(6, alarm.isSaturday == 1 ? true : false);
        mRepeatPref.getDaysOfWeek().set(7, alarm.repeat == 1 ? true : false);
        // Setting the same object back lets the preference refresh its state after the in-place
        // edits above.
        mRepeatPref.setDaysOfWeek(mRepeatPref.getDaysOfWeek());
        mVibratePref.setChecked(alarm.vibrate);
        snoozeSwitchPreference.update(alarm);
    }

}
