/*
 * STAND-IN: the native library libanfengpay and the platform server behind it (sign-in and billing).
 * A Robolectric shadow of ZenvonoServerAPI, registered in robolectric.properties: it skips the static
 * System.loadLibrary and answers each native method that the SDK calls with the codes its handlers read,
 * keeping accounts, phone codes and orders in memory. Billing answers unpaid: balances start at 0, card
 * orders stay processing, and only a test's own call (credit, settleOrder) changes that.
 */
package com.zenvono.pay.shadows;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvono.pay.ZenvonoServerAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Implements(ZenvonoServerAPI.class)
public class ShadowZenvonoServerAPI {
    private static final String TAG = "ZenvonoServer";
    static final int PAGE_SIZE = 20;

    static class Account {
        String name, pwd, phone = "";
        final String uuid;
        BigDecimal balance = new BigDecimal("0.00");

        Account(String name, String pwd, String uuid) {
            this.name = name;
            this.pwd = pwd;
            this.uuid = uuid;
        }
    }

    static class Order {
        String sn, uid, vorderid, subject, body, fee, time, card;
        /** ORDER_STATUS_PROCESSING, ORDER_STATUS_SUCCESS or ORDER_STATUS_FAILURE */
        int status = ZenvonoServerAPI.ORDER_STATUS_PROCESSING;
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, List<Long>> codeTimes = new HashMap<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static String session;
    private static final Random random = new Random();

    /** Forgets every account, code, order and session (a test starts each from here). */
    public static synchronized void reset() {
        accounts.clear();
        codes.clear();
        codeTimes.clear();
        orders.clear();
        session = null;
    }

    /**
     * The body is empty, and Robolectric runs it in place of the real class's static initializer,
     * so nothing in that static block runs in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ----- the test's own calls -----

    /** Credits F money to an account (a real recharge), as the test says. */
    public static synchronized void credit(String uid, String amount) {
        Account a = accounts.get(uid);
        a.balance = a.balance.add(new BigDecimal(amount));
    }

    /** Settles a processing order as paid or failed, as the test says. */
    public static synchronized void settleOrder(String sn, boolean paid) {
        orders.get(sn).status = paid ? ZenvonoServerAPI.ORDER_STATUS_SUCCESS : ZenvonoServerAPI.ORDER_STATUS_FAILURE;
    }

    /** The last code "sent" to that phone by SMS (also printed to the log), or null. */
    public static synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public static synchronized String balance(String uid) {
        return accounts.get(uid).balance.toPlainString();
    }

    public static synchronized String password(String uid) {
        return accounts.get(uid).pwd;
    }

    public static synchronized int orderStatus(String sn) {
        return orders.get(sn).status;
    }

    /** The card submitted for that order, as "cardType:parValue", or null. */
    public static synchronized String card(String sn) {
        return orders.get(sn).card;
    }

    // ----- accounts -----

