/*
 * Account screen that fills its views from the shared UserInfo and lets the user open the pay
 * record, password change and phone binding screens, or switch account after a confirmation
 * dialog. The balance is first shown from the cached UserInfo. queryFMoney then asks the server on
 * a background thread, and MyHandler writes the reply back into UserInfo and the label. Phone
 * binding runs through startActivityForResult with request code 1. onActivityResult picks that
 * code up, shows the new masked number and stops the label from reopening binding.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.utils.AFResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AFManager extends BaseActivity {

	TextView mTVUserName;
	TextView mTVBalance;
	TextView mTVPhoneNum;

	RelativeLayout mRLPayRecord;
	RelativeLayout mRLRestPWD;
	
	private ProgressDialog prodia;

	ImageView img;
	String  Balance;
	
	private Button mBtnChangeUser;
	private MyHandler mHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 matches the request started when the unbound phone label is tapped.
		switch (requestCode) {
		case 1:
			if (resultCode == AFBoundPhone.BOUNDPHONE) {
				String temp = data.getStringExtra("phone");
				// mask the four digits after the first three
				String newStr = temp.substring(0, 3) + "****" + temp.substring(7);
				mTVPhoneNum.setText(newStr);
				// Once a number is bound, tapping it no longer reopens the binding screen.
				mTVPhoneNum.setOnClickListener(null);
			}
			break;
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (mRLPayRecord == v) {
			Intent intent = new Intent(this, AFPayRecord.class);
			startActivity(intent);
		} else if (mRLRestPWD == v) {
			Intent intent = new Intent(this, AFUpdatePWD.class);
			startActivity(intent);
		} else if (mTVPhoneNum == v) {
			Intent intent = new Intent(this, AFBoundPhone.class);
			startActivityForResult(intent, 1);
		} else if (mBtnChangeUser == v) {
			// Only the negative button, labelled with the ensure string, switches the account. The
			// positive button, labelled cancel, has no listener and just closes the dialog.
			new AlertDialog.Builder(this)
			.setMessage("确认切换账号吗?")
			.setPositiveButton(getStringId("anfan_cancel"), null)
			.setNegativeButton(getStringId("anfan_ensure"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ZenvoNoPaySDK.changeUser(getActivity());
				}
			}).show();
		}
	}
	
	@Override
	public String getAnfanTitle() {
		return "账号";
	}

	@Override
	public View onCreateView() {
		// Created before queryFMoney runs, so the background thread is never given a null handler.
		mHandler = new MyHandler();
		View mainView = inflateViewByXML("anfan_manager");
		prodia = new ProgressDialog(this);
		 prodia.setMessage("加载中...");
		UserInfo userInfo = ZenvoNoPaySDK.getInstance().getUserInfo();
		mTVUserName = (TextView) findViewByName(mainView,
				"anfan_manager_username");
		mTVUserName.setText(userInfo.getUid());

		mTVBalance = (TextView) findViewByName(mainView,
				"anfan_manager_gold_num");
		mTVBalance.setText(userInfo.getFmoney());

		mTVPhoneNum = (TextView) findViewByName(mainView,
				"anfan_manager_phone_num");
		// An empty phone string means no phone is bound, and only in that case does the label
		// react to taps.
		if (userInfo.getPhoneNum().equals("")) {
			mTVPhoneNum.setText("未绑定");
			mTVPhoneNum.setOnClickListener(this);
		} else {
			String temp = userInfo.getPhoneNum();
			// mask the four digits after the first three
			String newStr = temp.substring(0, 3) + "****" + temp.substring(7);
			mTVPhoneNum.setText(newStr);
		}

		mRLPayRecord = (RelativeLayout) findViewByName(mainView,
				"anfan_manager_game_record");
		mRLRestPWD = (RelativeLayout) findViewByName(mainView,
				"anfan_manager_uppass");
		mBtnChangeUser = (Button)findViewByName(mainView, "anfan_manager_change");

		img = (ImageView) findViewById(AFResourceUtil
				.getId(AFManager.this, "anfan_manager_img2"));
		
		mRLRestPWD.setOnClickListener(this);
		mRLPayRecord.setOnClickListener(this);
		mBtnChangeUser.setOnClickListener(this);

		// Replaces the cached balance set above once the server replies.
		queryFMoney();

		return mainView;
	}
	
	private void queryFMoney() {
		new Thread() {
			public void run() {
				super.run();

				// The network call runs off the calling thread, and its result comes back as a
				// message posted to mHandler.
				ZenvonoServerAPI.GetUserInfo(mHandler);
			};
		}.start();
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The server reply body is carried under the "data" key.
			String s = msg.getData().getString("data");
			switch (msg.what) {
			// Only GET_USERINFO_SUC is handled. The balance is saved into the shared UserInfo
			// before it is shown, and an unparsable reply leaves both unchanged.
			case ZenvonoServerAPI.GET_USERINFO_SUC:
				try {
					JSONObject json = new JSONObject(s);
					String balance = json.getString("balance");
					ZenvoNoPaySDK.getInstance().getUserInfo()
							.setFmoney(balance);
					mTVBalance.setText(ZenvoNoPaySDK.getInstance()
							.getUserInfo().getFmoney());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
