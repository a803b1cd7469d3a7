/*
 * Stores alarms in one SQLite table and turns rows into AlarmTimeObject values and back.
 * getInstance must run first: it builds the single helper and opens the static writable handle
 * that the insert, update, delete and raw-SQL methods all use. The three read methods instead ask
 * the helper for a readable database. Inserts write each field through ContentValues, and reads
 * rebuild objects column by column, so the two sides must change together. closeConnecion clears
 * both statics, so the next getInstance opens everything again.
 */
package com.dornezo.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dornezo.app.objects.AlarmTimeObject;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_ALARMS_CLOCK_TIMES = "alarm_clock_times";
    public static final String QUERY_SELECT_ALL_FROM_ALARM_CLOCK_TIMES = "select * from " + TABLE_ALARMS_CLOCK_TIMES;
    /**
     * These names feed both DATABASE_CREATE and every cursor lookup. Renaming one changes new
     * schemas and reads at once, but databases already on a device keep the old column unless
     * onUpgrade alters them.
     */
    public static final String COLUMN_OID = "oid";
    public static final String COLUMN_HOUR = "hour";
    public static final String COLUMN_MINUTES = "minutes";
    public static final String COLUMN_SUNDAY = "sunday";
    public static final String COLUMN_MONDAY = "monday";
    public static final String COLUMN_TUESDAY = "tuesday";
    public static final String COLUMN_WEDNESDAY = "wednesday";
    public static final String COLUMN_THURSDAY = "thursday";
    public static final String COLUMN_FRIDAY = "friday";
    public static final String COLUMN_SATURDAY = "saturday";
    public static final String COLUMN_REPEAT = "repeat";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ALARM_TONE = "tone";
    public static final String COLUMN_ALARM_ENABLED = "enabled";
    public static final String COLUMN_VIBRATE = "vibrate";
    public static final String COLUMN_SNOOZE_REPEAT = "snooze_repeat";
    public static final String COLUMN_SNOOZE_CURRENT_REPEAT = "snooze_current_repeat";
    public static final String COLUMN_SNOOZE_INTERVALS = "snooze_intervals";
    public static final String COLUMN_SNOOZE_ENABLED = "snooze_enabled";
    public static final String COLUMN_DISMISS_ALARMS_BY = "dismiss_alarms_by";
    private static final String DATABASE_NAME = "timer.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so each schema change needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 9;
    private static final int DB_INSET = -1;
    /**
     * Shared by every caller: getInstance sets both fields and closeConnecion resets both to null.
     */
    private static DBHelper mInstance = null;
    private static SQLiteDatabase myWritableDb;
    private String TAG = DBHelper.class.getSimpleName();

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The tone column may be null in SQL, but inserts store an empty string when there is no tone.
     * The name column is not null, so inserting a null name fails. The BOOLEAN columns get numeric
     * affinity in SQLite and hold the 1/0 values written by ContentValues. The snooze and dismiss
     * counters default to 0.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_ALARMS_CLOCK_TIMES
            + "("
            + COLUMN_OID
            + " integer primary key autoincrement, "
            + COLUMN_HOUR
            + " integer not null, "
            + COLUMN_MINUTES
            + " integer not null, "
            + COLUMN_SUNDAY
            + " integer not null, "
            + COLUMN_MONDAY
            + " integer not null, "
            + COLUMN_TUESDAY
            + " integer not null, "
            + COLUMN_WEDNESDAY
            + " integer not null, "
            + COLUMN_THURSDAY
            + " integer not null, "
            + COLUMN_FRIDAY
            + " integer not null, "
            + COLUMN_SATURDAY
            + " integer not null, "

            + COLUMN_REPEAT
            + " BOOLEAN, "

            + COLUMN_ALARM_ENABLED
            + " BOOLEAN, "

            + COLUMN_ALARM_TONE
            + " TEXT, "

            + COLUMN_VIBRATE
            + " BOOLEAN, "

            + COLUMN_NAME
            + " TEXT not null, "


            + COLUMN_SNOOZE_REPEAT
            + " integer not null DEFAULT " + 0 + ", "
            + COLUMN_SNOOZE_CURRENT_REPEAT
            + " integer not null DEFAULT " + 0 + ", "
            + COLUMN_SNOOZE_INTERVALS
            + " integer not null DEFAULT " + 0 + ", "

            + COLUMN_DISMISS_ALARMS_BY
            + " integer not null DEFAULT " + 0 + ", "

             + COLUMN_SNOOZE_ENABLED
            + " BOOLEAN "

            + "); ";

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper runs this only when the database file is first created, during the
        // first getWritableDatabase or getReadableDatabase call.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Stored versions below 8 are not migrated. The table is dropped and rebuilt, so every
        // saved alarm is lost.
        if (oldVersion < 8) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS_CLOCK_TIMES);
            onCreate(db);
        } else {
            switch (oldVersion) {
                case 8:
                    // SQLite accepts a NOT NULL column in ALTER TABLE only if it has a non-null
                    // default. DEFAULT 0 also gives every existing row the value 0.
                    String queryDismissAlarmsBy = "ALTER TABLE alarm_clock_times " + "ADD COLUMN " + COLUMN_DISMISS_ALARMS_BY + " integer not null DEFAULT " + 0 + ";";
                    db.execSQL(queryDismissAlarmsBy);
                default:
                    break;
            }
        }
    }

    /**
     * The first call creates the helper and opens the shared writable handle. Later calls return
     * the same helper and ignore their ctx.
     */
    public static DBHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DBHelper(ctx);
            openConnecion();
        }

        return mInstance;
    }

    private static void openConnecion() {
        if (myWritableDb == null || !myWritableDb.isOpen()) {
            // The first getWritableDatabase call creates or upgrades the file, which is where
            // onCreate or onUpgrade run.
            myWritableDb = mInstance.getWritableDatabase();
        }
    }

    /**
     * Closes the helper and then the shared handle, and nulls both, so the next getInstance builds
     * a new helper. When nothing is open it does nothing.
     */
    public synchronized void closeConnecion() {
        if (mInstance != null) {
            mInstance.close();
            myWritableDb.close();
            mInstance = null;
            myWritableDb = null;
        }
    }

    /**
     * Runs any non-query SQL on the shared handle. It returns true only if execSQL did not throw,
     * and the exception itself does not reach the caller.
     */
    public boolean executeDMLQuery(String query) {
        boolean success = false;

        try {
            myWritableDb.execSQL(query);
            success = true;
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor executeQuery(String query) {
        return myWritableDb.rawQuery(query, null);
    }

    public Cursor getData() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from alarm_clock_times", null);
    }

    /**
     * Inserts when oid is 0 or negative, and otherwise updates the row with that oid. It returns a
     * new object carrying the stored oid, or null when nothing was written or an exception
     * occurred. Example: oid 0 gets row id 5, so an object with oid 5 comes back; oid 7 with no
     * such row updates 0 rows, so null comes back.
     */
    public AlarmTimeObject insertAlarmClockTime(AlarmTimeObject alarmTimeObject) {
        AlarmTimeObject object = null;
        int oid = alarmTimeObject.oid;
        int hours = alarmTimeObject.hours;
        int minutes = alarmTimeObject.minutes;
        int isSunday = alarmTimeObject.isSunday;
        int isMonday = alarmTimeObject.isMonday;
        int isTuesday = alarmTimeObject.isTuesday;
        int isWednesday = alarmTimeObject.isWednesday;
        int isThursday = alarmTimeObject.isThursday;
        int isFriday = alarmTimeObject.isFriday;
        int isSaturday = alarmTimeObject.isSaturday;
        int repeat = alarmTimeObject.repeat;
        Uri alarmTone = alarmTimeObject.alarmTone;
        String name = alarmTimeObject.name;
        boolean isEnabled = alarmTimeObject.isEnabled;
        boolean vibrate = alarmTimeObject.vibrate;
        int snoozeRepeat = alarmTimeObject.snoozeRepeat;
        int snoozeCurrentRepeat = alarmTimeObject.snoozeCurrentRepeat;
        int snoozeIntervals = alarmTimeObject.snoozeIntervals;
        boolean snoozeEnabled = alarmTimeObject.snoozeEnabled;
        int dismissAlarmBy = alarmTimeObject.dismissAlarmBy;
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN_HOUR, hours);
            contentValues.put(COLUMN_MINUTES, minutes);
            contentValues.put(COLUMN_SUNDAY, isSunday);
            contentValues.put(COLUMN_MONDAY, isMonday);
            contentValues.put(COLUMN_TUESDAY, isTuesday);
            contentValues.put(COLUMN_WEDNESDAY, isWednesday);
            contentValues.put(COLUMN_THURSDAY, isThursday);
            contentValues.put(COLUMN_FRIDAY, isFriday);
            contentValues.put(COLUMN_SATURDAY, isSaturday);
            contentValues.put(COLUMN_REPEAT, repeat);
            contentValues.put(COLUMN_NAME, name);
            // A null tone is saved as an empty string, and the readers turn an empty string back
            // into a null Uri.
            contentValues.put(COLUMN_ALARM_TONE, alarmTone != null ? alarmTone.toString() : "");
            // ContentValues binds Boolean values as 1 or 0, and the readers treat any nonzero
            // value as true.
            contentValues.put(COLUMN_ALARM_ENABLED, isEnabled);
            contentValues.put(COLUMN_VIBRATE, vibrate);
            contentValues.put(COLUMN_SNOOZE_REPEAT, snoozeRepeat);
            contentValues.put(COLUMN_SNOOZE_CURRENT_REPEAT, snoozeCurrentRepeat);
            contentValues.put(COLUMN_SNOOZE_INTERVALS, snoozeIntervals);
            contentValues.put(COLUMN_SNOOZE_ENABLED, snoozeEnabled);
            contentValues.put(COLUMN_DISMISS_ALARMS_BY, dismissAlarmBy);

            // insert new time that does not exist in db
            if (oid <= 0) {
                // insert returns the new row id, or -1 on failure, so the check below rejects the
                // failure value.
                int newOid = (int) myWritableDb.insert(TABLE_ALARMS_CLOCK_TIMES, null, contentValues);
                if (newOid > 0) {
                    object = new AlarmTimeObject(newOid, hours, minutes, isSunday, isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday,
                            repeat, alarmTone, name, isEnabled, vibrate, snoozeRepeat, snoozeCurrentRepeat, snoozeIntervals, snoozeEnabled, dismissAlarmBy);
                }
            } else {
                // update existing time in db
                int rows = myWritableDb.update(TABLE_ALARMS_CLOCK_TIMES, contentValues, COLUMN_OID + "=" + oid, null);
                // Zero matched rows means no alarm has this oid. The method then returns null and
                // does not fall back to an insert.
                if (rows > 0) {
                    object = new AlarmTimeObject(oid, hours, minutes, isSunday, isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday,
                            repeat, alarmTone, name, isEnabled, vibrate, snoozeRepeat, snoozeCurrentRepeat, snoozeIntervals, snoozeEnabled, dismissAlarmBy);
                }
            }
        } catch (Exception e) {
            object = null;
            Log.e(TAG, "insertAlarmClockTime", e);
        }
        return object;
    }

    public boolean deleteAlarmTimeByOid(int oid) {
        boolean success = false;
        try {
            // The oid is concatenated straight into the WHERE clause. Deleting an oid that has no
            // row affects 0 rows and returns false.
            int rowsAffected = myWritableDb.delete(TABLE_ALARMS_CLOCK_TIMES, COLUMN_OID + "=" + oid, null);
            if (rowsAffected > 0) {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteAlarmTimeByOid", e);
        }
        return success;
    }

    /**
     * Returns every row; if a column is missing it logs and returns the rows read so far. The
     * cursor is closed once every row is read.
     */
    public ArrayList<AlarmTimeObject> getAllAlarmsTimes() {
        ArrayList<AlarmTimeObject> array_list = new ArrayList<AlarmTimeObject>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(QUERY_SELECT_ALL_FROM_ALARM_CLOCK_TIMES, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                int oid = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_OID));
                int hour = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_HOUR));
                int minutes = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_MINUTES));
                int isSunday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SUNDAY));
                int isMonday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_MONDAY));
                int isTuesday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_TUESDAY));
                int isWednesday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_WEDNESDAY));
                int isThursday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_THURSDAY));
                int isFriday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_FRIDAY));
                int isSaturday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SATURDAY));
                int repeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_REPEAT));
                String name = res.getString(res.getColumnIndexOrThrow(DBHelper.COLUMN_NAME));
                // The tone column is looked up with getColumnIndex, while the other columns use
                // getColumnIndexOrThrow.
                Uri alarmTone = !"".equals(res.getString(res.getColumnIndex(DBHelper.COLUMN_ALARM_TONE))) ? Uri.parse(res.getString(res.getColumnIndex(DBHelper.COLUMN_ALARM_TONE))) : null;
                // The BOOLEAN columns are read as shorts, and any nonzero value means true.
                boolean isEnabled = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_ALARM_ENABLED)) != 0 ? true : false;
                boolean vibrate = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_VIBRATE)) != 0 ? true : false;

                int snoozeRepeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_REPEAT));
                int snoozeCurrentRepeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_CURRENT_REPEAT));
                int snoozeIntervals = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_INTERVALS));
                boolean snoozeEnabled = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_ENABLED)) != 0 ? true : false;
                int dismissAlarmBy = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_DISMISS_ALARMS_BY));

                array_list.add(new AlarmTimeObject(oid, hour, minutes, isSunday, isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday,
                        repeat, alarmTone, name, isEnabled, vibrate, snoozeRepeat, snoozeCurrentRepeat, snoozeIntervals, snoozeEnabled, dismissAlarmBy));
                res.moveToNext();
            }
            res.close();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getAllAlarmsTimes", e);
        }


        return array_list;
    }

    /**
     * Sets only the enabled flag. When isRepeat is true, the WHERE clause also requires repeat=0,
     * so a repeating alarm is left unchanged and false is returned. A null isRepeat acts like
     * false. Example: oid 3 with isRepeat true on a row whose repeat is 1 matches 0 rows and
     * returns false.
     */
    public boolean updateAlarmTimeEnabled(int oid, boolean isEnabled, Boolean isRepeat) {
        boolean success = false;
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN_ALARM_ENABLED, isEnabled);
            StringBuilder whereQuery = new StringBuilder(COLUMN_OID + "=" + oid);
            if (isRepeat != null && isRepeat) {
                whereQuery.append(" AND ").append(COLUMN_REPEAT).append("=").append(0);
            }
            int rows = myWritableDb.update(TABLE_ALARMS_CLOCK_TIMES, contentValues, whereQuery.toString(), null);
            if (rows > 0) {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateAlarmTimeEnabled", e);
        }
        return success;
    }

    public AlarmTimeObject getAlarmsByOid(Integer alarmOid) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The oid is passed as a selection argument. A null alarmOid becomes the text "null",
            // which matches no row, so the method returns null.
            Cursor res = db.rawQuery( "select * from alarm_clock_times where oid=?", new String[] { String.valueOf(alarmOid) } );
            res.moveToFirst();
            // oid is the primary key, so at most one row can match and the loop returns on its
            // first pass.
            while (res.isAfterLast() == false) {
                int oid = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_OID));
                int hour = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_HOUR));
                int minutes = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_MINUTES));
                int isSunday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SUNDAY));
                int isMonday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_MONDAY));
                int isTuesday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_TUESDAY));
                int isWednesday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_WEDNESDAY));
                int isThursday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_THURSDAY));
                int isFriday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_FRIDAY));
                int isSaturday = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SATURDAY));
                int repeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_REPEAT));
                String name = res.getString(res.getColumnIndexOrThrow(DBHelper.COLUMN_NAME));
                Uri alarmTone = !"".equals(res.getString(res.getColumnIndex(DBHelper.COLUMN_ALARM_TONE))) ? Uri.parse(res.getString(res.getColumnIndex(DBHelper.COLUMN_ALARM_TONE))) : null;
                boolean isEnabled = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_ALARM_ENABLED)) != 0 ? true : false;
                boolean vibrate = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_VIBRATE)) != 0 ? true : false;

                int snoozeRepeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_REPEAT));
                int snoozeCurrentRepeat = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_CURRENT_REPEAT));
                int snoozeIntervals = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_INTERVALS));
                boolean snoozeEnabled = res.getShort(res.getColumnIndexOrThrow(DBHelper.COLUMN_SNOOZE_ENABLED)) != 0 ? true : false;
                int dismissAlarmBy = res.getInt(res.getColumnIndexOrThrow(DBHelper.COLUMN_DISMISS_ALARMS_BY));

                // The cursor is closed here because returning from inside the loop skips the close
                // after it.
                res.close();
                return new AlarmTimeObject(oid, hour, minutes, isSunday, isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday,
                        repeat, alarmTone, name, isEnabled, vibrate,  snoozeRepeat, snoozeCurrentRepeat, snoozeIntervals, snoozeEnabled, dismissAlarmBy);
            }
            res.close();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getAllAlarmsTimes", e);
        }


        // Returned both when no row matches and when a column lookup throws.
        return null;
    }
}
