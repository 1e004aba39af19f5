/*
 * Checks FloatBallMgr, the floating ball and its popup menu laid over the game. It covers where
 * the ball is placed and where it snaps after a drag, the order of the menu items and where the
 * menu opens, what each item starts, and how the last position and an on/off preference carry over
 * between showings. The ball and menu views are private fields read by reflection, while
 * mWMParams, mPW and the item layouts are reached directly. Drags are sent as a down, move and up
 * sequence at one point, and the main looper is idled wherever the ball posts work or closes its
 * menu after a delay.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenvono.pay.activity.AFCallCenter;
import com.zenvono.pay.activity.AFGameBBS;
import com.zenvono.pay.activity.AFManager;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.Preferences;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FloatBallTest extends SdkTestBase {

    /**
     * Idling the main looper runs any work posted during addFloatBall before the test reads the
     * ball.
     */
    private FloatBallMgr showBall(ScreenOrientation orientation) {
        ZenvoNoPaySDK.addFloatBall(game, orientation);
        shadowOf(Looper.getMainLooper()).idle();
        return FloatBallMgr.getInstance();
    }

    private static View ballView(FloatBallMgr ball) {
        return privateView(ball, "mFloatball");
    }

    private static ViewGroup menuView(FloatBallMgr ball) {
        return (ViewGroup) privateView(ball, "mFloatmenu");
    }

    /**
     * A missing or renamed field fails the test with an AssertionError instead of returning null.
     */
    private static View privateView(FloatBallMgr ball, String name) {
        try {
            Field f = FloatBallMgr.class.getDeclaredField(name);
            f.setAccessible(true);
            return (View) f.get(ball);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * All three events share one timestamp and the (x, y) given to obtain, so the drag ends at
     * that screen point and the release decides where the ball snaps.
     */
    private static void drag(FloatBallMgr ball, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            e.setLocation(1, 1); // the ball follows the finger, so the finger stays on it
            ballView(ball).dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void ballShowsOverTheGameAndItsMenuOpensTheAccountCentre() {
        account("player@mail.example", "secret1");
        logIn("player@mail.example", "secret1");
        FloatBallMgr ball = showBall(ScreenOrientation.portrait);
        assertTrue(ballView(ball).isAttachedToWindow());
        // With no saved position, a new ball starts at the top-left corner, 0, 0.
        assertEquals(0, ball.mWMParams.x);
        assertEquals(0, ball.mWMParams.y);

        ballView(ball).performClick();
        assertTrue(ball.mPW.isShowing());
        // The gift item is hidden in this setup.
        assertEquals(View.GONE, ball.mLLGift.getVisibility());
        ball.mLLCenter.performClick();
        AFManager manager = started(game);
        assertEquals("player@mail.example", text(manager, "anfan_manager_username"));
        // The menu closes by itself after an item is chosen; 600 ms of looper time is enough for
        // it to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(ball.mPW.isShowing());
    }

    @Test
    public void releasedBallSnapsToTheNearerEdgeOfItsAxis() {
        FloatBallMgr ball = showBall(ScreenOrientation.portrait);
        // In portrait the ball snaps on the horizontal axis: released at 60% of the width it moves
        // to x = mWidthPixels and keeps y = 300, and released at 40% it moves to x = 0.
        drag(ball, ball.mWidthPixels * 0.6f, 300);
        assertEquals((int) ball.mWidthPixels, ball.mWMParams.x);
        assertEquals(300, ball.mWMParams.y);
        shadowOf(Looper.getMainLooper()).idle();
        // A drag ends without opening the menu.
        assertFalse(ball.mPW.isShowing());
        drag(ball, ball.mWidthPixels * 0.4f, 200);
        assertEquals(0, ball.mWMParams.x);

        // In landscape the axis flips: x stays at 100, and a release at 70% of the height snaps y
        // to mHeightPixels.
        ball = showBall(ScreenOrientation.landscape);
        drag(ball, 100, ball.mHeightPixels * 0.7f);
        assertEquals(100, ball.mWMParams.x);
        assertEquals((int) ball.mHeightPixels, ball.mWMParams.y);
    }

    @Test
    public void menuOpensBesideTheBallWithItsItemsMirroredOnTheRight() {
        FloatBallMgr ball = showBall(ScreenOrientation.portrait);
        ballView(ball).performClick();
        // On the left edge the centre item comes first, and a second click on the ball closes the
        // menu once 300 ms of looper time has passed.
        assertSame(ball.mLLCenter, menuView(ball).getChildAt(0));
        ballView(ball).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(ball.mPW.isShowing());

        // At 90% of the width the ball snaps right, so the menu is mirrored (service first, centre
        // fourth) and its window is anchored at right and top, at the ball's y of 100.
        drag(ball, ball.mWidthPixels * 0.9f, 100);
        ballView(ball).performClick();
        assertTrue(ball.mPW.isShowing());
        assertSame(ball.mLLService, menuView(ball).getChildAt(0));
        assertSame(ball.mLLCenter, menuView(ball).getChildAt(3));
        WindowManager.LayoutParams menu = (WindowManager.LayoutParams) menuView(ball).getRootView().getLayoutParams();
        assertEquals(Gravity.RIGHT | Gravity.TOP, menu.gravity);
        assertEquals(100, menu.y);
    }

    @Test
    public void accountCentreNeedsALoginWhileForumAndServiceOpenTheirPages() {
        FloatBallMgr ball = showBall(ScreenOrientation.portrait);
        ballView(ball).performClick();
        // Without a login the centre item starts nothing and shows a toast inflated from the
        // anfan_toast layout.
        ball.mLLCenter.performClick();
        assertNull(shadowOf(game).peekNextStartedActivity());
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(AFResourceUtil.getLayoutId(game, "anfan_toast"), toastLayout(toast));

        // The forum and service items need no login; each one opens a WebView screen on its own
        // page.
        ball.mLLBBS.performClick();
        AFGameBBS bbs = started(game);
        assertEquals("http://bbs.gamesite.example", shadowOf((WebView) view(bbs, "webView")).getLastLoadedUrl());
        ball.mLLService.performClick();
        AFCallCenter service = started(game);
        assertTrue(shadowOf((WebView) view(service, "webView")).getLastLoadedUrl().contains("servicelists"));
    }

    /**
     * Returns the layout resource that the toast's view was inflated from.
     */
    private static int toastLayout(View toast) {
        return shadowOf(toast).getSourceLayoutResId();
    }

    @Test
    public void removedBallKeepsItsPlaceForNextTimeAndTheSwitchGatesIt() {
        FloatBallMgr ball = showBall(ScreenOrientation.portrait);
        // Ending at 90% width and y 420 puts the ball on the right edge, and removing it saves y
        // under the lastY preference.
        drag(ball, ball.mWidthPixels * 0.9f, 420);
        ZenvoNoPaySDK.removeFloatBall(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ballView(ball).isAttachedToWindow());
        assertEquals(420, Preferences.getInt(game, "lastY", 0));

        // A new ball restores both the saved y and the right edge.
        ball = showBall(ScreenOrientation.portrait);
        assertEquals((int) ball.mWidthPixels, ball.mWMParams.x);
        assertEquals(420, ball.mWMParams.y);
        ZenvoNoPaySDK.removeFloatBall(game);

        // With ballSwitch false, addFloatBall creates no instance; sInstance is cleared first so
        // that a leftover instance can't make the null check pass.
        Preferences.put(game, "ballSwitch", false);
        FloatBallMgr.sInstance = null;
        ZenvoNoPaySDK.addFloatBall(game, ScreenOrientation.portrait);
        assertNull(FloatBallMgr.sInstance);
    }
}
