package com.zenvono.pay;

/**
 * Outcome hooks for the host, registered through ZenvoNoPaySDK.setCallback.
 */
public interface ZenvoNoCallback {
	void onLoginSuccessCallback(String uid, String username, String session);
	void onLoginCancelCallback();
	void onPaySuccessCallback(String anfanid);
	void onPayCancelCallback();
	void onLogoutCallback();
}
