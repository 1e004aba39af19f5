/*
 * Plain holder for one payment method's title, icon and description, set through the constructor
 * and read through the public fields.
 */
package com.zenvono.pay.entity;

import android.graphics.drawable.Drawable;

/** 支付方式列表中的一项 */
public class PayType {
    public String title;
    public Drawable icon;
    public String desc;

    public PayType(String title, Drawable icon, String desc) {
        this.title = title;
        this.icon = icon;
        this.desc = desc;
    }
}
