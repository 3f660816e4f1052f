/*
 * TextView whose marquee keeps scrolling regardless of real focus.
 */
package com.fenrora.View;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 经过修饰的一个textview，会一直进行跑马灯的动画
 */

public class AlwaysMarqueeTextView extends AppCompatTextView {

    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * TextView runs its marquee ellipsizing only while the view reports focus. Answering true to
     * every query keeps the marquee running even when another view holds focus.
     */
    @Override
    public boolean isFocused() {
        // 始终返回true使跑马灯始终循环播放
        return true;
    }
}
