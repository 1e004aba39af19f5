/*
 * Lets the player pick a payment channel for one order and drives each channel to a result.
 * onCreateView builds a list of pay types from resource arrays, then asks the server for an order
 * id, which every later channel request signs and sends. Each request is a sorted key=value string
 * signed with Rsa1.sign. Server replies arrive as messages on MyHandler, which updates the F-coin
 * balance, opens the next screen or reports to the SDK callback. Card payments are confirmed by a
 * Timer that polls the status of every entry in the shared ZenvoNoPaySDK.list until each gets a
 * final answer.
 */
package com.zenvono.pay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.lib.AFSetAli;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.entity.PayType;
import com.zenvono.pay.entity.UserInfo;
import com.zenvono.pay.security.Rsa1;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.AppUtil;
import com.zenvono.pay.utils.LogUtil;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the order header, the pay-type rows and the account footer in one ListView, so adapter
 * positions and click positions differ by the header.
 */
public class AFPayType extends BaseActivity {
    private static final String TAG = AFPayType.class.getSimpleName();
    /**
     * Intent extra key under which this screen reads its OrderInfo and passes it on to the card
     * payment screens.
     */
    public static final String ORDERINFO = "orderInfo";
    DisplayMetrics dm = new DisplayMetrics();
    /**
     * True from onCreateView until the user accepts a partial F-coin payment; while true, row 5 is
     * the F-coin row and shows the live balance.
     */
    private boolean initialize;
    String etnum;
    String num;
    RelativeLayout fpay;
    RelativeLayout gcard;
    RelativeLayout m9pay;
    RelativeLayout pcard;
    RelativeLayout rengong;
    RelativeLayout yhkqjcard;
    RelativeLayout zfb;
    TextView mTVItemBanlance;

