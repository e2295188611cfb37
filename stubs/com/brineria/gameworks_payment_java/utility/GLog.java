// Stand-in for the payment framework: its log, written to android.util.Log.
package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

public class GLog {
    private static final String TAG = "GameWorks";

    public static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void Log(String message) {
        Log.d(TAG, message);
    }

    public static void LogWarning(String message) {
        Log.w(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }
}
