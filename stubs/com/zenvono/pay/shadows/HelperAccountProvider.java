/*
 * STAND-IN for the helper app's content provider (authority com.game.alarm), which a test or a try
 * registers with Robolectric.setupContentProvider. It holds the helper app's signed-in account:
 * zenvono/name gives {"userinfo":{"username":...}} RSA-encrypted with the helper app's private key (the
 * pair of security.Rsa's public key), one Base64 block a row; zenvono/pw gives the password as is, and
 * an update of key_pwd on it changes the password.
 */
package com.zenvono.pay.shadows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import com.zenvono.pay.UserQuery;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class HelperAccountProvider extends ContentProvider {
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBALq1I+Pu6hxecBy5D0LCVMqe3CLvAG0/rSyYifL1OpwNO3w+8iPDcshZkmDASXBcoU/xnZtP5QnnZY685nsIT5x5ll2X8MhCFbTmFYiaW1npahdEkuYaBJJns4zcru3rd5KPn/4jJjBIDXWXyJ+JIbYJxnNsuGYnnXkU3nZX4AmDAgMBAAECgYEAj/Z+HxGoWImE/tC+8KXxRW7qpNEOzi5MNFfF/p2SPKODW5EZmfPpfIx8bre1qLrz8zWFZi1bmKBg0YfcW7+Tye0AxiuUmOoUUbfqUjDnEcFUdhyk8z8tPMB50c83gqaVD8AfJt96F271S9SQ/dAUt9u4Iqe9Yo4uPFTv4kpSpOkCQQDk5dmdiox3bt//7jFK00MSdzQON1GoUE7lO1B1m8SZ0YJdmlESqvsBx7CzM3Cm4RYNXgLXKjnjKgHbaeiuz37dAkEA0NB0rVD6rMgJAwJngrZIX3ih94I4ARhAa7xTmYKiXtZBIH6LsQSQG4mDP5gie1v/MGPjfJhRkMGSFqp+tFyz3wJADJ5zUdEaj1cIeFaMVyCweOsjbok0MkBDKTYM6H7u5r/7HOfuAkZ00hNNNYPnePu9uHzvUSddy508Pvlmv4Rm7QJAAnDNTFFL/MUBxfU7PH3g7qy8R+ZPvUOJTTkQSRULzMv4Subvvwvsm0XKMO4YSRTUML6aJBSrr2Nzz6wCex0yRQJAPto4REpv5LJ4kWQNawVVxt8W6g7VjcpaxIv/r7qgPPbmtjvxW84hLklQE0N+QtsYYVVPjK6lxklk+XRPMST7lQ==";

    private String username;
    private String password;

    /** Signs the helper app in with this account. */
    public void signIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (username == null) {
            return null;
        }
        if (UserQuery.CONTENT_PW_URI.equals(uri)) {
            MatrixCursor c = new MatrixCursor(UserQuery.COLUMN_USER_TABLE_PW);
            c.addRow(new Object[] { password });
            return c;
        }
        MatrixCursor c = new MatrixCursor(UserQuery.COLUMN_USER_TABLE_NAME);
        try {
            byte[] plain = new JSONObject().put("userinfo", new JSONObject().put("username", username))
                    .toString().getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
            for (int i = 0; i < plain.length; i += 117) {
                byte[] block = cipher.doFinal(plain, i, Math.min(117, plain.length - i));
                c.addRow(new Object[] { Base64.encodeToString(block, Base64.NO_WRAP) });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (username == null || !UserQuery.CONTENT_PW_URI.equals(uri) || !values.containsKey(UserQuery.KEY_PWD)) {
            return 0;
        }
        password = values.getAsString(UserQuery.KEY_PWD);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
