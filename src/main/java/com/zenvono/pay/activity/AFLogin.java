/*
 * Login screen for the SDK. onCreate reads the remember-login preference, then init shows a logo
 * layout and takes one of three paths: auto-login with the stored current user, offer credentials
 * found by UserQuery, or build the login form with createView. Every attempt goes through login(),
 * which calls the server on a worker thread; MyHandler handles the reply on the main thread. On
 * success the handler marks the SDK as logged in, stores the credentials, notifies the SDK
 * callback and finishes. On network errors it retries before showing a failure dialog. mUId and
 * mPassword are shared by the form, the register results and the auto-login paths.
 */
package com.zenvono.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.UserQuery;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.LogUtil;
import com.zenvono.pay.utils.Preferences;
import com.zenvono.pay.utils.SizeUtil;

/**
 * 安峰用户登录界面
 * 
 * 
 */

public class AFLogin extends BaseActivity {
	static String TAG = AFLogin.class.getSimpleName();
	public final static String PHONENUMBER = "phoneNumber";
	public final static String NAME = "name";
	public final static String PASSWORD = "password";
	/** 是否自动登录 **/
	public final static String ISMEMORY = "isMemory";

	/**
	 * Read once in onCreate, with a default of true. The checkbox listener writes the preference
	 * but never updates this field.
	 */
	private boolean isSave = false;

	private MyHandler mHandler;

	String mUId, mPassword, mStatus;

	Button mBtnLogin, mBtnLoginByQQ, mBtnLoginByWeiBo;
	TextView mTVMissPWD, mTVRegister, mTVProtocol;
	EditText mETUserName;
	EditText mETPWD;
	CheckBox mCB;

	private ProgressDialog mPD;

	DisplayMetrics dm = new DisplayMetrics();

	Uri uri = Uri.parse("content://com.zenvono.logincon/login/1");

	@Override
	public View onCreateView() {
		// Returns no view because this screen sets its content itself, in init and createView.
		return null;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MyHandler();
		mPD = new ProgressDialog(this);
		LogUtil.e(TAG, "----oncreate---" + System.currentTimeMillis());
		isSave = Preferences.getBoolean(getActivity(), ISMEMORY, true);
		init();
	}

	void createView() {
		View mainView = inflateViewByXML("anfan_login");
		// 设置内容显示
		setContentView(mainView);
		// Tells MyHandler whether the form exists. On the auto-login paths, the form views are
		// still null until createView runs.
		isLoginUIVisible  = true;

		mPD.setMessage("提交数据中...");

		mCB = (CheckBox) findViewByName(mainView, "anfan_login_status");
		mBtnLogin = (Button) findViewByName(mainView, "anfan_login_loginbtn");
		mTVRegister = (TextView) findViewByName(mainView, "anfan_login_regist");
		mTVProtocol = (TextView) findViewByName(mainView, "anfan_protocol");
		mTVProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mTVMissPWD = (TextView) findViewByName(mainView, "anfan_login_misspass");
		mETUserName = (EditText) findViewByName(mainView, "anfan_login_name");
		mETPWD = (EditText) findViewByName(mainView, "anfan_login_pass");

		mBtnLoginByQQ = (Button) findViewByName(mainView,  "anfan_login_by_qq");
		mBtnLoginByWeiBo = (Button) findViewByName(mainView, "anfan_login_by_weibo");
		
		
		LogUtil.e(TAG, "isSave---" + isSave);
		mCB.setChecked(isSave);

		mBtnLogin.setOnClickListener(this);
		mBtnLoginByQQ.setOnClickListener(this);
		mBtnLoginByWeiBo.setOnClickListener(this);
		mTVProtocol.setOnClickListener(this);
		mTVRegister.setOnClickListener(this);
		mTVMissPWD.setOnClickListener(this);
		mCB.setOnCheckedChangeListener(new LoginStatusListener());
		// Pre-fills the form with the user returned by findOneUser, if any.
		UserInfo user = UserDao.getInstance(getActivity()).findOneUser();
		if (user != null) {
			mETUserName.setText(user.uid);
			mETPWD.setText(user.password);
		}

	}

	// 验证登陆次数
	private int count = 0;
	

