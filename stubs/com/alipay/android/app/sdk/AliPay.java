/*
 * STAND-IN for the Alipay SDK's AliPay (not served by any registry). pay() answers an unpaid
 * "resultStatus={4000};...", as a payment that was not made, unless a test's own call to setPaid(true)
 * says the user paid.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    private static boolean sPaid;

    public AliPay(Activity activity, Handler handler) {
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public String pay(String orderInfo) {
        if (sPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={4000};memo={支付未完成};result={}";
    }
}
