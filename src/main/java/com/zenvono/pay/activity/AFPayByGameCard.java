/*
 * Runs the game-card payment form: the user picks a card type in the spinner and a face value in
 * the grid, then enters the card number and password, and the pay button builds a signed parameter
 * map and submits it on a background thread. Three parallel tables, indexed by spinner position,
 * hold the card names, the face values each card supports and the cardType code sent to the
 * server, so their orders must stay aligned. The spinner and grid listeners write the selection
 * state into mCardPos and mSelectedAmountPos, and onClick reads it. The server reply comes back
 * through MyHandler, which re-enables the button and, when the order was accepted or is
 * processing, closes the screen with RESULT_CARD_PAY.
 */
package com.zenvono.pay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.zenvono.pay.widget.ClearEditText;
import com.zenvono.pay.widget.MyGridView;
import com.zenvono.pay.widget.SeePWDEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * 安锋的点卡支付中心， 包括支持卡种的选择以及金额的选择
 * 
 */
@SuppressLint("HandlerLeak")
public class AFPayByGameCard extends BaseActivity {
    /**
     * Result code given to the caller when the order was accepted or is being processed; the
     * phone-card screen reuses it, so the caller sees one code for both screens.
     */
    public static final int RESULT_CARD_PAY = 100;
    ClearEditText cardnum;
    SeePWDEditText cardpwd;
    Button mBtnTopay;
    Spinner mPayCardTypeSpinner;

    private String[] mPayCardType;
    private MyGridView mGridView;
    /**
     * One face-value array per card type, in the same order as mPayCardType and mCardNo.
     */
    List<int[]> mSupportAmounts;
    int PreSelectedPos;
    AmountChooseAdapter mAdapter;
    /**
     * Face value read at submit time from mSupportAmounts at mCardPos and mSelectedAmountPos.
     */
    int mSelectedAmount;
    private ProgressDialog prodia;
    /**
     * Index into the current card's face-value array; it goes back to 0 whenever the card type
     * changes.
     */
    private int mSelectedAmountPos = 0;
    private int[] priJW;
    private int[] priSD;
    private int[] priWY;
    private int[] priZT;
    private int[] priWM;
    private int[] priSH;
    private int[] priJY;
    private int[] priQQ;
    private int[] priGY;
    /**
     * cardType codes sent to the server, indexed like mPayCardType.
     */
    int[] mCardNo;
    /**
     * Spinner position of the current card type; it selects the row of mSupportAmounts that
     * onClick reads.
     */
    private int mCardPos;
    private int mSelectedCardNo;
    OrderInfo mOrderInfo;

    /**
     * Created with the activity, so its messages are handled on the thread that built the
     * activity, which lets the worker thread report back to the UI.
     */
    private MyHandler handler = new MyHandler();

    /**
     * Switches the form to the card at the given spinner position: the position indexes both
     * mSupportAmounts and mCardNo, the amount index goes back to 0, and a fresh adapter rebuilds
     * the grid so its first cell shows as selected. The entered number and password are cleared
     * because they belong to the previous card type. For example, position 2 gives cardType 42 and
     * the values 15, 30 and 50.
     */
    public void ChangeGridView(int position) {
        // 注意pos与cardNo之间的关系，Spinner的pos是随意确定的
        int[] pri = mSupportAmounts.get(position);
        mSelectedAmountPos = 0;
        mCardPos = position; // 注意cardPos与selectedCardNo之间的关系
        mSelectedCardNo = mCardNo[position];
        mAdapter = new AmountChooseAdapter(pri);
        mGridView.setAdapter(mAdapter);
        cardnum.setText("");
        cardpwd.setText("");
    }

    public void initSpinner() {

        // Dropdown rows are drawn here: the row matching the spinner's current selection gets the
        // highlight colors, and every other row gets dark text on a transparent background.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                AFResourceUtil.getLayoutId(this, "anfan_pay_spinner_view"), mPayCardType) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflateViewByXML("anfan_pay_spinner_drop_view");
                }
                TextView label = (TextView) convertView;
                label.setText(getItem(position));

