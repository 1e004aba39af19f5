/*
 * Password recovery by SMS code. Tapping get-code checks that the phone number is 11 characters
 * and requests a code on a background thread. After SEND_AUTHCODE_SUC, a 60 s countdown locks the
 * button. On each tick the countdown stores the sent flag and the remaining seconds in the SDK
 * singleton, so a reopened screen resumes the countdown. Submit sends the saved number, the code
 * and the new password. MyHandler handles every server reply: it clears the progress dialog,
 * re-enables submit and shows a result message. A successful reset returns RESULT_OK and clears
 * the sent flag.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.utils.LogUtil;

public class AFMissPass extends BaseActivity {

	private static final String TAG = "AnFanMissPass";

	EditText mETphone;

	EditText mETnewPWD;

	EditText mETcode;

	Button mBtnSubmit;
	Button mBtnGetCode;

	private TimeCount mTimer;
	
	private MyHandler mHandler = new MyHandler();

	/**
	 * Set only when get-code is tapped. Submit uses this saved value, not the current field text,
	 * and does nothing until a valid number has been saved.
	 */
	private String mPhoneNum = "";

	private ProgressDialog prodialog;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBtnSubmit) {
			// An invalid saved number is ignored here without any message.
			if (mPhoneNum.length() == 11) {
				final String code = mETcode.getText().toString().trim();
				final String pwd = mETnewPWD.getText().toString().trim();
				if (code.equals("")) {
					Toast.makeText(AFMissPass.this, "请输入验证码", Toast.LENGTH_SHORT)
							.show();
				} else if (pwd.length() < 6) {
					Toast.makeText(AFMissPass.this, "密码不能少于6位",
							Toast.LENGTH_SHORT).show();
				} else {
					prodialog.show();
					// Stays unclickable until MyHandler re-enables it on any reply.
					mBtnSubmit.setClickable(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							ZenvonoServerAPI.PhoneResetPwd(mHandler,
									mPhoneNum, code, pwd);
						}
					}).start();
				}
			}
		} else if (v == mBtnGetCode) {
			// The text is not trimmed, so spaces count toward the 11-character check.
			mPhoneNum = mETphone.getText().toString();
			if (mPhoneNum.length() == 11) {
				prodialog.show();
				// The new 60 s timer starts only when the code request succeeds (SEND_AUTHCODE_SUC).
				mTimer = new TimeCount(60 * 1000, 1000);
				new Thread(new Runnable() {
					@Override
					public void run() {
						ZenvonoServerAPI.GetAuthCode2(mHandler, mPhoneNum);
					}
				}).start();
			} else {
				Toast.makeText(AFMissPass.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mTimer is never null here because onCreateView always assigns it.
		mTimer.cancel();
	}

	@Override
	public String getAnfanTitle() {
		return "找回密码";
	}

	@Override
	public View onCreateView() {
		View mainView = inflateViewByXML("anfan_findpass");

		mBtnSubmit = (Button) findViewByName(mainView, "anfan_findpass_findbtn");
		mBtnGetCode = (Button) findViewByName(mainView, "anfan_btn_getcode");

		mETphone = (EditText) findViewByName(mainView, "anfan_findpass_phone");
		mETcode = (EditText) findViewByName(mainView, "anfan_findpass_code");
		mETnewPWD = (EditText) findViewByName(mainView, "anfan_findpass_pwd");

		prodialog = new ProgressDialog(this);
		prodialog.setMessage("加载中...");

		mBtnSubmit.setOnClickListener(this);
		mBtnGetCode.setOnClickListener(this);

		// A default timer keeps mTimer non-null. It is replaced below when an earlier countdown is
		// still marked as running.
		mTimer = new TimeCount(1000*60, 1000);
		if (ZenvoNoPaySDK.getInstance().isSend()) {

			int count = ZenvoNoPaySDK.getInstance().getAuthCodeCount();

			// The saved count is in whole seconds. For example, 42 becomes 42000 ms, and the
			// button resumes at 42.
			mTimer = new TimeCount(count * 1000, 1000);

			mTimer.start();
		}

		return mainView;
	}
	
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mBtnGetCode.setText("获取验证码");
			mBtnGetCode.setClickable(true);
			mBtnGetCode.setTextColor(Color.parseColor("#ffffff"));
			mBtnGetCode.setBackgroundColor(Color.parseColor("#BBC2CA"));
			// Clearing the flag means the next onCreateView starts without a countdown.
			ZenvoNoPaySDK.getInstance().setSend(false);
			mTimer.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mBtnGetCode.setClickable(false);
			// Integer division truncates, so 41500 ms left shows as 41.
			mBtnGetCode.setText(millisUntilFinished / 1000 + "秒后获取验证码");
			mBtnGetCode.setTextColor(Color.rgb(85, 85, 85));
			mBtnGetCode.setBackgroundColor(Color.rgb(237, 239, 241));
			ZenvoNoPaySDK.getInstance().setSend(true);
			// The cast applies before the division, so the long becomes an int first, which is
			// fine within 60 000 ms. The stored seconds are what onCreateView reads to resume.
			ZenvoNoPaySDK.getInstance().setAuthCodeCount(
					(int) millisUntilFinished / 1000);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every result code, errors included, so the dialog and submit button never
			// stay locked.
			prodialog.dismiss();
			mBtnSubmit.setClickable(true);
			String s = msg.getData().getString("data");
			switch (msg.what) {
			case ZenvonoServerAPI.SEND_AUTHCODE_SUC:
				LogUtil.e(TAG, "---获取验证码成功---");
				Toast.makeText(AFMissPass.this, "您的手机将在3分钟内收到短信通知",
						Toast.LENGTH_LONG).show();
				mTimer.start();
				break;
			case ZenvonoServerAPI.RESET_PWD_SUC:
				Toast.makeText(AFMissPass.this, "密码重置成功", Toast.LENGTH_LONG)
						.show();
				setResult(RESULT_OK);
				finish();
				// Cleared after finish so that a later visit does not resume a stale countdown.
				ZenvoNoPaySDK.getInstance().setSend(false);
				break;
			case ZenvonoServerAPI.SEND_AUTHCODE_TOO_OFTEN:
				Toast.makeText(AFMissPass.this, "10分钟内不能超过三次",
						Toast.LENGTH_LONG).show();
				break;
			case ZenvonoServerAPI.INVALIDATE_PHONENUMBER:
				Toast.makeText(AFMissPass.this, "不合法的手机号",
						Toast.LENGTH_LONG).show();
				break;
			case ZenvonoServerAPI.SMS_FAIL:
				Toast.makeText(AFMissPass.this, "向您的手机发送短信失败" + s,
						Toast.LENGTH_LONG).show();
				break;
			default:
				// Any other code shows the raw server text as is.
				Toast.makeText(AFMissPass.this, s, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}
}
