/*
 * Tests the account centre from end to end. Each test seeds an account through the test base and
 * ShadowZenvonoServerAPI, logs in and opens AFManager from the float ball's centre item. It then
 * taps through to a child screen (phone binding, password change, pay records, account switch) and
 * checks the screen text and the state left in ZenvoNoPaySDK, UserDao and the server shadow. Local
 * input checks show their toast at once and are asserted directly, while anything that waits on a
 * server answer is awaited. Child screens that finish pass their result back to AFManager through
 * returnResult, so its result handling runs before the checks.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvono.pay.activity.AFBoundPhone;
import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.activity.AFManager;
import com.zenvono.pay.activity.AFPayRecord;
import com.zenvono.pay.activity.AFUpdatePWD;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.shadows.ShadowZenvonoServerAPI;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from the game activity held by SdkTestBase and records SDK callbacks into its
 * callbacks list.
 */
public class AccountCentreTest extends SdkTestBase {

    /** Logs in and opens the account centre from the float ball's menu, as the player does. */
    private AFManager openManager(String name, String pwd) {
        // The login must come first: FloatBallTest shows that the centre item opens nothing and
        // only toasts when nobody is logged in.
        logIn(name, pwd);
        return openManager();
    }

    private AFManager openManager() {
        // Adding the ball is what creates the FloatBallMgr instance returned below; the centre
        // item is clicked directly, without opening the menu first.
        ZenvoNoPaySDK.addFloatBall(game, ScreenOrientation.portrait);
        FloatBallMgr.getInstance().mLLCenter.performClick();
        return started(game);
    }

    @Test
    public void managerShowsAccountServerBalanceAndUnboundPhone() {
        account("player@mail.example", "secret1");
        // The credit comes before login, so the login answer already carries 12.50 into the SDK's
        // user info.
        ShadowZenvonoServerAPI.credit("player@mail.example", "12.50");
        logIn("player@mail.example", "secret1");
        assertEquals("12.50", ZenvoNoPaySDK.getInstance().getUserInfo().getFmoney());
        // This second credit comes after login, so 20.00 (12.50 + 7.50) can only appear once
        // AFManager asks the server for the balance again.
        ShadowZenvonoServerAPI.credit("player@mail.example", "7.50");
        AFManager manager = openManager();
        assertEquals("player@mail.example", text(manager, "anfan_manager_username"));
        // An account registered by e-mail has no phone, so the phone row shows the unbound text.
        assertEquals("未绑定", text(manager, "anfan_manager_phone_num"));
        // The balance refresh is a server round trip, so it is awaited; the next check shows the
        // refresh also writes the new amount back into the SDK's user info.
        await(() -> "20.00".equals(text(manager, "anfan_manager_gold_num")));
        assertEquals("20.00", ZenvoNoPaySDK.getInstance().getUserInfo().getFmoney());
    }

    @Test
    public void boundPhoneIsShownMasked() {
        // Phone registration makes an account named after the number, with a password the server
        // creates; the test reads it back from the shadow to log in.
        ZenvonoServerAPI.PhoneRegister(new Handler(Looper.getMainLooper()), "13812345678");
        AFManager manager = openManager("13812345678", ShadowZenvonoServerAPI.password("13812345678"));
        // The middle four digits are masked, so 13812345678 shows as 138****5678, and a bound row
        // has no click listener, so it can't start a second binding.
        assertEquals("138****5678", text(manager, "anfan_manager_phone_num"));
        assertFalse(view(manager, "anfan_manager_phone_num").hasOnClickListeners());
    }

    @Test
    public void phoneIsBoundWithTheSmsCode() {
        account("player@mail.example", "secret1");
        AFManager manager = openManager("player@mail.example", "secret1");
        click(manager, "anfan_manager_phone_num");
        AFBoundPhone bound = started(manager);
        // A six-digit number is refused locally with a toast, before any server call, so no await
        // is needed.
        type(bound, "anfan_bound_phone_phone", "138123");
        click(bound, "anfan_bound_phone_button1");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(bound, "anfan_bound_phone_phone", "13812345678");
        click(bound, "anfan_bound_phone_button1");
        // The code request does reach the server, so its toast is awaited.
        await(() -> "您的手机将在3分钟内收到短信通知".equals(ShadowToast.getTextOfLatestToast()));
        // Binding with the code field still empty is refused locally.
        click(bound, "anfan_bound_phone_boundbtn");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // lastCode returns the code the server shadow issued for this number, which is the only
        // code the bind accepts.
        type(bound, "anfan_bound_phone_code", ShadowZenvonoServerAPI.lastCode("13812345678"));
        click(bound, "anfan_bound_phone_boundbtn");
        await(bound::isFinishing);
        // AFManager only updates the phone row once AFBoundPhone's result is handed back to it.
        returnResult(manager, bound);
        assertEquals("138****5678", text(manager, "anfan_manager_phone_num"));
    }

