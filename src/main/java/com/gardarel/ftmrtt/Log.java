/*
 * Mirrors each message to Android's logcat and, when MainActivity.bLogToFile is set, also appends
 * a timestamped line to the shared ranging output via MainActivity.writeRangingString. A failed
 * write clears MainActivity.dataRangingOut, so later calls skip file logging until that stream is
 * set again.
 */
package com.gardarel.ftmrtt;

/**
 * Logging utility
 */
public class Log {
    /**
     * Builds one line as date, time, level code, tag and message, taking date and time from a
     * single timestamp so they agree.
     */
    private static void commonLog(String TAG, String message, String code) {
        // With no open output stream, the message reaches only logcat.
        if (MainActivity.dataRangingOut == null) {
            return;
        }
        long mTime = System.currentTimeMillis();
        String str = MainActivity.formatdate.format(mTime) + " " + MainActivity.formattime.format(mTime) + " " + code + " " + TAG + " " + message + "\n";
        if (!MainActivity.writeRangingString(MainActivity.dataRangingOut, str)) {
            MainActivity.dataRangingOut = null;
        }
    }

    public static void e(String TAG, String message) {
        android.util.Log.e(TAG, message);
        if (MainActivity.bLogToFile)
            commonLog(TAG, message, "e");
    }

    public static void w(String TAG, String message) {
        android.util.Log.w(TAG, message);
        if (MainActivity.bLogToFile)
            commonLog(TAG, message, "w");
    }

    public static void i(String TAG, String message) {
        android.util.Log.i(TAG, message);
        if (MainActivity.bLogToFile)
            commonLog(TAG, message, "i");
    }

    public static void d(String TAG, String message) {
        android.util.Log.d(TAG, message);
        if (MainActivity.bLogToFile)
            commonLog(TAG, message, "d");
    }

    public static void v(String TAG, String message) {
        android.util.Log.v(TAG, message);
        if (MainActivity.bLogToFile)
            commonLog(TAG, message, "v");
    }
}
