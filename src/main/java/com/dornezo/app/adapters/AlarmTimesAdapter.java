package com.dornezo.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dornezo.app.R;
import com.dornezo.app.interfaces.OnAlarmTimesAdapterUpdate;
import com.dornezo.app.objects.AlarmTimeObject;
import com.dornezo.app.util.DBHelper;
import com.dornezo.app.util.Typefaces;
import com.dornezo.app.util.Utils;

import java.util.List;

/**
 * Adapter for the alarm list rows, whose backing list and database helper are static so other
 * screens can read or change the list without holding this adapter.
 */
public class AlarmTimesAdapter extends ArrayAdapter<AlarmTimeObject> {

    private int greenColor;
    private int grayColor;
    private Context context;
    private OnAlarmTimesAdapterUpdate onAlarmTimesAdapterUpdate;

    /**
     * static Alarm times list -> to be accessed from outside to update, delete, or get alarm time objects
     */
    private static List<AlarmTimeObject> alarmTimeList;
    /**
     * static dbHelper -> to update or get alarms time from the DB (instead of opening new instance)
     */
    private static DBHelper dbHelper = null;

    public AlarmTimesAdapter(Context context, int textViewResourceId, List<AlarmTimeObject> objects, OnAlarmTimesAdapterUpdate onAlarmTimesAdapterUpdate, DBHelper dbHelper) {
        super(context, textViewResourceId, objects);
        // Assigns the shared static list, so the newest adapter's list is the one every static
        // method below reads and writes.
        this.alarmTimeList = objects;
        this.onAlarmTimesAdapterUpdate = onAlarmTimesAdapterUpdate;
        greenColor = getContext().getResources().getColor(R.color.green);
        grayColor = getContext().getResources().getColor(R.color.gray);
        // Also static: the last constructed adapter's helper is the one updateAlarmTimeList uses.
        this.dbHelper = dbHelper;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolderItem viewHolder;

        if (view == null) {
            // inflate the item layout
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.alarm_time_adapter_layout, parent, false);

            // initialize the view holder
            viewHolder = new ViewHolderItem();
            viewHolder.alarmItemTime = (TextView) view.findViewById(R.id.alarm_item_time);
            viewHolder.sundayTextView = (TextView) view.findViewById(R.id.alarm_item_sunday);
            viewHolder.mondayTextView = (TextView) view.findViewById(R.id.alarm_item_monday);
            viewHolder.tuesdayTextView = (TextView) view.findViewById(R.id.alarm_item_tuesday);
            viewHolder.wednesdayTextView = (TextView) view.findViewById(R.id.alarm_item_wednesday);
            viewHolder.thursdayTextView = (TextView) view.findViewById(R.id.alarm_item_thursday);
            viewHolder.fridayTextView = (TextView) view.findViewById(R.id.alarm_item_friday);
            viewHolder.alarmItemName = (TextView) view.findViewById(R.id.alarm_item_name);
            viewHolder.repeatImageView = (ImageView) view.findViewById(R.id.repeat_image_view);
            viewHolder.saturdayTextView = (TextView) view.findViewById(R.id.alarm_item_saturday);
            viewHolder.alarmTimeEnabled = (Switch) view.findViewById(R.id.alarm_item_toggle);
            viewHolder.snoozeTimesTextView = (TextView) view.findViewById(R.id.snoozeTimesTextView);

            // store the holder with the view
            view.setTag(viewHolder);

        } else {

            // re-use the old view holder
            viewHolder = (ViewHolderItem) view.getTag();
        }

        // Read from the static list, which is the same list handed to the ArrayAdapter in the
        // constructor unless another adapter has since replaced it.
        AlarmTimeObject objectItem = alarmTimeList.get(position);

        /*
         * set the time and the day colors
         */

        viewHolder.alarmItemTime.setTypeface(Typefaces.get(context, "fonts/led.ttf"));
        viewHolder.alarmItemTime.setText(Utils.createTime(objectItem));

        // Day flags are ints where exactly 1 means the day is set; any other value draws the day
        // gray.
        viewHolder.sundayTextView.setTextColor(objectItem.isSunday == 1 ? greenColor : grayColor);
        viewHolder.mondayTextView.setTextColor(objectItem.isMonday == 1 ? greenColor : grayColor);
        viewHolder.tuesdayTextView.setTextColor(objectItem.isTuesday == 1 ? greenColor : grayColor);
        viewHolder.wednesdayTextView.setTextColor(objectItem.isWednesday == 1 ? greenColor : grayColor);
        viewHolder.thursdayTextView.setTextColor(objectItem.isThursday == 1 ? greenColor : grayColor);
        viewHolder.fridayTextView.setTextColor(objectItem.isFriday == 1 ? greenColor : grayColor);
        viewHolder.saturdayTextView.setTextColor(objectItem.isSaturday == 1 ? greenColor : grayColor);
        viewHolder.alarmItemName.setText(objectItem.name);
        viewHolder.repeatImageView.setVisibility(objectItem.repeat == 1 ? View.VISIBLE : View.GONE);
        // A zero count hides the label, so a row recycled from a snoozed alarm does not keep
        // showing it.
        if(objectItem.snoozeCurrentRepeat != 0){
            viewHolder.snoozeTimesTextView.setText("snoozed " + objectItem.snoozeCurrentRepeat + " times");
            viewHolder.snoozeTimesTextView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.snoozeTimesTextView.setVisibility(View.GONE);
        }

