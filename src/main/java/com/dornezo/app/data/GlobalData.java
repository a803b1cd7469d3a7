package com.dornezo.app.data;

/**
 * State shared across the app while the camera watches.
 */
public abstract class GlobalData {

    /**
     * True while the phone is moving; frames taken then are not compared.
     */
    private static volatile boolean phoneInMotion = false;

    /**
     * Never instantiated; everything here is static.
     */
    private GlobalData() {
    }

    /**
     * The field is volatile, so a change made on another thread is seen here.
     */
    public static boolean isPhoneInMotion() {
        return phoneInMotion;
    }
}
