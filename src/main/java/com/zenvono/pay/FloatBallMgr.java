/*
 * Shows a draggable ball over an Activity's window, with a popup menu beside it that opens the
 * SDK's other screens. initFloatBall must run first. It reads the screen size, inflates the ball
 * and adds it to the WindowManager at the position removeFloatball saved, then builds the menu
 * popup; every other method uses the views and layout params it sets. Touches drag the ball and
 * snap it to a screen edge on release, and taps toggle the menu. The ball's x decides which side
 * the menu opens on and the order of its entries. A menu tap starts an Activity and closes the
 * popup half a second later.
 */
package com.zenvono.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenvono.pay.activity.AFCallCenter;
import com.zenvono.pay.activity.AFGameBBS;
import com.zenvono.pay.activity.AFGameGiftBag;
import com.zenvono.pay.activity.AFManager;
import com.zenvono.pay.utils.AFResourceUtil;
import com.zenvono.pay.utils.LogUtil;
import com.zenvono.pay.utils.Preferences;

public class FloatBallMgr {
    private static final String TAG = "FloatBallMgr";
    /**
     * 方向
     */
    public static enum FloatBallPostion {
        left, right
    };

    /**
     * Drawable ids for the menu background, one for a ball on the left half of the screen and one
     * for the right half; arrangeFloatIcon picks between them.
     */
    private int mFloatMenuBgLeft;
    private int mFloatMenuBgRight;
    private ViewGroup mFloatball;
    private ImageView mFloatIcon;
    private LinearLayout mFloatmenu;

    WindowManager mWM;
    WindowManager.LayoutParams mWMParams;

    PopupWindow mPW;

    int lastX, lastY;

    View mLLCenter, mLLGift, mLLBBS, mLLService;

    public ScreenOrientation mOrientation;

    /**
     * Screen size in pixels, read once in initFloatBall; edge snapping and the menu's side choice
     * compare positions against half of these values.
     */
    float mHeightPixels;
    float mWidthPixels;
    float mScale;
    /**
     * Set by any ACTION_MOVE and cleared on ACTION_UP, so the release can tell a drag from a tap.
     */
    boolean isMoving = false;

    FloatClickListener mClickListener;
    Activity mActivity;

    static FloatBallMgr sInstance;

    /**
     * Created lazily on the first call and then shared, so a later initFloatBall replaces the
     * Activity and views held from an earlier one.
     */
    public static FloatBallMgr getInstance() {
        if (sInstance == null) {
            sInstance = new FloatBallMgr();
        }
        return sInstance;
    }

    private FloatBallMgr() {
    }