    private static void send(Handler h, int what, Object data) {
        Message msg = h.obtainMessage(what);
        Bundle b = new Bundle();
        b.putString("data", String.valueOf(data));
        msg.setData(b);
        h.sendMessage(msg);
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static Account newAccount(String name, String pwd) {
        Account a = new Account(name, pwd, String.valueOf(100000 + accounts.size()));
        accounts.put(name, a);
        return a;
    }

    @Implementation
    protected static synchronized void UserRegister(Handler h, String username, String password) {
        if (accounts.containsKey(username)) {
            send(h, ZenvonoServerAPI.EXISTED_USERNAME, "用户名已经存在");
        } else {
            newAccount(username, password);
            send(h, ZenvonoServerAPI.REGISTER_SUC, "注册成功");
        }
    }

    @Implementation
    protected static synchronized void PhoneRegister(Handler h, String phone) {
        if (!isPhone(phone)) {
            send(h, ZenvonoServerAPI.INVALIDATE_PHONENUMBER, "手机号无效");
        } else if (accounts.containsKey(phone) || findByPhone(phone) != null) {
            send(h, ZenvonoServerAPI.EXISTED_USERNAME, "该手机号已注册");
        } else {
            Account a = newAccount(phone, String.valueOf(10000000 + random.nextInt(90000000)));
            a.phone = phone;
            send(h, ZenvonoServerAPI.REGISTER_SUC, json("uid", a.name, "pwd", a.pwd));
        }
    }

    @Implementation
    protected static synchronized void UserLogin(Handler h, String username, String password) {
        Account a = accounts.get(username);
        if (a == null) {
            send(h, ZenvonoServerAPI.NOT_EXISTED_USERNAME, "用户名不存在");
        } else if (!a.pwd.equals(password)) {
            send(h, ZenvonoServerAPI.ERROR_PWD, "密码错误");
        } else {
            session = a.name;
            send(h, ZenvonoServerAPI.LOGIN_SUC, json("uid", a.name, "uuid", a.uuid,
                    "ucid", Long.toHexString(random.nextLong()), "balance", a.balance.toPlainString(), "phone", a.phone));
        }
    }

    @Implementation
    protected static synchronized void GetUserInfo(Handler h) {
        Account a = sessionAccount(h);
        if (a != null) {
            send(h, ZenvonoServerAPI.GET_USERINFO_SUC, json("uid", a.name, "balance", a.balance.toPlainString(),
                    "phone", a.phone));
        }
    }

    @Implementation
    protected static synchronized void ChangePwd(Handler h, String newPwd, String oldPwd) {
        Account a = sessionAccount(h);
        if (a == null) {
            return;
        }
        if (!a.pwd.equals(oldPwd)) {
            send(h, ZenvonoServerAPI.INVALIDATE_OLD_PWD, "原密码错误");
        } else {
            a.pwd = newPwd;
            send(h, ZenvonoServerAPI.INIT_PWD_SUC, "修改成功");
        }
    }

    @Implementation
    protected static void GetAuthCode(Handler h, String phone) {
        sendCode(h, phone);
    }

    @Implementation
    protected static void GetAuthCode2(Handler h, String phone) {
        sendCode(h, phone);
    }

    /** At most three codes a phone in ten minutes; the "SMS" is the log line. */
    private static synchronized void sendCode(Handler h, String phone) {
        if (!isPhone(phone)) {
            send(h, ZenvonoServerAPI.INVALIDATE_PHONENUMBER, "手机号无效");
            return;
        }
        long now = System.currentTimeMillis();
        List<Long> times = codeTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 10 * 60 * 1000);
        if (times.size() >= 3) {
            send(h, ZenvonoServerAPI.SEND_AUTHCODE_TOO_OFTEN, "10分钟内不能超过三次");
            return;
        }
        times.add(now);
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        Log.i(TAG, "SMS to " + phone + ": code " + code);
        send(h, ZenvonoServerAPI.SEND_AUTHCODE_SUC, "验证码已发送");
    }

    private static boolean takeCode(String phone, String code) {
        if (code != null && code.equals(codes.get(phone))) {
            codes.remove(phone);
            return true;
        }
        return false;
    }

    @Implementation
    protected static synchronized void BindPhone(Handler h, String phone, String authCode) {
        Account a = sessionAccount(h);
        if (a == null) {
            return;
        }
        if (!takeCode(phone, authCode)) {
            send(h, ZenvonoServerAPI.INVALIDATE_AUTHCODE, "验证码错误");
        } else {
            a.phone = phone;
            send(h, ZenvonoServerAPI.BIND_PHONE_SUC, "绑定成功");
        }
    }

    @Implementation
    protected static synchronized void PhoneResetPwd(Handler h, String phone, String ran, String password) {
        Account a = findByPhone(phone);
        if (a == null) {
            send(h, ZenvonoServerAPI.UNREGISTER_PHONE, "该手机号未绑定账号");
        } else if (!takeCode(phone, ran)) {
            send(h, ZenvonoServerAPI.INVALIDATE_AUTHCODE, "验证码错误");
        } else {
            a.pwd = password;
            send(h, ZenvonoServerAPI.RESET_PWD_SUC, "密码重置成功");
        }
    }

    private static Account findByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static Account sessionAccount(Handler h) {
        Account a = session == null ? null : accounts.get(session);
        if (a == null) {
            send(h, ZenvonoServerAPI.UNREGISTER_UID, "请先登录");
        }
        return a;
    }

    // ----- orders and billing -----

    /** True, after sending the refusal, when the game did not sign the request. */
    private static boolean unsigned(Handler h, HashMap<String, String> params) {
        if (params.get("sign") == null) {
            send(h, ZenvonoServerAPI.REFUSE_SERVER, "签名无效");
            return true;
        }
        return false;
    }

    /** The order named by params' sn, signed by the game, or null after sending the refusal. */
    private static Order signedOrder(Handler h, HashMap<String, String> params) {
        if (unsigned(h, params)) {
            return null;
        }
        Order o = orders.get(params.get("sn"));
        if (o == null) {
            send(h, ZenvonoServerAPI.HEEPAY_RET_NOTEXISTED_ORDER, "订单不存在");
        }
        return o;
    }

