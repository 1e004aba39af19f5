/*
 * A GridView placed inside a scrolling page that measures tall enough to show all its rows, so it
 * never needs to scroll itself.
 */
package com.zenvono.pay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在页面中的GridView：展开显示全部项目，不自己滚动
 */
public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a measure spec can hold beside its two mode
        // bits, so AT_MOST with it lets the grid take the full height of its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
