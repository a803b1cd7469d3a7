package com.dornezo.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dornezo.app.AddAlarmActivity;
import com.dornezo.app.AlarmManagerHelper;
import com.dornezo.app.R;
import com.dornezo.app.adapters.AlarmTimesAdapter;
import com.dornezo.app.dialogs.AlarmTimeChangeDialogFragment;
import com.dornezo.app.interfaces.OnAlarmTimesAdapterUpdate;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Typefaces;

import java.util.List;

//  AlarmFragment extends Fragment and shows all AlarmTime objects in a listView and lets the user
//  includes: 1.insert New one AlarmTime 2.updateEnableAlarm  3.edit&deleteAlarm  4.stopSnoozeServiceByUser 5.updateDataAfterUserChangesTime

public class AlarmFragment extends Fragment implements OnAlarmTimesAdapterUpdate {

    //static TAG object
    private static final String TAG = "AlarmFragment";


    //Activities Request code
    private static final int REQUEST_ADD_ALARM = 2;
    /**
     * Static so another screen can request a refresh through setUpdateData; it outlives this
     * fragment instance and is cleared only in onResume.
     */
    private static boolean updateData = false;

    // dataBase object
    private DBHelper dbHelper;

    //Add Alarm Component
    private Button addAlarmButton;
    private ListView alarmTimesListView;
    private AlarmTimesAdapter alarmTimesAdapter;

    //Fragment object
    public static final int DIALOG_FRAGMENT = 1;
    private AlarmTimeChangeDialogFragment alarmTimeChangeDialogFragment;
    public static final int TYPE_DELETED = 0;
    public static final int TYPE_EDIT = 1;
    private Context context;


    //constructor
    public AlarmFragment() {
        super();
    }


    //onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context comes from onAttach, which runs before onCreate, so it is already set here.
        super.onCreate(savedInstanceState);

        //Loading alarm times from database to show in AlarmFragment
        dbHelper = DBHelper.getInstance(context);
        List<AlarmTimeObject> alarmTimeObjectList = dbHelper.getAllAlarmsTimes();
        alarmTimesAdapter = new AlarmTimesAdapter(context, R.layout.alarm_time_adapter_layout, alarmTimeObjectList, this, dbHelper);

