/*
 * STAND-IN for the UnionPay SDK's PayActivity (not served by any registry): returns at once with
 * pay_result "fail", a payment that was not made, unless a test's own call to setPaid(true) says the
 * user paid.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    private static boolean sPaid;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", sPaid ? "success" : "fail"));
        finish();
    }
}