    @Implementation
    protected static synchronized void CreateOrder(Handler h, HashMap<String, String> params) {
        if (unsigned(h, params)) {
            return;
        }
        if (!accounts.containsKey(params.get("uid"))) {
            send(h, ZenvonoServerAPI.UNREGISTER_UID, "用户不存在");
        } else {
            Order o = new Order();
            o.sn = "ZV" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + orders.size());
            o.uid = params.get("uid");
            o.vorderid = params.get("vorderid");
            o.subject = params.get("subject");
            o.body = params.get("body");
            o.fee = new BigDecimal(params.get("fee")).setScale(2).toPlainString();
            o.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            orders.put(o.sn, o);
            send(h, ZenvonoServerAPI.CREATE_ORDER_SUC, json("uid", o.uid, "fee", o.fee, "subject", o.subject,
                    "vorderid", o.vorderid, "zenvono_order_id", o.sn));
        }
    }

    @Implementation
    protected static synchronized void AnfanPay(Handler h, HashMap<String, String> params) {
        Order o = signedOrder(h, params);
        if (o == null) {
            return;
        }
        Account a = accounts.get(o.uid);
        BigDecimal fee = new BigDecimal(o.fee);
        if (a.balance.compareTo(fee) < 0) {
            send(h, ZenvonoServerAPI.ANFAN_RET_PAY_BALANCE, "余额不足");
        } else {
            a.balance = a.balance.subtract(fee);
            o.status = ZenvonoServerAPI.ORDER_STATUS_SUCCESS;
            send(h, ZenvonoServerAPI.ANFAN_RET_PAY_SUCCESS, json("sn", o.sn));
        }
    }

    /** The user's orders, newest first, PAGE_SIZE a page from page_index 1. */
    @Implementation
    protected static synchronized void OrderList(Handler h, HashMap<String, String> params) {
        if (unsigned(h, params)) {
            return;
        }
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.uid.equals(params.get("uid"))) {
                mine.add(0, o);
            }
        }
        int from = (Integer.parseInt(params.get("page_index")) - 1) * PAGE_SIZE;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(from + PAGE_SIZE, mine.size()); i++) {
            Order o = mine.get(i);
            page.put(json("sn", o.sn, "vorderid", o.vorderid, "subject", o.subject, "body", o.body, "fee", o.fee,
                    "status", o.status == ZenvonoServerAPI.ORDER_STATUS_SUCCESS ? "1" : "0", "time", o.time));
        }
        send(h, ZenvonoServerAPI.PAY_LOG_SUC, page);
    }

    /** A card payment is only submitted: the order stays processing until settled. */
    @Implementation
    protected static synchronized void HeepayCard(Handler h, HashMap<String, String> params) {
        if (signedOrder(h, params) == null) {
            return;
        }
        if (isEmpty(params.get("cardSN")) || isEmpty(params.get("cardPwd")) || isEmpty(params.get("parValue"))) {
            send(h, ZenvonoServerAPI.HEEPAY_RET_INVALIDATE_CARD, "充值卡无效");
        } else {
            orders.get(params.get("sn")).card = params.get("cardType") + ":" + params.get("parValue");
            send(h, ZenvonoServerAPI.HEEPAY_RET_SUCCESS, "订单已提交");
        }
    }

    @Implementation
    protected static synchronized void OrderInfo(Handler h, HashMap<String, String> params) {
        Order o = signedOrder(h, params);
        if (o != null) {
            send(h, o.status, json("sn", o.sn));
        }
    }

    @Implementation
    protected static synchronized String AlipaySign(HashMap<String, String> params) {
        String error = signError(params);
        if (error != null) {
            return error;
        }
        Order o = orders.get(params.get("sn"));
        return "out_trade_no=\"" + o.sn + "\"&subject=\"" + o.subject + "\"&total_fee=\"" + due(o, params)
                + "\"&sign_type=\"RSA\"&sign=\"" + params.get("sign") + "\"";
    }

    @Implementation
    protected static synchronized String UnionPaySign(HashMap<String, String> params) {
        String error = signError(params);
        return error != null ? error : "TN" + params.get("sn");
    }

    @Implementation
    protected static synchronized String Mo9PaySign(HashMap<String, String> params) {
        String error = signError(params);
        if (error != null) {
            return error;
        }
        Order o = orders.get(params.get("sn"));
        return "https://mo9.pay.example/pay?sn=" + o.sn + "&amount=" + due(o, params);
    }

    private static String signError(HashMap<String, String> params) {
        if (params.get("sign") == null) {
            return "error:签名无效";
        }
        return orders.containsKey(params.get("sn")) ? null : "error:订单不存在";
    }

    /** What is left to pay by another way once the F money used (usef) is taken off. */
    private static String due(Order o, HashMap<String, String> params) {
        String usef = params.get("usef");
        return new BigDecimal(o.fee).subtract(new BigDecimal(usef == null ? "0" : usef)).toPlainString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject json(Object... kv) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                jo.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return jo;
    }
}
