package com.dornezo.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dornezo.app.R;
import com.dornezo.app.common.Definitions;

/**
 * Offers delete or edit for one alarm; the pick goes to the target fragment with the oid and
 * position given in the arguments and the option's index as type.
 */
public class AlarmTimeChangeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.alarm_time_changes_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Needs arguments set before showing. A missing key reads as 0.
                        data.putExtra(Definitions.PARAM_OID, getArguments().getInt(Definitions.PARAM_OID));
                        data.putExtra(Definitions.PARAM_POSITION, getArguments().getInt(Definitions.PARAM_POSITION));
                        // which is the row index in alarm_time_changes_options. In that row order,
                        // 0 deletes and 1 edits.
                        data.putExtra(Definitions.PARAM_TYPE, which);
                        // Needs setTargetFragment. The result goes straight to the target, and
                        // dismissing without a pick sends nothing.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                })
                .create();
    }
}
