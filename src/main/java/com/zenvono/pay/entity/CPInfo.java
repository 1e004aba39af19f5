/*
 * Holds the game's signing key string, set once through the constructor and read through
 * getAppKey.
 */
package com.zenvono.pay.entity;

/**
 * 游戏（CP）的信息：appKey为游戏的RSA私钥（PKCS#8，Base64），用于给请求签名
 */
public class CPInfo {
    private String appKey;

    public CPInfo(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
