/*
 * Runs the phone-card payment form: the spinner picks the carrier card, the grid picks one of five
 * fixed face values shared by all carriers, and the pay button signs the card number, password and
 * order id and sends them on a worker thread. Unlike on the game-card screen, the grid adapter is
 * never replaced; a carrier change only moves the selection mark back to the first cell. The
 * listeners write the selection into mCardPos-like state here, mCurrentSeletecdPos and
 * mSelectedCardAmount, and onClick reads it. MyHandler receives the server reply and, when the
 * order was accepted, closes the screen with the game-card screen's result code.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.security.Rsa1;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.AppUtil;
import com.zenvono.pay.widget.MyGridView;
import com.zenvono.pay.widget.SeePWDEditText;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * 手机卡充值界面
 * 默认充值面额值：10, 20, 30, 50, 100
 * 
 */
public class AFPayByPhoneCard extends BaseActivity {
    private MyGridView mGridView;
    private OrderInfo mOrderInfo;

    Spinner mSpinner;
    EditText cardnum;
    SeePWDEditText cardpwd;
    Button mBtnPay;
    private AmountChooseAdapter mAmountAdapter;
    /**
     * Grid position of the cell that currently shows as selected; it goes back to 0 on a carrier
     * change.
     */
    private int mCurrentSeletecdPos;
    private int mPreClickedItemPos;
    private int mSelectedCardNo;
    /**
     * Face value as text, sent unchanged as parValue; it starts as the first entry of mCardAmount.
     */
    private String mSelectedCardAmount;

    private ProgressDialog prodia;
    private MyHandler handler = new MyHandler();
    // 默认值下
    private String[] mCardAmount = new String[] { "10", "20", "30", "50", "100" };
    private String[] mCardNames = new String[] { "移动卡", "联通卡", "电信卡" };
    /**
     * cardType codes sent to the server, indexed like mCardNames.
     */
    private int[] mCardNo = new int[] { 13, 14, 15 };

    /**
     * 初始化spinner view
     */
    public void initSpinner() {
        // The dropdown row of the current selection gets the highlight colors, and the other rows
        // get dark text on a transparent background.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                AFResourceUtil.getLayoutId(this, "anfan_pay_spinner_view"), mCardNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflateViewByXML("anfan_pay_spinner_drop_view");
                }
                TextView label = (TextView) convertView;
                label.setText(getItem(position));

