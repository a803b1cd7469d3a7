/*
 * Backs the alarm tone row with a RingtonePreference whose tone lives in a field instead of in
 * stored preferences. The framework reads the current tone through onRestoreRingtone and reports a
 * new pick through onSaveRingtone. onCloseListener must be called before a tone is picked, because
 * onSaveRingtone passes the pick straight to that callback.
 */
package com.dornezo.app.preference;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.dornezo.app.R;
import com.dornezo.app.interfaces.AddAlarmActivityCallBack;

/**
 * The alarm tone row: opens the ringtone picker, keeps the picked tone, shows its title and hands
 * it to the callback set in onCloseListener.
 */
public class AlarmPreference extends RingtonePreference {

    /**
     * The phone's default alarm sound.
     */
    public Uri mDefaultAlert;
    private Uri mAlert;
    private AddAlarmActivityCallBack addAlarmActivityCallBack;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultAlert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setAlert(ringtoneUri);
        addAlarmActivityCallBack.updateAlarm(ringtoneUri);
    }

    @Override
    protected Uri onRestoreRingtone() {
        // The tone the picker opens with; null until setAlert has been called.
        return mAlert;
    }

    public void setAlert(Uri alert) {
        mAlert = alert;
        // A null tone, or one the ringtone manager cannot load, shows the silent-alarm text as the
        // summary instead of a title.
        Ringtone ringtone = alert != null ? RingtoneManager.getRingtone(getContext(), alert) : null;
        setSummary(ringtone != null ? ringtone.getTitle(getContext()) : getContext().getString(R.string.silent_alarm_summary));
    }

    public Uri getAlert() {
        return mAlert;
    }

    public void onCloseListener(AddAlarmActivityCallBack addAlarmActivityCallBack) {
        this.addAlarmActivityCallBack = addAlarmActivityCallBack;
    }
}