    public void initFloatBall(Activity activity, ScreenOrientation orientation) {
        mActivity = activity;
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        mHeightPixels = dm.heightPixels; // 屏幕高度（像素）
        mWidthPixels = dm.widthPixels; // 屏幕宽度（像素）
        mOrientation = orientation;
        mFloatball = (ViewGroup) View.inflate(mActivity, AFResourceUtil.getLayoutId(mActivity, "anfan_float_ball"), null);
        mFloatIcon = (ImageView) mFloatball.findViewById(AFResourceUtil.getId(mActivity,
                "anfan_float_icon"));

        mClickListener = new FloatClickListener();
        mFloatball.setOnClickListener(mClickListener);
        mFloatball.setOnTouchListener(new FloatBallTouchListener());

        // The ball is added through the Activity's own WindowManager; a failed addView is only
        // logged, and the menu is still built afterwards.
        mWM = mActivity.getWindowManager();
        initParams();

        try {
            mWM.addView(mFloatball, mWMParams);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

        initFloatMenu();

    }

    private void initParams() {
        mWMParams = new WindowManager.LayoutParams();
        mWMParams.type = 100;
        mWMParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so the ball receives touches without taking key input away from the
        // Activity.
        mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left, which is
        // what the drag and snap code writes into them.
        mWMParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Values saved by removeFloatball; the first time they default to 0,0, the top-left
        // corner.
        mWMParams.x = Preferences.getInt(mActivity, "lastX", 0);
        mWMParams.y = Preferences.getInt(mActivity, "lastY", 0);
        mWMParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private void initFloatMenu() {
        mFloatmenu = (LinearLayout) View.inflate(mActivity, AFResourceUtil.getLayoutId(mActivity, "anfan_float_menu"), null);
        mLLCenter = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_center"));
        mLLGift = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_gift"));
        mLLBBS = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_bbs"));
        mLLService = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_service"));

        // The entry keeps its listener, and arrangeFloatIcon still re-adds it each time, but GONE
        // keeps it out of the layout.
        mLLGift.setVisibility(View.GONE);// 这里的意思是隐藏掉礼包的入口

        mLLCenter.setOnClickListener(mClickListener);
        mLLGift.setOnClickListener(mClickListener);
        mLLBBS.setOnClickListener(mClickListener);
        mLLService.setOnClickListener(mClickListener);

        mFloatMenuBgLeft = AFResourceUtil.getDrawableId(mActivity, "anfan_float_menu_bg_left");
        mFloatMenuBgRight = AFResourceUtil.getDrawableId(mActivity, "anfan_float_menu_bg_right");

        mPW = new PopupWindow(mFloatmenu, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mPW.setBackgroundDrawable(new BitmapDrawable());
        // Neither focusable nor outside-touchable, so touches elsewhere still reach the game, and
        // the menu closes only through the ball, a menu entry or the delayed handler message.
        mPW.setFocusable(false);
        mPW.setOutsideTouchable(false);
        mPW.setTouchable(true);
    }

    /**
     * Posts a message with what value 0, due in 500 ms, then starts the given Activity from the
     * host Activity; handleMessage ignores the value and only closes the popup if it is showing.
     */
    private void menuAction(Class<?> obj) {
        mHandler.sendEmptyMessageDelayed(0, 1000 / 2);
        Intent intent = new Intent();
        intent.setClass(mActivity, obj);
        mActivity.startActivity(intent);
    }

    static final int HIDEFLOATBALL = 0x01;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mPW.isShowing()) {
                mPW.dismiss();
            }
        }
    };

