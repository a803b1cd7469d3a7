package com.dornezo.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dornezo.app.interfaces.Receiver;

/**
 * Carried with the interval alarm so the detection screen can report back when it ends.
 */
public class IntervalResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public IntervalResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * The receiver can be swapped at any time; null stops delivery.
     */
    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setReceiver, or after it was given null, are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
