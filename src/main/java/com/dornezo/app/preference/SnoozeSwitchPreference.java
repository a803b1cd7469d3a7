/*
 * A switch preference that keeps snooze settings (interval, repeat count, dismiss method) as the
 * ids of selected radio buttons, edits them in a dialog and reports changes through a callback.
 * update() turns an alarm's stored numbers into those ids and a summary. Tapping the row opens
 * showSnoozeDialog, which pre-checks the groups from the ids. Its OK button reads the numbers back
 * from the button labels, stores the new ids and calls updateSnooze. Toggling the switch calls
 * updateSnoozeEnabled, so onCloseListener must register the callback before either can be used.
 */
package com.dornezo.app.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.dornezo.app.R;
import com.dornezo.app.interfaces.AddAlarmActivityCallBack;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.Utils;

public class SnoozeSwitchPreference extends SwitchPreference{

	RadioGroup intervalsGroup;
	RadioGroup repeatGroup;
	/**
	 * These defaults (three repeats, five minutes, dismiss by screen button) are what the dialog
	 * pre-checks until update() or the OK button changes them.
	 */
	private int selectedRepeatId = R.id.threeTime;
	private int selectedIntervalId = R.id.fiveMinutes;
	RadioGroup dismissAlarmGroup;
	private int selectedDismissAlarmId = R.id.dismissAlarmByScreenButton;
	private Context context;

	public SnoozeSwitchPreference(Context context) {
		super(context, null);

		this.context = context;
	}

