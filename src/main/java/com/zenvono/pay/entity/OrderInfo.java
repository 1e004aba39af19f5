/*
 * Carries one order between the game and the payment screens. The game fills the four constructor
 * fields, and the platform order number is set afterwards. It is Parcelable so it can travel in an
 * Intent, and writeToParcel and CREATOR must keep the same field order.
 */
package com.zenvono.pay.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏的订单：orderId为游戏自己的订单号，generateOrderId为平台生成的订单号
 */
public class OrderInfo implements Parcelable {
    private String orderId;
    private String goodsName;
    private String goodsDesc;
    private String payAmount;
    /**
     * Null until setGenerateOrderId is called, e.g. by PayRecord with the server's sn.
     */
    private String generateOrderId;

    public OrderInfo(String orderId, String goodsName, String goodsDesc, String payAmount) {
        this.orderId = orderId;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
        this.payAmount = payAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getGenerateOrderId() {
        return generateOrderId;
    }

    public void setGenerateOrderId(String generateOrderId) {
        this.generateOrderId = generateOrderId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(goodsName);
        dest.writeString(goodsDesc);
        dest.writeString(payAmount);
        dest.writeString(generateOrderId);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the four reads fill orderId,
            // goodsName, goodsDesc and payAmount in the order they were written.
            OrderInfo info = new OrderInfo(in.readString(), in.readString(), in.readString(), in.readString());
            info.setGenerateOrderId(in.readString());
            return info;
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
