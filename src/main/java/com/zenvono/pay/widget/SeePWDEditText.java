/*
 * A password field that starts masked; a touch released over the right compound drawable switches
 * between masked and plain text.
 */
package com.zenvono.pay.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 密码输入框：点击右侧的眼睛图标显示或隐藏密码
 */
public class SeePWDEditText extends EditText {

    public SeePWDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable eye = getCompoundDrawables()[2];
        // Without a right drawable every touch is handled as a normal EditText.
        if (eye != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - eye.getIntrinsicWidth()) {
            // Masked text switches to HideReturnsTransformationMethod, which shows the characters,
            // and any other method switches back to masked; the cursor is then put at the end of
            // the text.
            boolean hidden = getTransformationMethod() instanceof PasswordTransformationMethod;
            setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            setSelection(getText().length());
            return true;
        }
        return super.onTouchEvent(event);
    }
}
