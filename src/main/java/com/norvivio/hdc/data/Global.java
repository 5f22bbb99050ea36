/*
 * Keeps static state for the whole process: two selection indexes that start at -1, and a showFps
 * flag that every construction resets to false.
 */
package com.norvivio.hdc.data;

public class Global {
    private static String LOG_TAG = "Global";
    private static Global singleton = null;

    public static int mSelectedIndex = -1;
    public static int mSelectedPtzIndex = -1;

    public static boolean showFps;

    public Global(){
        showFps = false;
    }
    public static Global getInstance(){
        LOG_TAG = "SUHO";
        if(singleton == null)
        {
            singleton = new Global();
        }
        return singleton;
    }
}