    /**
     * After the base class handles the click, reports a cancelled payment to the SDK callback if
     * one is registered.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (ZenvoNoPaySDK.getInstance().getCallback() != null) {
            ZenvoNoPaySDK.getInstance().getCallback().onPayCancelCallback();
        }
    }

    /**
     * Leaving with back counts as a cancelled payment, reported the same way as onClick.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (ZenvoNoPaySDK.getInstance().getCallback() != null) {
            ZenvoNoPaySDK.getInstance().getCallback().onPayCancelCallback();
        }
    }

    /**
     * Two kinds of results arrive here: card screens return RESULT_CARD_PAY and start status
     * polling, while other screens return a "pay_result" extra, compared without regard to case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == AFPayByGameCard.RESULT_CARD_PAY) {
            queryOrderStatus(this, mOrderInfo);
        } else {
            // A null Intent, or an Intent with no "pay_result", ends the method with no toast and
            // no callback.
            if (data != null) {
                String str = data.getExtras().getString("pay_result");
                if (str != null) {
                    if (str.equalsIgnoreCase("success")) {
                        String msg = "支付成功！";

                        // Only the F-coins committed through the partial-payment dialog are
                        // deducted, because the channel paid the rest; e.g. balance "12.50" with
                        // mUsedFMoney 12.5 gives "0.00", and with mUsedFMoney 0 the balance is
                        // unchanged.
                        double currentBalance = Double.parseDouble(mUserInfo.getFmoney()) - mUsedFMoney;
                        mUserInfo.setFmoney(new DecimalFormat("0.00").format(currentBalance));
                        finish();
                        Toast.makeText(AFPayType.this, msg, Toast.LENGTH_SHORT).show();
                        onPayOKCallback();
                    } else if (str.equalsIgnoreCase("fail")) {
                        String msg = "支付失败！";
                        Toast.makeText(AFPayType.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Registers the order with the server and gets the id that later channel requests use as "sn";
     * the reply arrives as CREATE_ORDER_SUC.
     */
    private void toCreateOrder() {
        prodialog.show();
        final HashMap<String, String> m = new HashMap<String, String>();
        m.put("uid", mUserInfo.getUid());
        m.put("vid", mVid);
        m.put("notify_url", mNotifyUrl);
        m.put("vorderid", mOrderInfo.getOrderId());
        m.put("subject", mOrderInfo.getGoodsName());
        m.put("body", mOrderInfo.getGoodsDesc());
        m.put("fee", mOrderInfo.getPayAmount());

        // TreeMap orders the keys, so the signed text is always body, fee, notify_url, subject,
        // uid, vid, vorderid, whatever order the HashMap holds them in.
        Map<String, String> map = new TreeMap<String, String>(m);

        StringBuffer content = new StringBuffer();
        for (String key : map.keySet()) {
            content.append(key + "=" + map.get(key) + "&");
        }
        // Drops the trailing "&" left by the loop; the map is never empty here, so the length is
        // at least one.
        content.deleteCharAt(content.length() - 1);

        String sign = Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
        // The sign goes into the HashMap only after the text is built, so it is sent but is not
        // part of what it signs.
        m.put("sign", sign);

        // The server call runs off the main thread; its result comes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZenvonoServerAPI.CreateOrder(handler, m);
            }
        }).start();

    }

    /**
     * Pays with F-coins. If the balance covers the order, the whole amount is charged at the
     * server; otherwise a dialog offers to spend the whole balance and pay the rest through
     * another channel.
     */
    public void payByAFMoney() {
        final double FMoney = Double.parseDouble(mUserInfo.getFmoney());
        double payAount = Double.parseDouble(mOrderInfo.getPayAmount());
        if (FMoney < payAount) {
            // Shortfall shown to the user, e.g. amount 30 and balance 12.5 give 17.5, shown as
            // "17.50".
            final double needPayAmount = payAount - FMoney;
            View v = getLayoutInflater().inflate(AFResourceUtil.getLayoutId(this, "anfan_pop_fpay"), null, false);

            TextView fnum = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fnum"));
            fnum.setText(payAount + "");

            TextView fname = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fname"));
            fname.setText(mUserInfo.getUid());

            TextView fy = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fy"));
            fy.setText(mUserInfo.getFmoney());

            TextView fsum = (TextView) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_fsum"));
            fsum.setText(new DecimalFormat("0.00").format(needPayAmount));

            Button fbtn = (Button) v.findViewById(AFResourceUtil.getId(this, "pop_fpay_btn"));
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // Accepting the partial payment removes the F-coin row, so the rows after it move up
            // by one, and commits the full balance as mUsedFMoney for the next channel request.
            fbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mPayTypes.remove(mClickedPos);
                    // With initialize false, getView no longer rewrites row 5, and a click on
                    // position 5 falls through to case 6, which matches the row that moved into
                    // that slot.
                    initialize = false;
                    mAdapter.notifyDataSetChanged();
                    mUsedFMoney = FMoney;
                }
            });
            dialog.show();
            // The content view is set after show(), because the dialog window builds its own
            // layout when it is first shown.
            dialog.getWindow().setContentView(v);

        } else {
            // Balance covers the order: only vid and the server order id are signed, and the reply
            // is ANFAN_RET_PAY_SUCCESS or an error message.
            prodialog.show();
            final HashMap<String, String> m = new HashMap<String, String>();
            m.put("vid", AppUtil.getVid(this));
            m.put("sn", mOrderInfo.getGenerateOrderId());

            Map<String, String> map = new TreeMap<String, String>(m);

            StringBuffer content = new StringBuffer();
            for (String key : map.keySet()) {
                content.append(key + "=" + map.get(key) + "&");
            }
            content.deleteCharAt(content.length() - 1);

            String sign = Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
            m.put("sign", sign);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ZenvonoServerAPI.AnfanPay(handler, m);
                }
            }).start();
        }
    }

    /**
     * Spinner shown during server requests; every message MyHandler receives dismisses it.
     */
    private ProgressDialog prodialog;
    /**
     * List index of the last clicked pay type, with the header already subtracted; payByAFMoney
     * uses it to remove the F-coin row.
     */
    private int mClickedPos;
    /**
     * Created during activity construction on the main thread, so replies posted by background
     * threads and the Timer are handled on the main thread.
     */
    private MyHandler handler = new MyHandler();
    /**
     * F-coins committed to a split payment; it stays 0 unless the partial-payment dialog was
     * accepted.
     */
    private double mUsedFMoney;

    /**
     * Adapter over mPayTypes; getItem is never used, because click handling works from positions
     * alone.
     */
    class PayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPayTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list passes one back, so only the icon and the texts are
         * reset for each position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = inflateViewByXML("anfan_pay_type_item");
            }
            ImageView icon = (ImageView) findViewByName(convertView, "iv_pay_icon");
            TextView title = (TextView) findViewByName(convertView, "tv_pay_title");
            TextView desc = (TextView) findViewByName(convertView, "tv_pay_desc");
            PayType payType = mPayTypes.get(position);
            icon.setImageDrawable(payType.icon);
            title.setText(payType.title);
            desc.setText(payType.desc);
            // Position 5 is the F-coin row only while it has not been removed; its description is
            // replaced by the current balance.
            if (position == 5 && initialize) {
                desc.setText("您有" + mUserInfo.getFmoney() + "F币可用");
            }
            return convertView;
        }

    }

    /**
     * Pay types in resource-array order; list indices are the switch cases in ItemClickListener.
     */
    private List<PayType> mPayTypes;

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header view, so item positions are shifted by one
            mClickedPos = position - 1;
            mLVPayType.setTag(view);
            // Each case is one channel. The online channels sign vid, sn and uid, sorted as sn,
            // uid, vid; the card channels open a screen whose result comes back to
            // onActivityResult.
            switch (mClickedPos) {
                case 0:
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("vid", mVid);
                    hashMap.put("sn", mOrderInfo.getGenerateOrderId());
                    hashMap.put("uid", mUserInfo.getUid());

                    // All online channels need the server order id from toCreateOrder; a click
                    // before CREATE_ORDER_SUC arrives sends whatever getGenerateOrderId holds at
                    // that moment.
                    Map<String, String> treeMap = new TreeMap<String, String>(hashMap);

                    StringBuffer content = new StringBuffer();
                    for (String key : treeMap.keySet()) {
                        content.append(key + "=" + treeMap.get(key) + "&");
                    }
                    content.deleteCharAt(content.length() - 1);

                    String sign = Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
                    // Runs on the calling thread and passes the committed F-coins along; the
                    // outcome returns through handler as one of the ALIPAY_SYNC messages.
                    ZenvonoServerAPI.AliPay(AFPayType.this, handler, mOrderInfo.getGenerateOrderId(), mVid, mUserInfo.getUid(), sign, mUsedFMoney);
                    break;
                // Signed like the case above, but the request runs on its own thread; the UNIONPAY
                // reply carries data that the handler passes to the UnionPay plugin.
                case 1:
                    HashMap<String, String> unionPayMap = new HashMap<String, String>();
                    unionPayMap.put("vid", mVid);
                    unionPayMap.put("sn", mOrderInfo.getGenerateOrderId());
                    unionPayMap.put("uid", mUserInfo.getUid());

                    Map<String, String> map = new TreeMap<String, String>(unionPayMap);

                    StringBuffer mcontent = new StringBuffer();
                    for (String key : map.keySet()) {
                        mcontent.append(key + "=" + map.get(key) + "&");
                    }
                    mcontent.deleteCharAt(mcontent.length() - 1);

                    final String msign = Rsa1.sign(mcontent.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
                    new Thread() {
                        public void run() {
                            ZenvonoServerAPI.UnionPay(AFPayType.this, handler, mOrderInfo.getGenerateOrderId(), mVid, mUserInfo.getUid(), msign, mUsedFMoney);
                        }
                    }.start();

                    break;
                case 2:
                    Intent intent = new Intent(AFPayType.this, AFPayByPhoneCard.class);
                    intent.putExtra(AFPayType.ORDERINFO, mOrderInfo);
                    // Request code 0 for both card screens; onActivityResult tells them apart only
                    // by result code.
                    startActivityForResult(intent, 0);
                    break;
                case 3:
                    Intent intent2 = new Intent(AFPayType.this, AFPayByGameCard.class);
                    intent2.putExtra(AFPayType.ORDERINFO, mOrderInfo);
                    startActivityForResult(intent2, 0);
                    break;
                // Mo9 also signs the committed F-coins as "usef" with two decimals, e.g. 12.5
                // becomes "12.50"; the sorted text is sn, uid, usef, vid.
                case 4:
                    HashMap<String, String> mo9Map = new HashMap<String, String>();
                    mo9Map.put("vid", AppUtil.getVid(getActivity()));
                    mo9Map.put("sn", mOrderInfo.getGenerateOrderId());
                    mo9Map.put("uid", mUserInfo.getUid());
                    mo9Map.put("usef", new DecimalFormat("0.00").format(mUsedFMoney));

                    Map<String, String> treeMaps = new TreeMap<String, String>(mo9Map);

                    StringBuffer contents = new StringBuffer();
                    for (String key : treeMaps.keySet()) {
                        contents.append(key + "=" + treeMaps.get(key) + "&");
                    }
                    contents.deleteCharAt(contents.length() - 1);

                    String signs = Rsa1.sign(contents.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
                    // Unlike the Alipay and UnionPay cases, the sign is added to the same map and
                    // the map is sent whole; MO9PAY_SIGN_SUC then opens AFPayByM9 with the
                    // returned url.
                    mo9Map.put("sign", signs);
                    ZenvonoServerAPI.Mo9Sign(AFPayType.this, handler, mo9Map);
                    break;
                case 5:
                    // Without a break outside the if, a click on position 5 after the F-coin row
                    // was removed runs case 6.
                    if (initialize) {
                        payByAFMoney();
                        break;
                    }
                case 6:
                    // The screen opened here gets no order extra and returns no result.
                    Intent intent1 = new Intent(AFPayType.this, AFPayByRenGong.class);
                    startActivity(intent1);
                    break;
            }
        }
    }

    /**
     * Handles every server reply on the main thread, choosing the action by msg.what and reading
     * the payload from the "data" string in the message bundle.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("data");
            // Dismissed for every message, so the spinner ends even on errors and on status polls
            // that never showed it.
            prodialog.dismiss();
            switch (msg.what) {

                case ZenvonoServerAPI.CREATE_ORDER_SUC:
                    try {
                        JSONObject jo = new JSONObject(data);
                        String text = new StringBuilder()
                                .append("uid-->").append(jo.getString("uid")).append("\n")
                                .append("fee-->").append(jo.getString("fee")).append("\n")
                                .append("subject-->").append(jo.getString("subject")).append("\n")
                                .append("vorderid-->").append(jo.getString("vorderid")).append("\n")
                                .append("zenvono_order_id").append(jo.getString("zenvono_order_id"))
                                .toString();
                        LogUtil.e(TAG, "订单信息：" + text);
                        // Stores the server order id used as "sn" from then on; if parsing fails,
                        // the id stays unset and only a stack trace is printed.
                        mOrderInfo.setGenerateOrderId(jo.getString("zenvono_order_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ZenvonoServerAPI.UNIONPAY:
                    UPPayAssistEx.startPayByJAR(AFPayType.this, PayActivity.class, null, null, data, "00");
                    break;
                // Matches the reply to a pending query by any map value equal to sn, removes only
                // that entry and stops at the first match.
                case ZenvonoServerAPI.ORDER_STATUS_SUCCESS:
                    try {
                        JSONObject json = new JSONObject(data);
                        String sn = json.getString("sn");
                        for (int i = 0; i < ZenvoNoPaySDK.list.size(); i++) {
                            if (ZenvoNoPaySDK.list.get(i).containsValue(sn)) {
                                ZenvoNoPaySDK.list.remove(i);
                                Toast.makeText(AFPayType.this, "充值成功", Toast.LENGTH_SHORT).show();
                                // When no queries remain, the timer is cancelled and both fields
                                // are cleared; a cancelled Timer cannot schedule again, so the
                                // next queryOrderStatus creates a new Timer and QueryTask.
                                if (ZenvoNoPaySDK.list.size() == 0) {
                                    mTimer.cancel();
                                    mTimer = null;
                                    mQueryTask = null;
                                    LogUtil.e(TAG, "查询完毕");

                                }
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Same bookkeeping as the success case; only the toast differs.
                case ZenvonoServerAPI.ORDER_STATUS_FAILURE:
                    try {
                        JSONObject json = new JSONObject(data);
                        String sn = json.getString("sn");
                        for (int i = 0; i < ZenvoNoPaySDK.list.size(); i++) {
                            if (ZenvoNoPaySDK.list.get(i).containsValue(sn)) {
                                ZenvoNoPaySDK.list.remove(i);
                                Toast.makeText(AFPayType.this, "充值失败", Toast.LENGTH_SHORT).show();
                                if (ZenvoNoPaySDK.list.size() == 0) {
                                    mTimer.cancel();
                                    mTimer = null;
                                    mQueryTask = null;
                                    LogUtil.e(TAG, "查询完毕");
                                }
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Leaves the query in the list, so the next timer run asks again.
                case ZenvonoServerAPI.ORDER_STATUS_PROCESSING:
                    LogUtil.e(TAG, "订单处理中,请稍候");
                    break;
                case ZenvonoServerAPI.UNKOWN_ERROR:
                    Toast.makeText(AFPayType.this, data, Toast.LENGTH_LONG).show();
                    break;
                case ZenvonoServerAPI.REFUSE_SERVER:
                    Toast.makeText(AFPayType.this, "拒绝服务：" + msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
                    break;
                // The Alipay outcomes finish the screen only on success; a user cancel only
                // dismisses the spinner.
                case ZenvonoServerAPI.ALIPAY_SYNC_SUC:
                    Toast.makeText(AFPayType.this, "支付成功", Toast.LENGTH_SHORT).show();
                    finish();
                    onPayOKCallback();
                    break;
                case ZenvonoServerAPI.ALIPAY_SYNC_FAILURE:
                    Toast.makeText(AFPayType.this, "支付失败", Toast.LENGTH_SHORT).show();
                    break;
                case ZenvonoServerAPI.ALIPAY_SYNC_USER_CANCEL:
                    break;
                case ZenvonoServerAPI.ALIPAY_SYNC_NET_ERROR:
                    Toast.makeText(AFPayType.this, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                case ZenvonoServerAPI.ANFAN_RET_PAY_SUCCESS:
                    prodialog.dismiss();
                    // A full F-coin payment deducts the whole order amount, e.g. balance 50.00 and
                    // amount 30 leave "20.00", and the footer then shows that number alone instead
                    // of its formatted label.
                    double currentBalance = Double.parseDouble(mUserInfo.getFmoney()) - Double.parseDouble(mOrderInfo.getPayAmount());
                    mUserInfo.setFmoney(new DecimalFormat("0.00").format(currentBalance));
                    mTVUserBanlance.setText(new DecimalFormat("0.00").format(currentBalance));
                    Toast.makeText(AFPayType.this, "支付成功", Toast.LENGTH_LONG).show();
                    finish();
                    onPayOKCallback();
                    break;
                case ZenvonoServerAPI.MO9PAY_SIGN_SUC:
                    Intent in = new Intent(AFPayType.this, AFPayByM9.class);
                    in.putExtra("url", data);
                    startActivity(in);
                    break;
                default:
                    Toast.makeText(AFPayType.this, data, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Shared Alipay library settings, filled by setAli before any Alipay request is made.
     */
    private AFSetAli ali = AFSetAli.getInstance();

    /**
     * Gives the Alipay library the ids of this app's strings, layouts, style, drawables and views,
     * looked up by name, so its screens use these resources.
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
    public String getAnfanTitle() {
        return "选择支付方式";
    }

    TextView mPayTitle;
    TextView mTVPayAmount;
    /**
     * Header shows the goods name and amount; it is not selectable and shifts click positions by
     * one.
     */
    private void addHeader() {
        View HeadView = inflateViewByXML("anfan_pay_type_header");
        mPayTitle = (TextView) findViewByName(HeadView,"anfan_pay_type_productname");
        mPayTitle.setText(String.format(getString("anfan_buy_goods"), mOrderInfo.getGoodsName()));

        mTVPayAmount = (TextView) findViewByName(HeadView,"anfan_pay_type_moneys");
        mTVPayAmount.setText(String.format(getString("anfan_buy_amount"), mOrderInfo.getPayAmount()));

        mLVPayType.addHeaderView(HeadView, null, false);
    }

    TextView mTVUID;
    TextView mTVUserBanlance;
    /**
     * Footer shows the SDK user's uid and balance; mTVUserBanlance is later set directly after an
     * F-coin payment.
     */
    private void addFooter() {
        View footerView = inflateViewByXML("anfan_pay_type_footer");
        mTVUID = (TextView) findViewByName(footerView,"anfan_pay_type_username");
        mTVUID.setText(String.format(getString("anfan_cur_account"), ZenvoNoPaySDK.getInstance().getUserInfo().getUid()));

        mTVUserBanlance = (TextView) findViewByName(footerView,"anfan_pay_type_moneyr");
        mTVUserBanlance.setText(String.format(getString("anfan_cur_account_balance"), mUserInfo.getFmoney()));

        mLVPayType.addFooterView(footerView, null, false);
    }

    ListView mLVPayType;
    private PayAdapter mAdapter;
    private OrderInfo mOrderInfo;
    private UserInfo mUserInfo;
    private String mVid;
    private String mNotifyUrl;

    /**
     * Order matters: the order, user and vid must be loaded before the header, footer and order
     * request use them, and the spinner must exist before toCreateOrder shows it.
     */
    @Override
    public View onCreateView() {
        Intent i = getIntent();
        initialize = true;
        mPayTypes = new ArrayList<PayType>();
        mUserInfo = ZenvoNoPaySDK.getInstance().getUserInfo();
        mOrderInfo = i.getParcelableExtra(ORDERINFO);
        mNotifyUrl = i.getStringExtra("notifyUrl");
        mVid = AppUtil.getVid(AFPayType.this);
        View mainView = inflateViewByXML("anfan_pay_type");
        mLVPayType = (ListView) findViewByName(mainView,"lv_pay_type");
        addHeader();

        // The three arrays are read in step by the same index, so descs and icons need at least as
        // many entries as titles.
        String titles[] = getResources().getStringArray(AFResourceUtil.getArrayId(getActivity(), "anfan_pay_titles"));
        String descs[] = getResources().getStringArray(AFResourceUtil.getArrayId(getActivity(), "anfan_pay_desc"));
        TypedArray icons = getResources().obtainTypedArray(AFResourceUtil.getArrayId(getActivity(), "anfan_pay_icons"));
        for (int j = 0; j < titles.length; j++) {
            PayType payType = new PayType(titles[j], icons.getDrawable(j), descs[j]);
            mPayTypes.add(payType);
        }
        // Drawables already taken stay valid; recycle only returns the TypedArray.
        icons.recycle();
        mAdapter = new PayAdapter();
        mLVPayType.setAdapter(mAdapter);
        mLVPayType.setOnItemClickListener(new ItemClickListener());
        prodialog = new ProgressDialog(AFPayType.this);
        prodialog.setMessage("加载中...");
        addFooter();
        setAli();
        // Starts the order request at once, so the server id is normally set before the user picks
        // a channel.
        toCreateOrder();
        return mainView;

    }

    /**
     * Cancels status polling if it is running so the timer thread stops with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        prodialog.dismiss();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Reports success with the server order id, not the caller's order id.
     */
    private void onPayOKCallback() {
        if (ZenvoNoPaySDK.getInstance().getCallback() != null) {
            ZenvoNoPaySDK.getInstance().getCallback().onPaySuccessCallback(mOrderInfo.getGenerateOrderId());
        }
    }

    /**
     * Both stay null until the first card result and are cleared again when the last pending query
     * is answered.
     */
    private TimerTask mQueryTask;
    private Timer mTimer;

    /**
     * Adds a signed status query for the current order to the shared list and makes sure the timer
     * polls that list every 10 seconds, starting at once.
     */
    private void queryOrderStatus(Context con, OrderInfo info) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sn", info.getGenerateOrderId());
        map.put("uid", ZenvoNoPaySDK.getInstance().getUserInfo().getUid());
        map.put("vid", AppUtil.getVid(con));

        Map<String, String> treeMap = new TreeMap<String, String>(map);

        StringBuffer content = new StringBuffer();
        for (String key : treeMap.keySet()) {
            content.append(key + "=" + treeMap.get(key) + "&");
        }
        content.deleteCharAt(content.length() - 1);

        String sign = Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
        map.put("sign", sign);

        // The query is added before scheduling, so an already running QueryTask picks it up on its
        // next run.
        ZenvoNoPaySDK.list.add(map);

        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mQueryTask == null) {
            mQueryTask = new QueryTask();
        }
        // A TimerTask can be scheduled only once, so a second card result while polling makes
        // schedule throw IllegalStateException; it is logged and the running task keeps polling
        // the longer list.
        try {
            mTimer.schedule(mQueryTask, 0, 10 * 1000);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * Runs on the Timer thread and sends one status request per pending query, whose replies
     * arrive at MyHandler.
     */
    private class QueryTask extends TimerTask {
        @Override
        public void run() {
            for (HashMap<String, String> order : ZenvoNoPaySDK.list) {
                ZenvonoServerAPI.OrderInfo(handler, order);
            }

        }

    }
}
