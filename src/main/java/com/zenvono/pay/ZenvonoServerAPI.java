/*
 * Defines integer result codes that travel in Message.what, together with native calls from the
 * "anfengpay" library. The native calls either take a Handler or return a String. The three Java
 * helpers AliPay, UnionPay and Mo9Sign each run a private native signing call on a new thread.
 * Each helper then reports to the caller's Handler, with the code in what and the text under the
 * Bundle key "data". AliPay also passes the signed order to the Alipay SDK and forwards the status
 * Alipay returns as the message code.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZenvonoServerAPI {

	/**
	 * The groups of codes below use values that do not overlap, so a handler can switch on what
	 * alone and still tell them apart.
	 */
	public static final int SUC = 0;
	public static final int NET_ERROR = 1; /* 网络请求失败 */
	public static final int LICENSE_SUC = 2;
	public static final int DEFUSER_SERVICE = 3;
	/* 用户名已经存在 */
	public static final int EXISTED_USERNAME = 4;
	/* 用户名不合法的或者不存在的 */
	public static final int INVALIDATE_USERNAME = 5;
	public static final int INVALIDATE_PASSWORD = 6;
	public static final int REGISTER_SUC = 7;
	public static final int INVALIDATE_VERSION = 8;
	public static final int OLD_VERSION = 9;
	public static final int CHECK_SUC = 10;
	public static final int REFUSE_SIGN = 11;
	/* 手机号无效 */
	public static final int INVALIDATE_PHONENUMBER = 12;
	public static final int INIT_PWD_SUC = 13;
	public static final int GET_USERINFO_SUC = 14;
	/* 未知错误 */
	public static final int UNKOWN_ERROR = 15;
	public static final int INVALIDATE_OLD_PWD = 16;
	public static final int SEND_AUTHCODE_SUC = 17;
	public static final int BIND_PHONE_SUC = 18;
	public static final int PAY_LOG_SUC = 19;
	public static final int PHONE_REGISTER_SUC = 20;
	public static final int SMS_FAIL = 21;
	public static final int ALIPAY_SIGN_SUC = 22;
	public static final int LOGIN_SUC = 23;
	public static final int NOT_EXISTED_USERNAME = 24;
	public static final int ERROR_PWD = 25;
	public static final int UNREGISTER_UID = 26;
	public static final int UNREGISTER_PHONE = 27;
	public static final int RESET_PWD_SUC = 28;
	public static final int UNBIND_PHONE = 29;
	public static final int REFUSE_SERVER = 30;
	public static final int SEND_AUTHCODE_TOO_OFTEN = 31;
	public static final int INVALIDATE_AUTHCODE = 32;
	public static final int PLEASE_SELECT_UID = 33;
	public static final int CREATE_ORDER_SUC = 34;
	public static final int BIND_PHONE_TANTO = 35;
	public static final int REG_USED_EMAIL = 36;

	/**
	 * AliPay sets what to the parsed resultStatus, so these values match what Alipay returns. For
	 * example "resultStatus={6001}" arrives as what 6001, which is ALIPAY_SYNC_USER_CANCEL.
	 */
	public static final int ALIPAY_SYNC_SUC = 9000;
	public static final int ALIPAY_SYNC_PROCESSING = 8000;
	public static final int ALIPAY_SYNC_FAILURE = 4000;
	public static final int ALIPAY_SYNC_USER_CANCEL = 6001;
	public static final int ALIPAY_SYNC_NET_ERROR = 6002;

	public static final int ANFAN_RET_PAY_SUCCESS = 300;
	public static final int ANFAN_RET_PAY_BALANCE = 301;
	public static final int MAX_FAIL = 65000;

	public static final int HEEPAY_RET_SUCCESS = 100;
	public static final int HEEPAY_RET_PROCESSING = 98;
	public static final int HEEPAY_RET_FAILURE = 99;
	public static final int HEEPAY_RET_CARD_BALANCE = 110;
	public static final int HEEPAY_RET_CARD_ERROR = 122;

	public static final int HEEPAY_RET_MAINTAINING = 198; // 维护
	public static final int HEEPAY_RET_UNKNOW_ERR = 199; // 未知ERROR

	public static final int HEEPAY_RET_INVALIDATE_PARAMS = 101; // 参数无效
	public static final int HEEPAY_RET_VENDOR_ERROR = 102; // 商家号错误
	public static final int HEEPAY_RET_INVALIDATE_IP = 103; // 无效的ip
	public static final int HEEPAY_RET_INVALIDATE_SIGN = 104; // 签名无效
	public static final int HEEPAY_RET_REPETITIVE_ORDER = 105; // 订单号重复
	public static final int HEEPAY_RET_TRIPLE_DES = 106; // 3des加密失败
	public static final int HEEPAY_RET_INVALIDATE_CARD = 107; // 充值卡无效
	public static final int HEEPAY_RET_NOTEXISTED_ORDER = 108; // 充值订单不存在
	public static final int HEEPAY_RET_INVALIDATE_PWD = 109;

	public static final int ORDER_STATUS_SUCCESS = 1001;
	public static final int ORDER_STATUS_PROCESSING = 1000;
	public static final int ORDER_STATUS_FAILURE = 999;
	public static final int UNIONPAY = 9999;
	public static final int MO9PAY_SIGN_SUC = 50;
	public static final int UNIONPAY_SIGN_SUC = 40;
	static {
		// The library loads the first time the class is initialized, before any native method can
		// run. If loading fails, an UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("anfengpay");
	}
    
	public native static void OrderInfo(Handler handler, HashMap<String, String> params);
	
	public native static void PhoneRegister(Handler handler, String phone);
	
	public native static void GetAuthCode(Handler handler, String phone);
	
	public native static void GetAuthCode2(Handler handler, String phone);
	
	public native static void BindPhone(Handler handler, String phone, String authCode);
	
	public native static void UserLogin(Handler handler, String username, String password);
	
	public native static void CreateOrder(Handler handler, HashMap<String, String> params);

	public native static void AnfanPay(Handler handler, HashMap<String, String> params);

	public native static void OrderList(Handler handler, HashMap<String, String> params);
    
	public native static void HeepayCard(Handler handler, HashMap<String, String> params);
	
	public native static void UserRegister(Handler handler, String username, String password);
	
	public native static void GetUserInfo(Handler handler);
	
	public native static void ChangePwd(Handler handler, String newPwd, String oldPwd);
	
	public native static void PhoneResetPwd(Handler handler, String phone, String ran, String password);
	
	public native static void PhoneResetPwd2(Handler handler, String phone, String ran, String password, String confirm);
	
	/**
	 * The helpers below treat a returned string that starts with "error:" as a failure. UnionPay
	 * checks only for "error".
	 */
	private native static String AlipaySign(HashMap<String, String> params);
	private native static String Mo9PaySign(HashMap<String, String> params);
	private native static String UnionPaySign(HashMap<String, String> params);
	/**
	 * AliPay.pay returns its result string synchronously, so the whole sequence of signing and
	 * paying runs on a worker thread instead of the caller's thread.
	 */
	public static void AliPay(Activity activity, Handler handler, String sn, String vid, String uid, String sign, double usef) {
		class Alipaythread extends Thread {
			private Activity activity;
			private Handler handler;
			private String vid;
			private String orderid;
			private String uid;
			private String sign;
			private double usef;
		    Alipaythread(Activity _activity, Handler _handler, String _orderid, String _vid, 
		    		String _uid, String _sign, double _usef)
		    {
		    	this.activity = _activity;
		    	this.handler = _handler;
		    	this.orderid = _orderid;
		    	this.vid = _vid;
		    	this.uid = _uid;
		    	this.sign = _sign;
		    	this.usef = _usef;
		    }
		    public void run() {
		    	HashMap<String, String> params = new HashMap<String, String>();
		    	params.put("sn", orderid);
		    	params.put("vid", vid);
		    	params.put("uid", uid);
		    	params.put("sign", sign);
		    	// The amount is formatted with exactly two decimals: 6 becomes "6.00" and 0.5
		    	// becomes "0.50".
		    	params.put("usef", new DecimalFormat("0.00").format(usef));
		        String orderinfo = ZenvonoServerAPI.AlipaySign(params);
		        if (orderinfo.startsWith("error:")) {
		        	// On a signing failure the whole string, prefix included, is sent under
		        	// UNKOWN_ERROR.
		        	Message msg = new Message();
		        	Bundle data = new Bundle();
		        	data.putString("data", orderinfo);
		        	msg.setData(data);
		        	msg.what = ZenvonoServerAPI.UNKOWN_ERROR;
		        	handler.sendMessage(msg);
		        } else {
			        AliPay alipay = new AliPay(activity, handler);
			        String result = alipay.pay(orderinfo);
			        // The anchored pattern expects exactly the form
			        // resultStatus={digits};memo={...};result={...}. For example
			        // "resultStatus={9000};memo={};result={ok}" gives group 1 "9000" and group 3
			        // "ok".
			        String reg = "^resultStatus=\\{(\\d+)\\};memo=\\{(.*)\\};result=\\{(.*)\\}$";  
			        Pattern pat = Pattern.compile(reg);

			        // If the result is null or does not match the pattern, no message is posted at
			        // all.
			        if (result != null) {
			        	Matcher mat = pat.matcher(result);
			        	if (mat.find()) {
			        		if (mat.groupCount() == 3) {
				        		String resultStatus = mat.group(1);
				        		String  aliresult = mat.group(3);
				        		// an empty result falls back to the memo text
				        		if (aliresult.isEmpty()) {
				        			aliresult = mat.group(2);
				        		}
							    Message msg = handler.obtainMessage();
							    Bundle data = new Bundle();
							    data.putString("data", aliresult);
							    msg.setData(data);
							    // Group 1 holds only digits, so parseInt accepts it; "9000"
							    // becomes what 9000.
							    msg.what = Integer.parseInt(resultStatus);
					        	handler.sendMessage(msg);
			        		}
			        	}
			        }
		        }
		}
		}
		// Each call starts a new thread, and nothing cancels it once started.
		Alipaythread thread =  new Alipaythread(activity, handler, sn, vid, uid, sign, usef);
		thread.start();
	}
	
	public static void UnionPay(final Activity activity, final Handler handler, final String sn, 
			final String vid, final String uid, final String sign, final double usef) {
		new Thread() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
		    	params.put("sn", sn);
		    	params.put("vid", vid);
		    	params.put("uid", uid);
		    	params.put("sign", sign);
		    	params.put("usef", new DecimalFormat("0.00").format(usef));
		        final String tn = ZenvonoServerAPI.UnionPaySign(params);
		        // Any signing result that starts with "error" only shows a toast, and the handler
		        // receives nothing.
		        if (tn.startsWith("error")) {
		        	// a Toast needs a Looper, so it is shown on the UI thread
		        	activity.runOnUiThread(new Runnable() {
		        		public void run() {
		        			Toast.makeText(activity, "操作失败"+tn, Toast.LENGTH_SHORT).show();
		        		}
		        	});
		        } else {
		        	Message msg = handler.obtainMessage();
		        	Bundle data = new Bundle();
		        	data.putString("data", tn);
		        	msg.setData(data);
		        	// On success the token goes out under UNIONPAY (9999), not under
		        	// UNIONPAY_SIGN_SUC.
		        	msg.what = ZenvonoServerAPI.UNIONPAY;
		        	handler.sendMessage(msg);
		        }
			}
		}.start();
	}
	
	/**
	 * The caller's map is handed to the worker thread as it is, so it should not be changed after
	 * this call while the thread may still read it.
	 */
	public static void Mo9Sign(Activity activity, Handler handler, HashMap<String, String> params) {
		class Mo9thread extends Thread {
			private Activity activity;
			private Handler handler;
			private HashMap<String, String> params;
		    Mo9thread(Activity _activity, Handler _handler, HashMap<String, String> _params)
		    {
		    	this.activity = _activity;
		    	this.handler = _handler;
		    	this.params = _params;
		    }
		    public void run() {
		    	String orderinfo = ZenvonoServerAPI.Mo9PaySign(this.params);
		        // Both branches post the signing string under "data", and only what differs:
		        // UNKOWN_ERROR or MO9PAY_SIGN_SUC.
		        if (orderinfo.startsWith("error:")) {
				    Message msg = handler.obtainMessage();
				    Bundle data = new Bundle();
				    data.putString("data", orderinfo);
				    msg.setData(data);
				    msg.what = ZenvonoServerAPI.UNKOWN_ERROR;
		        	handler.sendMessage(msg);
		        } else {
				    Message msg = handler.obtainMessage();
				    Bundle data = new Bundle();
				    data.putString("data", orderinfo);
				    msg.setData(data);
				    msg.what = ZenvonoServerAPI.MO9PAY_SIGN_SUC;
		        	handler.sendMessage(msg);	
		        }
		}
		}
		Mo9thread mt =  new Mo9thread(activity, handler, params);
		mt.start();
	}
}
