/*
 * Hosts a web payment page for one order and routes the page's channel choice to native payment
 * flows. On creation it reads the user, order and vid, then sends a signed create-order request on
 * a background thread. When the handler gets CREATE_ORDER_SUC it stores the server order id and
 * loads the pay page for it. The page calls pay() through the JavaScript bridge, and each channel
 * either signs a request for ZenvonoServerAPI or starts another activity. Results return through
 * onHandleMessage or onActivityResult, and card payments are confirmed by polling the shared
 * ZenvoNoPaySDK.list every ten seconds until every queued order reports success or failure.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.lib.AFSetAli;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.security.Rsa1;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.AppUtil;
import com.zenvono.pay.utils.LogUtil;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AFPayTypeWeb extends BaseWebActivity {
	
	class PayJsCallJava implements BaseWebActivity.JSCallJavaInterface {
		
		
		/**
		 * WebView runs bridge methods on its own JavaScript thread, not the UI thread. The channel
		 * value must equal one PayChannel flag exactly; an unknown value reaches default and does
		 * nothing.
		 */
		@JavascriptInterface
		public void pay(int payChannel) {
			LogUtil.e(TAG, "支付方式"+payChannel);
			switch (payChannel) {
			case PayChannel.FMONEYPAY:
				payByAFMoney();

				break;
			case PayChannel.ALIPAY:
				// Alipay and UnionPay sign only vid, sn and uid through the no-argument
				// generateSign; mUsedFMoney is sent alongside but is not part of the signed
				// content.
				ZenvonoServerAPI.AliPay(AFPayTypeWeb.this, mHandler, mOrderInfo.getGenerateOrderId(), mVid, mUserInfo.getUid(), generateSign(), mUsedFMoney);
				break;
			case PayChannel.MO9PAY:
				// Mo9 signs a larger map that includes usef, which is mUsedFMoney formatted to two
				// decimals, so 0 becomes "0.00" and 12.5 becomes "12.50".
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("vid", mVid);
				hashMap.put("sn", mOrderInfo.getGenerateOrderId());	
				hashMap.put("uid", mUserInfo.getUid());		
				hashMap.put("usef", new DecimalFormat("0.00").format(mUsedFMoney));
				hashMap.put("sign", generateSign(hashMap));
				ZenvonoServerAPI.Mo9Sign(AFPayTypeWeb.this, mHandler, hashMap);
				break;
			case PayChannel.PHONECARDPAY: {
				// Card channels hand the order to a child activity with request code 0, and its
				// outcome arrives in onActivityResult.
				Intent intent = new Intent(AFPayTypeWeb.this, AFPayByPhoneCard.class);
				intent.putExtra(ORDERINFO, mOrderInfo);
				startActivityForResult(intent, 0);
				break;
			}
			case PayChannel.UNIONPAY:
				ZenvonoServerAPI.UnionPay(AFPayTypeWeb.this, mHandler, mOrderInfo.getGenerateOrderId(), mVid, mUserInfo.getUid(), generateSign(), mUsedFMoney);
				break;
			case PayChannel.GAMECARDPAY: {
				Intent intent = new Intent(AFPayTypeWeb.this, AFPayByGameCard.class);
				intent.putExtra(ORDERINFO, mOrderInfo);
				startActivityForResult(intent, 0);
				break;
			}
			case PayChannel.RENGONGPAY: {
				// Manual service is started without the order and without waiting for a result.
				Intent intent = new Intent(AFPayTypeWeb.this, AFPayByRenGong.class);
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		}

		public void orderResult(String payType, String orderId, String price, String code, String desc, String time) {
		}

		public void Toast(String msg) {
		}
	}
	
	/**
	 * Channel codes are distinct powers of two (1, 2, 4 up to 64). Because pay matches them one at
	 * a time, the page must send a single value, not a combination.
	 */
	private static final class PayChannel{
		private static final int ALIPAY = 1;// 支付宝
		private static final int UNIONPAY = 1<<1;// 银联
		private static final int MO9PAY = 1<<2;// mo9
		private static final int PHONECARDPAY = 1<<3;// 手机卡
		private static final int GAMECARDPAY = 1<<4;// 游戏点卡
		private static final int FMONEYPAY = 1<<5;// 安锋币
		private static final int RENGONGPAY  = 1<<6;// 人工服务
	}


	private ProgressDialog prodialog;
	private OrderInfo mOrderInfo;
	public static final String ORDERINFO = "orderInfo";
	/**
	 * The server order id from CREATE_ORDER_SUC is appended to this base to form the page URL.
	 */
	private static final String PAYURL = "https://api.paygate.example/pay?sn=";
	private String mNotifyUrl;
	/**
	 * mQueryTask and mTimer are created lazily by queryOrderStatus and are cleared together once
	 * the shared order list empties.
	 */
	private TimerTask mQueryTask;
	private Timer mTimer;

	private static final String TAG = AFPayTypeWeb.class.getSimpleName();
	private UserInfo mUserInfo;
	private String mVid;
	/**
	 * Balance applied to the current order. It starts at 0 and is assigned only by the
	 * insufficient-balance dialog button in payByAFMoney.
	 */
	private double mUsedFMoney;
	 private AFSetAli ali = AFSetAli.getInstance();
	 @Override
	public void onClick(View v) {
		 super.onClick(v);
		
	}
	 @Override
	public void onBackPressed() {
		// Backing out reports cancellation to the SDK callback, when one is registered, before
		// closing.
		if(ZenvoNoPaySDK.getInstance().getCallback()!=null)
			ZenvoNoPaySDK.getInstance().getCallback().onPayCancelCallback();
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CARD_PAY from a card activity starts server polling. Any other result code is
		// read from the pay_result extra, where only "success" or "fail" (case-insensitive)
		// produce a message.
		if (resultCode == AFPayByGameCard.RESULT_CARD_PAY) {
			queryOrderStatus();
		} else {
			if(data!=null){
				String str = data.getExtras().getString("pay_result");
				if(str!=null){
					String msg = "";
					if (str.equalsIgnoreCase("success")) {
						msg = "支付成功！";
						// On success the local balance drops by mUsedFMoney and is stored back as
						// a two-decimal string; for example, 20.00 minus 5.5 gives "14.50".
						double currentBalance = Double.parseDouble(mUserInfo.getFmoney())-mUsedFMoney;
						mUserInfo.setFmoney(new DecimalFormat("0.00").format(currentBalance));
						finish();
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
						onPayOKCallback();
							
							
					} else if (str.equalsIgnoreCase("fail")) {
						msg = "支付失败！";
						
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}
	}
	
	/**
	 * Builds a map of uid, vid, notify_url, vorderid, subject, body and fee, signs it, and sends
	 * it off the UI thread with mHandler. onHandleMessage takes the CREATE_ORDER_SUC reply from
	 * there.
	 */
	private void toCreateOrder() {
		final HashMap<String, String> m = new HashMap<String, String>();
		m.put("uid", mUserInfo.getUid());
		m.put("vid", mVid);
		m.put("notify_url", mNotifyUrl);
		m.put("vorderid", mOrderInfo.getOrderId());
		m.put("subject", mOrderInfo.getGoodsName());
		m.put("body", mOrderInfo.getGoodsDesc());
		m.put("fee", mOrderInfo.getPayAmount());
		// The sign is computed while the map still lacks a sign key, so the sign never becomes
		// part of its own signed content.
		m.put("sign", generateSign(m));
		
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ZenvonoServerAPI.CreateOrder(mHandler, m);
				
			}
		}).start();
		
		
	}
	
	public void payByAFMoney(){
		// Balance and amount are both parsed from strings, and a non-numeric value throws
		// NumberFormatException here.
		final double FMoney = Double.parseDouble(mUserInfo.getFmoney());
		final double payAount = Double.parseDouble(mOrderInfo.getPayAmount());
		// When the balance is short, a dialog shows the amount, uid, balance and shortfall; for
		// example, amount 30 and balance 12.5 show 17.50. Its button records the whole balance in
		// mUsedFMoney for a later channel and dismisses the dialog.
		if(FMoney<payAount){
			//安锋币余额不足，弹窗提示
			double needPayAmount = payAount-FMoney;
			View v = getLayoutInflater().inflate(AFResourceUtil.getLayoutId(this, "anfan_pop_fpay"), null, false);
			TextView fnum = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fnum"));
			fnum.setText(payAount+"");
			TextView fname = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fname"));
			fname.setText(mUserInfo.getUid());
			TextView fy = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fy"));
			fy.setText(mUserInfo.getFmoney());
			TextView fsum = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fsum"));			
			fsum.setText(new DecimalFormat("0.00").format(needPayAmount));
			Button fbtn = (Button) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_btn"));
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			fbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mUsedFMoney = FMoney;
				}
			});
			// AlertDialog installs its own layout when first shown, so the custom view is set on
			// the window only after show().
			dialog.show();//显示此dialog  
		      
		    //设置弹窗内容
			dialog.getWindow().setContentView(v);
			
		}else{
			//直接支付
			prodialog.show();
			// With enough balance the order is paid from it in full. Only vid and sn are signed
			// here, and ANFAN_RET_PAY_SUCCESS later deducts the full pay amount locally.
			final HashMap<String, String> m = new HashMap<String, String>();
			m.put("vid", mVid);
			m.put("sn", mOrderInfo.getGenerateOrderId());
			m.put("sign", generateSign(m));
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ZenvonoServerAPI.AnfanPay(mHandler, m);
				}
			}).start();
		}
	}

	@Override
	public String getAnfanTitle() {
		return "返回";
	}
	
	/**
	 * Looks up this app's resource ids by name and hands them to the AFSetAli singleton. It runs
	 * in onCreateView before any payment can start.
	 */
	private void setAli() {
		ali.setString_confirm_title(AFResourceUtil.getStringId(getActivity(), "anfan_confirm_title"));
		ali.setString_ensure(AFResourceUtil.getStringId(getActivity(), "anfan_ensure"));
		ali.setString_cancel(AFResourceUtil.getStringId(getActivity(), "anfan_cancel"));
		ali.setString_processing(AFResourceUtil.getStringId(getActivity(), "anfan_processing"));
		ali.setString_download(AFResourceUtil.getStringId(getActivity(), "anfan_download"));
		ali.setString_cancelInstallTips(AFResourceUtil.getStringId(getActivity(), "anfan_cancel_install_msp"));
		ali.setString_cancelInstallAlipayTips(AFResourceUtil.getStringId(getActivity(), "anfan_cancel_install_alipay"));
		ali.setString_download_fail(AFResourceUtil.getStringId(getActivity(), "anfan_download_fail"));
		ali.setString_redo(AFResourceUtil.getStringId(getActivity(), "anfan_redo"));
		ali.setString_install_msp(AFResourceUtil.getStringId(getActivity(), "anfan_install_msp"));
		ali.setString_install_alipay(AFResourceUtil.getStringId(getActivity(), "anfan_install_alipay"));
		ali.setLayout_pay_main(AFResourceUtil.getLayoutId(getActivity(), "anfan_alipay"));
		ali.setLayout_alert_dialog(AFResourceUtil.getLayoutId(getActivity(), "anfan_dialog_alert"));
		ali.setStyle_alert_dialog(AFResourceUtil.getStyleId(getActivity(), "anfan_AlertDialog"));
		ali.setImage_title(AFResourceUtil.getDrawableId(getActivity(), "anfan_title"));
		ali.setImage_title_background(AFResourceUtil.getDrawableId(getActivity(), "anfan_title_background"));
		ali.setId_mainView(AFResourceUtil.getId(getActivity(), "anfan_mainView"));
		ali.setId_webView(AFResourceUtil.getId(getActivity(), "anfan_webView"));
		ali.setId_btn_refresh(AFResourceUtil.getId(getActivity(), "anfan_btn_refresh"));
		ali.setId_left_button(AFResourceUtil.getId(getActivity(), "anfan_left_button"));
		ali.setId_right_button(AFResourceUtil.getId(getActivity(), "anfan_right_button"));
		ali.setId_dialog_split_v(AFResourceUtil.getId(getActivity(), "anfan_dialog_split_v"));
		ali.setId_dialog_title(AFResourceUtil.getId(getActivity(), "anfan_dialog_title"));
		ali.setId_dialog_message(AFResourceUtil.getId(getActivity(), "anfan_dialog_message"));
		ali.setId_dialog_divider(AFResourceUtil.getId(getActivity(), "anfan_dialog_divider"));
		ali.setId_dialog_content_view(AFResourceUtil.getId(getActivity(), "anfan_dialog_content_view"));
		ali.setId_dialog_button_group(AFResourceUtil.getId(getActivity(), "anfan_dialog_button_group"));
		
	}

	@Override
	public View onCreateView() {
		Intent i = getIntent();
		mUserInfo = ZenvoNoPaySDK.getInstance().getUserInfo();
		mOrderInfo = i.getParcelableExtra(ORDERINFO);
		mNotifyUrl = i.getStringExtra("notifyUrl");
		mVid = AppUtil.getVid(this);
		prodialog = new ProgressDialog(this);
		prodialog.setMessage("加载中...");
		setAli();
		toCreateOrder();
		return super.onCreateView();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling mTimer stops the poll task from sending further requests to this activity's
		// handler.
		prodialog.dismiss();
		if (mTimer != null)
			mTimer.cancel();
	}

	@Override
	public void loadUrl(WebView webView) {
	}
	/**
	 * Reports the server-generated order id, not the caller's vorderid, to the SDK callback.
	 */
	private void onPayOKCallback(){
		if(ZenvoNoPaySDK.getInstance().getCallback()!=null)
			ZenvoNoPaySDK.getInstance().getCallback().onPaySuccessCallback(mOrderInfo.getGenerateOrderId());
	}

	/**
	 * Adds this order's signed query to the static ZenvoNoPaySDK.list, which can hold several
	 * orders, then polls all of them at once and every 10 seconds after. Each call adds another
	 * entry. Scheduling a task that is already scheduled throws IllegalStateException, which is
	 * only logged.
	 */
	private void queryOrderStatus() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sn", mOrderInfo.getGenerateOrderId());
		map.put("uid", mUserInfo.getUid());
		map.put("vid", mVid);
		map.put("sign", generateSign(map));
		ZenvoNoPaySDK.list.add(map);
		// 每隔10s 查询订单
		if (mTimer == null)
			mTimer = new Timer();
		if (mQueryTask == null)
			mQueryTask = new QueryTask();
		try {
			mTimer.schedule(mQueryTask, 0, 10 * 1000);
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
	}

	/**
	 * Runs on the Timer thread and sends one status request per queued map with mHandler;
	 * onHandleMessage handles the replies as ORDER_STATUS codes.
	 */
	private class QueryTask extends TimerTask {

		@Override
		public void run() {
			for (HashMap<String, String> order : ZenvoNoPaySDK.list) {
				 ZenvonoServerAPI.OrderInfo( mHandler, order);
			}
		}
	}

	/**
	 * Signs vid, sn and uid sorted by key, giving "sn=…&uid=…&vid=…". The string is signed by Rsa1
	 * with the app key from getCPInfo.
	 */
	private String generateSign() {
		Map<String, String> hashMap = new HashMap<String, String>();		
		hashMap.put("vid", mVid);	
		hashMap.put("sn", mOrderInfo.getGenerateOrderId());	
		hashMap.put("uid", mUserInfo.getUid());		
		TreeMap<String, String> treeMap = new TreeMap<String, String>(hashMap);
		StringBuffer  content = new StringBuffer();
		 for (String  key : treeMap.keySet())
			{
				content.append(key + "=" + treeMap.get(key) + "&" );
			}
		 content.deleteCharAt(content.length()-1);
		return Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
	}
	
	 
	/**
	 * Uses the same scheme for any map. TreeMap orders keys ascending, each pair becomes
	 * key=value&, and the trailing & is removed; for example, {vid:7, sn:A1} yields "sn=A1&vid=7".
	 * An empty map leaves nothing to delete, and deleteCharAt(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String generateSign(Map<String,String> hashMap) {  
	  TreeMap<String, String> treeMap = new TreeMap<String, String>(hashMap); StringBuffer content = new StringBuffer(); 
	  for (String key : treeMap.keySet()) 
	  {
		  content.append(key + "=" + treeMap.get(key) + "&" );
	  } 
	  content.deleteCharAt(content.length() - 1);
	  return Rsa1.sign(content.toString(),ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey()); 
	 }
	
	@Override
	protected void onHandleMessage(Message msg) {
		String data = msg.getData().getString("data");
		LogUtil.e(TAG, "消息类型:"+msg.what+",消息内容："+data);
		prodialog.dismiss();
		switch (msg.what) {
		
		case ZenvonoServerAPI.ORDER_STATUS_PROCESSING:
			LogUtil.e(TAG,"订单处理中,请稍候");
			break;
		case ZenvonoServerAPI.ORDER_STATUS_FAILURE:
			try {
				JSONObject jObject = new JSONObject(data);
				String sn = jObject.getString("sn");
				// Polling replies are matched by checking whether sn equals any value in a queued
				// map, and the first match is removed. When the list empties, the timer is
				// cancelled and both fields are cleared so queryOrderStatus can start afresh.
				for (int i = 0; i < ZenvoNoPaySDK.list.size(); i++) {
					if (ZenvoNoPaySDK.list.get(i).containsValue(sn)) {
						ZenvoNoPaySDK.list.remove(i);
						Toast.makeText(AFPayTypeWeb.this, "充值失败", Toast.LENGTH_SHORT).show();
						// 如果list集合无元素,取消定时器
						if (ZenvoNoPaySDK.list.size() == 0) {
							mTimer.cancel();
							mTimer = null;
							mQueryTask = null;
							LogUtil.e(TAG,"查询完毕");
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case ZenvonoServerAPI.ORDER_STATUS_SUCCESS:
			try {
				JSONObject jObject = new JSONObject(data);
				String sn1 = jObject.getString("sn");
				for (int i = 0; i < ZenvoNoPaySDK.list.size(); i++) {
					if (ZenvoNoPaySDK.list.get(i).containsValue(sn1)) {
						ZenvoNoPaySDK.list.remove(i);
						Toast.makeText(AFPayTypeWeb.this, "充值成功", Toast.LENGTH_SHORT).show();
						// 如果list集合无元素,取消定时器
						if (ZenvoNoPaySDK.list.size() == 0) {
							mTimer.cancel();
							mTimer = null;
							mQueryTask = null;
							LogUtil.e(TAG,"查询完毕");
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case ZenvonoServerAPI.ALIPAY_SYNC_USER_CANCEL:
			break;
		case ZenvonoServerAPI.ALIPAY_SYNC_SUC:
			Toast.makeText(AFPayTypeWeb.this, "支付成功", Toast.LENGTH_SHORT).show();
			finish();
			onPayOKCallback();
			break;
		case ZenvonoServerAPI.UNIONPAY:
			// 银联支付
			UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null,data,"00");
			break;
			
		//安锋币	流程	
		case ZenvonoServerAPI.ANFAN_RET_PAY_SUCCESS:
				// Full balance payment deducts the whole pay amount; for example, balance 50.00
				// and amount 30 leave "20.00".
				double currentBalance = Double.parseDouble(mUserInfo.getFmoney())-Double.parseDouble(mOrderInfo.getPayAmount());
				mUserInfo.setFmoney(new DecimalFormat("0.00").format(currentBalance));
				Toast.makeText(AFPayTypeWeb.this, "支付成功", Toast.LENGTH_LONG).show();
				finish();
				onPayOKCallback();
			break;
			
		//失败
		case ZenvonoServerAPI.ALIPAY_SYNC_NET_ERROR:
			Toast.makeText(AFPayTypeWeb.this, "网络错误", Toast.LENGTH_SHORT).show();
			
			break;
		case ZenvonoServerAPI.ALIPAY_SYNC_FAILURE:
			Toast.makeText(AFPayTypeWeb.this, "支付失败", Toast.LENGTH_SHORT).show();
			break;
		case ZenvonoServerAPI.REFUSE_SERVER:
			Toast.makeText(AFPayTypeWeb.this, "拒绝服务：" + msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
			break;
		case ZenvonoServerAPI.UNKOWN_ERROR:
			Toast.makeText(AFPayTypeWeb.this, data, Toast.LENGTH_LONG).show();
			break;
		// 订单创建成功，加载支付页面
		case ZenvonoServerAPI.CREATE_ORDER_SUC:
			try {
				JSONObject jo = new JSONObject(data);
				// The server order id replaces any earlier one, and every later sign and the pay
				// URL use it.
				mOrderInfo.setGenerateOrderId(jo.getString("zenvono_order_id"));
				mWebView.loadUrl(PAYURL + mOrderInfo.getGenerateOrderId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case ZenvonoServerAPI.MO9PAY_SIGN_SUC:
			// The Mo9 sign reply is passed as a URL extra to AFPayByM9.
			Intent in = new Intent(this, AFPayByM9.class);
			in.putExtra("url", data);
			startActivity(in);
			break;
		default:
			// Any unmatched code shows the raw data string.
			Toast.makeText(AFPayTypeWeb.this, data, Toast.LENGTH_LONG).show();
			break;
		}
		
	}

	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		
		return new PayJsCallJava();
	}



}
