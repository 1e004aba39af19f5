/*
 * Checks e-mail syntax with a regular expression and reads the vendor id from the app's manifest
 * meta-data.
 */
package com.zenvono.pay.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.regex.Pattern;

public class AppUtil {
    /** 游戏在AndroidManifest.xml的meta-data中填写的厂商id */
    public static final String VID_KEY = "ZENVONO_VID";

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static String getVid(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The value is read as an Object and turned into a string, so a numeric meta-data
            // value such as 123 becomes "123"; a missing key or a failed lookup gives an empty
            // string.
            if (info.metaData != null && info.metaData.get(VID_KEY) != null) {
                return String.valueOf(info.metaData.get(VID_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("AppUtil", e);
        }
        return "";
    }
}
