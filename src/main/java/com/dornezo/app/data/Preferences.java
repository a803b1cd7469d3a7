/*
 * Holds process-wide settings as mutable static fields. The private constructor, together with the
 * abstract modifier, stops any instance from being created.
 */
package com.dornezo.app.data;

/**
 * A class representing all preferences.
 */
public abstract class Preferences {

    public static boolean USE_RGB = true;
    public static boolean USE_LUMA = false;
    public static boolean USE_STATE = false;
    public static boolean SAVE_PREVIOUS = false;
    public static boolean SAVE_ORIGINAL = true;
    public static boolean SAVE_CHANGES = true;

    public static int PICTURE_DELAY = 10000;

    private Preferences() {
    }
}