        /*
         * the enable button. update the object of this item enabled or not
         */
        final Switch alarmTimeEnabled = viewHolder.alarmTimeEnabled;
        // The listener must be removed before setChecked, or binding a recycled row would fire the
        // old listener and report a change the user never made.
        alarmTimeEnabled.setOnCheckedChangeListener(null);
        alarmTimeEnabled.setChecked(objectItem.isEnabled);
        // The position is kept on the switch because the row view is reused; the listener reads
        // the tag at click time instead of capturing a position.
        alarmTimeEnabled.setTag(position);
        alarmTimeEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int getPosition = (Integer) buttonView.getTag();
                onAlarmTimesAdapterUpdate.updateEnabled(getPosition, isChecked);
            }
        });

        return view;
    }

    /**
     *  return the oid of an object in the list
     * @param position - the position of the object in the list
     * @return the oid of the object if exists for this position otherwise 0
     */

    public int getObjectOidByPosition(int position) {
        // Returns 0 both for out of range positions and when the list is not set; negative
        // positions are not checked and would throw.
        return alarmTimeList != null && alarmTimeList.size() > position ? alarmTimeList.get(position).oid : 0;
    }
/**
     * delete item from the list, and notify the data set change
     * @param position - the position of the object in the list, to be deleted
     */
    public void deleteItem(int position) {
        // Removes through ArrayAdapter so its own list and notification are used; the position
        // must be valid or get throws.
        remove(alarmTimeList.get(position));
        notifyDataSetChanged();
    }

/**
     * add an alarm time object to the data set
     * @param alarmTimeObject - alarm time object to add
     */
    public static void addAlarmTime(AlarmTimeObject alarmTimeObject) {
        // Changes the list without notifying the adapter, so the caller must refresh the view.
        // With no list yet, as in a process that only rebuilt the editor, the list loads it later.
        if (alarmTimeList != null)
            alarmTimeList.add(alarmTimeObject);
    }
/**
     * overwrite an alarm object in the data set with a new alarm time object
     * @param position - the position of the object in the list, to be replaced
     * @param alarmTimeObject - the new alarm time object to set in list
     */
    public static void overWriteAlarmTime(int position, AlarmTimeObject alarmTimeObject) {
        // Throws if the position is out of range, and does not notify the adapter.
        alarmTimeList.set(position, alarmTimeObject);
    }

/**
     * get one item from the data set by it's position
     * @param position - the position of the item in set
     * @return the object at this position, or null if there is none
     */
    public static AlarmTimeObject getItemByPosition(int position) {
        return alarmTimeList != null && alarmTimeList.size() > position ? alarmTimeList.get(position) : null;
    }

/**
     * update the isEnabled status of an alarm object
     * @param position - the position of the object in the list
     * @param isEnabled - boolean to set the isEnabled of the selected object
     */
    public static void updateAlarmItemEnabled(int position, boolean isEnabled) {
        if (alarmTimeList != null && alarmTimeList.size() > position) {
            alarmTimeList.get(position).isEnabled = isEnabled;
        }
    }
/**
     * update the alarm time list.
     */
    public static void updateAlarmTimeList() {
        // Without a helper the list is left as it was; with one it is fully replaced by the
        // database contents, and the adapter is not notified.
        if (dbHelper != null) {
            alarmTimeList.clear();
            alarmTimeList.addAll(dbHelper.getAllAlarmsTimes());
        }
    }
/**
     * get the alarm time object by its oid
     * @param oid - the id of the alarm object
     * @return the alarm object that matches, or null
     */
    public static AlarmTimeObject getAlarmTimeObjectByOid(int oid) {
        // Linear search returning the first match; if two objects share an oid only the earlier
        // one is found.
        for (int i = 0; i < alarmTimeList.size(); i++) {
            AlarmTimeObject obj = alarmTimeList.get(i);
            if (obj.oid == oid) {
                return obj;
            }
        }
        return null;
    }

    /**
     * The holder of the Alarm Time Item
     */
    static class ViewHolderItem {
        TextView alarmItemTime;
        TextView mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, sundayTextView, saturdayTextView;
        TextView alarmItemName;
        ImageView repeatImageView;
        Switch alarmTimeEnabled;
        TextView snoozeTimesTextView;
    }
}
