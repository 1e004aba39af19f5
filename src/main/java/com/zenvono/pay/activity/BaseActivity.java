/*
 * Base class for the SDK's screens. onCreate adds each instance to a static list. For every class
 * except AFLogin, it then inflates a shared container with a title bar and back view, sets the
 * title from getAnfanTitle and places the subclass's onCreateView result inside. Resource ids are
 * looked up by name through AFResourceUtil. The base onClick closes the screen when the back view
 * is tapped, so subclasses that override onClick call super to keep that behaviour.
 */
package com.zenvono.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.utils.AFResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK界面的基类，统一提供标题栏和返回按钮
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    // 管理所有Activity，为finishAll方法服务
    public static List<BaseActivity> sListActivitys = new ArrayList<BaseActivity>();
    /**
     * Both stay null for AFLogin, which skips the container, so setAnfanTitleVisibility needs the
     * container path to have run.
     */
    private View mAnfanTitle;
    private View mLLBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as window features can only be requested before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sListActivitys.add(this);
        // AFLogin gets no container, title or back handling here and must set its own content.
        if (!(this instanceof AFLogin)) {
            View view = View.inflate(this, AFResourceUtil.getLayoutId(this, "anfan_container"), null);
            mAnfanTitle = view.findViewById(AFResourceUtil.getId(this, "anfan_title"));
            mLLBack = view.findViewById(AFResourceUtil.getId(this, "anfan_back"));
            mLLBack.setOnClickListener(this);
            // The title text is looked up inside the back view, so it lies within the area that
            // closes the screen when tapped.
            TextView titleTV = (TextView) mLLBack.findViewById(AFResourceUtil.getId(this, "anfan_title_tv"));
            titleTV.setText(getAnfanTitle());
            RelativeLayout container = (RelativeLayout) view.findViewById(AFResourceUtil.getId(this, "anfan_container"));
            // onCreateView runs only after mAnfanTitle is set, so subclasses may call
            // setAnfanTitleVisibility from it; a null result leaves the container empty.
            View contentView = onCreateView();
            if (contentView != null)
                container.addView(contentView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            setContentView(view);
        }

    }

    /** 关闭所有正在使用的Activity */
    public static void finishAll() {
        // finish only schedules destruction; onDestroy, which removes entries, runs later, so the
        // list does not shrink during this loop and clear then empties it.
        for (int i = 0; i < sListActivitys.size(); i++) {
            Activity activity = sListActivitys.get(i);
            if (activity != null)
                activity.finish();
        }
        sListActivitys.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this instance so the static list does not keep destroyed activities reachable.
        sListActivitys.remove(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mLLBack) {
            finish();
        }
    }

    /**
     * 获取当前Activity的标题
     * 
     * @return 标题名称
     */
    public abstract String getAnfanTitle();

    /**
     * 初始化Activity的内容
     * 
     * @return Activity内容的View对象
     */
    public abstract View onCreateView();

    public Activity getActivity() {
        // Used by the lookup helpers below as the Context for resource access.
        return this;
    }

    /**
     * 设置标题是否可见
     * 
     * @param visible
     *            true为可见 false为不可见
     */
    public void setAnfanTitleVisibility(boolean visible) {
        mAnfanTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 通过id的名字查找View */
    protected View findViewByName(View v, String name) {
        return v.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    /** 通过布局文件的名字加载View */
    protected View inflateViewByXML(String name) {
        return View.inflate(getActivity(), AFResourceUtil.getLayoutId(getActivity(), name), null);
    }

    /** 通过名字查找string资源的id */
    protected int getStringId(String name) {
        return AFResourceUtil.getStringId(getActivity(), name);
    }

    /**
     * Takes a resource name, unlike Activity.getString(int), and resolves it to an id through
     * getStringId before reading the text.
     */
    protected String getString(String StringId) {
        return getResources().getString(getStringId(StringId));
    }

    protected String getTag() {
        return getClass().getSimpleName();
    }

    public void showToast(String toast, int duration) {
        Toast.makeText(this, toast, duration).show();
    }
}
