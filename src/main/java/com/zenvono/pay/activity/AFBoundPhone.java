/*
 * Binds a phone number to the account in two steps: the user enters an 11-digit number and
 * requests an SMS code, then submits that code. Both server calls run on short-lived worker
 * threads and report back through MyHandler, which runs on the main thread and updates the UI.
 * After a successful send, a 60-second TimeCount locks the get-code button and copies the seconds
 * left into the ZenvoNoPaySDK singleton. That lets a reopened screen resume the countdown through
 * mLeftTimer. A successful bind returns the number to the caller with result code BOUNDPHONE and
 * closes the screen.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.LogUtil;

/**
 * 关于:
 * 
 * 绑定手机
 * 
 */
public class AFBoundPhone extends BaseActivity {

	EditText mETPhone;
	EditText mETCode;
	Button mBtnGetCode;
	Button mBtnBind;
	private TimeCount mTimer, mLeftTimer;
	private ProgressDialog prodialog;
	/**
	 * Set only when the get-code button passes validation. Binding sends this stored number, so
	 * edits to the phone field after requesting a code are ignored.
	 */
	String mPhoneNumber = "";
	static int BOUNDPHONE = 2;
	String userName = "";

	private static final String TAG = "AnFanBoundPhone";
	private MyHandler mHandler;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBtnBind) {
			// The length is 11 only after a valid get-code press. Before that, pressing bind does
			// nothing and gives no message.
			if (mPhoneNumber.length() == 11) {
				String code = mETCode.getText().toString().trim();
				if ("".equals(code)) {
					Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					prodialog.show();
					// Stays unclickable until MyHandler handles a response, so one bind request is
					// in flight at a time.
					mBtnBind.setClickable(false);

					new Thread(new Runnable() {
						public void run() {
							ZenvonoServerAPI.BindPhone(mHandler, mPhoneNumber,
									mETCode.getText().toString().trim());
						}
					}).start();
				}
			}

		} else if (v == mBtnGetCode) {
			mPhoneNumber = mETPhone.getText().toString().trim();
			if (mPhoneNumber.length() != 11) {
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				prodialog.show();
				new Thread(new Runnable() {
					public void run() {
						ZenvonoServerAPI.GetAuthCode(mHandler, mPhoneNumber);
					}
				}).start();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mTimer is always created in onCreateView, but mLeftTimer exists only when a resend
		// countdown was pending, hence the null check.
		mTimer.cancel();
		if (mLeftTimer != null) {
			mLeftTimer.cancel();
		}
	}

	@Override
	public String getAnfanTitle() {
		return "绑定手机";
	}

	@Override
	public View onCreateView() {
		mHandler = new MyHandler();
		// 绑定界面
		View mContentView;
		mContentView = View.inflate(this,
				AFResourceUtil.getLayoutId(this, "anfan_bound_phone"), null);
		mETPhone = (EditText) mContentView.findViewById(AFResourceUtil.getId(
				this, "anfan_bound_phone_phone"));
		mETCode = (EditText) mContentView.findViewById(AFResourceUtil.getId(
				this, "anfan_bound_phone_code"));
		mBtnGetCode = (Button) mContentView.findViewById(AFResourceUtil.getId(
				this, "anfan_bound_phone_button1"));
		mBtnBind = (Button) mContentView.findViewById(AFResourceUtil.getId(
				this, "anfan_bound_phone_boundbtn"));

		prodialog = new ProgressDialog(this);
		prodialog.setMessage("加载中...");
		mBtnGetCode.setOnClickListener(this);
		mBtnBind.setOnClickListener(this);

		// 60000 ms in 1000 ms ticks. It is started only when MyHandler receives SEND_AUTHCODE_SUC.
		mTimer = new TimeCount(1000 * 60, 1000);
		if (ZenvoNoPaySDK.getInstance().isSend()) {
			int count = ZenvoNoPaySDK.getInstance().getAuthCodeCount();
			// Resumes the countdown left over from an earlier screen; for example, a stored count
			// of 42 gives a 42000 ms timer.
			mLeftTimer = new TimeCount(count * 1000, 1000);
			mLeftTimer.start();
		}
		return mContentView;
	}

	/**
	 * 定时器
	 * 
	 */
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mBtnGetCode.setText("获取验证码");
			mBtnGetCode.setClickable(true);
			mBtnGetCode.setTextColor(Color.parseColor("#ffffff"));
			mBtnGetCode.setBackgroundColor(Color.parseColor("#BBC2CA"));
			
			// Clears the shared flag so the next opening of this screen starts with no countdown.
			ZenvoNoPaySDK.getInstance().setSend(false);

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mBtnGetCode.setClickable(false);
			// Whole seconds are shown; for example, 59400 ms left displays 59.
			mBtnGetCode.setText(millisUntilFinished / 1000 + "秒后获取验证码");
			mBtnGetCode.setTextColor(Color.rgb(85, 85, 85));
			mBtnGetCode.setBackgroundColor(Color.rgb(237, 239, 241));
			ZenvoNoPaySDK.getInstance().setSend(true);
			// The cast applies before the division: 59400 becomes int 59400, then 59. This is safe
			// because the values stay under 60000.
			ZenvoNoPaySDK.getInstance().setAuthCodeCount(
					(int) millisUntilFinished / 1000);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every response, whether it came from the code request or the bind request.
			prodialog.dismiss();
			mBtnBind.setClickable(true);
			Bundle mBundle = msg.getData();
			// Bundle.getString gives null when the message has no "data" entry, and that null then
			// ends up in the toasts below.
			String s = mBundle.getString("data");
			// 绑定手机结果
			if (msg.what == ZenvonoServerAPI.BIND_PHONE_SUC) {
				Intent i = new Intent(AFBoundPhone.this, AFManager.class);
				i.putExtra("phone", mPhoneNumber);
				setResult(BOUNDPHONE, i);
				// The if chain below is separate, so a bind success also falls through to the
				// final else and shows s as a toast.
				finish();
			}

			// 获取验证码结果
			if (msg.what == ZenvonoServerAPI.SEND_AUTHCODE_SUC) {
				LogUtil.e(TAG, "---获取验证码成功---");
				Toast.makeText(AFBoundPhone.this, "您的手机将在3分钟内收到短信通知",
						Toast.LENGTH_LONG).show();
				mTimer.start();

			} else if (msg.what == ZenvonoServerAPI.INVALIDATE_PHONENUMBER) {
				Toast.makeText(AFBoundPhone.this, "不合法的手机号",
						Toast.LENGTH_LONG).show();
			} else if (msg.what == ZenvonoServerAPI.SMS_FAIL) {
				Toast.makeText(AFBoundPhone.this, "向您的手机发送短信失败" + s,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == ZenvonoServerAPI.SEND_AUTHCODE_TOO_OFTEN) {
				Toast.makeText(AFBoundPhone.this, "10分钟内不能超过三次",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(AFBoundPhone.this, s, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
