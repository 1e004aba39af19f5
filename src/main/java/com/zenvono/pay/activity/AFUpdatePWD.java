/*
 * Password-change screen: the save button checks the old password and the new one entered twice,
 * then passes the new and old values to ZenvonoServerAPI.ChangePwd on a worker thread along with
 * handler. MyHandler receives the reply on the main thread. On INIT_PWD_SUC it stores the current
 * user's uid with the new password through UserDao and closes; otherwise it toasts the reply's
 * "data" text. mNewPWD is kept as a field because the handler needs it once the request completes.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.entity.UserInfo;

/**
 * 修改密码界面
 */
public class AFUpdatePWD extends BaseActivity {
    Button mBtnSave;// 提交按钮
    EditText mOldPWD;// 原密码
    EditText mNewPWD1;// 新密码
    EditText mNewPWD2;// 确定新密码

    /**
     * Kept after the click so MyHandler can save it once the server confirms the change.
     */
    String mNewPWD;
    private MyHandler handler;
    private ProgressDialog prodia;

    @Override
    public String getAnfanTitle() {
        return "修改密码";
    }

    @Override
    public View onCreateView() {
        View mainView = inflateViewByXML("anfan_updatepass");
        prodia = new ProgressDialog(this);
        prodia.setMessage("加载中...");
        handler = new MyHandler();
        mBtnSave = (Button) findViewByName(mainView, "anfan_uppass_updatebtn");
        mOldPWD = (EditText) findViewByName(mainView, "anfan_uppassa_old");
        mNewPWD1 = (EditText) findViewByName(mainView, "anfan_uppassa_new_1");
        mNewPWD2 = (EditText) findViewByName(mainView, "anfan_uppassa_new_2");
        mBtnSave.setOnClickListener(this);
        return mainView;
    }

    @Override
    public void onClick(View v) {
        // super.onClick finishes the screen when the title-bar back view is tapped, so that case
        // is handled before the save check.
        super.onClick(v);
        if (v == mBtnSave) {// 保存按钮
            String oldpwd = mOldPWD.getText().toString().trim();// 旧密码
            mNewPWD = mNewPWD1.getText().toString().trim();// 新密码
            String newpwd2 = mNewPWD2.getText().toString().trim();// 新密码
            // Any empty field aborts with no message shown.
            if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(mNewPWD) || TextUtils.isEmpty(newpwd2)) {// 输入框不能为空
                return;
            }
            if (mNewPWD.length() < 6 || newpwd2.length() < 6) {// 密码不能小于6位
                Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
                return;
            } else if (!mNewPWD.equals(newpwd2)) {// 两次密码不一致
                Toast.makeText(this, "两次新密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
            } else if (mNewPWD.equals(oldpwd) && newpwd2.equals(oldpwd)) {
                Toast.makeText(this, "新密码不能与原密码一致，请重新输入", Toast.LENGTH_SHORT).show();
            } else {
                prodia.show();
                // Disabled until MyHandler re-enables it, so a second tap cannot send a parallel
                // request.
                mBtnSave.setClickable(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The new password is passed first and the old one second.
                        ZenvonoServerAPI.ChangePwd(handler, mNewPWD, oldpwd);
                    }
                }).start();
            }
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            prodia.dismiss();
            mBtnSave.setClickable(true);
            // INIT_PWD_SUC is the code this screen treats as success; every other code is shown as
            // a failure message.
            if (msg.what == ZenvonoServerAPI.INIT_PWD_SUC) {
                Toast.makeText(AFUpdatePWD.this, "修改成功", Toast.LENGTH_LONG).show();
                UserInfo user = ZenvoNoPaySDK.getInstance().getUserInfo();
                // Requires the SDK to hold a current UserInfo, since its uid is read directly; the
                // stored record pairs that uid with the new password.
                UserDao.getInstance(getActivity()).insertUser(new UserInfo(user.uid, mNewPWD));
                finish();
            } else {
                Toast.makeText(AFUpdatePWD.this, msg.getData().getString("data"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
