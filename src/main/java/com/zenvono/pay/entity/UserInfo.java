/*
 * Holds a user. The two-argument constructor builds saved accounts with a password, and
 * newUserInfoWithJson builds one from a server login response. Fields start as empty strings and
 * fmoney as 0.00.
 */
package com.zenvono.pay.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户：uid为账号，uuid为用户编号，ucid为本次登录的会话
 */
public class UserInfo {
    public String uid = "";
    public String password = "";
    public String uuid = "";
    public String ucid = "";
    private String fmoney = "0.00";
    private String phoneNum = "";

    public UserInfo() {
    }

    public UserInfo(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    /** 由登录成功时服务器返回的用户json生成 */
    public static UserInfo newUserInfoWithJson(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // uid is required and a missing one throws JSONException; the password is set empty. uuid,
        // ucid and phone fall back to empty strings, and balance to 0.00.
        UserInfo user = new UserInfo(jo.getString("uid"), "");
        user.uuid = jo.optString("uuid");
        user.ucid = jo.optString("ucid");
        user.fmoney = jo.optString("balance", "0.00");
        user.phoneNum = jo.optString("phone");
        return user;
    }

    public String getUid() {
        return uid;
    }

    public String getFmoney() {
        return fmoney;
    }

    public void setFmoney(String fmoney) {
        this.fmoney = fmoney;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
