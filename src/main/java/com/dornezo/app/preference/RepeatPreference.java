/*
 * Edits which weekdays an alarm repeats on, and whether it repeats weekly, through a multi-choice
 * dialog over a DaysOfWeek. Each time the dialog opens, the saved flags are copied into a fresh
 * working object, and dialog clicks change only that object. OK makes it the saved value, so
 * Cancel leaves the saved flags as they were. onCloseListener must be called before the dialog is
 * closed with OK.
 */
package com.dornezo.app.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.dornezo.app.R;
import com.dornezo.app.interfaces.AddAlarmActivityCallBack;
import com.dornezo.app.objects.DaysOfWeek;

/**
 * The repeat row: a dialog with the seven days and "repeat weekly"; OK keeps the choice, shows it
 * as the summary and hands it to the callback set in onCloseListener.
 */
public class RepeatPreference extends DialogPreference {

    /**
     * Eight labels in DaysOfWeek index order, so label i, check box i and flag i always refer to
     * the same day; index 7 is the weekly-repeat flag.
     */
    private final String[] mLabels;
    private DaysOfWeek mDaysOfWeek = new DaysOfWeek();
    // The choice being made in the open dialog, kept apart until OK.
    private DaysOfWeek mNewDaysOfWeek;
    private AddAlarmActivityCallBack addAlarmActivityCallBack;

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabels = new String[]{context.getString(R.string.sunday), context.getString(R.string.monday),
                context.getString(R.string.tuesday), context.getString(R.string.wednesday),
                context.getString(R.string.thursday), context.getString(R.string.friday),
                context.getString(R.string.saturday), context.getString(R.string.repeat_weekly)};
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A new object on every opening, so clicks in a cancelled dialog never reach mDaysOfWeek.
        mNewDaysOfWeek = new DaysOfWeek();
        boolean[] checked = new boolean[mLabels.length];
        for (int i = 0; i < mLabels.length; i++) {
            checked[i] = mDaysOfWeek.isSet(i);
            mNewDaysOfWeek.set(i, checked[i]);
        }
        builder.setMultiChoiceItems(mLabels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mNewDaysOfWeek.set(which, isChecked);
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The working object itself becomes the saved value; the next opening builds a new
            // one, so the two are never shared.
            setDaysOfWeek(mNewDaysOfWeek);
            addAlarmActivityCallBack.updateDaysOfWeek(mDaysOfWeek);
        }
    }

    public DaysOfWeek getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public void setDaysOfWeek(DaysOfWeek daysOfWeek) {
        mDaysOfWeek = daysOfWeek;
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < mLabels.length; i++) {
            if (daysOfWeek.isSet(i)) {
                // Labels are joined in index order with a comma before each one except the first.
                // For example, flags 1 and 3 set give the Monday and Wednesday labels as "Monday,
                // Wednesday". With nothing set, the summary is empty.
                summary.append(summary.length() > 0 ? ", " : "").append(mLabels[i]);
            }
        }
        setSummary(summary);
    }

    public void onCloseListener(AddAlarmActivityCallBack addAlarmActivityCallBack) {
        this.addAlarmActivityCallBack = addAlarmActivityCallBack;
    }
}
