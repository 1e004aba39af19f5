/*
 * Plays the game's part. onCreate registers the signing key and a callback that prints every
 * login, logout and payment outcome, adds the float ball and starts login, so the key and callback
 * are set before any SDK flow begins. buy is called by the script's pay command and hands a new
 * order to anFanPay.
 */
package com.zenvono.pay.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.zenvono.pay.ScreenOrientation;
import com.zenvono.pay.ZenvoNoCallback;
import com.zenvono.pay.ZenvoNoPaySDK;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.entity.OrderInfo;

import java.security.KeyPairGenerator;

/** The game's part: what a game writes to use the SDK. */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new key is generated on every creation, so signatures differ from run to run.
        ZenvoNoPaySDK.getInstance().setCPInfo(new CPInfo(signingKey()));
        ZenvoNoPaySDK.getInstance().setCallback(new ZenvoNoCallback() {
            public void onLoginSuccessCallback(String uid, String username, String session) {
                System.out.println("[game] logged in: uid=" + uid + " uuid=" + username + " session=" + session);
            }

            public void onLoginCancelCallback() {
                System.out.println("[game] login cancelled");
            }

            public void onPaySuccessCallback(String anfanid) {
                System.out.println("[game] paid: order " + anfanid);
            }

            public void onPayCancelCallback() {
                System.out.println("[game] pay cancelled");
            }

            public void onLogoutCallback() {
                System.out.println("[game] logged out");
            }
        });
        ZenvoNoPaySDK.addFloatBall(this, ScreenOrientation.portrait);
        ZenvoNoPaySDK.anfanLogin(this);
    }

    /** Buys goods for that amount of yuan. */
    public void buy(String amount) {
        // The order id comes from the current time in milliseconds, so two buys in the same
        // millisecond share an id.
        OrderInfo order = new OrderInfo("game-" + System.currentTimeMillis(), "钻石", "一袋钻石", amount);
        ZenvoNoPaySDK.anFanPay(this, order, "http://localhost/notify");
    }

    /** The game's RSA private key (PKCS#8, Base64) that the SDK signs its requests with; made anew here. */
    private static String signingKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // getEncoded gives the PKCS#8 bytes, and NO_WRAP Base64 keeps them on one line, the
            // form CPInfo's key takes.
            g.initialize(1024);
            return Base64.encodeToString(g.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
