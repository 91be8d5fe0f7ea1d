/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.veldatro.plugins.iap;

import android.util.Log;

final class IAPUtil {
    private static final String TAG = "RGIAP";

    static void printLog(String message) {
        Log.d(TAG, message);
    }
}
