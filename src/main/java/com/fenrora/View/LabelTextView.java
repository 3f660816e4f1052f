/*
 * TextView whose setHeight derives text size and padding from a height instead of fixing the
 * view's height.
 */
package com.fenrora.View;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class LabelTextView extends AppCompatTextView {

    private int height = 0;

    public LabelTextView(Context context) {
        super(context);
    }

    public LabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
        int size = height - 2;
        setTextSize(size);
        setGravity(Gravity.CENTER_VERTICAL);
        int horizontalPadding = height/2;
        int verticalPadding = (int)(height - size)/2;
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
}
