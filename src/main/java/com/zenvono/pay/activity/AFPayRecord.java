/*
 * Shows the current user's purchase records as a list that grows one page at a time. onCreateView
 * builds the list and adapter, sets the fixed uid and vid parameters, then asks for the first
 * page. requestData writes the page index, signs the sorted parameters with RSA and sends the
 * request on a new thread. MyHandler receives the reply, appends the parsed records, moves to the
 * next page and turns off load-more once a page comes back short. RecordAdapter draws each stored
 * record, and each load-more gesture asks for the next page.
 */
package com.zenvono.pay.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.ZenvonoServerAPI;
import com.zenvono.pay.entity.PayRecord;
import com.zenvono.pay.security.Rsa1;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.AppUtil;
import com.zenvono.pay.utils.LogUtil;
import com.zenvono.pay.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消费记录
 */
public class AFPayRecord extends BaseActivity implements XListView.IXListViewListener {

    private static final String TAG = "AFPayRecord";

    private ProgressDialog prodia;
    XListView lv;

    /**
     * Page size: a reply with fewer than 20 records is treated as the last page.
     */
    static final int SIZE = 20;
    /**
     * Built together with the activity, so replies are handled on the main thread, where views may
     * be touched.
     */
    private MyHandler handler = new MyHandler();
    /**
     * Holds records from all pages loaded so far; the adapter reads it directly.
     */
    private List<PayRecord> list;
    /**
     * Stays true only until the first reply arrives, so the progress dialog appears for the first
     * page alone.
     */
    private boolean initialize;

    private RecordAdapter mAdapter;

    /**
     * Request parameters reused for every page: uid and vid are set once, while page_index and
     * sign are rewritten before each request.
     */
    HashMap<String, String> mMap;

    /**
     * 当前请求订单列表的页码,从1开始
     */
    int curPageIndex = 1;

    @Override
    public String getAnfanTitle() {
        return "消费记录";
    }

    @Override
    public View onCreateView() {

        // Set before requestData runs, so the first request shows the dialog.
        initialize = true;

        lv = (XListView) View.inflate(this,
                AFResourceUtil.getLayoutId(this, "anfan_pay_record"), null);
        // Paging works only through load-more; onRefresh does nothing.
        lv.setPullRefreshEnable(false);
        list = new ArrayList<PayRecord>();
        mAdapter = new RecordAdapter();
        lv.setAdapter(mAdapter);
        prodia = new ProgressDialog(this);
        prodia.setMessage("加载中...");
        // Must run before requestData, which writes into mMap.
        initParameters();
        requestData();
        bindListener();
        return lv;
    }

    private void initParameters() {
        mMap = new HashMap<String, String>();
        mMap.put("uid", ZenvoNoPaySDK.getInstance().getUserInfo().getUid());
        mMap.put("vid", AppUtil.getVid(this));
    }

    private void requestData() {
        mMap.put("page_index", String.valueOf(curPageIndex));

        // Removes the previous signature so it is not included in the new signed content.
        if (mMap.containsKey("sign"))
            mMap.remove("sign");

        // sign the parameters sorted by key as "key=value&..."
        TreeMap<String, String> map1 = new TreeMap<String, String>(mMap);

        // Example: uid=a, vid=b, page_index=2 gives "page_index=2&uid=a&vid=b", with keys in
        // sorted order.
        StringBuffer content = new StringBuffer();

        for (String string : map1.keySet()) {
            content.append(string + "=" + map1.get(string) + "&");
        }
        // Drops the trailing '&'; content is never empty because page_index is always present.
        content.deleteCharAt(content.length() - 1);
        String sign = Rsa1.sign(content.toString(), ZenvoNoPaySDK.getInstance().getCPInfo().getAppKey());
        mMap.put("sign", sign);

        if (initialize) {
            prodia.show();
        }
        // The network call runs off the main thread, and its result comes back through handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ZenvonoServerAPI.OrderList(handler, mMap);
            }
        }).start();
    }

    private void bindListener() {
        lv.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Uses the current curPageIndex, which moves forward only after a successful parse.
        requestData();
    }

    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Holds the JSON array on success and the server's text on refusal.
            String s = msg.getData().getString("data");

            if (initialize) {
                prodia.dismiss();
                initialize = false;
            }
            // Ends the footer's loading state on every reply, whatever the outcome.
            lv.stopLoadMore();
            switch (msg.what) {
                // order list received
                case ZenvonoServerAPI.PAY_LOG_SUC:

                    try {
                        LogUtil.e(TAG, "消费记录" + s);

                        JSONArray ja = new JSONArray(s);

                        // Example: a reply of 20 records keeps load-more on; a reply of 7 turns it
                        // off and shows "no more".
                        if (ja != null && ja.length() < SIZE) {
                            lv.setPullLoadEnable(false);
                            lv.getFooterView().setState(XListView.XListViewFooter.STATE_NO_MORE);
                        }

                        int n = ja.length();
                        for (int i = 0; i < n; i++) {
                            // Assumes every array element is a JSON object.
                            JSONObject jo = (JSONObject) ja.opt(i);
                            PayRecord payRecord = PayRecord.initWithJson(jo);
                            // Records that initWithJson cannot build are skipped.
                            if (payRecord != null) {
                                list.add(payRecord);
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        // The page index moves forward only after the array has been parsed and
                        // added.
                        curPageIndex++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // request refused by the server
                case ZenvonoServerAPI.REFUSE_SERVER:
                    // The page index is unchanged, so the next load-more asks for the same page
                    // again.
                    Toast.makeText(AFPayRecord.this, "拒绝服务：" + s, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // Any other result marks the footer as an error and leaves the page index
                    // unchanged.
                    lv.getFooterView().setState(XListView.XListViewFooter.STATE_ERROR);
                    break;
            }
        }
    }

    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record; getView reads list itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayRecord payRecord = list.get(position);

            // Reuses a recycled row when one is given; every field is set below, so no old text
            // remains.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(AFPayRecord.this)
                        .inflate(
                                AFResourceUtil.getLayoutId(AFPayRecord.this,
                                        "anfan_pay_record_item"), null);
            }

            TextView tvName = (TextView) findViewByName(convertView,
                    "anfan_record_name");
            TextView tvStatus = (TextView) findViewByName(convertView,
                    "anfan_record_status");
            TextView tvOrderId = (TextView) findViewByName(convertView,
                    "anfan_record_anfannum");
            TextView tvTime = (TextView) findViewByName(convertView,
                    "anfan_record_time");
            TextView tvAmount = (TextView) findViewByName(convertView,
                    "anfan_record_fee");

            tvName.setText("商品名称: " + payRecord.info.getGoodsName());

            // Only "1" counts as paid; any other value shows "in progress". Index 5 comes right
            // after the five characters of "支付状态:", so the span colours just the status words:
            // grey for success, red otherwise.
            if (payRecord.payStatus.equals("1")) {
                SpannableStringBuilder builder = new SpannableStringBuilder("支付状态:支付成功");
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#999999"));
                builder.setSpan(redSpan, 5, 9, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvStatus.setText(builder);
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder("支付状态:支付中");
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
                builder.setSpan(redSpan, 5, 8, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvStatus.setText(builder);
            }
            // The order id, time and amount are read from each record and get a fixed label in
            // front.
            tvOrderId.setText("订单编号: " + payRecord.info.getGenerateOrderId());
            tvTime.setText("支付时间: " + payRecord.payTime);
            tvAmount.setText("支付金额: " + payRecord.info.getPayAmount() + "元");
            return convertView;
        }
    }
}
