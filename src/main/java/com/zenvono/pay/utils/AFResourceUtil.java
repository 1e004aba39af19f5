/*
 * Looks up resource ids by name and type in the running app's package, so library code reaches
 * layouts, views, strings, drawables, styles and arrays without compiled R constants. Every lookup
 * returns 0 when no resource of that name and type exists, and callers must handle that.
 */
package com.zenvono.pay.utils;

import android.content.Context;

/**
 * 通过名字查找资源id，SDK不依赖游戏工程的R类
 */
public class AFResourceUtil {

    private static int getResourceId(Context context, String name, String type) {
        // Searches under the app's own package name, so the resources have to be merged into the
        // app.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getResourceId(context, name, "style");
    }

    public static int getArrayId(Context context, String name) {
        return getResourceId(context, name, "array");
    }
}
