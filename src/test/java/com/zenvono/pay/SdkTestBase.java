/*
 * Gives every Robolectric test a fresh SDK state and a plain game activity, plus helpers that
 * drive the SDK's screens the way Android and a player would. setUpGame clears what the SDK keeps
 * between tests (the user DAO, the float ball, the server shadow, the activity lists), installs
 * the game key and a callback that records each event as text in callbacks, and then builds the
 * game activity. await pumps the main looper while worker threads run. started, returnResult and
 * the view helpers let a test follow intents and tap views by id name. account, openLogin, submit
 * and logIn chain these into a player's login.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvono.pay.activity.AFLogin;
import com.zenvono.pay.activity.BaseActivity;
import com.zenvono.pay.engine.UserDao;
import com.zenvono.pay.entity.CPInfo;
import com.zenvono.pay.shadows.ShadowZenvonoServerAPI;
import com.zenvono.pay.utils.AFResourceUtil;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The game's side of every test: a game activity, its callback, and Android's part of starting screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The key is generated once per test run and then reused, because RSA key generation is slow;
     * every test's CPInfo gets the same key.
     */
    private static String sGameKey;
    /**
     * Callback events in arrival order, such as "login player" followed by "logout"; tests compare
     * this list against what they expect.
     */
    protected final List<String> callbacks = new ArrayList<>();
    protected Activity game;

    @Before
    public void setUpGame() throws Exception {
        if (sGameKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            sGameKey = Base64.encodeToString(g.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        }
        // The UserDao singleton is private, so it is reached by reflection, then closed and
        // nulled; without this, the next getInstance would hand over the previous test's instance
        // and its users.
        Field dao = UserDao.class.getDeclaredField("sInstance");
        dao.setAccessible(true);
        if (dao.get(null) != null) {
            ((UserDao) dao.get(null)).close();
            dao.set(null, null);
        }
        FloatBallMgr.sInstance = null;
        ShadowZenvonoServerAPI.reset();
        BaseActivity.sListActivitys.clear();
        ZenvoNoPaySDK.list.clear();
        // The SDK object is a singleton that outlives each test, so its login, send, user, key and
        // callback are reset by hand instead of being recreated.
        ZenvoNoPaySDK sdk = ZenvoNoPaySDK.getInstance();
        sdk.setLogin(false);
        sdk.setSend(false);
        sdk.setUserInfo(null);
        sdk.setCPInfo(new CPInfo(sGameKey));
        sdk.setCallback(new ZenvoNoCallback() {
            public void onLoginSuccessCallback(String uid, String username, String session) { callbacks.add("login " + uid); }
            public void onLoginCancelCallback() { callbacks.add("login cancel"); }
            public void onPaySuccessCallback(String anfanid) { callbacks.add("paid " + anfanid); }
            public void onPayCancelCallback() { callbacks.add("pay cancel"); }
            public void onLogoutCallback() { callbacks.add("logout"); }
        });
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the SDK's worker threads talk to the server. */
    protected static void await(BooleanSupplier condition) {
        // Limit of 20 seconds; after that the assertion fails with "timed out" instead of leaving
        // the run hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Handles queued main-thread messages first, so replies that worker threads posted to
            // handlers arrive before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short sleep gives worker threads time to progress between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, as Android does, the activity that was asked for (by {@code from}) and is not started yet. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T started(Activity from) {
        // Waits first because the start may come from a handler reply that is not processed yet;
        // getNextStartedActivity then consumes the intent, so a second call gets the following
        // start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast is unchecked: if the caller expects the wrong T, the ClassCastException
            // appears at the call site, not here.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The activity is built with the original intent, so its extras reach onCreate.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        // Consumes the parent's next start-for-result request; its intent lets receiveResult find
        // the request code, so the child's result code and data reach the parent's
        // onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(request.intent, c.getResultCode(), c.getResultIntent());
    }

    /** The view of that id name on the screen of an activity or a dialog, or inside a view. */
    protected static View view(Object screen, String name) {
        if (screen instanceof View) {
            View v = (View) screen;
            // Ids are resolved by name through AFResourceUtil in the view's own context, so a name
            // is a layout id name such as "anfan_login_name".
            return v.findViewById(AFResourceUtil.getId(v.getContext(), name));
        }
        // Anything that is neither a View nor an Activity is treated as a Dialog; any other type
        // fails here with ClassCastException.
        Window w = screen instanceof Activity ? ((Activity) screen).getWindow() : ((Dialog) screen).getWindow();
        return w.getDecorView().findViewById(AFResourceUtil.getId(w.getContext(), name));
    }

    protected static void type(Object screen, String name, String text) {
        ((TextView) view(screen, name)).setText(text);
    }

    protected static void click(Object screen, String name) {
        view(screen, name).performClick();
    }

    protected static String text(Object screen, String name) {
        return ((TextView) view(screen, name)).getText().toString();
    }

    /** Makes an account on the stand-in server, as a registration does. */
    protected static void account(String name, String pwd) {
        // Uses a main-looper handler that ignores its messages and idles once so the reply is
        // handled. The reply is never checked, so a name that already exists keeps its old
        // password.
        ZenvonoServerAPI.UserRegister(new Handler(Looper.getMainLooper()), name, pwd);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game opens the login screen. */
    protected AFLogin openLogin() {
        // anfanLogin asks the game activity to start the login screen, and started then builds
        // that screen as Android would.
        ZenvoNoPaySDK.anfanLogin(game);
        return started(game);
    }

    /** Types the account and password into the login form and taps the login button. */
    protected static void submit(AFLogin login, String name, String pwd) {
        type(login, "anfan_login_name", name);
        type(login, "anfan_login_pass", pwd);
        click(login, "anfan_login_loginbtn");
    }

    /** Logs in through the login form, as a player does. */
    protected AFLogin logIn(String name, String pwd) {
        AFLogin login = openLogin();
        submit(login, name, pwd);
        // This relies on the login screen finishing itself after a successful login; a refused
        // login ends in await's timeout instead.
        await(login::isFinishing);
        return login;
    }
}