    /**
     * 浮动窗口的点击事件
     */
    class FloatClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            // A tap on the ball toggles the menu only while the icon inside it is on screen.
            if (v == mFloatball) {
                LogUtil.e(TAG, "我被点击了");

                if (mFloatIcon.isShown()) {
                    if (mPW.isShowing()) {
                        dismissFloatMenu();
                    } else {
                        showFloatMenu();
                    }
                }
            } else if (v == mLLBBS) {
                menuAction(AFGameBBS.class);
            } else if (v == mLLGift) {
                menuAction(AFGameGiftBag.class);
            } else if (v == mLLService) {
                menuAction(AFCallCenter.class);
            } else if (v == mLLCenter) {
                // The account screen needs a logged-in user; otherwise a custom-layout toast is
                // centred on screen and the tap ends there, leaving the menu open.
                if (!ZenvoNoPaySDK.getInstance().isLogin()) {
                    View layout = View.inflate(mActivity, AFResourceUtil.getLayoutId(mActivity, "anfan_toast"), null);
                    Toast toastStart = new Toast(mActivity);
                    toastStart.setGravity(Gravity.CENTER, 0, 0);
                    toastStart.setDuration(Toast.LENGTH_LONG);
                    toastStart.setView(layout);

                    // This second setDuration replaces the earlier one, so the toast shows for the
                    // short length.
                    toastStart.setDuration(Toast.LENGTH_SHORT);
                    toastStart.show();
                    return;
                }
                menuAction(AFManager.class);
            }
        }
    }

    /**
     * 浮动窗口的拖动和点击事件
     */
    class FloatBallTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.e(TAG, "down");
                    break;
                case MotionEvent.ACTION_MOVE:
                    LogUtil.e(TAG, "move");

                    // Any move marks a drag, even when the menu is open and the ball stays put, so
                    // that release is consumed as well.
                    isMoving = true;
                    // While the menu is open the ball is held still, because showFloatMenu placed
                    // the popup from the ball's current position.
                    if (mFloatmenu.isShown()) {
                        return true;
                    }
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    LogUtil.e(TAG, "rawX:" + rawX);
                    LogUtil.e(TAG, "rawY:" + rawY);

                    // The finger's raw screen point becomes the ball's top-left corner, so the
                    // ball hangs down and to the right of the finger rather than centring on it.
                    mWMParams.x = rawX;
                    mWMParams.y = rawY;
                    mWM.updateViewLayout(mFloatball, mWMParams);

                    break;
                case MotionEvent.ACTION_UP:
                    LogUtil.e(TAG, "up");
                    boolean moved = isMoving;
                    isMoving = false;
                    // Portrait snaps x to the nearer side edge; landscape snaps y to the nearer
                    // top or bottom edge. Example: width 1080 and a release at x 600; 600 is not
                    // below 540, so x becomes 1080.
                    if (mOrientation == ScreenOrientation.portrait) {
                        if (mWMParams.x < mWidthPixels / 2) {
                            mWMParams.x = 0;
                        } else {
                            mWMParams.x = (int) mWidthPixels;
                        }
                    } else {
                        if (mWMParams.y < mHeightPixels / 2) {
                            mWMParams.y = 0;
                        } else {
                            mWMParams.y = (int) mHeightPixels;
                        }
                    }

                    mWM.updateViewLayout(mFloatball, mWMParams);
                    // A release that ends a drag is consumed, so the view's own handling does not
                    // take it for a tap.
                    return moved;

                default:
                    break;
            }

            // Other events go on to the view's own touch handling, and that handling is what fires
            // FloatClickListener on a tap.
            return false;
        }

    }

    public void dismissFloatMenu() {
        ScaleAnimation sa;
        // Uses the same side test as showFloatMenu, so the menu collapses toward the edge it grew
        // from: width scales from 1 to 0 while height stays, pivoting on the left by default or on
        // the parent's right for a right-side ball.
        if (mWMParams.x < mWidthPixels / 2) {
            sa = new ScaleAnimation(1, 0, 1, 1);
        } else {
            sa = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_PARENT,
                    1, Animation.RELATIVE_TO_PARENT, 1);
        }

        sa.setDuration(200);
        mFloatmenu.startAnimation(sa);
        // The popup is dismissed only when the 200 ms collapse ends, so it stays visible while the
        // animation runs.
        sa.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPW.dismiss();
            }
        });
    }

    public void showFloatMenu() {
        ScaleAnimation sa = null;
        int gravity;
        // A ball left of the screen's middle opens the menu on its right, anchored to the LEFT
        // gravity edge; otherwise the menu is anchored to the RIGHT edge. Example: width 720 and x
        // 0 give LEFT.
        if (mWMParams.x < mWidthPixels / 2) {
            gravity = Gravity.LEFT;
            arrangeFloatIcon(FloatBallPostion.left);
            sa = new ScaleAnimation(0, 1, 1, 1);
        } else {
            gravity = Gravity.RIGHT;
            arrangeFloatIcon(FloatBallPostion.right);
            sa = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_PARENT,
                    1, Animation.RELATIVE_TO_PARENT, 1);
        }

        sa.setDuration(200);

        mFloatmenu.startAnimation(sa);

        // The x offset is the ball's measured width, counted from the gravity edge, and the y is
        // the ball's, so the menu sits just beside the ball.
        mPW.showAtLocation(mFloatball, gravity | Gravity.TOP, mFloatball.getMeasuredWidth(), mWMParams.y);

    }

    /**
     * Re-adds the four entries so the account entry sits nearest the ball: first for a left-side
     * ball, last for a right-side one, each with the matching background.
     */
    private void arrangeFloatIcon(FloatBallPostion postion) {
        switch (postion) {
            case left:
                mFloatmenu.removeAllViews();
                mFloatmenu.addView(mLLCenter);
                mFloatmenu.addView(mLLGift);
                mFloatmenu.addView(mLLBBS);
                mFloatmenu.addView(mLLService);

                mFloatmenu.setBackgroundResource(mFloatMenuBgLeft);

                break;
            case right:
                mFloatmenu.removeAllViews();
                mFloatmenu.addView(mLLService);
                mFloatmenu.addView(mLLBBS);
                mFloatmenu.addView(mLLGift);
                mFloatmenu.addView(mLLCenter);

                mFloatmenu.setBackgroundResource(mFloatMenuBgRight);
                break;

            default:
                break;
        }
    }

    /**
     * Stores the current x and y for initParams to restore on the next init, closes the popup
     * without animation and detaches the ball; a failed removeView is only logged.
     */
    public void removeFloatball() {
        // 保存当前位置
        Preferences.put(mActivity, "lastX", mWMParams.x);
        Preferences.put(mActivity, "lastY", mWMParams.y);
        mPW.dismiss();
        try {
            mWM.removeView(mFloatball);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }
}
