/*
 * Builds one order-list entry from a server JSON object: vorderid, subject, body and fee become an
 * OrderInfo, and sn becomes its platform order number.
 */
package com.zenvono.pay.entity;

import org.json.JSONObject;

/** 消费记录：服务器订单列表中的一项 */
public class PayRecord {
    public OrderInfo info;
    /** "1"为支付成功 */
    public String payStatus;
    public String payTime;

    /** 缺少字段时无法生成，返回null */
    public static PayRecord initWithJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        try {
            PayRecord record = new PayRecord();
            // subject, fee, sn, status and time are required; getString throws when one is missing
            // and the method returns null. vorderid and body fall back to empty strings.
            record.info = new OrderInfo(jo.optString("vorderid"), jo.getString("subject"), jo.optString("body"),
                    jo.getString("fee"));
            record.info.setGenerateOrderId(jo.getString("sn"));
            record.payStatus = jo.getString("status");
            record.payTime = jo.getString("time");
            return record;
        } catch (Exception e) {
            return null;
        }
    }
}
