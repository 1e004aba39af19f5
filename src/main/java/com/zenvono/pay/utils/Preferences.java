/*
 * Reads and writes boolean and int values in one private shared-preferences file of the app,
 * opened on each call. Readers return the default when the key is missing. Writes use commit,
 * which stores the value before returning.
 */
package com.zenvono.pay.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String NAME = "zenvono_pay";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void put(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static void put(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }
}
