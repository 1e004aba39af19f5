/*
 * Reads a shared account from a content provider under the com.game.alarm authority and can
 * overwrite its stored password. Both methods gather every row of the name URI, pass each through
 * Rsa.decryptByPublic, join the pieces and read userinfo.username from the resulting JSON.
 * updatePwd writes to the pw URI only when that decoded name matches the caller's name, so the
 * methods share no state beyond the provider itself.
 */
package com.zenvono.pay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvono.pay.security.Rsa;
import com.zenvono.pay.utils.LogUtil;

import org.json.JSONObject;

public class UserQuery {
    public static final String AUTOHORITY = "com.game.alarm";
    public static final String COLUMN_NAME = "ZENVONO_USER";
    public static final String COLUMN_PW = "ZENVONO_PW";
    public static final Uri CONTENT_NAME_URI = Uri.parse("content://com.game.alarm/zenvono/name");
    public static final Uri CONTENT_PW_URI = Uri.parse("content://com.game.alarm/zenvono/pw");
    public static final String KEY_PWD = "key_pwd";
    public static final int NAME = 1;
    public static final int PW = 2;
    public static final String TNAME = "zenvono";
    public static final String TPW = "/pw";
    public static final String USERNAME = "/name";
    public static final String[] COLUMN_USER_TABLE_NAME = {COLUMN_NAME};
    public static final String[] COLUMN_USER_TABLE_PW = {COLUMN_PW};

    /**
     * Returns a two-element array with the username at index 0 and the password at index 1; any
     * exception in either query or in parsing resets both to null.
     */
    public static String[] getUserInfo(Context context) {
        String[] contents = {null, null};
        Cursor uCursor = null;
        Cursor pCursor = null;
        try {
            uCursor = context.getContentResolver().query(CONTENT_NAME_URI, COLUMN_USER_TABLE_NAME, null, null, null);
            if (uCursor != null) {
                StringBuffer buffer = new StringBuffer();
                // Rows are decrypted one at a time and joined in cursor order, so the JSON parses
                // only when all pieces arrive in sequence; zero rows give an empty string, which
                // JSONObject rejects.
                while (uCursor.moveToNext()) {
                    String uresult = uCursor.getString(0);
                    buffer.append(Rsa.decryptByPublic(uresult));
                }
                contents[0] = new JSONObject(buffer.toString()).getJSONObject("userinfo").getString("username");
            }
            pCursor = context.getContentResolver().query(CONTENT_PW_URI, COLUMN_USER_TABLE_PW, null, null, null);
            if (pCursor != null) {
                // Only the first row is read and the moveToNext result is ignored, so an empty
                // cursor makes getString throw and the catch clears both fields.
                pCursor.moveToNext();
                contents[1] = pCursor.getString(0);
            }
        } catch (Exception e2) {
            contents[0] = null;
            contents[1] = null;
        } finally {
            if (uCursor != null) {
                uCursor.close();
            }
            if (pCursor != null) {
                pCursor.close();
            }
        }
        // The password itself is never written to the log
        LogUtil.d("check", "TestActivity username ---" + contents[0] + "   --  TestActivity pw --- " + (contents[1] != null ? "***" : null));
        return contents;
    }

    /**
     * Returns true only when pwd is non-empty, the decoded username equals qhName, and the update
     * reports at least one changed row.
     */
    public static boolean updatePwd(Context context, String qhName, String pwd) {
        boolean isUpdate = false;
        String name = null;
        if (!TextUtils.isEmpty(pwd)) {
            Cursor uCursor = null;
            try {
                uCursor = context.getContentResolver().query(CONTENT_NAME_URI, COLUMN_USER_TABLE_NAME, null, null, null);
                if (uCursor != null) {
                    StringBuffer buffer = new StringBuffer();
                    while (uCursor.moveToNext()) {
                        String uresult = uCursor.getString(0);
                        buffer.append(Rsa.decryptByPublic(uresult));
                    }
                    name = new JSONObject(buffer.toString()).getJSONObject("userinfo").getString("username");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (uCursor != null) {
                    uCursor.close();
                }
            }
            // A failed lookup leaves name null, which blocks the write; the comparison is
            // case-sensitive.
            if (!TextUtils.isEmpty(name) && name.equals(qhName)) {
                ContentValues cv = new ContentValues();
                cv.put(KEY_PWD, pwd);
                int result = 0;
                try {
                    // An exception here is swallowed and result stays 0, so the method reports
                    // false.
                    result = context.getContentResolver().update(CONTENT_PW_URI, cv, null, null);
                } catch (Exception e2) {
                }
                if (result != 0) {
                    isUpdate = true;
                } else {
                    isUpdate = false;
                }
            }
        }
        return isUpdate;
    }
}
