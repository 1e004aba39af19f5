/*
 * Tests the pay flow started by ZenvoNoPaySDK.anFanPay and its web variant AFPayTypeWeb. The cases
 * cover the order summary and pay-type list, F money with enough and with too little balance,
 * Alipay and UnionPay results switched by setPaid, phone and game card submission followed by
 * polling of the order, the mo9 and manual recharge pages, and cancelling. openPay seeds a player
 * with a balance, logs in and waits for the order id, which sn then reads back from the screen's
 * intent for the callback and server checks. Polling of a pending card order is observed through
 * ZenvoNoPaySDK.list and the screen's log tag.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.unionpay.uppay.PayActivity;
import com.zenvono.pay.activity.AFPayByGameCard;
import com.zenvono.pay.activity.AFPayByM9;
import com.zenvono.pay.activity.AFPayByPhoneCard;
import com.zenvono.pay.activity.AFPayByRenGong;
import com.zenvono.pay.activity.AFPayType;
import com.zenvono.pay.activity.AFPayTypeWeb;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.shadows.ShadowZenvonoServerAPI;
import com.zenvono.pay.utils.AFResourceUtil;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends SdkTestBase {
    private static final String PLAYER = "player@mail.example";

    /**
     * Clears the libraries' paid flags after each test so that a paid result set in one test can't
     * carry into the next.
     */
    @After
    public void unpaid() {
        AliPay.setPaid(false);
        PayActivity.setPaid(false);
    }

    /** A logged-in player with that F money opens the pay screen for 6 yuan; the order is created. */
    private AFPayType openPay(String balance) {
        account(PLAYER, "secret1");
        ShadowZenvonoServerAPI.credit(PLAYER, balance);
        logIn(PLAYER, "secret1");
        ZenvoNoPaySDK.anFanPay(game, new OrderInfo("g-1", "钻石", "一袋钻石", "6.00"), "http://localhost/notify");
        AFPayType pay = started(game);
        // The generated id appears in the intent's OrderInfo only once the order is created, so
        // the test waits for it before returning.
        await(() -> sn(pay) != null);
        return pay;
    }

    /**
     * Works for both AFPayType and AFPayTypeWeb, since both carry an OrderInfo under the same
     * extra.
     */
    private static String sn(android.app.Activity pay) {
        return ((OrderInfo) pay.getIntent().getParcelableExtra(AFPayType.ORDERINFO)).getGenerateOrderId();
    }

    /** Taps the pay type of that index (0 Alipay ... 6 manual) in the list below its header. */
    private static void choose(AFPayType pay, int index) {
        ListView list = (ListView) view(pay, "lv_pay_type");
        // Row 0 is the header, so pay type i sits at list position i + 1, and the same value is
        // passed as the id.
        list.performItemClick(null, index + 1, index + 1);
    }

    private static String payTypeTitle(AFPayType pay, int index) {
        ListView list = (ListView) view(pay, "lv_pay_type");
        // Builds the view for that row at position i + 1 and reads its title.
        View row = list.getAdapter().getView(index + 1, null, list);
        return ((TextView) row.findViewById(AFResourceUtil.getId(pay, "tv_pay_title"))).getText().toString();
    }

    @Test
    public void payScreenShowsOrderAccountAndSevenPayTypes() {
        AFPayType pay = openPay("3.50");
        assertTrue(sn(pay).startsWith("ZV"));
        assertEquals("商品名称：钻石", text(pay, "anfan_pay_type_productname"));
        assertEquals("支付金额：6.00元", text(pay, "anfan_pay_type_moneys"));
        assertEquals("当前账号：" + PLAYER, text(pay, "anfan_pay_type_username"));
        assertEquals("F币余额：3.50", text(pay, "anfan_pay_type_moneyr"));
        ListView list = (ListView) view(pay, "lv_pay_type");
        // Seven pay types plus two extra adapter rows: 7 + 2 = 9.
        assertEquals(7 + 2, list.getAdapter().getCount());
        String[] titles = { "支付宝", "银联", "手机充值卡", "游戏点卡", "mo9先玩后付", "F币", "人工充值" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], payTypeTitle(pay, i));
        }
    }

    @Test
    public void fMoneyPaysWhenTheBalanceIsEnough() {
        AFPayType pay = openPay("10");
        choose(pay, 5);
        await(pay::isFinishing);
        assertEquals("[login " + PLAYER + ", paid " + sn(pay) + "]", callbacks.toString());
        // 10 less 6.00 leaves 4.00, both in the SDK's user info and on the server.
        assertEquals("4.00", ZenvoNoPaySDK.getInstance().getUserInfo().getFmoney());
        assertEquals("4.00", ShadowZenvonoServerAPI.balance(PLAYER));
    }

    @Test
    public void tooLittleFMoneyShowsTheDialogWhoseButtonTakesTheRowOut() {
        AFPayType pay = openPay("2");
        choose(pay, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A balance of 2 against a 6.00 price gives a 4.00 shortfall in the dialog.
        assertEquals("4.00", text(dialog, "pop_fpay_fsum"));
        click(dialog, "pop_fpay_btn");
        assertFalse(dialog.isShowing());
        ListView list = (ListView) view(pay, "lv_pay_type");
        // The dialog's button removes the F money row, leaving 6 + 2 rows, so index 5 becomes
        // manual recharge and starts AFPayByRenGong; the balance stays at 2.00.
        assertEquals(6 + 2, list.getAdapter().getCount());
        assertEquals("人工充值", payTypeTitle(pay, 5));
        choose(pay, 5);
        assertEquals(AFPayByRenGong.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2.00", ShadowZenvonoServerAPI.balance(PLAYER));
    }

    @Test
    public void alipayIsUnpaidUnlessTheUserPays() {
        AFPayType pay = openPay("0");
        choose(pay, 0);
        // While unpaid, AliPay's result gives a failure toast and the screen stays open for
        // another try.
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        AliPay.setPaid(true);
        choose(pay, 0);
        await(pay::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(callbacks.contains("paid " + sn(pay)));
    }

    @Test
    public void unionPayReturnsItsPayResult() {
        AFPayType pay = openPay("0");
        choose(pay, 1);
        PayActivity union = started(pay);
        // UnionPay answers through the result of PayActivity; unpaid, it toasts failure and the
        // screen stays open.
        returnResult(pay, union);
        assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        PayActivity.setPaid(true);
        choose(pay, 1);
        returnResult(pay, started(pay));
        assertTrue(pay.isFinishing());
        assertTrue(callbacks.contains("paid " + sn(pay)));
    }

    @Test
    public void phoneCardIsSubmittedAndPolledUntilTheOrderIsSettled() {
        AFPayType pay = openPay("0");
        choose(pay, 2);
        AFPayByPhoneCard card = started(pay);
        click(card, "anfan_recharge_shouji_paybtn");
        assertEquals("卡号和密码不能为空", ShadowToast.getTextOfLatestToast());
        AdapterView<?> amounts = (AdapterView<?>) view(card, "anfan_recharge_shouji__gv");
        // Choosing amount 2 selects it and clears the default at 0.
        amounts.performItemClick(amounts.getChildAt(2), 2, 2);
        assertTrue(amounts.getChildAt(2).findViewById(AFResourceUtil.getId(card, "anfan_recharge_item_iv")).isSelected());
        assertFalse(amounts.getChildAt(0).findViewById(AFResourceUtil.getId(card, "anfan_recharge_item_iv")).isSelected());
        ((Spinner) view(card, "anfan_recharge_shouji_spinner")).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the carrier spinner rebuilds the amounts and moves the selection back to item
        // 0.
        assertTrue(amounts.getChildAt(0).findViewById(AFResourceUtil.getId(card, "anfan_recharge_item_iv")).isSelected());
        type(card, "anfan_recharge_shouji_num", "12345678901234567");
        type(card, "anfan_recharge_shouji_pass", "card-secret");
        // With number and password filled in, the card screen submits the card and finishes.
        click(card, "anfan_recharge_shouji_paybtn");
        await(card::isFinishing);
        // The server shadow records the card details it received for this order.
        assertEquals("14:10", ShadowZenvonoServerAPI.card(sn(pay)));
        returnResult(pay, card);

        // Back on AFPayType the card order is pending: the log shows the in-progress message and
        // ZenvoNoPaySDK.list holds one entry. Settling the order as paid ends the poll with a
        // success toast and empties the list.
        await(() -> ShadowLog.getLogsForTag("AFPayType").stream().anyMatch(l -> l.msg.equals("订单处理中,请稍候")));
        assertEquals(1, ZenvoNoPaySDK.list.size());
        ShadowZenvonoServerAPI.settleOrder(sn(pay), true);
        await(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ZenvoNoPaySDK.list.isEmpty());

        // a second card after the polling stopped is polled too
        choose(pay, 3);
        AFPayByGameCard again = started(pay);
        type(again, "anfan_recharge_dianka_num", "JW0001");
        type(again, "anfan_recharge_dianka_pass", "card-secret");
        click(again, "anfan_recharge_dianka_btn");
        await(again::isFinishing);
        returnResult(pay, again);
        // The new card order goes back on the list and is taken off again without the test
        // settling it.
        assertEquals(1, ZenvoNoPaySDK.list.size());
        await(ZenvoNoPaySDK.list::isEmpty);
    }

    @Test
    public void gameCardOfAnotherTypeIsSubmittedAndItsFailureReported() {
        AFPayType pay = openPay("0");
        choose(pay, 3);
        AFPayByGameCard card = started(pay);
        ((Spinner) view(card, "anfan_recharge_dianka_spinner")).setSelection(2);
        // Spinner position 2 is a card type with three amounts, and the grid is rebuilt, so its
        // count is awaited.
        await(() -> ((AdapterView<?>) view(card, "anfan_recharge_dianka__gv")).getCount() == 3);
        // Clearing the number gives the empty-field toast at once.
        type(card, "anfan_recharge_dianka_num", "");
        click(card, "anfan_recharge_dianka_btn");
        assertEquals("卡号和密码不能为空!", ShadowToast.getTextOfLatestToast());
        type(card, "anfan_recharge_dianka_num", "WY0001");
        type(card, "anfan_recharge_dianka_pass", "card-secret");
        click(card, "anfan_recharge_dianka_btn");
        await(card::isFinishing);
        // The order is settled as failed before the card's result is returned, so the polling that
        // follows reports failure.
        ShadowZenvonoServerAPI.settleOrder(sn(pay), false);
        returnResult(pay, card);
        await(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mo9OpensItsPageAndManualRechargeDials() throws Exception {
        AFPayType pay = openPay("0");
        choose(pay, 4);
        AFPayByM9 mo9 = started(pay);
        // The mo9 page URL carries the order id and the 6.00 amount.
        assertEquals("https://mo9.pay.example/pay?sn=" + sn(pay) + "&amount=6.00",
                shadowOf((WebView) view(mo9, "webView")).getLastLoadedUrl());

        choose(pay, 6);
        AFPayByRenGong manual = started(pay);
        WebView page = (WebView) view(manual, "webView");
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/about/paycustom.html"));
        // The manual page's script interface, registered as myjavascript, is called by reflection
        // the way the page's script would, and setAccessible lets the call work even when the
        // interface class is not public.
        Object js = shadowOf(page).getJavascriptInterface("myjavascript");
        Method call = js.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(js, "4008000000");
        Intent dial = shadowOf(manual).getNextStartedActivity();
        // Calling the number starts an ACTION_CALL intent with a tel: URI for the digits passed
        // in.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:4008000000", dial.getDataString());
    }

    @Test
    public void leavingThePayScreenCancels() {
        AFPayType pay = openPay("0");
        // Backing out finishes the pay screen and reports a pay cancel callback.
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
        assertTrue(callbacks.toString().endsWith("pay cancel]"));
    }

    /** A logged-in player with 10 F money opens the web pay screen for 6 yuan; its pay page loads. */
    private ActivityController<AFPayTypeWeb> openWebPay() {
        account(PLAYER, "secret1");
        ShadowZenvonoServerAPI.credit(PLAYER, "10");
        logIn(PLAYER, "secret1");
        Intent intent = new Intent(game, AFPayTypeWeb.class)
                .putExtra(AFPayTypeWeb.ORDERINFO, new OrderInfo("g-2", "钻石", "一袋钻石", "6.00"))
                .putExtra("notifyUrl", "http://localhost/notify");
        // AFPayTypeWeb is built straight from an intent, not through anFanPay, and the controller
        // is returned so that a test can drive the screen's lifecycle.
        ActivityController<AFPayTypeWeb> screen = Robolectric.buildActivity(AFPayTypeWeb.class, intent).setup();
        // The page loads only once the order exists, so a loaded URL means the screen is ready.
        await(() -> shadowOf((WebView) view(screen.get(), "webView")).getLastLoadedUrl() != null);
        return screen;
    }

    /** The page's script picks that pay channel. */
    private static void payChannel(AFPayTypeWeb web, int channel) throws Exception {
        // Calls pay(int) on the PaySDK script interface, as the page's script would.
        Object js = shadowOf((WebView) view(web, "webView")).getJavascriptInterface("PaySDK");
        Method pay = js.getClass().getMethod("pay", int.class);
        pay.setAccessible(true);
        pay.invoke(js, channel);
    }

    @Test
    public void webPayScreenLoadsThePayPageAndDispatchesItsChannels() throws Exception {
        AFPayTypeWeb web = openWebPay().get();
        assertEquals("https://api.paygate.example/pay?sn=" + sn(web), shadowOf((WebView) view(web, "webView")).getLastLoadedUrl());
        // Channels are single bits: 1 << 3 = 8 opens the phone card screen, 1 << 2 = 4 starts mo9
        // after a wait, 1 goes to Alipay and fails while unpaid, and 1 << 5 = 32 pays with F
        // money, taking 6.00 from 10.
        payChannel(web, 1 << 3);
        assertEquals(AFPayByPhoneCard.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        payChannel(web, 1 << 2);
        await(() -> shadowOf(web).peekNextStartedActivity() != null);
        assertEquals(AFPayByM9.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        payChannel(web, 1);
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        payChannel(web, 1 << 5);
        await(web::isFinishing);
        assertTrue(callbacks.contains("paid " + sn(web)));
        assertEquals("4.00", ShadowZenvonoServerAPI.balance(PLAYER));
    }

    @Test
    public void webPayScreenThatIsGonePollsItsCardOrderNoMore() throws Exception {
        ActivityController<AFPayTypeWeb> screen = openWebPay();
        AFPayTypeWeb web = screen.get();
        payChannel(web, 1 << 3);
        // Feeding the card screen's result back makes AFPayTypeWeb begin polling the order, which
        // shows in its log.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), 100, null);
        await(() -> ShadowLog.getLogsForTag("AFPayTypeWeb").stream().anyMatch(l -> l.msg.contains("订单处理中")));
        // The screen is destroyed before the order is settled, so its entry stays on
        // ZenvoNoPaySDK.list.
        screen.pause().stop().destroy();
        ShadowZenvonoServerAPI.settleOrder(sn(web), true);
        // Thread.sleep waits in real time, and the main looper is then idled so that anything
        // posted meanwhile runs before the check.
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ZenvoNoPaySDK.list.size());
    }
}
