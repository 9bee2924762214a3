package com.dravilor.podscontrol.core.util;

import android.util.Log;

/**
 * Пишет сообщения приложения в системный лог под одним тегом
 */
public class Logger {
    private static final String TAG = "PodsControl";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
