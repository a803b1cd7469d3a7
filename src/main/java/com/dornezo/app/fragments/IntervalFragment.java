package com.dornezo.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.app.AlarmManagerHelper;
import com.dornezo.app.IntervalResultReceiver;
import com.dornezo.app.R;
import com.dornezo.app.common.Definitions;
import com.dornezo.app.interfaces.Receiver;
import com.dornezo.app.util.Typefaces;
import com.dornezo.app.util.Utils;
import com.dornezo.app.views.CircularProgressBar;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;

import java.math.BigDecimal;
import java.util.Calendar;

//  IntervalFragment extends Fragment and runs an alarm that counts down
//  includes: 1.Initiating component like progressBar,textView 2.Updating TimeTextView  3.startTimer  4.StopTimer

public class IntervalFragment extends Fragment implements HmsPickerDialogFragment.HmsPickerDialogHandler, Receiver {

    //view components
    private CircularProgressBar customProgressBar;
    private TextView timeTextView;
    private Button startButton;
    private Button stopButton;

    //object definition
    private static final String TAG = "IntervalFragment";
    /**
     * The minimum interval in milliseconds; a chosen time must be strictly more than this, so
     * exactly 2 seconds is rejected.
     */
    private static final int INTERVAL_TIME_MIN = 2000;
    private static long SECOND = 1000;
    private static long MINUTE = SECOND * 60;
    /**
     * The static handler and timer state survive recreation of the fragment, which lets a rotated
     * view resume a running countdown.
     */
    private static Handler timerHandler = new Handler();
    private static long endTime = 0;
    private static long firstTime = 0;
    private static boolean runTimer = false;
    private static int DETECTION_REQUEST_CODE = 1;
    private static int selectedHour = 0;
    private static int selectedMinute = 0;
    private static int selectedSecond = 0;
    private boolean rotated = false;
    public static final BigDecimal thousand = new BigDecimal(1000);

    //context object
    private Context context;


