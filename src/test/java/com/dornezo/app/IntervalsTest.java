/*
 * Drives the Intervals tab of MainActivity through Robolectric as a user would: picking a duration
 * in the hours-minutes-seconds dialog, then pressing Start, Pause and Stop, while checking the
 * shown time, the progress bar and the AlarmManager alarm that marks the end of a round. The end
 * of a round is simulated by handing that alarm's saved intent to AlarmService and opening the
 * screen it starts through RingingTest.start, whose Stop button should begin the next round. Every
 * test relies on setUp having reset static state and selected tab 1 first. Timing checks combine
 * real sleeps with main-looper idling.
 */
package com.dornezo.app;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.objects.SettingsObject;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Utils;
import com.dornezo.app.views.CircularProgressBar;
import com.doomonafireball.betterpickers.hmspicker.HmsPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static com.dornezo.app.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Intervals tab as a user runs it: set, start, pause, stop, and a round that rings and starts
 * the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntervalsTest {

    private Application context;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * time and start belong to the activity built in setUp; after controller.recreate they still
     * point at the old activity's views.
     */
    private TextView time;
    private Button start;

    @Before
    public void setUp() throws Exception {
        // Phone.setUp must run before the activity is built, because it resets the static database
        // and settings caches that would otherwise carry over from an earlier test.
        Phone.setUp();
        context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Tab 1 is the Intervals page; idling lets the pager attach its fragment so that the view
        // lookups below find its views.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idle();
        time = (TextView) main.findViewById(R.id.timeTextView);
        start = (Button) main.findViewById(R.id.startButton);
    }

    @Test
    public void ringsAtTheEndAndStartsTheNextRound() {
        // The untouched tab shows its default of 1 minute 30 seconds; pick replaces it, and
        // Utils.getTime keeps the choice as comma-separated hours, minutes and seconds.
        assertEquals("00:01:30", time.getText().toString());
        pick(0, 0, 5);
        assertEquals("00:00:05", time.getText().toString());
        assertEquals("0,0,5", Utils.getTime(context));

        // The 30 in these settings is what later shows up as the screen's static percentLimit.
        Utils.insertSettings(new SettingsObject(70, 30, Phone.RINGTONE), context);

        start.performClick();
        assertEquals("Pause", start.getText().toString());
        // The first scheduled alarm is the end of the running round.
        ShadowAlarmManager.ScheduledAlarm end = alarms().getNextScheduledAlarm();
        assertEndsIn(end, 5000);

        // Fires the alarm by starting its PendingIntent's saved intent in AlarmService directly;
        // the screen it opens carries type 0, the interval kind, while RingingTest opens alarm
        // clocks with type 1.
        Robolectric.buildService(AlarmService.class, shadowOf(end.operation).getSavedIntent()).create().startCommand(0, 1);
        Intent screenIntent = shadowOf(context).getNextStartedActivity();
        assertEquals(0, screenIntent.getIntExtra("type", -1));
        ChangesDetectionActivity screen = RingingTest.start(screenIntent);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream is raised to its maximum, and the tone plays once instead of looping as
        // it does for an alarm clock.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        MediaPlayer player = ReflectionHelpers.getField(screen, "mp");
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        assertEquals(Phone.RINGTONE, ReflectionHelpers.getField(screen, "ringtone"));
        assertEquals(30, (int) ReflectionHelpers.getStaticField(ChangesDetectionActivity.class, "percentLimit"));

        // Stopping the ringing screen starts the next round: the button still reads Pause and a
        // fresh alarm lands 5 s away.
        screen.findViewById(R.id.stopButton).performClick();
        idle();
        assertEquals("Pause", start.getText().toString());
        assertEndsIn(alarms().getNextScheduledAlarm(), 5000);
    }

    @Test
    public void refusesTwoSecondsOrLess() {
        // Two seconds is refused with a toast, and both the shown and the stored time keep the
        // default; three seconds, the smallest value tried that passes, is accepted.
        pick(0, 0, 2);
        assertEquals(context.getString(R.string.please_set_time), ShadowToast.getTextOfLatestToast());
        assertEquals("00:01:30", time.getText().toString());
        assertEquals("0,1,30", Utils.getTime(context));
        pick(0, 0, 3);
        assertEquals("00:00:03", time.getText().toString());
    }

    @Test
    public void pauseKeepsTheTimeLeftAndStartResumesFromIt() throws Exception {
        startFiveSecondsAndRunOne();
        // After about 1.1 s of wall time one second is gone, and 1 of 5 seconds gives at least 20
        // percent progress; the bar stays disabled while the round runs.
        assertEquals("00:00:04", time.getText().toString());
        CircularProgressBar bar = (CircularProgressBar) main.findViewById(R.id.custom_progressBar);
        assertTrue((int) ReflectionHelpers.getField(bar, "mProgress") >= 20);
        assertFalse(bar.isEnabled());

        // Pausing cancels the alarm and freezes the display, so one more second of looper time
        // still shows 00:00:04; resuming schedules an alarm for the 4 s that were left.
        start.performClick();
        assertEquals("Start", start.getText().toString());
        assertNull(alarms().getNextScheduledAlarm());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:04", time.getText().toString());

        start.performClick();
        assertEndsIn(alarms().getNextScheduledAlarm(), 4000);
    }

    @Test
    public void stopResetsToTheChosenTime() throws Exception {
        startFiveSecondsAndRunOne();

        // Stop restores the picked 5 s rather than the time left, sets progress back to 0,
        // re-enables the bar and cancels the alarm.
        main.findViewById(R.id.stopButton).performClick();
        assertEquals("00:00:05", time.getText().toString());
        assertEquals("Start", start.getText().toString());
        CircularProgressBar bar = (CircularProgressBar) main.findViewById(R.id.custom_progressBar);
        assertEquals(0, (int) ReflectionHelpers.getField(bar, "mProgress"));
        assertTrue(bar.isEnabled());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void backAfterTheRingingScreenCoveredTheAppStopsTheCountdown() {
        pick(0, 0, 5);
        start.performClick();
        // The ringing screen covers MainActivity, which saves its state, and then goes away.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();

        // Pressing Back after that save-and-restore cycle, followed by destruction, must still
        // cancel the countdown's alarm.
        main.onBackPressed();
        controller.pause().stop().destroy();
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void anIntervalLeavesTheFirstAlarmSet() {
        // Builds a one-shot alarm clock for 23:59 on tomorrow's weekday. DAY_OF_WEEK % 7 + 1 maps
        // Monday (2) to 3 and Saturday (7) to Sunday (1). An oid of 1 confirms the database starts
        // empty.
        AlarmTimeObject alarm = new AlarmTimeObject(23, 59);
        alarm.updateSelectedDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1, 1);
        alarm.alarmTone = Phone.ALARM;
        assertEquals(1, DBHelper.getInstance(context).insertAlarmClockTime(alarm).oid);
        AlarmManagerHelper.setAlarms(context);

        pick(0, 0, 5);
        start.performClick();
        // Starting a round adds its own alarm next to the clock's, which makes 2; after Stop, the
        // remaining alarm is the clock's, with type 1.
        assertEquals(2, alarms().getScheduledAlarms().size());
        main.findViewById(R.id.stopButton).performClick();
        assertEquals(1, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("type", -1));
    }

    @Test
    public void turningThePhoneLeavesOneCountdownTicking() throws Exception {
        pick(0, 0, 5);
        start.performClick();
        controller.recreate();
        // left records the old screen's text, which must stay frozen while the new screen keeps
        // counting down.
        String left = time.getText().toString();
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        // The turned screen's countdown ticks; the one of the screen before it has stopped.
        assertEquals("00:00:04", ((TextView) controller.get().findViewById(R.id.timeTextView)).getText().toString());
        assertEquals(left, time.getText().toString());
    }

    @Test
    public void progressBarDrawsItsArcFromTheTop() {
        // At 25 percent, the arc covers only the top-right quarter, clockwise from the top. (166,
        // 34) and (34, 166) lie 66 px from the centre on each axis. So the first point is green,
        // the second shows the light gray track, and the centre stays transparent.
        CircularProgressBar bar = new CircularProgressBar(context, null);
        bar.layout(0, 0, 200, 200);
        bar.setProgress(25);
        Bitmap picture = draw(bar);
        int green = context.getResources().getColor(R.color.green);
        assertEquals(green, picture.getPixel(166, 34));
        assertEquals(context.getResources().getColor(R.color.light_gray), picture.getPixel(34, 166));
        assertEquals(Color.TRANSPARENT, picture.getPixel(100, 100));

        // When the bar is disabled, the unfilled track turns dark gray; at 100 percent, the arc
        // also covers the bottom-left point.
        bar.setEnabled(false);
        assertEquals(context.getResources().getColor(R.color.dark_gray), draw(bar).getPixel(34, 166));
        bar.setProgress(100);
        assertEquals(green, draw(bar).getPixel(34, 166));
    }

    /**
     * Renders the bar into a new 200 by 200 ARGB bitmap that matches its layout bounds, so pixel
     * coordinates equal view coordinates; native graphics mode makes the pixels real.
     */
    private static Bitmap draw(CircularProgressBar bar) {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(picture));
        return picture;
    }

    /**
     * Passes when the trigger is at most millis ahead and less than 300 ms short of it; for 5000,
     * a trigger between 4701 and 5000 ms ahead passes. Time that passed since scheduling only
     * shrinks the remainder, so the upper bound can be exact.
     */
    private static void assertEndsIn(ShadowAlarmManager.ScheduledAlarm alarm, long millis) {
        long left = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("ends in " + left, left > millis - 300 && left <= millis);
    }

    /**
     * Picks 5 s, starts, and lets about a second pass; the timer reads the real clock.
     */
    private void startFiveSecondsAndRunOne() throws InterruptedException {
        pick(0, 0, 5);
        start.performClick();
        // Sleeping 1100 ms lets a full second pass on the wall clock; idling the looper 200 ms
        // then runs the tick that redraws the text.
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Tapping the progress bar opens the dialog fragment tagged hms_dialog; the time is set on its
     * HmsPicker and its set button is pressed. Idling before and after lets the dialog show and
     * the tab update.
     */
    private void pick(int hours, int minutes, int seconds) {
        main.findViewById(R.id.custom_progressBar).performClick();
        idle();
        android.view.View dialog = main.getSupportFragmentManager().findFragmentByTag("hms_dialog").getView();
        ((HmsPicker) dialog.findViewById(R.id.hms_picker)).setTime(hours, minutes, seconds);
        dialog.findViewById(R.id.set_button).performClick();
        idle();
    }

    /**
     * Looks up the AlarmManager shadow on each call, so every check reads the current schedule.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }
}
