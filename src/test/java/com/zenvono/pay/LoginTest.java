/*
 * Checks a plain typed login on AFLogin. A correct login records one login callback, shows a
 * custom toast with the account name, marks the SDK logged in and remembers the password in
 * UserDao. A wrong password opens the failure dialog, whose reinput button clears the password,
 * and empty or short input is refused with a toast before any server call.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.engine.UserDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    @Test
    public void typedAccountLogsInAndIsRemembered() {
        account("player@mail.example", "secret1");
        AFLogin login = openLogin();
        submit(login, "player@mail.example", "secret1");
        await(login::isFinishing);
        assertEquals("[login player@mail.example]", callbacks.toString());
        // The login toast uses a custom view, and its name TextView holds the account that logged
        // in.
        assertEquals("player@mail.example", text(ShadowToast.getLatestToast().getView(), "anfan_login_toast_nametv"));
        assertTrue(ZenvoNoPaySDK.getInstance().isLogin());
        assertEquals("secret1", UserDao.getInstance(game).getCurrentUser().password);
    }

    @Test
    public void wrongPasswordShowsFailureDialogWhoseReinputClearsThePassword() {
        account("player@mail.example", "secret1");
        AFLogin login = openLogin();
        submit(login, "player@mail.example", "wrong-pass");
        // The dialog comes back from the server's answer, so the wait covers both its creation and
        // its showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("操作失败：密码错误", text(dialog, "loginfail_status"));
        // The reinput button closes the dialog and empties the password field so the player can
        // type it again.
        view(dialog, "loginfail_input").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", text(login, "anfan_login_pass"));
        assertTrue(callbacks.isEmpty());
        assertFalse(ZenvoNoPaySDK.getInstance().isLogin());
    }

    @Test
    public void shortPasswordAndEmptyFieldAreRefusedWithoutCallingTheServer() {
        AFLogin login = openLogin();
        type(login, "anfan_login_name", "player@mail.example");
        click(login, "anfan_login_loginbtn");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        type(login, "anfan_login_pass", "12345");
        click(login, "anfan_login_loginbtn");
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        // Lets pending work run before checking that the screen stayed open and no callback came.
        await(() -> true);
        assertFalse(login.isFinishing());
        assertTrue(callbacks.isEmpty());
    }
}