	private void init() {
		View mainView = inflateViewByXML("anfan_logo");
		// 设置内容显示
		setContentView(mainView);

		// 检查用户数据
		UserDao.getInstance(getActivity()).checkUserDBFile();
		
		if (isSave) {
			LogUtil.e(TAG,"用户保存登录状态");

			UserInfo user = UserDao.getInstance(getActivity()).getCurrentUser();
			if (user != null) {

				// Auto-login needs both uid and password to be non-empty. The logo layout stays on
				// screen while the request is in flight.
				if (!TextUtils.isEmpty(user.uid)
						&& !TextUtils.isEmpty(user.password)) {
					LogUtil.e(TAG,"找到在线用户");

					mUId = user.uid;
					mPassword = user.password;

					// 登陆用户
					login();
				} else {
					// 跳转登陆界面
					createView();
				}

			} else {
				LogUtil.e(TAG,"没找到在线用户");

				String[] userInfo = UserQuery.getUserInfo(getActivity());
				// Index 0 is taken as the account and index 1 as the password; both must be
				// non-null to offer this login.
				if (userInfo[0] != null && userInfo[1] != null) {
					LogUtil.e(TAG,"安峰账号已登录");
					mUId = userInfo[0];
					mPassword = userInfo[1];

					// 显示是否使用安峰账号登录
					showZenvonoAccountLoginAlertDialog();

				} else {
					LogUtil.e(TAG,"安锋账号未登录");
					// 跳转登陆界面
					createView();
				}
			}

		} else {
			LogUtil.e(TAG,"用户没保存登录状态");

			// 跳转登陆界面
			createView();
		}
	}

	private void showZenvonoAccountLoginAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("检测到您已登录安锋抢号助手，是否使用安锋账号登录?");

		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtil.e(TAG,"使用安锋账号登录");
				// 登陆用户
				login();
			}
		});

		builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtil.e(TAG,"不使用安锋账号登录");
				// 跳转登录界面
				createView();
			}
		});
		// Not cancelable, so the user must pick a button; otherwise the logo layout would remain
		// with no form and no login running.
		builder.setCancelable(false);
		builder.show();

	}

	private void login() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread; the result arrives as a Message on mHandler.
				ZenvonoServerAPI.UserLogin(mHandler, mUId, mPassword);
			};
		}).start();

	}

	private void showLoginToast() {

		LayoutInflater inflater = getLayoutInflater();
		View toastRoot = inflater.inflate(
				AFResourceUtil.getLayoutId(this, "anfan_login_toast"), null);
		TextView nameshow = (TextView) toastRoot.findViewById(AFResourceUtil
				.getId(this, "anfan_login_toast_nametv"));
		nameshow.setText(mUId);

		Toast toastStart = new Toast(this);
		// Converts 5 dp to pixels for the current screen density and uses it as the toast's top
		// offset.
		int toastMoveUpPx = SizeUtil.dip2px(getActivity(), 5.0F); // 根据分辨率，
																// 上移
		toastStart.setGravity(Gravity.TOP, 0, toastMoveUpPx);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match onClick: 0 is password reset, 1 is registration.
		switch (requestCode) {
		case 0: // 密码重置
			if (resultCode == Activity.RESULT_OK) {
				// After a successful reset the old password is useless, so the field is cleared.
				mETPWD.getText().clear();
			}
			break;
		case 1: // 注册
			if (resultCode == AFRegister.REGBYPHONE) { // 用手机号注册

				this.mUId = data.getStringExtra("phone");

				this.mPassword = data.getStringExtra("pwd");
				mETUserName.setText(mUId);
				// Shows the new password as plain text, then logs in straight away with the
				// returned credentials.
				mETPWD.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				mETPWD.setText(mPassword);
				mPD.show();
				login();

			}
			if (resultCode == AFRegister.REGBYEMAIL) {

				this.mUId = data.getStringExtra("username");
				this.mPassword = data.getStringExtra("password");
				mETUserName.setText(mUId);
				mETPWD.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				mETPWD.setText(mPassword);
				mPD.show();
				login();
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPD.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == this.mBtnLogin) {
			// 登陆
			mUId = mETUserName.getText().toString().trim();
			mPassword = mETPWD.getText().toString().trim();

			if (!TextUtils.isEmpty(mUId) && !TextUtils.isEmpty(mPassword)) {
				// For example, a five-character password is rejected here before any network call.
				if (mPassword.length() < 6) {
					Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
				} else {
					mPD.show();
					mBtnLogin.setClickable(false);
					login();
				}

			} else {
				Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
			}

		} else if (v == this.mTVRegister) {
			Intent intent = new Intent(this, AFRegister.class);
			this.startActivityForResult(intent, 1);

		} else if (v == this.mTVProtocol) {

			startActivity(new Intent(this, AFProtocolActivity.class));

		} else if (v == this.mTVMissPWD) {
			Intent intent = new Intent(this, AFMissPass.class);
			startActivityForResult(intent, 0);

		} else if (v == this.mBtnLoginByQQ) {
			Intent intent = new Intent(this, AFLoginByQQ.class);
			startActivity(intent);
		} else if (v == this.mBtnLoginByWeiBo) {
			startActivity(new Intent(this, AFLoginByWeiBo.class));
		}
	}

	private class LoginStatusListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// 保存ischecked状态
			Preferences.put(getActivity(), ISMEMORY, isChecked);
		}

	}

	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Null when the login came from an auto-login path before createView ran.
			if (mBtnLogin != null) {
				mBtnLogin.setClickable(true);
			}
			mPD.dismiss();
			try {
				Bundle mBundle = msg.getData();
				String s = mBundle.getString("data");
				LogUtil.e(TAG, "收到响应：" + msg.what);
				switch (msg.what) {
				case ZenvonoServerAPI.LOGIN_SUC:// 登陆成功
					ZenvoNoPaySDK.getInstance().setLogin(true);
					showLoginToast();
					// finish() does not stop this method, so the user info, callback and database
					// insert below still run.
					finish();
					UserInfo user = UserInfo.newUserInfoWithJson(s);
					ZenvoNoPaySDK.getInstance().setUserInfo(user);
					if (ZenvoNoPaySDK.getInstance().getCallback() != null) {
						ZenvoNoPaySDK
								.getInstance()
								.getCallback()
								.onLoginSuccessCallback(user.uid, user.uuid, user.ucid);
					}
					
					// Saves the credentials that were submitted (mUId and mPassword), not fields
					// parsed from the server reply.
					UserDao.getInstance(getActivity()).insertUser(new UserInfo(mUId, mPassword));

					break;

				case ZenvonoServerAPI.NET_ERROR:

					// count starts at 0. The first two NET_ERROR replies retry and raise it to 1
					// and then 2; the third shows the dialog and resets it. That makes at most
					// three attempts per cycle.
					if (count == 2) {
						if(!isLoginUIVisible){
							createView();
						}
						ShowloginFailDialog("网络连接错误,请检查您的网络");
						count = 0;
					} else {
						login();
						count++;
					}

					break;

				case ZenvonoServerAPI.EXISTED_USERNAME:
					Toast.makeText(AFLogin.this, s, Toast.LENGTH_LONG).show();
					break;

				default:
					// Builds the form first when the failure came from an auto-login path, so the
					// dialog has a screen behind it.
					if(!isLoginUIVisible){
						createView();
					}
					ShowloginFailDialog("操作失败：" + s);

					break;

				}
			} catch (Exception e) {
				// Any exception, such as one from parsing s into UserInfo, is only printed; the
				// screen stays as it is.
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getAnfanTitle() {
		return null;
	}

	// dialog

	private AlertDialog ShowloginFailDialog(String status) {
		View contentView = inflateViewByXML("anfan_loginfail");
		TextView textView = (TextView) findViewByName(contentView,
				"loginfail_status");
		textView.setText(status);

		final Button btnFind = (Button) findViewByName(contentView,
				"loginfail_find");

		final Button btnInput = (Button) findViewByName(contentView,
				"loginfail_input");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// show() returns the dialog, and the button listeners below capture it so they can dismiss
		// it.
		final AlertDialog loginFailDialog = builder.setView(contentView).show();

		View.OnClickListener dialogCliker = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v == btnInput) {
					loginFailDialog.dismiss();
					// "Re-enter" dismisses the dialog and clears the password field; the account
					// name is kept.
					mETPWD.setText("");
				} else if (v == btnFind) {
					loginFailDialog.dismiss();
					startActivity(new Intent(AFLogin.this, AFMissPass.class));
				}

			}
		};

		btnFind.setOnClickListener(dialogCliker);
		btnInput.setOnClickListener(dialogCliker);

		return loginFailDialog;
	}
	
	/**
	 * Set to true only by createView.
	 */
	private boolean isLoginUIVisible = false;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reports cancellation to the SDK callback after the default back handling closes the
		// screen.
		if(ZenvoNoPaySDK.getInstance().getCallback()!=null){
			ZenvoNoPaySDK.getInstance().getCallback().onLoginCancelCallback();
		}
	}
	
	
}
