/*
 * Keeps process-wide SDK state in a single eagerly created instance: the login and send flags, an
 * auth-code counter, the current UserInfo and CPInfo, and the host's ZenvoNoCallback. The static
 * entry points open the login or payment screens through Intents. Logout clears the login flag,
 * finishes activities through BaseActivity.finishAll and installs an empty UserInfo. changeUser
 * marks the current uid offline, logs out, reopens login and only then notifies the callback.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.content.Intent;

import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.activity.AFPayType;
import com.zenvono.pay.activity.BaseActivity;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.utils.LogUtil;
import com.zenvono.pay.utils.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZenvoNoPaySDK {

	private boolean isLogin;
	private boolean isSend;
	private int authCodeCount;
	private UserInfo mUserInfo;
	private CPInfo mCPInfo;
	private ZenvoNoCallback mCallback;
	public static ZenvoNoPaySDK sInstance = new ZenvoNoPaySDK();
	/**
	 * The copy-on-write list lets readers iterate without locking while other threads add or
	 * remove maps.
	 */
	public static List<HashMap<String, String>> list = new CopyOnWriteArrayList<HashMap<String,String>>();
	private ZenvoNoPaySDK() {
		isLogin = false;
		isSend = false;
		LogUtil.e(TAG, "初始化sdk");
	}

	/**
	 * TAG is a compile-time constant, so the constructor's log call already sees it even though
	 * sInstance is initialized above it.
	 */
	private static final String TAG = "ZenvoNoPaySDK";


	public boolean isSend() {
		return isSend;
	}

	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}

	public static ZenvoNoPaySDK getInstance() {
		return sInstance;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public int getAuthCodeCount() {
		return authCodeCount;
	}

	public void setAuthCodeCount(int authCodeCount) {
		this.authCodeCount = authCodeCount;
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.mUserInfo = userInfo;
	}

	public CPInfo getCPInfo() {
		return mCPInfo;
	}

	public void setCPInfo(CPInfo mCpInfo) {
		this.mCPInfo = mCpInfo;
	}

	public ZenvoNoCallback getCallback() {
		return mCallback;
	}

	public void setCallback(ZenvoNoCallback mCallback) {
		this.mCallback = mCallback;
	}

	
	public static void addFloatBall(Activity act, ScreenOrientation orientation) {
		// The ball is shown unless the "ballSwitch" preference has been stored as false, because
		// the default is true.
		if (Preferences.getBoolean(act, "ballSwitch", true)) {
			FloatBallMgr.getInstance().initFloatBall(act, orientation);
		}
	}
	
	public static void removeFloatBall(Activity act) {
		if (Preferences.getBoolean(act, "ballSwitch", true)) {
			FloatBallMgr.getInstance().removeFloatball();
		}
	}
	
	/**
	 * OrderInfo travels as an Intent extra, so it has to match a putExtra overload such as
	 * Parcelable or Serializable.
	 */
	public synchronized static void anFanPay(Activity act, OrderInfo info, String notifyUrl) {
		Intent i = new Intent(act, AFPayType.class);
		i.putExtra("orderInfo", info);
		i.putExtra("notifyUrl", notifyUrl);
		act.startActivity(i);
	}

	public static void anfanLogin(Activity act) {
		Intent i = new Intent(act, AFLogin.class);
		act.startActivity(i);
	}

	public static void anfanLogout(Activity act) {
		ZenvoNoPaySDK center = ZenvoNoPaySDK.getInstance();
		center.setLogin(false);
		BaseActivity.finishAll();
		// An empty UserInfo replaces the old one instead of null, so later reads like
		// getUserInfo().uid still find an object.
		center.setUserInfo(new UserInfo());
	}
	
	public static void changeUser(Activity act) {
		ZenvoNoPaySDK center = ZenvoNoPaySDK.getInstance();
		// The uid is read before anfanLogout replaces the user, and this order is needed to mark
		// the right account offline.
		UserDao.getInstance(act).userOffline(center.getUserInfo().uid);
		anfanLogout(act);
		Intent intent = new Intent(act, AFLogin.class);
		act.startActivity(intent);
		// The callback is optional and fires only after the login screen has been started.
		if (center.getCallback() != null) {
			center.getCallback().onLogoutCallback();
		}
	}
}
