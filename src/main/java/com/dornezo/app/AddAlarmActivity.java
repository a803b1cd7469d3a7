/*
 * Lets the user pick an alarm time and settings, then saves the alarm and reschedules all alarms.
 * The alarm being built or edited lives in a static field that the settings fragment callbacks and
 * the time picker both write. Each change to the time or days refreshes a line telling how long
 * until the alarm next fires. That line is also refreshed on each minute tick and on time or
 * time-zone changes while the activity is started. Saving selects today or tomorrow when no day is
 * chosen, writes the alarm and updates the list adapter before the activity closes.
 */
package com.dornezo.app;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.common.Definitions;
import com.dornezo.app.fragments.AddAlarmSettingsFragment;
import com.dornezo.app.interfaces.AddAlarmActivityCallBack;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.DaysOfWeek;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Typefaces;
import com.dornezo.app.util.Utils;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddAlarmActivity extends FragmentActivity implements TimePickerDialogFragment.TimePickerDialogHandler,
        AddAlarmActivityCallBack {

    private TextView selectTimeTextView;
    private Button addAlarmButton;
    /**
     * Static, so it outlives the activity instance; onCreate reuses it only after a recreation and
     * replaces it otherwise.
     */
    private static AlarmTimeObject currentAlarmTimeObject;
    private DBHelper dbHelper;
    private AddAlarmSettingsFragment addAlarmSettingsFragment;
    private TextView timeLeftTextView;
    private Context context;

    /**
     * The type extra value that opens an existing alarm, found by its list position, instead of
     * creating a new one.
     */
    private final static int EDIT_MODE = 1;

    private final static int DATE_SELECTED = 1;

    private EditText alarmNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm);
        dbHelper = DBHelper.getInstance(this);
        context = this;

        final Intent intent = getIntent();

        int oid = intent.getIntExtra("oid", 0);
        // A missing type extra reads as 0, not EDIT_MODE, so the activity adds a new alarm.
        final int type = intent.getIntExtra("type", 0);
        final int position = intent.getIntExtra("position", 0);

        // Get the current hours and minutes.
        GregorianCalendar gregorianCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        int hours = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        int minutes = gregorianCalendar.get(Calendar.MINUTE);

        // After recreation the saved hour and minute replace the current time, and the static
        // alarm object is kept; when the process was ended in between, it is rebuilt from them and
        // the settings fragment keeps its own values.
        if (savedInstanceState != null) {
            hours = savedInstanceState.getInt("hour");
            minutes = savedInstanceState.getInt("minutes");
        }

        boolean kept = savedInstanceState != null && currentAlarmTimeObject != null;
        if (!kept)
            currentAlarmTimeObject = new AlarmTimeObject(hours, minutes);
        initComponents(type, position, oid);


        if (kept) {
            addAlarmSettingsFragment.setSettingsData(currentAlarmTimeObject);
        }
    }

    /**
     * Minute ticks and manual time or time-zone changes are the events that can change the time
     * left until the alarm.
     */
    private static IntentFilter s_intentFilter = new IntentFilter();
    static {
        s_intentFilter.addAction(Intent.ACTION_TIME_TICK);
        s_intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        s_intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    private final BroadcastReceiver m_timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Time changed, update days left for alarm
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_TIME_TICK)) {
                updateSelectedTimeAsText();
            }
        }
    };

    /**
     * Binds the views and listeners. In edit mode it replaces the static alarm with the list item
     * at position and fills the settings fragment from it. In both modes the static alarm must
     * already be set, because its time is shown at once.
     */
    public void initComponents(final int type, final int position, int oid) {

        selectTimeTextView = (TextView) findViewById(R.id.selectTimeTextView);
        selectTimeTextView.setShadowLayer(15, 0, 0, getResources().getColor(R.color.light_gray));

        selectTimeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showtimeDialog();
            }
        });

        String title = this.getResources().getString(R.string.add_alarm);

        addAlarmButton = (Button) findViewById(R.id.addAlarmButton);
        timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);

        FragmentManager fragmentManager = getFragmentManager();

        addAlarmSettingsFragment = (AddAlarmSettingsFragment) fragmentManager
                .findFragmentById(R.id.addAlarmSettingsContent);

        if (type == EDIT_MODE) {
            // get specific alarm
            currentAlarmTimeObject = AlarmTimesAdapter.getItemByPosition(position);
            addAlarmSettingsFragment.setSettingsData(currentAlarmTimeObject);

            title = this.getResources().getString(R.string.edit_alarm);
            addAlarmButton.setText(this.getResources().getText(R.string.save));
        }

        selectTimeTextView.setTypeface(Typefaces.get(context, "fonts/led.ttf"));
        timeLeftTextView.setTypeface(Typefaces.get(context, "fonts/roboto.ttf"));

        selectTimeTextView.setText(Utils.createTime(currentAlarmTimeObject));
        setTitle(title);

        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving always enables the alarm, then copies the fragment's settings into it
                // before a day is defaulted.
                currentAlarmTimeObject.isEnabled = true;

                addAlarmSettingsFragment.updateAlarmTimeSettingsData(currentAlarmTimeObject);
                checkIfDaySelected();
                // Existing alarms are cancelled before the insert and rescheduled after it, saved
                // or not, so the alarm manager matches the saved list.
                AlarmManagerHelper.cancelAlarms(context);
                AlarmTimeObject alarmTimeObject = dbHelper.insertAlarmClockTime(currentAlarmTimeObject);
                AlarmManagerHelper.setAlarms(context);
                // A null result from the insert leaves the activity open with no toast.
                if (alarmTimeObject != null) {
                    if (type == EDIT_MODE)
                        AlarmTimesAdapter.overWriteAlarmTime(position, alarmTimeObject);
                    else
                        AlarmTimesAdapter.addAlarmTime(alarmTimeObject);

                    setResult(RESULT_OK, null);
                    // The toast repeats the time-left text on one line by dropping the newline
                    // that long texts carry.
                    Toast.makeText(context,timeLeftTextView.getText().toString().replace("\n",""),Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        updateSelectedTimeAsText();
        addAlarmButton.setTypeface(Typefaces.get(context, "fonts/wlm_carton.ttf"));
        addAlarmButton.requestFocus();
    }

    /**
     * When no weekday is selected, selects the day the alarm next comes: today if its time is
     * still ahead, else tomorrow. Days are Calendar's 1 (Sunday) to 7 (Saturday). Adding one and
     * taking mod 7 wraps Saturday 7 to 1, but Friday 6 gives 0, which is mapped back to 7.
     * Example: on Friday at 09:00, an 08:30 alarm gets Saturday.
     */
    private void checkIfDaySelected() {
        if (currentAlarmTimeObject.dayNotSelected()) {
            GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            int currentDay = now.get(Calendar.DAY_OF_WEEK);
            // An alarm time equal to the current minute counts as passed.
            if (hour > currentAlarmTimeObject.hours || (hour == currentAlarmTimeObject.hours && minutes >= currentAlarmTimeObject.minutes)) {
                currentDay++;
                currentDay = currentDay % 7;
                if (currentDay == 0)
                    currentDay = Calendar.SATURDAY;
            }
            currentAlarmTimeObject.updateSelectedDay(currentDay, 1);
        }
    }

    private void showtimeDialog() {

        new TimePickerBuilder().setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .show();
    }

    /**
     * Maps a switch's checked state to 1 and unchecked to 0.
     */
    public int getToggleButtonStatus(Switch toggleButton) {
        return (toggleButton.isChecked()) ? 1 : 0;
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
        // Only the hour and minute change; days and settings stay as they are.
        currentAlarmTimeObject.hours = hourOfDay;
        currentAlarmTimeObject.minutes = minute;
        selectTimeTextView.setText(Utils.createTime(currentAlarmTimeObject));
        updateSelectedTimeAsText();
        addAlarmButton.requestFocus();
    }

    /**
     * Saves only the time, under the keys onCreate reads back; the static alarm carries the rest
     * while the process survives.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("hour", currentAlarmTimeObject.hours);
        outState.putInt("minutes", currentAlarmTimeObject.minutes);
        super.onSaveInstanceState(outState);
    }

    /**
     * Scans at most seven days from currentDay, wrapping 8 to 1, and returns the first day
     * selected in the alarm, or 0 when none is. Example: from Friday 6 with only Monday selected,
     * it checks 6, 7, 1 and 2, then returns 2.
     */
    public int getClosestDayToCurrentDay(int currentDay) {
        for (int i = 7; i > 0; i--) {
            if (currentAlarmTimeObject.checkDaySelected(currentDay))
                return currentDay;
            currentDay++;
            if (currentDay == 8)
                currentDay = 1;
        }
        return 0;
    }

    /**
     * Works out when the alarm next fires and shows how far away that is. Both calendars start
     * from now with seconds and milliseconds zeroed, and the alarm calendar is set to the alarm's
     * hour and minute today. The closest selected day then moves it within this week or into the
     * next.
     */
    public void updateSelectedTimeAsText() {

        StringBuilder data = new StringBuilder();
        GregorianCalendar alarmCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        alarmCalendar.set(Calendar.HOUR_OF_DAY, currentAlarmTimeObject.hours);
        alarmCalendar.set(Calendar.MINUTE, currentAlarmTimeObject.minutes);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        GregorianCalendar currentTimeCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        currentTimeCalendar.set(Calendar.SECOND, 0);
        currentTimeCalendar.set(Calendar.MILLISECOND, 0);

        int today = alarmCalendar.get(Calendar.DAY_OF_WEEK);
        int day = getClosestDayToCurrentDay(today);

        if (day != 0) {
            // A selected day later this week is used directly, in the current week.
            if (day > today) {
                alarmCalendar.set(Calendar.DAY_OF_WEEK, day);
            } else {
                // day <= today; search from the following day, wrapping Saturday to Sunday
                int dayOfWeek = getClosestDayToCurrentDay(today % 7 + 1);
                if (dayOfWeek != 0) {
                    // If today's alarm time has passed, the next selected day after today takes
                    // over; a later day stays in this week, while an earlier or equal day is
                    // pushed a week ahead below. Example: on Wednesday at 10:00, an 08:00 alarm on
                    // Wednesday and Friday gets this Friday.
                    if ((alarmCalendar.getTime().getTime() <= (currentTimeCalendar.getTime().getTime())))
                        day = dayOfWeek;
                }
                if (day < today || (day == today && (alarmCalendar.getTime().getTime() <= (currentTimeCalendar.getTime().getTime()))))
                    alarmCalendar.add(Calendar.DAY_OF_WEEK, 7);

                alarmCalendar.set(Calendar.DAY_OF_WEEK, day);

            }
        } else if (alarmCalendar.getTime().getTime() < (currentTimeCalendar.getTime().getTime())) {
            alarmCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // The absolute difference is split into whole days, the hours left below 24 and the
        // minutes left below 60, using the Definitions unit lengths.
        Long timeDiff = (currentTimeCalendar.getTimeInMillis() - alarmCalendar
                .getTimeInMillis());
        Long minutes = ((Math.abs(timeDiff) / Definitions.MINUTE) % 60);
        Long hours = ((Math.abs(timeDiff) / Definitions.HOUR) % 24);
        Long days = (Math.abs(timeDiff) / Definitions.DAY);
        // These flags are taken before days can be forced to 1, so the joining words follow the
        // real values.
        boolean hasMinutes = !(minutes == 0);
        boolean hasHours = !(hours == 0);
        boolean hasDays = !(days == 0);
        data.append("Alarm set for ");
        // A zero difference, which comes from an alarm set for this very minute with no day
        // selected, is shown as 1 day.
        if (!hasMinutes && !hasHours && !hasDays)
            days = 1L;
        if (days != 0) {
            data.append(days).append(((days == 1) ? " day" : " days"));
        }
        if (hours != 0)
            data.append(((hasDays) ? " and" : "")).append(" ").append(hours).append(" hour");
        if (minutes != 0)
            data.append(((hasHours || hasDays) ? " and" : "")).append(" ").append(minutes).append(" minutes");
        // Only a text with days, hours and minutes all present breaks before "from now", as in 1
        // day and 3 hour and 20 minutes.
        if(days != 0 && hours != 0 && minutes != 0)
            data.append("\n");
        data.append(" from now");
        timeLeftTextView.setText(data.toString());
    }

    @Override
    public void updateDaysOfWeek(DaysOfWeek daysOfWeek) {
        // Day changes move the next firing, so the text is refreshed; the tone and snooze changes
        // below do not affect it.
        currentAlarmTimeObject.updateDaysOfWeek(daysOfWeek);
        updateSelectedTimeAsText();
    }

    @Override
    public void updateAlarm(Uri alarm) {
        // AlarmManagerHelper calls toString on this tone when it builds the alarm intent, so it
        // needs a value before the alarm is saved.
        currentAlarmTimeObject.alarmTone = alarm;
    }

    @Override
    public void updateSnooze(int snoozeRepeat, int snoozeIntervals, int dismissPosition) {
        // Receiving snooze values also turns snooze on.
        currentAlarmTimeObject.snoozeRepeat = snoozeRepeat;
        currentAlarmTimeObject.snoozeIntervals = snoozeIntervals;
        currentAlarmTimeObject.snoozeEnabled = true;
        currentAlarmTimeObject.dismissAlarmBy = dismissPosition;
    }

    @Override
    public void updateSnoozeEnabled(boolean enabled) {
        currentAlarmTimeObject.snoozeEnabled = enabled;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver that onStart registered, keeping the two calls paired.
        unregisterReceiver(m_timeChangedReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes first, because no ticks arrive while the activity is stopped.
        updateSelectedTimeAsText();
        registerReceiver(m_timeChangedReceiver, s_intentFilter);
    }

    /**
     * Refreshes the time-left text whenever a switch it is set on is toggled.
     */
    CompoundButton.OnCheckedChangeListener SwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSelectedTimeAsText();
        }
    };

}
