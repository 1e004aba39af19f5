/*
 * A ListView with a footer that starts loading more rows, either when the footer is tapped or when
 * scrolling stops with it on screen. startLoadMore puts the footer into loading and calls
 * onLoadMore once. Further triggers are ignored until stopLoadMore or setState takes the footer
 * out of loading.
 */
package com.zenvono.pay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvono.pay.utils.AFResourceUtil;

/**
 * 底部可加载更多的ListView：点击底部或滑到底部时回调onLoadMore
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * onRefresh belongs to the interface, but nothing in this class calls it.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    /**
     * When false, neither taps nor scrolling start a load, although the footer still shows.
     */
    private boolean mEnablePullLoad = true;
    private final XListViewFooter mFooterView;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = new XListViewFooter(context);
        mFooterView.setOnClickListener(this);
        // Added as a non-selectable footer, so it counts in getCount() and is always the last
        // position.
        addFooterView(mFooterView, null, false);
        setOnScrollListener(this);
    }

    /** This list has no pull-to-refresh header, so there is nothing to switch on. */
    public void setPullRefreshEnable(boolean enable) {
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public XListViewFooter getFooterView() {
        return mFooterView;
    }

    /**
     * Only a loading footer returns to normal; the error and no-more states set by the caller stay
     * as they are.
     */
    public void stopLoadMore() {
        if (mFooterView.getState() == XListViewFooter.STATE_LOADING) {
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    private void startLoadMore() {
        // The loading state blocks a second onLoadMore while one runs, e.g. a tap during a load
        // started by scrolling does nothing; error and no-more do not block a load.
        if (mEnablePullLoad && mListener != null && mFooterView.getState() != XListViewFooter.STATE_LOADING) {
            mFooterView.setState(XListViewFooter.STATE_LOADING);
            mListener.onLoadMore();
        }
    }

    @Override
    public void onClick(View v) {
        startLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the last position, the footer, visible; getCount() > 1
        // requires at least one data row besides the footer.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1 && getCount() > 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** 底部视图：0 查看更多，2 加载中，3 加载失败，4 没有更多 */
    public static class XListViewFooter extends LinearLayout {
        /**
         * The values are not consecutive; setState gives states 2, 3 and 4 their own hint, and
         * every other value the default hint.
         */
        public static final int STATE_NORMAL = 0;
        public static final int STATE_LOADING = 2;
        public static final int STATE_ERROR = 3;
        public static final int STATE_NO_MORE = 4;

        private final View mProgressBar;
        private final TextView mHintView;
        private int mState = STATE_NORMAL;

        public XListViewFooter(Context context) {
            super(context);
            // The layout and both views are looked up by name, so the app must contain
            // anfan_xlistview_footer with these two ids.
            inflate(context, AFResourceUtil.getLayoutId(context, "anfan_xlistview_footer"), this);
            mProgressBar = findViewById(AFResourceUtil.getId(context, "xlistview_footer_progressbar"));
            mHintView = (TextView) findViewById(AFResourceUtil.getId(context, "xlistview_footer_hint_textview"));
            setState(STATE_NORMAL);
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
            // The progress bar shows only while loading and is gone otherwise, so it takes no
            // space.
            mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
            switch (state) {
            case STATE_LOADING:
                mHintView.setText("加载中...");
                break;
            case STATE_ERROR:
                mHintView.setText("加载失败，点击重试");
                break;
            case STATE_NO_MORE:
                mHintView.setText("没有更多了");
                break;
            default:
                mHintView.setText("查看更多");
                break;
            }
        }
    }
}