	public SnoozeSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Only this constructor sets an initial summary, and 5 and 3 match the default interval
		// and repeat ids above.
		setSummary(5, 3);
	}

	public SnoozeSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	// Depth-first search for the first Switch in the view hierarchy.
	private Switch findSwitchWidget(View view)
	{
		Switch result = null;
		if (view instanceof Switch)
		{
			result = (Switch)view;
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)view;
			result = null;
			for (int i = 0; i < viewGroup.getChildCount(); i++)
			{
				final View child = viewGroup.getChildAt(i);
				// Nested groups are searched first, and the loop stops at the first hit, so the
				// earliest switch in child order wins; null comes back when there is none.
				if (child instanceof ViewGroup)
				{
					result = findSwitchWidget(child);
					if (result != null)
					{
						break;
					}
				}
				if (child instanceof Switch)
				{
					result = (Switch) child;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final Switch switchView = findSwitchWidget(view);
		if (switchView != null) {
			// This listener replaces the switch's own click handling so the new state also reaches
			// the callback.
			switchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((Switch)v).isChecked();                    
					switchView.setChecked(checked);
					// The state is read after the click has toggled it, so the callback gets the
					// value now shown.
					addAlarmActivityCallBack.updateSnoozeEnabled(checked);
				}	
			});
			switchView.setFocusable(true);
			switchView.setEnabled(true);
		}

		// A click anywhere on the row opens the dialog rather than toggling; only the switch
		// widget changes the enabled state.
		view.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showSnoozeDialog();
			}

		});
	}

	@Override
	protected void onClick () {
		showSnoozeDialog();
	}

	public void showSnoozeDialog () {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated anew on each call, so the group fields always point at the latest
		// dialog's views.
		final View dialoglayout = inflater.inflate(R.layout.snooze_preference_layout, null);
		intervalsGroup = (RadioGroup) dialoglayout.findViewById(R.id.intervalsGroup);
		repeatGroup = (RadioGroup) dialoglayout.findViewById(R.id.repeatGroup);
		dismissAlarmGroup = (RadioGroup) dialoglayout.findViewById(R.id.dismissAlarmRadioGroup);

		// A zero id is skipped so that check() is not called with it.
		if(selectedIntervalId != 0)
			intervalsGroup.check(selectedIntervalId);
		if(selectedRepeatId != 0)
			repeatGroup.check(selectedRepeatId);
		dismissAlarmGroup.check(selectedDismissAlarmId);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialoglayout)
		.setTitle(context.getResources().getString(R.string.snooze_settings))
		.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// This assumes each group has a checked button, which the pre-checks above
				// provide.
				RadioButton selectedIntervalRadioButton = (RadioButton) dialoglayout.findViewById(intervalsGroup.getCheckedRadioButtonId());
				RadioButton selectedRepeatRadioButton = (RadioButton) repeatGroup.findViewById(repeatGroup.getCheckedRadioButtonId());
				RadioButton selectedDismissAlarmRadioButton = (RadioButton) dismissAlarmGroup.findViewById(dismissAlarmGroup.getCheckedRadioButtonId());

				String intervalsText = selectedIntervalRadioButton.getText().toString();
				String repeatText = selectedRepeatRadioButton.getText().toString();

				// The numbers come from the button labels through Utils, not from the ids, so each
				// label has to contain its value.
				int snoozeIntervals = Utils.getNumberFromString(intervalsText);
				int snoozeRepeat = Utils.getNumberFromString(repeatText);
				// The dismiss code is the button's index among the group's children, so the
				// layout's child order defines the codes 0 and 1 that update() maps back.
				int dismissPosition = dismissAlarmGroup.indexOfChild(selectedDismissAlarmRadioButton);

				// The ids are kept so the next dialog reopens with the same choices.
				selectedIntervalId = selectedIntervalRadioButton.getId();
				selectedRepeatId = selectedRepeatRadioButton.getId();
				selectedDismissAlarmId = selectedDismissAlarmRadioButton.getId();

				addAlarmActivityCallBack.updateSnooze(snoozeRepeat, snoozeIntervals, dismissPosition);

				String summary = intervalsText + ", " + repeatText;
				setSummary(summary);
				// This sets the preference directly and does not go through the switch's click
				// listener, so updateSnoozeEnabled is not called here.
				setChecked(true);
			}
		});
		// Cancel leaves the stored ids and summary untouched, and choices that were not confirmed
		// are lost with this dialog's views.
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		}).show();

	}

	private AddAlarmActivityCallBack addAlarmActivityCallBack;

	public void onCloseListener(AddAlarmActivityCallBack addAlarmActivityCallBack) {
		this.addAlarmActivityCallBack = addAlarmActivityCallBack;
	}

	public void update(AlarmTimeObject alarmTimeObject) {
		setChecked(alarmTimeObject.snoozeEnabled);

		// Zero or an unlisted value keeps the previous id, while the summary still prints the raw
		// number; for example, 20 leaves the old button selected but shows 20 minutes.
		if(alarmTimeObject.snoozeIntervals != 0){
			switch (alarmTimeObject.snoozeIntervals) {
			case 3:
				selectedIntervalId = R.id.threeMinutes;
				break;
			case 5:
				selectedIntervalId = R.id.fiveMinutes;
				break;
			case 15:
				selectedIntervalId = R.id.fifteenMinutes;
				break;
			case 10:
				selectedIntervalId = R.id.tenMinutes;
				break;
			case 30:
				selectedIntervalId = R.id.thirtyMinutes;
				break;
			default:
				break;
			}
		}

		if(alarmTimeObject.snoozeRepeat != 0){
			switch (alarmTimeObject.snoozeRepeat) {
			case 1:
				selectedRepeatId = R.id.oneTime;
				break;
			case 2:
				selectedRepeatId = R.id.twoTime;
				break;
			case 3:
				selectedRepeatId = R.id.threeTime;
				break;
			case 5:
				selectedRepeatId = R.id.fiveTime;
				break;
			case 10:
				selectedRepeatId = R.id.tenTime;
				break;
			default:
				break;
			}
		}

		// Any value other than 0 or 1 keeps the previous dismiss id.
		switch (alarmTimeObject.dismissAlarmBy) {
		case 0:
			selectedDismissAlarmId = R.id.dismissAlarmByScreenButton;
			break;
		case 1:
			selectedDismissAlarmId = R.id.dismissAlarmByPickupThePhone;
			break;
		}

		// This uses the same format as setSummary(int, int); for example, 10 and 2 give "10 " +
		// minutes + ", 2 " + time.
		setSummary(alarmTimeObject.snoozeIntervals + " " + context.getResources().getString(R.string.minutes) + ", " + alarmTimeObject.snoozeRepeat + " " + context.getResources().getString(R.string.time));
	}

	/**
	 * The text is built from the two numbers and the localized unit strings; for example, 5 and 3
	 * give "5 " + minutes + ", 3 " + time.
	 */
	public void setSummary(int snoozeIntervals, int snoozeRepeat) {
		setSummary(snoozeIntervals + " "
				+ context.getResources().getString(R.string.minutes) + ", "
				+ snoozeRepeat + " "
				+ context.getResources().getString(R.string.time));
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}
}