                if (mSpinner.getSelectedItemPosition() == position) {
                    label.setTextColor(Color.parseColor("#ffffff"));
                    label.setBackgroundColor(Color.parseColor("#39C5A9"));
                } else {
                    label.setTextColor(Color.parseColor("#2C3E50"));
                    label.setBackgroundColor(Color.TRANSPARENT);
                }
                return convertView;
            }
        };
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(0, true);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picks the code for the chosen carrier and falls back to the first face value;
                // for example, position 1 gives cardType 14 and parValue "10".
                mSelectedCardNo = mCardNo[position];
                mSelectedCardAmount = mCardAmount[0];
                // 重置GridView的选择项
                RelativeLayout rl = (RelativeLayout) mGridView.getChildAt(mCurrentSeletecdPos);
                rl.getChildAt(0).setSelected(false);
                rl = (RelativeLayout) mGridView.getChildAt(0);
                rl.getChildAt(0).setSelected(true);
                mCurrentSeletecdPos = 0;
                cardnum.setText("");
                cardpwd.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnPay) {
            // Rejects a blank face value before the card fields are checked.
            if (mSelectedCardAmount.trim().equals("")) {
                Toast.makeText(getApplication(), "请选择充值面额", Toast.LENGTH_LONG).show();
                return;
            }
            String num1 = cardnum.getText().toString().trim();
            String pwd1 = cardpwd.getText().toString().trim();

            if (num1.equals("") || pwd1.equals("")) {
                Toast.makeText(getApplication(), "卡号和密码不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            // The button is disabled before signing and stays so until MyHandler gets a reply, so
            // repeated taps cannot submit the order twice.
            mBtnPay.setClickable(false);
            // show progress dialog
            prodia.show();
            // 参数进行sign
            final HashMap<String, String> m = new HashMap<String, String>();
            m.put("vid", AppUtil.getVid(this));
            m.put("sn", mOrderInfo.getGenerateOrderId());
            // 卡类型
            m.put("cardType", mSelectedCardNo + "");
            m.put("cardSN", num1);
            m.put("cardPwd", pwd1);
            m.put("parValue", mSelectedCardAmount);
            // 签名
            TreeMap<String, String> map = new TreeMap<String, String>(m);
            StringBuffer content = new StringBuffer();
            for (String key : map.keySet()) {
                content.append(key + "=" + map.get(key) + "&");
            }
            content.deleteCharAt(content.length() - 1);
            String sign = Rsa1.sign(content.toString(),ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
            m.put("sign", sign);
            // The request runs off the UI thread, and its outcome reaches handler as a Message.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ZenvonoServerAPI.HeepayCard(handler, m);
                }
            }).start();
        }

    }

    @Override
    public String getAnfanTitle() {
        return "返回";
    }

    @Override
    public View onCreateView() {
        // Order whose generated id becomes "sn"; the intent is expected to carry it under
        // "orderInfo".
        mOrderInfo = getIntent().getParcelableExtra("orderInfo");
        View mainView = inflateViewByXML("anfan_pay_phone_card");
        prodia = new ProgressDialog(this);
        prodia.setMessage("加载中...");
        // 设置默认值
        mSelectedCardNo = mCardNo[0];
        mSelectedCardAmount = mCardAmount[0];
        mBtnPay = (Button) findViewByName(mainView, "anfan_recharge_shouji_paybtn");
        cardnum = (EditText) findViewByName(mainView, "anfan_recharge_shouji_num");
        cardpwd = (SeePWDEditText) findViewByName(mainView, "anfan_recharge_shouji_pass");
        mSpinner = (Spinner) findViewByName(mainView, "anfan_recharge_shouji_spinner");
        initSpinner();
        mGridView = (MyGridView) findViewByName(mainView, "anfan_recharge_shouji__gv");
        mAmountAdapter = new AmountChooseAdapter();
        mGridView.setAdapter(mAmountAdapter);
        mGridView.requestFocus();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int positon, long id) {
                // Records the previous position and switches the amount to the tapped cell, so
                // tapping position 3 sets "50". It then moves the selected mark from the old cell
                // to the new one.
                mPreClickedItemPos = mCurrentSeletecdPos;
                mCurrentSeletecdPos = positon;
                mSelectedCardAmount = mCardAmount[positon];
                RelativeLayout rl = (RelativeLayout) mGridView.getChildAt(mPreClickedItemPos);
                rl.getChildAt(0).setSelected(false);
                RelativeLayout itemView = (RelativeLayout) view;
                itemView.getChildAt(0).setSelected(true);
            }
        });
        mBtnPay.setOnClickListener(this);
        return mainView;
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Server text from the message bundle, shown for processing, refusal and failure.
            String s = msg.getData().getString("data");
        	// The dialog and button are reset before the switch, so every reply re-enables
        	// submission.
        	prodia.dismiss();
        	mBtnPay.setClickable(true);
            switch (msg.what) {
            case ZenvonoServerAPI.HEEPAY_RET_PROCESSING:
                Toast.makeText(AFPayByPhoneCard.this, s, Toast.LENGTH_LONG).show();
                // Uses the game-card screen's result code, so the caller handles both card screens
                // alike.
                setResult(AFPayByGameCard.RESULT_CARD_PAY);
                finish();
                break;
            case ZenvonoServerAPI.HEEPAY_RET_SUCCESS:
                Toast.makeText(AFPayByPhoneCard.this, "订单已提交，请等待", Toast.LENGTH_LONG).show();
                setResult(AFPayByGameCard.RESULT_CARD_PAY);
                finish();
                break;
            case ZenvonoServerAPI.REFUSE_SERVER:
                Toast.makeText(AFPayByPhoneCard.this, "拒绝服务:" + s, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(AFPayByPhoneCard.this, "提交失败:" + s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Grid adapter over mCardAmount; each label shows the value followed by 元, and only cell 0 is
     * marked selected on creation.
     */
    private class AmountChooseAdapter extends BaseAdapter {

        public AmountChooseAdapter() {
        }

        @Override
        public int getCount() {
            return mCardAmount.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViewByXML("anfan_pay_game_card_item");
            }

            TextView tv = (TextView) findViewByName(convertView, "anfan_recharge_item_tv");
            ImageView iv = (ImageView) findViewByName(convertView, "anfan_recharge_item_iv");
            if (position == 0) {
                iv.setSelected(true);
            }
            tv.setText(mCardAmount[position] + "元");
            return convertView;
        }
    }
}
