package com.zenvono.pay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