        //Initialize AlarmTimeChangeDialogFragment and set this fragment as the target for its changes
        alarmTimeChangeDialogFragment = new AlarmTimeChangeDialogFragment();
        // The dialog reports back through onActivityResult with request code DIALOG_FRAGMENT.
        alarmTimeChangeDialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
    }


    //onCreateView
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alram_fragment, container, false);
        addAlarmButton = (Button) v.findViewById(R.id.addAlarmButton);


        //Let user to add a new alarm time with click on button
        //Note:add and run AddAlarmActivity for setting new time
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent AddAlarmActivityIntent = new Intent(context, AddAlarmActivity.class);
                startActivityForResult(AddAlarmActivityIntent, REQUEST_ADD_ALARM);
            }
        });
        alarmTimesListView = (ListView) v.findViewById(R.id.alarmTimesListView);
        alarmTimesListView.setAdapter(alarmTimesAdapter);
        alarmTimesListView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        alarmTimesListView.setDividerHeight(8);
        alarmTimesListView.setEmptyView(v.findViewById(R.id.emptyElement));


        //Let user to change or delete an alarm time item with long click on it
        alarmTimesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                alarmItemLongClick(position);
                return true;
            }
        });


        //Responding to click on an item to stop a running snooze
        alarmTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //get alarm Time selected item
                AlarmTimeObject alarmTimeObject = AlarmTimesAdapter.getItemByPosition(position);
                // Only an alarm with a running snooze reacts to a tap; other taps do nothing.
                if (alarmTimeObject.snoozeIsRuning()) {
                    alarmTimeObject.snoozeCurrentRepeat = 0;
                    // For a one-shot alarm the current day is cleared, so stopping the snooze also
                    // stops the alarm from firing again.
                    if (alarmTimeObject.repeat == 0)
                        alarmTimeObject.updateSelectedDayAndDisableCurrentDay();
                    //update in database
                    dbHelper.insertAlarmClockTime(alarmTimeObject);

                    //stop the snooze service that is running
                    AlarmManagerHelper.cancelSnoozeService(context, alarmTimeObject);
                    // Alarms are rescheduled after the database write, so they reflect the stopped
                    // snooze.
                    AlarmManagerHelper.setAlarms(context);
                    AlarmTimesAdapter.updateAlarmTimeList();
                    alarmTimesAdapter.notifyDataSetChanged();
                }
            }
        });
        addAlarmButton.setTypeface(Typefaces.get(context, "fonts/wlm_carton.ttf"));
        return v;
    }


    //onAttach
    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }


    //onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Respond to requests based on resultCode

        if (resultCode == Activity.RESULT_OK) {
            //fired-from request codes to know who called
            switch (requestCode) {
                case DIALOG_FRAGMENT:
                    //return from AlarmTimeChangeDialogFragment(delete or edit)
                    changesCallBack(data);
                    break;
                case REQUEST_ADD_ALARM:
                    //Return from AddAlarmActivity
                    alarmTimesAdapter.notifyDataSetChanged();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    //changesCallBack that it is fired when data resolved by fragment
    public void changesCallBack(Intent data) {
        //take items from intent that are oid,type,position
        //oid=objectId
        //position=selected item Position
        //type=deleted or edit
        int oid = data.getIntExtra("oid", 0);
        int type = data.getIntExtra("type", 0);
        int position = data.getIntExtra("position", 0);
        switch (type) {
            case TYPE_DELETED:

                //Cancel alarm notification in the setting
                AlarmManagerHelper.cancelAlarms(context);

                //delete a row from db
                boolean isDeleted = dbHelper.deleteAlarmTimeByOid(oid);
                // The list item is removed only when the database delete succeeded, so the list
                // never drops a row that is still stored.
                if (isDeleted) {
                    //delete from ListView array
                    alarmTimesAdapter.deleteItem(position);
                }
                AlarmManagerHelper.setAlarms(context);
                break;
            case TYPE_EDIT:

                //Create AddAlarmActivity to edite an item
                Intent AddAlarmActivityIntent = new Intent(context, AddAlarmActivity.class);
                AddAlarmActivityIntent.putExtra("oid", oid);
                AddAlarmActivityIntent.putExtra("position", position);
                AddAlarmActivityIntent.putExtra("type", type);
                startActivityForResult(AddAlarmActivityIntent, REQUEST_ADD_ALARM);
                break;
        }

    }


    //updateEnable
    @Override
    public void updateEnabled(int position, boolean isEnabled) {
        // Every alarm is cancelled, then rescheduled from the database after the enabled flag
        // changes.
        AlarmManagerHelper.cancelAlarms(context);
        //handle checkbox click
        int oid = alarmTimesAdapter.getObjectOidByPosition(position);

        //update alarmTime enabled in alarmTimes list and database
        if (dbHelper.updateAlarmTimeEnabled(oid, isEnabled, null))
            AlarmTimesAdapter.updateAlarmItemEnabled(position, isEnabled);
        AlarmManagerHelper.setAlarms(context);
    }


    //alarmItemLongClick
    public void alarmItemLongClick(int position) {
        //select oid of the item by the clicked position
        int oid = alarmTimesAdapter.getObjectOidByPosition(position);

        //send parameters(oid & position) to AlarmTimeChangeDialogFragment
        Bundle bundle = new Bundle();
        bundle.putInt("oid", oid);
        bundle.putInt("position", position);
        // The same dialog instance is reused, so its arguments are replaced on each long click.
        alarmTimeChangeDialogFragment.setArguments(bundle);

        //show AlarmTimeChangeDialogFragment
        alarmTimeChangeDialogFragment.show(getFragmentManager(), TAG);
    }


    //onResume
    @Override
    public void onResume() {
        super.onResume();
        if (updateData) {
            //if user changes the snooze time update data in listView item
            alarmTimesAdapter.notifyDataSetChanged();
            updateData = false;
        }
    }


    //setUpdateData
    public static void setUpdateData(boolean status) {
        updateData = status;
    }

}
