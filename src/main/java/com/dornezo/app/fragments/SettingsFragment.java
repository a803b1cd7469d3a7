/*
 * Shows and edits two camera sensitivity values and the interval tone, loading them from
 * Utils.getSettingsObject each time the view is built. Each seek bar mirrors its progress in a
 * text view while it is dragged, and saves only when the drag ends. Clicking the tone row opens
 * the system ringtone picker, whose result comes back through onActivityResult. Every save reads
 * both seek bars plus the stored tone field and writes a new SettingsObject through
 * Utils.insertSettings. The context field set in onAttach is shared by all these steps.
 */
package com.dornezo.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornezo.app.R;
import com.dornezo.app.objects.SettingsObject;
import com.dornezo.app.util.Utils;

public class SettingsFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult so that onActivityResult can tell the picker's
     * result apart from any other.
     */
    private static final int REQUEST_RINGTONE = 1 ;
    private SeekBar alarmCameraSensitivitySeekBar;
    private SeekBar intervalsCameraSensitivitySeekBar;
    private TextView alarmCameraSensitivityDataTextView;
    private TextView intervalsCameraSensitivityDataTextView;
    private TextView intervalLabelToneSelection;
    private LinearLayout bugReportLinearLayout;
    private SettingsObject settingsObject;
    /**
     * Currently chosen interval tone: it starts from the stored settings, is replaced by the
     * picker result, and is read both by saveSettings and as the picker's preselected entry.
     */
    private Uri intervalAlarmTone;
    /**
     * Activity captured in onAttach; used for loading settings, ringtone lookups, toasts and the
     * bug report mail.
     */
    private Context context;

    /**
     * Constructor (empty)
     */
    public SettingsFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        // Read each time the view is built, so a rebuilt page shows what was saved last; relies on
        // onAttach having already set context, since the framework calls onAttach before this.
        settingsObject = Utils.getSettingsObject(context);
        alarmCameraSensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.alarm_camera_sensitivity_seekBar);
        intervalsCameraSensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.intervals_camera_sensitivity_seekBar);
        alarmCameraSensitivityDataTextView = (TextView)rootView.findViewById(R.id.alarmCameraSensitivityDataTextView);
        intervalsCameraSensitivityDataTextView = (TextView)rootView.findViewById(R.id.intervalsCameraSensitivityDataTextView);
        intervalLabelToneSelection = (TextView)rootView.findViewById(R.id.interval_label_tone_selection);
        LinearLayout ringToneContainer = (LinearLayout) rootView.findViewById(R.id.intervalToneLinearLayout);
        bugReportLinearLayout = (LinearLayout)rootView.findViewById(R.id.bugReportLinearLayout);

        intervalAlarmTone = settingsObject.intervalsRingtone;
        Ringtone ringtone = RingtoneManager.getRingtone(context, intervalAlarmTone);
        // getRingtone returns null for a tone that can no longer play, which leaves the label empty.
        intervalLabelToneSelection.setText(ringtone != null ? ringtone.getTitle(context) : "");

        //Init the setting Data.
        alarmCameraSensitivityDataTextView.setText(String.valueOf(settingsObject.alarmCameraSensitivity));
        // The labels above are filled by hand because the change listeners are attached only after
        // these setProgress calls, so no callback updates them here.
        alarmCameraSensitivitySeekBar.setProgress(settingsObject.alarmCameraSensitivity);
        intervalsCameraSensitivityDataTextView.setText(String.valueOf(settingsObject.intervalsCameraSensitivity));
        intervalsCameraSensitivitySeekBar.setProgress(settingsObject.intervalsCameraSensitivity);

        ringToneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for notification sounds with the current tone
                // preselected and no silent entry; the choice returns to onActivityResult under
                // REQUEST_RINGTONE.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, intervalAlarmTone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION  );
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, REQUEST_RINGTONE);
            }
        });

        // The label follows every progress change, but saving waits for onStopTrackingTouch, so
        // one drag causes one write and at most one toast.
        alarmCameraSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alarmCameraSensitivityDataTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettings();
            }
        });

        // Same pattern for the interval sensitivity; a save from either bar writes both values
        // together.
        intervalsCameraSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                intervalsCameraSensitivityDataTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettings();
            }
        });

        bugReportLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the bug report to Utils.sendLogcatMail with the attached activity as
                // context.
                Utils.sendLogcatMail(context);

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept as the Context for every later settings, ringtone and toast call.
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored, so the previous tone stays in effect and nothing is saved.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    // A null or unplayable picked URI gives no ringtone, and the label is left empty.
                    intervalAlarmTone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, intervalAlarmTone);
                    intervalLabelToneSelection.setText(ringtone != null ? ringtone.getTitle(context) : "");
                    // Persists the new tone together with the seek bars' current positions.
                    saveSettings();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Save the current settings.
     */
    public void saveSettings() {
        // Values come from the live seek bars rather than from settingsObject, so what the bars
        // show is what gets stored; with the bars at 40 and 70 and a picked tone, the new object
        // holds 40, 70 and that URI.
        int alarmCameraSensitivity = alarmCameraSensitivitySeekBar.getProgress();
        int intervalsCameraSensitivity = intervalsCameraSensitivitySeekBar.getProgress();
        // When insertSettings returns false, no toast appears and no other feedback is given.
        if(Utils.insertSettings(new SettingsObject(alarmCameraSensitivity, intervalsCameraSensitivity, intervalAlarmTone), context)){
            Toast.makeText(context,  context.getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
        }
    }
}