                if (mPayCardTypeSpinner.getSelectedItemPosition() == position) {
                    label.setTextColor(Color.parseColor("#ffffff"));
                    label.setBackgroundColor(Color.parseColor("#39C5A9"));
                } else {
                    label.setTextColor(Color.parseColor("#2C3E50"));
                    label.setBackgroundColor(Color.TRANSPARENT);
                }
                return convertView;
            }
        };

        // Apply the adapter to the spinner
        mPayCardTypeSpinner.setAdapter(adapter);
        // setDefaultSelection
        mPayCardTypeSpinner.setSelection(0, true);

        // Each selection goes through ChangeGridView, the only place where mCardPos and the shown
        // amount table are switched.
        mPayCardTypeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        ChangeGridView(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnTopay) {
            // Reads the face value before validation; for example, card position 1 with amount
            // position 3 gives 5 from the second table.
            mSelectedAmount = mSupportAmounts.get(mCardPos)[mSelectedAmountPos];
            String num = cardnum.getText().toString().trim();
            String pwd = cardpwd.getText().toString().trim();
            if (num.equals("") || pwd.equals("")) {
                Toast.makeText(getApplication(), "卡号和密码不能为空!", Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog shows before the parameters are built, and MyHandler dismisses it on any
            // reply.
            prodia.show();
            // 参与签名的参数需要进行字符排序
            final HashMap<String, String> m = new HashMap<String, String>();
            m.put("vid", AppUtil.getVid(this));
            m.put("sn", mOrderInfo.getGenerateOrderId());
            m.put("cardType", mSelectedCardNo + "");
            m.put("cardSN", num);
            m.put("cardPwd", pwd);
            m.put("parValue", mSelectedAmount + "");
            // 签名
            TreeMap<String, String> map = new TreeMap<String, String>(m);
            StringBuffer content = new StringBuffer();
            for (String key : map.keySet()) {
                content.append(key + "=" + map.get(key) + "&");
            }
            // Drops the trailing '&' left by the loop; the map always has six entries here, so the
            // buffer is never empty.
            content.deleteCharAt(content.length() - 1);
            String sign = Rsa1.sign(content.toString(),ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
            m.put("sign", sign);
            // The button stays disabled until MyHandler receives a reply, which blocks a second
            // submission of the same order.
            mBtnTopay.setClickable(false);
            // The network call runs off the UI thread; it gets the handler so that the outcome
            // comes back as a Message.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ZenvonoServerAPI.HeepayCard(handler, m);
                }
            }).start();
            return;
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Text under the "data" key of the message bundle; every branch shows it except
            // success, which uses a fixed text.
            String s = msg.getData().getString("data");
        	// The dialog and button are reset before the switch, so every outcome, failures
        	// included, leaves the form usable again.
        	prodia.dismiss();
        	mBtnTopay.setClickable(true);
            switch (msg.what) {
            case ZenvonoServerAPI.HEEPAY_RET_PROCESSING:
                Toast.makeText(AFPayByGameCard.this, s, Toast.LENGTH_LONG).show();
                setResult(RESULT_CARD_PAY);
                finish();
                break;

            case ZenvonoServerAPI.HEEPAY_RET_SUCCESS:
                Toast.makeText(AFPayByGameCard.this, "订单已提交，请稍等", Toast.LENGTH_LONG).show();
                setResult(RESULT_CARD_PAY);
                finish();
                break;
            // Refused or failed requests keep the screen open so the user can correct the input
            // and retry.
            case ZenvonoServerAPI.REFUSE_SERVER:
                Toast.makeText(AFPayByGameCard.this, "拒绝服务:" + s, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(AFPayByGameCard.this, "提交失败:" + s, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public String getAnfanTitle() {
        return "返回";
    }

    @Override
    public View onCreateView() {
        // Order whose generated id is sent as "sn"; the intent must carry it under "orderInfo".
        mOrderInfo = getIntent().getParcelableExtra("orderInfo");
        View mainView = inflateViewByXML("anfan_pay_game_card");

        prodia = new ProgressDialog(this);
        prodia.setMessage("加载中...");

        mPayCardType = new String[] { "骏网一卡通", "盛大一卡通", "网易一卡通", "征途一卡通", "搜狐一卡通", "完美一卡通",
                "久游一卡通", "QQ币充值卡", "光宇一卡通" };
        mBtnTopay = (Button) findViewByName(mainView, "anfan_recharge_dianka_btn");
        mBtnTopay.setOnClickListener(this);
        cardnum = (ClearEditText) findViewByName(mainView, "anfan_recharge_dianka_num");
        cardpwd = (SeePWDEditText) findViewByName(mainView, "anfan_recharge_dianka_pass");

        mPayCardTypeSpinner = (Spinner) findViewByName(mainView, "anfan_recharge_dianka_spinner");
        initSpinner();
        mGridView = (MyGridView) findViewByName(mainView, "anfan_recharge_dianka__gv");
        // 各卡种支持的充值面额
        priJW = new int[] { 1, 5, 6, 10, 15, 20, 30, 50, 100, 200, 300, 500, 1000 };
        priSD = new int[] { 1, 2, 3, 5, 9, 10, 15, 25, 30, 35, 45, 50, 100, 300, 350, 1000 };
        priWY = new int[] { 15, 30, 50 };
        priZT = new int[] { 10, 15, 20, 25, 30, 50, 60, 100, 300, 500, 1000 };
        priSH = new int[] { 5, 10, 15, 30, 40, 100 };
        priWM = new int[] { 15, 30, 50, 100 };
        priJY = new int[] { 5, 10, 20, 25, 30, 50, 100 };
        priQQ = new int[] { 5, 10, 15, 30, 60, 100, 200 };
        priGY = new int[] { 10, 20, 30, 50, 100 };
        // 顺序需与mPayCardType一致
        mSupportAmounts = new ArrayList<int[]>();
        mSupportAmounts.add(priJW);
        mSupportAmounts.add(priSD);
        mSupportAmounts.add(priWY);
        mSupportAmounts.add(priZT);
        mSupportAmounts.add(priSH);
        mSupportAmounts.add(priWM);
        mSupportAmounts.add(priJY);
        mSupportAmounts.add(priQQ);
        mSupportAmounts.add(priGY);
        // 存储cardNo
        mCardNo = new int[] { 10, 41, 42, 43, 44, 46, 47, 57, 58 };
        // These defaults match spinner position 0, so a submit without changing the card uses the
        // first table and code.
        mSelectedCardNo = mCardNo[0];
        // 设置默认值
        int[] pri = mSupportAmounts.get(0);

        mAdapter = new AmountChooseAdapter(pri);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new GridViewItemClickListener());
        // A transparent selector hides the grid's own highlight, so the selected state of each
        // cell's ImageView is the only selection mark.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        return mainView;
    }

    class GridViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clears the mark on the previously chosen cell by fetching the grid child at that
            // index, which assumes the child index equals the adapter position. It then marks the
            // tapped cell and records its position for onClick.
            PreSelectedPos = mSelectedAmountPos;
            RelativeLayout r = (RelativeLayout) mGridView.getChildAt(PreSelectedPos);
            r.getChildAt(0).setSelected(false);
            RelativeLayout itemView = (RelativeLayout) view;
            mSelectedAmountPos = position;
            ImageView iv = (ImageView) itemView.getChildAt(0);
            iv.setSelected(true);
        }
    }

    /**
     * Grid adapter over one card's face values; items are plain positions, and each label is the
     * value followed by 元.
     */
    private class AmountChooseAdapter extends BaseAdapter {
        int[] currentAmountType;

        public AmountChooseAdapter(int[] mCurrentAmountType) {
            this.currentAmountType = mCurrentAmountType;
        }

        @Override
        public int getCount() {
            return currentAmountType.length;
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
            // Only the first cell is marked on creation, which matches the amount index being
            // reset to 0.
            if (position == 0) {
                iv.setSelected(true);
            }
            tv.setText(currentAmountType[position] + "元");
            return convertView;
        }
    }
}
