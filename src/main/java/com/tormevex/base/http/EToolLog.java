package com.tormevex.base.http;

import android.util.Log;

public class EToolLog {
    private static final String TAG = "EToolLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(Object from, String msg) {
        Log.d(from.getClass().getSimpleName(), msg);
    }
}
