/*
 * Registration screen with a phone form and an email form in one layout; tapping a toggle link
 * hides one RelativeLayout and shows the other. A register button first checks the input on the UI
 * thread. It then shows the progress dialog, disables itself and calls a ZenvonoServerAPI method
 * on a new thread, passing handler. The shared regType field records which form was sent, so
 * MyHandler knows how to read the reply. On success the credentials go back to the starting
 * activity through setResult with REGBYEMAIL or REGBYPHONE and the screen finishes; on failure the
 * reply's "data" text is toasted.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.utils.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class AFRegister extends BaseActivity {
    EditText mETphone;// 电话号码
    Button mBtnRegByPhone;// 手机注册按钮
    TextView mTVProtocolPhone;// 注册协议点击跳转
    TextView mTVLoginPhone;// 直接登录
    TextView mTVRegByEmail;

    EditText mETEmail;// 邮箱地址
    EditText mETPWD;// 密码
    Button mBtnRegByEmail;// 邮箱注册按钮
    TextView mTVProtocolEmail;// 注册协议点击跳转
    TextView mTVLoginEmail;// 直接登录
    TextView mTVRegByPhone;
    private MyHandler handler;
    private ProgressDialog prodia;
    /**
     * Result codes for setResult; the starting activity tells the two success paths apart by these
     * values and must read different extras for each.
     */
    public static int REGBYPHONE = 5;
    public static int REGBYEMAIL = 6;
    RelativeLayout emailRL;
    RelativeLayout phoneRL;

    @Override
    public String getAnfanTitle() {
        // A null title is set on the title bar, which onCreateView then hides anyway.
        return null;
    }

    @Override
    public View onCreateView() {
        // This runs from BaseActivity.onCreate after mAnfanTitle has been found, so hiding the
        // title bar here works; every id is resolved by name through findViewByName.
        setAnfanTitleVisibility(false);
        View mainView = inflateViewByXML("anfan_regist");
        // The dialog and handler must exist before any click, since onClick shows the dialog and
        // the worker thread posts to handler; creating the handler here on the UI thread ties it
        // to the main looper, so handleMessage may touch views.
        prodia = new ProgressDialog(this);
        prodia.setMessage("加载中...");
        handler = new MyHandler();
        mETphone = (EditText) findViewByName(mainView, "anfan_regist_phone_phone");
        mBtnRegByPhone = (Button) findViewByName(mainView, "anfan_regist_phone_regisbtn");
        mTVProtocolPhone = (TextView) findViewByName(mainView, "anfan_registphone_protocol");
        // setFlags replaces the paint's flags with only the underline flag rather than adding it
        // to the existing ones.
        mTVProtocolPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTVLoginPhone = (TextView) findViewByName(mainView, "anfan_regist_phone_login");
        mTVRegByEmail = (TextView) findViewByName(mainView, "anfan_regist_phone_email");
        // Only one of these two containers is meant to be visible; the toggle links in onClick
        // swap them.
        phoneRL = (RelativeLayout) findViewByName(mainView, "anfan_RL2");
        emailRL = (RelativeLayout) findViewByName(mainView, "anfan_RL3");

        mETEmail = (EditText) findViewByName(mainView, "anfan_regist_email_email");
        mETPWD = (EditText) findViewByName(mainView, "anfan_regist_email_pass");
        mBtnRegByEmail = (Button) findViewByName(mainView, "anfan_regist_email_regisbtn");
        mTVProtocolEmail = (TextView) findViewByName(mainView, "anfan_email_protocol");
        mTVProtocolEmail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTVLoginEmail = (TextView) findViewByName(mainView, "anfan_regist_email_login");
        mTVRegByPhone = (TextView) findViewByName(mainView, "anfan_regist_email_phone");
        // All eight clickable views route to this activity's onClick, which tells them apart by
        // reference comparison.
        mTVLoginPhone.setOnClickListener(this);
        mTVProtocolPhone.setOnClickListener(this);
        mBtnRegByPhone.setOnClickListener(this);
        mTVRegByPhone.setOnClickListener(this);
        mTVRegByEmail.setOnClickListener(this);
        mTVProtocolEmail.setOnClickListener(this);
        mBtnRegByEmail.setOnClickListener(this);
        mTVLoginEmail.setOnClickListener(this);
        return mainView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the window if the activity is destroyed
        // while a request is still pending.
        prodia.dismiss();
    }

    /**
     * Filled from the phone-registration reply and sent back as extras; they stay empty strings if
     * that reply cannot be parsed.
     */
    String uid = "";
    String pwd = "";

    @Override
    public void onClick(View v) {
        if (mBtnRegByPhone == v) {// 点击手机注册按钮
            // regType is set before validation, so even a rejected attempt changes which branch
            // MyHandler uses for the next reply.
            regType = 2;
            final String phoneNum = mETphone.getText().toString().trim(); // 输入框中输入的电话号码
            // Only the length is checked: any trimmed input of exactly 11 characters, for example
            // "12345678901", passes, with no test that it holds digits.
            if (phoneNum.length() != 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
            } else {
                prodia.show();
                // The button stays disabled until MyHandler re-enables it, so a second tap cannot
                // start a parallel request.
                mBtnRegByPhone.setClickable(false);

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ZenvonoServerAPI.PhoneRegister(handler, phoneNum);
                    }
                }).start();
            }
        } else if (mTVLoginEmail == v) {// 点击邮箱直接登录文字
            // Both login links only finish, without calling setResult, returning to the previous
            // screen.
            finish();
        } else if (mTVRegByPhone == v) {
            emailRL.setVisibility(View.GONE);
            phoneRL.setVisibility(View.VISIBLE);
        } else if (mTVProtocolPhone == v) {// 点击服务协议文字
            startActivity(new Intent(this, AFProtocolActivity.class));
        } else if (mBtnRegByEmail == v) {// 点击邮箱注册按钮
            regType = 1;
            String email = mETEmail.getText().toString().trim();// 輸入框輸入的郵箱地址
            // This local pwd shadows the pwd field, so the field only ever holds the value from
            // the phone-registration reply.
            String pwd = mETPWD.getText().toString().trim();// 輸入框輸入的密碼
            // The empty check returns before any format message, so an empty email with a short
            // password only reports the missing input.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Checks run in order, email format first and password length second, so only the
            // first failing rule is reported.
            if (!AppUtil.checkEmail(email)) {
                Toast.makeText(this, "不合法的邮箱地址", Toast.LENGTH_SHORT).show();
            } else if (pwd.length() < 6) {
                Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
            } else {
                prodia.show();
                mBtnRegByEmail.setClickable(false);
                this.userName = mETEmail.getText().toString();
                this.password = mETPWD.getText().toString();
                // The runnable reads the userName and password fields when it runs, not locals
                // captured at click time.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ZenvonoServerAPI.UserRegister(handler, userName, password);
                    }
                }).start();
            }
        } else if (mTVLoginPhone == v) {
            finish();
        } else if (mTVProtocolEmail == v) {// 点击服务协议文字
            startActivity(new Intent(this, AFProtocolActivity.class));
        } else if (mTVRegByEmail == v) {
            phoneRL.setVisibility(View.GONE);
            emailRL.setVisibility(View.VISIBLE);
        }
    }

    String userName;
    String password;
    /**
     * 1 means email and 2 means phone; onClick writes it and MyHandler reads it to pick how to
     * interpret the reply.
     */
    int regType = 1;

    /**
     * Runs on the main thread; every reply, success or failure, first dismisses the dialog and
     * re-enables both register buttons.
     */
    private class MyHandler extends Handler {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            prodia.dismiss();
            mBtnRegByEmail.setClickable(true);
            mBtnRegByPhone.setClickable(true);

            if (regType == 1) {
                // Email success reads nothing from the message: the credentials come from the
                // fields saved in onClick and travel as "username" and "password" bundle extras.
                if (msg.what == ZenvonoServerAPI.REGISTER_SUC) {
                    Toast.makeText(getApplication(), "注册成功，请妥善保管您的账号密码！", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(AFRegister.this, AFLogin.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("username", userName);
                    bundle.putString("password", password);
                    intent.putExtras(bundle);
                    setResult(REGBYEMAIL, intent);
                    finish();
                } else {
                    Toast.makeText(AFRegister.this, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (msg.what == ZenvonoServerAPI.REGISTER_SUC) {
                    // For phone registration the success payload is a JSON object whose uid and
                    // pwd fields are the issued credentials.
                    String s = msg.getData().getString("data");

                    try {
                        JSONObject jo = new JSONObject(s);
                        uid = jo.getString("uid");
                        pwd = jo.getString("pwd");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(AFRegister.this, "注册成功，请妥善保管您的账号密码！", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(AFRegister.this, AFLogin.class);
                    // These extras use the keys "phone" and "pwd", unlike the email path's keys,
                    // so the receiver must check the result code before reading them.
                    intent.putExtra("phone", uid);
                    intent.putExtra("pwd", pwd);
                    setResult(REGBYPHONE, intent);
                    finish();

                } else {
                    Toast.makeText(AFRegister.this, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
