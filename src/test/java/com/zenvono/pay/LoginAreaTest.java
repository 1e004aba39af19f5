/*
 * Covers every way into an account other than a plain typed login: the remembered user, the
 * unchecked remember box, an account offered by a helper app through UserQuery's content provider,
 * e-mail and phone registration, password reset by SMS code, and the agreement, QQ and Weibo
 * pages. Each test opens AFLogin through the test base, acts on it or on a screen it starts, and
 * then checks the callbacks list, UserDao and the toasts. Local input checks are asserted at once
 * and server answers are awaited. A screen that finishes hands its result back to AFLogin through
 * returnResult, and only then is AFLogin's own finish awaited.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.activity.AFLoginByQQ;
import com.zenvono.pay.activity.AFLoginByWeiBo;
import com.zenvono.pay.activity.AFMissPass;
import com.zenvono.pay.activity.AFProtocolActivity;
import com.zenvono.pay.activity.AFRegister;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.shadows.HelperAccountProvider;
import com.zenvono.pay.shadows.ShadowZenvonoServerAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginAreaTest extends SdkTestBase {

    @Test
    public void rememberedUserIsLoggedInAgainWithoutTheForm() {
        account("player@mail.example", "secret1");
        logIn("player@mail.example", "secret1");
        // After one login the user is remembered, so reopening AFLogin logs in without the form:
        // the name field is never found, and a second login entry is added.
        AFLogin again = openLogin();
        assertNull(view(again, "anfan_login_name"));
        await(again::isFinishing);
        assertEquals("[login player@mail.example, login player@mail.example]", callbacks.toString());
    }

    @Test
    public void uncheckedRememberShowsTheFormPrefilled() {
        account("player@mail.example", "secret1");
        AFLogin login = openLogin();
        ((CheckBox) view(login, "anfan_login_status")).setChecked(false);
        // With remember unchecked, the next AFLogin shows the form with name and password filled
        // in but does not log in by itself, so the first login stays the only callback.
        submit(login, "player@mail.example", "secret1");
        await(login::isFinishing);

        AFLogin again = openLogin();
        assertEquals("player@mail.example", text(again, "anfan_login_name"));
        assertEquals("secret1", text(again, "anfan_login_pass"));
        assertFalse(((CheckBox) view(again, "anfan_login_status")).isChecked());
        assertEquals(1, callbacks.size());
    }

    @Test
    public void helperAppAccountIsOfferedAndLogsIn() {
        account("helper@mail.example", "helperpw");
        // The helper provider is registered under UserQuery.AUTOHORITY, the authority UserQuery
        // reads; an account signed in there makes AFLogin offer it in a dialog.
        HelperAccountProvider helper = Robolectric.setupContentProvider(HelperAccountProvider.class, UserQuery.AUTOHORITY);
        helper.signIn("helper@mail.example", "helperpw");
        AFLogin login = openLogin();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // Accepting the offer logs the helper account in and stores its password in UserDao as the
        // remembered one.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(login::isFinishing);
        assertEquals("[login helper@mail.example]", callbacks.toString());
        assertEquals("helperpw", UserDao.getInstance(game).getCurrentUser().password);
    }

    @Test
    public void declinedHelperAccountShowsTheFormAndPasswordUpdateNeedsTheSameName() {
        HelperAccountProvider helper = Robolectric.setupContentProvider(HelperAccountProvider.class, UserQuery.AUTOHORITY);
        helper.signIn("helper@mail.example", "helperpw");
        AFLogin login = openLogin();
        // Declining shows the form, which appears only after the dialog closes, so the name field
        // is awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> view(login, "anfan_login_name") != null);

        // updatePwd changes the helper's stored password only when the name matches the signed-in
        // account; another name returns false and leaves helperpw in place.
        assertFalse(UserQuery.updatePwd(game, "other@mail.example", "newpass1"));
        assertEquals("helperpw", UserQuery.getUserInfo(game)[1]);
        assertTrue(UserQuery.updatePwd(game, "helper@mail.example", "newpass1"));
        // getUserInfo returns the name at index 0 and the password at index 1.
        assertEquals("helper@mail.example", UserQuery.getUserInfo(game)[0]);
        assertEquals("newpass1", UserQuery.getUserInfo(game)[1]);
    }

    @Test
    public void emailRegistrationRefusesBadInputThenLogsTheNewAccountIn() {
        account("taken@mail.example", "secret1");
        AFLogin login = openLogin();
        click(login, "anfan_login_regist");
        AFRegister register = started(login);
        // The phone/e-mail toggle brings up the e-mail form.
        click(register, "anfan_regist_phone_email");
        assertTrue(view(register, "anfan_regist_email_email").isShown());
        // The local checks come one at a time: empty fields, an address that fails the e-mail
        // check, then a 5-character password; each is refused with a toast at once.
        click(register, "anfan_regist_email_regisbtn");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        type(register, "anfan_regist_email_email", "not-an-address");
        type(register, "anfan_regist_email_pass", "secret1");
        click(register, "anfan_regist_email_regisbtn");
        assertEquals("不合法的邮箱地址", ShadowToast.getTextOfLatestToast());
        type(register, "anfan_regist_email_email", "new@mail.example");
        type(register, "anfan_regist_email_pass", "12345");
        click(register, "anfan_regist_email_regisbtn");
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        // A taken name passes every local check, so the server's refusal is awaited and the screen
        // stays open.
        type(register, "anfan_regist_email_email", "taken@mail.example");
        type(register, "anfan_regist_email_pass", "secret1");
        click(register, "anfan_regist_email_regisbtn");
        await(() -> "用户名已经存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());

        // Only the address is retyped; the password field still holds secret1 from the previous
        // attempt.
        type(register, "anfan_regist_email_email", "new@mail.example");
        click(register, "anfan_regist_email_regisbtn");
        await(register::isFinishing);
        // AFLogin logs the new account in from AFRegister's result and finishes, which gives
        // exactly one login callback.
        returnResult(login, register);
        await(login::isFinishing);
        assertEquals("[login new@mail.example]", callbacks.toString());
    }

    @Test
    public void phoneRegistrationGetsAnAccountFromTheServerAndLogsIn() {
        AFLogin login = openLogin();
        click(login, "anfan_login_regist");
        AFRegister register = started(login);
        // Ten digits fail the phone check before any server call.
        type(register, "anfan_regist_phone_phone", "1381234567");
        click(register, "anfan_regist_phone_regisbtn");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(register, "anfan_regist_phone_phone", "13812345678");
        click(register, "anfan_regist_phone_regisbtn");
        // Phone registration has no password field: the server creates the password, and the same
        // value ends up in UserDao.
        await(register::isFinishing);
        returnResult(login, register);
        await(login::isFinishing);
        assertEquals("[login 13812345678]", callbacks.toString());
        assertEquals(ShadowZenvonoServerAPI.password("13812345678"),
                UserDao.getInstance(game).getCurrentUser().password);
    }

    @Test
    public void forgottenPasswordIsResetWithThePhoneCodeFromTheFailureDialog() {
        // The phone account must exist first, so that the wrong password fails the login and the
        // reset has an account to find.
        ZenvonoServerAPI.PhoneRegister(new android.os.Handler(android.os.Looper.getMainLooper()), "13812345678");
        AFLogin login = openLogin();
        submit(login, "13812345678", "forgotten");
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The find link in the failure dialog opens AFMissPass from AFLogin.
        click(ShadowDialog.getLatestDialog(), "loginfail_find");
        AFMissPass miss = started(login);

        type(miss, "anfan_findpass_phone", "13812345678");
        click(miss, "anfan_btn_getcode");
        // Waits until the server shadow holds a code for this number, which shows the code request
        // went through.
        await(() -> ShadowZenvonoServerAPI.lastCode("13812345678") != null);
        // The server refuses a wrong code, so that toast is awaited, while the right code resets
        // the password and closes the screen.
        type(miss, "anfan_findpass_code", "000000");
        type(miss, "anfan_findpass_pwd", "brandnew1");
        click(miss, "anfan_findpass_findbtn");
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(miss, "anfan_findpass_code", ShadowZenvonoServerAPI.lastCode("13812345678"));
        click(miss, "anfan_findpass_findbtn");
        await(miss::isFinishing);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

        // The name is still in AFLogin from the failed attempt, so only the new password is typed.
        type(login, "anfan_login_pass", "brandnew1");
        click(login, "anfan_login_loginbtn");
        await(login::isFinishing);
        assertEquals("[login 13812345678]", callbacks.toString());
    }

    @Test
    public void passwordResetOfAnUnknownPhoneShowsTheServerText() {
        AFLogin login = openLogin();
        click(login, "anfan_login_misspass");
        AFMissPass miss = started(login);
        type(miss, "anfan_findpass_phone", "13900000000");
        click(miss, "anfan_btn_getcode");
        // An unbound number still gets a code, but the reset that uses it is refused with the
        // server's own text and the screen stays open.
        await(() -> ShadowZenvonoServerAPI.lastCode("13900000000") != null);
        type(miss, "anfan_findpass_code", ShadowZenvonoServerAPI.lastCode("13900000000"));
        type(miss, "anfan_findpass_pwd", "brandnew1");
        click(miss, "anfan_findpass_findbtn");
        await(() -> "该手机号未绑定账号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(miss.isFinishing());
    }

    @Test
    public void agreementAndQqAndWeiboPagesOpenAndLoad() {
        AFLogin login = openLogin();
        click(login, "anfan_protocol");
        AFProtocolActivity protocol = started(login);
        assertTrue(loadedUrl(view(protocol, "anfan_protocol_wv")).endsWith("/about/notice.html"));
        click(login, "anfan_login_by_qq");
        AFLoginByQQ qq = started(login);
        // The QQ and Weibo screens hide the title bar and load each provider's OAuth authorize
        // URL.
        assertEquals(View.GONE, view(qq, "anfan_title").getVisibility());
        assertTrue(loadedUrl(view(qq, "webView")).startsWith("https://graph.qq.com/oauth2.0/authorize"));
        click(login, "anfan_login_by_weibo");
        AFLoginByWeiBo weibo = started(login);
        assertEquals(View.GONE, view(weibo, "anfan_title").getVisibility());
        assertTrue(loadedUrl(view(weibo, "webView")).startsWith("https://api.weibo.com/oauth2/authorize"));
    }

    @Test
    public void codeRequestsAreRefusedForABadNumberAndAfterThreeInTenMinutes() {
        AFLogin login = openLogin();
        click(login, "anfan_login_misspass");
        AFMissPass miss = started(login);
        // 23812345678 is refused as an illegal number.
        type(miss, "anfan_findpass_phone", "23812345678");
        click(miss, "anfan_btn_getcode");
        await(() -> "不合法的手机号".equals(ShadowToast.getTextOfLatestToast()));
        type(miss, "anfan_findpass_phone", "13812345678");
        // Four requests are made in a row; the first three may show the same text, so each one is
        // awaited by the toast count rising rather than by the text.
        for (int i = 1; i <= 4; i++) {
            // The count is taken before the click so the wait detects this click's toast and not
            // an earlier one.
            int shown = ShadowToast.shownToastCount();
            click(miss, "anfan_btn_getcode");
            await(() -> ShadowToast.shownToastCount() > shown);
        }
        // The fourth request within ten minutes gets the limit toast.
        assertEquals("10分钟内不能超过三次", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the last URL loaded into the WebView, read through its shadow.
     */
    private static String loadedUrl(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }
}
