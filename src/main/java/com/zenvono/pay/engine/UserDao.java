/*
 * Keeps accounts that have logged in in one SQLite table, one row per uid, with at most one row
 * marked online. insertUser marks every row offline before writing the new row as online,
 * userOffline clears the flag for one uid, and both readers return the newest matching row by
 * rowid. One instance per process is built from the application context, and the write methods are
 * synchronized.
 */
package com.zenvono.pay.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvono.pay.entity.UserInfo;

/**
 * 本地保存登录过的用户，online为1的是当前在线用户
 */
public class UserDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "zenvono_user.db";
    private static final String TABLE = "user";
    /**
     * Built once from the application context, so it does not keep a reference to an activity.
     */
    private static UserDao sInstance;

    private UserDao(Context context) {
        // Schema version 1; onUpgrade does nothing, so a version change leaves the table as it is.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized UserDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserDao(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (uid TEXT PRIMARY KEY, password TEXT, online INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 打开用户数据库，不存在时创建 */
    public void checkUserDBFile() {
        // Opening a writable database runs onCreate the first time, which creates the table.
        getWritableDatabase();
    }

    /** 保存用户并设为在线，其他用户下线 */
    public synchronized void insertUser(UserInfo user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues offline = new ContentValues();
        offline.put("online", 0);
        // Clearing online on every row first is what keeps at most one user online after the new
        // row is written.
        db.update(TABLE, offline, null, null);
        ContentValues cv = new ContentValues();
        cv.put("uid", user.uid);
        cv.put("password", user.password);
        cv.put("online", 1);
        // replace gives the row a new, larger rowid, so the latest saved user comes first by rowid
        db.replace(TABLE, null, cv);
    }

    /** 当前在线用户，没有时返回null */
    public UserInfo getCurrentUser() {
        // Newest row with online = 1; null when every user is offline.
        return queryOne("online = 1");
    }

    /** 最近保存的用户，用于填写登录框 */
    public UserInfo findOneUser() {
        // No selection, so this is the most recently saved user, online or not; null on an empty
        // table.
        return queryOne(null);
    }

    public synchronized void userOffline(String uid) {
        ContentValues cv = new ContentValues();
        cv.put("online", 0);
        getWritableDatabase().update(TABLE, cv, "uid = ?", new String[] { uid });
    }

    private UserInfo queryOne(String selection) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] { "uid", "password" }, selection, null, null,
                null, "rowid DESC", "1");
        try {
            return c.moveToFirst() ? new UserInfo(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }
}