    //constructor
    public IntervalFragment() {}


    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rotated = false;
    }


    //onResume
    //shown again, so a later onDestroy without a new onSaveInstanceState is for good
    @Override
    public void onResume() {
        super.onResume();
        rotated = false;
    }


    //onAttache
    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }


    //onCreateView
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.interval_fragment, container, false);
        //initialize all objects
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        timeTextView.setShadowLayer(15, 0, 0, getResources().getColor(R.color.light_gray));
        timeTextView.setTypeface(Typefaces.get(context, "fonts/led.ttf"));
        startButton = (Button) view.findViewById(R.id.startButton);
        stopButton = (Button) view.findViewById(R.id.stopButton);
        customProgressBar = (CircularProgressBar) view.findViewById(R.id.custom_progressBar);
        startButton.setTypeface(Typefaces.get(context, "fonts/wlm_carton.ttf"));
        stopButton.setTypeface(Typefaces.get(context, "fonts/wlm_carton.ttf"));

        //totalStop when user click on stop button
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totalStop();
            }
        });

        //startTimer when user click on Start button
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimer();
            }
        });

        //show time picker when user click on circular Progress bar for setting time from start
        customProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        //if timer not running show last saved time
        //else show time that timer is running
        //Note: condition used to handle rotation events
        if (!runTimer) {
            initTimes();
        } else {
            resumeTimer();
            // Removing first keeps this runnable from being queued twice; the fragment before a
            // rotation removes its own in onDestroy.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 0);
            startButton.setText(getResources().getString(R.string.stop));
        }

        return view;
    }


    //put all 3 time value in the timeTextView (format is: 02:44:59)
    public void updateTimeText(int hour, int minute, int second) {
        String h = String.format("%02d", hour);
        String m = String.format("%02d", minute);
        String s = String.format("%02d", second);
        timeTextView.setText(h + ":" + m + ":" + s);
    }


    //startTimer
    //broadCaster setting for intervalTime
    public void startTimer() {
        //state manager(stop & start)
        if (!runTimer) {
            runTimer = true;
            // The current display is parsed back into time left, so a paused countdown resumes
            // where it stopped.
            String[] curTime = timeTextView.getText().toString().split(":");
            int h = Integer.valueOf(curTime[0]);
            int m = Integer.valueOf(curTime[1]);
            int s = Integer.valueOf(curTime[2]);
            // calculate total time and time passed from timer(hour,minute,second)
            long totalTime = selectedHour * Definitions.HOUR + selectedMinute * MINUTE + selectedSecond * SECOND;
            // Example: selected 00:01:30 with 00:01:00 shown gives timePassed = 30000, so
            // firstTime moves 30 seconds into the past and endTime is 60 seconds ahead.
            long timePassed = totalTime - (h * Definitions.HOUR + m * MINUTE + s * SECOND);
            if (timePassed != 0) {
                firstTime = System.currentTimeMillis() - timePassed;
                endTime = firstTime + (selectedHour * Definitions.HOUR + selectedMinute * MINUTE + selectedSecond * SECOND);
            } else {
                firstTime = System.currentTimeMillis();
                endTime = System.currentTimeMillis() + (selectedHour * Definitions.HOUR + selectedMinute * MINUTE + selectedSecond * SECOND);
            }

            //Creating the end time as calendarObject
            Calendar endTimeCalendar = Calendar.getInstance();
            endTimeCalendar.setTimeInMillis(endTime);
            IntervalResultReceiver intervalResultReceiver = new IntervalResultReceiver(null);
            intervalResultReceiver.setReceiver(this);

            //setting alarm for interval time
            AlarmManagerHelper.createPendingIntervalIntent(context, endTimeCalendar, intervalResultReceiver);
            //Run the timer Runnable
            timerHandler.postDelayed(timerRunnable, 0);
            startButton.setText(getResources().getString(R.string.pause));
        } else {
            //if user click on pause button
            pauseTimer();
        }
    }


    //totalStop
    //write default values in components and call stopTimer with false to make sure alarm will not start again
    public void totalStop() {
        runTimer = false;
        updateTimeText(selectedHour, selectedMinute, selectedSecond);
        startButton.setText(getResources().getString(R.string.start));
        customProgressBar.setProgress(0);
        //Enable editing time from start
        customProgressBar.setEnabled(true);
        //cancel the interval alarm
        stopTimer(false);
    }


    //pauseTimer
    //canceling the alarm and take timer on pause mode
    public void pauseTimer() {
        stopTimer(false);
        runTimer = false;
        startButton.setText(getResources().getString(R.string.start));
    }


    //stopTimer
    //stop/start alarm
    public void stopTimer(boolean state) {
        //cancel the pending interval alarm
        AlarmManagerHelper.cancelIntervalIntent(context);
        if (state) {
            //restart the timer for the next interval
            runTimer = false;
            // runTimer is cleared first so startTimer takes the start branch and arms the next
            // interval rather than pausing.
            startTimer();
        }
    }


    //resumeTimer
    //for resume the timer and setting the alarm
    public void resumeTimer() {
        stopTimer(false);
        Calendar endTimeCalendar = Calendar.getInstance();
        endTimeCalendar.setTimeInMillis(endTime);
        IntervalResultReceiver intervalResultReceiver = new IntervalResultReceiver(null);
        intervalResultReceiver.setReceiver(this);
        AlarmManagerHelper.createPendingIntervalIntent(context, endTimeCalendar, intervalResultReceiver);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //mark the timer as running when the detection request returns OK
        if (requestCode == DETECTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                runTimer = true;
            }
        }

    }


    //calcTime
    //update the customProgress for interval time
    public void calcTime() {

        //Convert all time to BigDecimal objects
        long base = endTime - firstTime;
        long timePass = endTime - System.currentTimeMillis();
        BigDecimal baseBigDecimal = new BigDecimal(base);
        BigDecimal timePassBigDecimal = new BigDecimal(timePass);
        int result = 0;

        //calculating interval time
        if (firstTime != 0 && base != 0) {
            // Remaining over total, to three decimals, times 100; example: 45000 left of 90000
            // gives 50, shown as 100 - 50 = 50.
            result = timePassBigDecimal.divide(baseBigDecimal, 3, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
        }

        //100-result that is passed time that change the color of customProgressBar
        result = 100 - result;
        customProgressBar.setProgress(result);
    }


    //timerRunnable
    //Runnable that responds for timer tasks like calculate interval time
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (runTimer) {
                //caulculating time and set progress
                if (customProgressBar.isEnabled()) {
                    customProgressBar.setEnabled(false);
                }
                long millis = endTime - System.currentTimeMillis();
                // Seconds are rounded away from zero; a negative remainder just past the end still
                // gives negative digits for one tick before the reset below.
                int time_seconds = new BigDecimal(millis).divide(thousand, BigDecimal.ROUND_UP).intValue() % 60;
                int time_minutes = (new BigDecimal(millis).divide(thousand, BigDecimal.ROUND_UP).intValue() / 60) % 60;
                int time_hour = (new BigDecimal(millis).divide(thousand, BigDecimal.ROUND_UP).intValue() / 3600);

                //changing TextView in each time iteration
                updateTimeText(time_hour, time_minutes, time_seconds);

                //if everthing is ok
                if (millis > 0 && runTimer) {
                    //recalling the Runnable for 100 mili seconds
                    timerHandler.postDelayed(this, 100);
                } else {
                    //when timer has been ended enable the customProgressBar time from start textView
                    customProgressBar.setEnabled(true);
                    // Once time is up the display returns to the chosen interval; the next round
                    // is started from onReceiveResult.
                    updateTimeText(selectedHour, selectedMinute, selectedSecond);
                }

                //calculating interval time
                calcTime();
            }
        }
    };


    //showTimePicker
    public void showTimePicker() {
        new HmsPickerBuilder()
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setFragmentManager(getFragmentManager())
                .setTargetFragment(this)
                .show();
    }


    //onDialogHmsSet
    @Override
    public void onDialogHmsSet(int reference, int hourOfDay, int minutes, int seconds) {
        //take requested time (hour,minute,second) from HmsPickerDialogFragment and validating the entery(Min on 2 second)
        long requestTime = hourOfDay * Definitions.HOUR + minutes * MINUTE + seconds * SECOND;
        // Intervals this short would make the automatic restart loop fire almost continuously.
        if (requestTime > INTERVAL_TIME_MIN) {
            selectedHour = hourOfDay;
            selectedMinute = minutes;
            selectedSecond = seconds;

            //save user requested Time as StartPoint
            Utils.insertTime(hourOfDay, minutes, seconds, context);

            //update TextView time from requested time
            updateTimeText(selectedHour, selectedMinute, selectedSecond);

        } else {

            //if timer is too short about 2 seconds and it would be a compitition between user and application for auto repeat
            Toast.makeText(context, getResources().getString(R.string.please_set_time), Toast.LENGTH_LONG).show();
        }
    }


    //initTimes
    //it set last updated time as default time in the widget
    public void initTimes() {
        String time = Utils.getTime(context);
        //validate input time
        if (time != null && time.length() != 0) {
            //It is necessary to validate the saved input for first run of application
            String[] timeArray = time.split(",");
            selectedHour = Integer.valueOf(timeArray[0]);
            selectedMinute = Integer.valueOf(timeArray[1]);
            selectedSecond = Integer.valueOf(timeArray[2]);
            //update TextView time
            updateTimeText(selectedHour, selectedMinute, selectedSecond);
        } else {
            //store a default time when none is saved
            Utils.insertTime(0, 1, 30, context);
            initTimes();
        }
    }


    //onSaveInstanceState
    //mark that the fragment is being recreated, not destroyed for good
    @Override
    public void onSaveInstanceState(Bundle outState) {
        rotated = true;
        super.onSaveInstanceState(outState);
    }


    //onReceiveResult
    // it will be taken when the broadCaster finished its job
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Each finished interval restarts the countdown, giving a repeating cycle until the user
        // stops it.
        stopTimer(true);
    }


    //onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(timerRunnable);
        //if fragment is near to destroy stop all alarms and reset widget view
        if (rotated != true) {
            totalStop();
        }
    }
}
