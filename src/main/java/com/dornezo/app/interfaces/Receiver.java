/*
 * Declares a single callback that delivers a result code with its Bundle.
 */
package com.dornezo.app.interfaces;

import android.os.Bundle;

public interface Receiver {
    void onReceiveResult(int resultCode, Bundle resultData);
}
