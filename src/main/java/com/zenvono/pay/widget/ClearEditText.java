/*
 * An EditText whose right compound drawable acts as a clear button shown only while the field has
 * text. The constructor saves the drawable from the layout, hides it and listens to its own text.
 * afterTextChanged shows or hides it, and a touch released over it empties the field, which hides
 * it again.
 */
package com.zenvono.pay.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除图标的输入框：有内容时显示右侧图标，点击清空
 */
public class ClearEditText extends EditText implements TextWatcher {
    private final Drawable mClearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable; the layout must set one, since onTouchEvent reads its
        // width whenever the icon is showing.
        mClearDrawable = getCompoundDrawables()[2];
        showClearIcon(false);
        addTextChangedListener(this);
    }

    private void showClearIcon(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap counts when released within the icon's width left of the right padding; e.g.
        // width 300, padding 10 and an icon 40 wide accept x from 250.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        showClearIcon(s.length() > 0);
    }
}