    @Test
    public void passwordChangeIsCheckedThenChangesServerAndRememberedPassword() {
        account("player@mail.example", "secret1");
        AFManager manager = openManager("player@mail.example", "secret1");
        click(manager, "anfan_manager_uppass");
        AFUpdatePWD update = started(manager);
        // Each of the first three attempts breaks one local rule (repeat mismatch, length under 6,
        // new equal to old) and gets its toast at once.
        changePassword(update, "secret1", "newpass1", "newpass2");
        assertEquals("两次新密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        changePassword(update, "secret1", "short", "short");
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        changePassword(update, "secret1", "secret1", "secret1");
        assertEquals("新密码不能与原密码一致，请重新输入", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes every local rule and is refused only by the server, so the
        // toast is awaited and the screen must stay open.
        changePassword(update, "notmine1", "newpass1", "newpass1");
        await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(update.isFinishing());

        changePassword(update, "secret1", "newpass1", "newpass1");
        await(update::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // A successful change updates both the server password and the one UserDao remembers for
        // the next login.
        assertEquals("newpass1", ShadowZenvonoServerAPI.password("player@mail.example"));
        assertEquals("newpass1", UserDao.getInstance(game).getCurrentUser().password);
    }

    /**
     * All three fields are retyped on every call, so text from one attempt never carries into the
     * next.
     */
    private static void changePassword(AFUpdatePWD update, String old, String new1, String new2) {
        type(update, "anfan_uppassa_old", old);
        type(update, "anfan_uppassa_new_1", new1);
        type(update, "anfan_uppassa_new_2", new2);
        click(update, "anfan_uppass_updatebtn");
    }

    @Test
    public void payRecordsComeTwentyAPageWithTheirStatus() {
        account("player@mail.example", "secret1");
        // Orders are created straight through ZenvonoServerAPI; the Handler collects each answer's
        // order id, and the regex keeps only the zenvono_order_id value from the JSON text in the
        // data string.
        List<String> sns = new ArrayList<>();
        Handler server = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                sns.add(msg.getData().getString("data").replaceAll(".*\"zenvono_order_id\":\"(\\w+)\".*", "$1"));
            }
        };
        // 25 orders fill two pages: 20 records on the first load and 5 on the second.
        for (int i = 1; i <= 25; i++) {
            HashMap<String, String> order = new HashMap<>();
            order.put("uid", "player@mail.example");
            order.put("vorderid", "g" + i);
            order.put("subject", "钻石" + i);
            order.put("fee", "6");
            order.put("sign", "signed");
            ZenvonoServerAPI.CreateOrder(server, order);
        }
        await(() -> sns.size() == 25);
        // Only the last order created, g25, is settled as paid; the other 24 stay in progress.
        ShadowZenvonoServerAPI.settleOrder(sns.get(24), true);
        AFManager manager = openManager("player@mail.example", "secret1");
        click(manager, "anfan_manager_game_record");
        AFPayRecord records = started(manager);
        XListView list = (XListView) ((ViewGroup) view(records, "anfan_container")).getChildAt(0);
        // The adapter counts one row more than the records loaded: 20 + 1 = 21 here and 25 + 1 =
        // 26 after the second page.
        await(() -> list.getAdapter().getCount() == 21);
        assertEquals(XListView.XListViewFooter.STATE_NORMAL, list.getFooterView().getState());
        // Position 0 holds 钻石25, the last order created, so records come newest first; that is why
        // the settled order is on top and position 24 is 钻石1.
        assertEquals("商品名称: 钻石25", row(records, list, 0, "anfan_record_name"));
        assertEquals("支付状态:支付成功", row(records, list, 0, "anfan_record_status"));
        assertEquals("支付状态:支付中", row(records, list, 1, "anfan_record_status"));

        // Clicking the footer loads the next page, and with only 5 records left the footer
        // switches to its no-more state.
        list.getFooterView().performClick();
        await(() -> list.getAdapter().getCount() == 26);
        assertEquals(XListView.XListViewFooter.STATE_NO_MORE, list.getFooterView().getState());
        assertEquals("商品名称: 钻石1", row(records, list, 24, "anfan_record_name"));
    }

    /**
     * Builds a fresh row view for the adapter position and reads one TextView from it by resource
     * name, so rows that are not on screen can be read too.
     */
    private static String row(AFPayRecord records, XListView list, int position, String field) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list)
                .findViewById(AFResourceUtil.getId(records, field))).getText().toString();
    }

    @Test
    public void switchAccountLogsOutAndOpensTheLoginForm() {
        account("player@mail.example", "secret1");
        AFManager manager = openManager("player@mail.example", "secret1");
        // The switch asks for confirmation, and the confirm text is on the negative button, so
        // that button is the one pressed.
        click(manager, "anfan_manager_change");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(manager::isFinishing);
        // The logout entry follows the login entry in the same callbacks list.
        assertEquals("[login player@mail.example, logout]", callbacks.toString());
        // Switching clears the remembered user and logs out, yet the AFLogin it starts still shows
        // the last account name filled in.
        assertNull(UserDao.getInstance(game).getCurrentUser());
        assertFalse(ZenvoNoPaySDK.getInstance().isLogin());
        AFLogin login = started(manager);
        assertEquals("player@mail.example", text(login, "anfan_login_name"));
    }

    @Test
    public void logoutLeavesAnEmptyUser() {
        account("player@mail.example", "secret1");
        logIn("player@mail.example", "secret1");
        // After logout, getUserInfo still returns an object, but its uid is empty.
        ZenvoNoPaySDK.anfanLogout(game);
        assertFalse(ZenvoNoPaySDK.getInstance().isLogin());
        assertEquals("", ZenvoNoPaySDK.getInstance().getUserInfo().getUid());
        // The check only needs the callbacks list to end with the account name.
        assertTrue(callbacks.toString().endsWith("player@mail.example]"));
    }
}
