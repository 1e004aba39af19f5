/*
 * Writes error and debug messages to Android's log only when BuildConfig.DEBUG is true; in release
 * builds every call does nothing.
 */
package com.zenvono.pay.utils;

import android.util.Log;

import com.zenvono.pay.BuildConfig;

/**
 * 日志工具，只在调试版本中输出
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, Exception e) {
        if (BuildConfig.DEBUG) {
            // Logs the exception's message together with its stack trace.
            Log.e(tag, e.getMessage(), e);
        }
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
