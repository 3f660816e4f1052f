/*
 * Clickable footer row that shows centred text for the loading state of a paged list. setStatus
 * stores one of the status codes and picks the matching string, with topMode choosing between the
 * click prompt and the scroll prompt. A click hands the stored status to the registered
 * ClickListener, so the caller decides what to do next. The show and hide methods are shortcuts
 * for setStatus.
 */
package com.fenrora.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;

public class ScrollLoadingView extends RelativeLayout {

    /**
     * Status codes passed to ClickListener.onClick. -1 clears the text but leaves the view visible
     * and clickable.
     */
    private static final int STATUS_LOADING_MORE = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_END = 2;
    private static final int STATUS_LOAD_FAILED = 3;
    private static final int STATUS_BUTTON_HIDDEN = -1;

    private int status = STATUS_LOADING_MORE;
    private ClickListener clickListener;

    private boolean topMode = false;
    /**
     * When false, no initial status is applied, so the text starts empty while status still holds
     * STATUS_LOADING_MORE.
     */
    private boolean autoLoad = true;

    TextView textView;

    private RelativeLayout.LayoutParams layoutParams;

    public ScrollLoadingView(Context context) {
        super(context);
        initView(context);
    }

    public ScrollLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    /**
     * The field initializer runs before this body, so the assignment must come before initView to
     * have any effect there.
     */
    public ScrollLoadingView(Context context, boolean autoLoad) {
        super(context);
        this.autoLoad = autoLoad;
        initView(context);
    }

    /**
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        //改变默认选项
        setFocusable(true);
        setClickable(true);
        //设置点击效果
        setupClickAnimate(context);
        addView(textView);

        // This is View's own click listener. The overload below, which takes a ClickListener, only
        // stores the callback this listener reads, so the callback can be set or replaced at any
        // time.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(status);
                }
            }
        });
        if (autoLoad) {
            setStatus(STATUS_LOADING_MORE);
        }
    }

    private void setupClickAnimate(Context context) {
        // Resolves the theme's selectable background. If the attribute is missing, getResourceId
        // returns 0, which clears the background. The TypedArray must be recycled after use.
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
        setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();
    }

    public void showLoadMoreHint() {
        setStatus(STATUS_LOADING_MORE);
    }

    /**
     * Any int is stored. A value outside the known codes leaves the text as it was, but it is
     * still what the next click reports.
     */
    public void setStatus(int status) {
        this.status = status;

        switch (this.status) {
            case STATUS_LOADING_MORE:
                textView.setText(getResources().getString(topMode ? R.string.click_to_load_more : R.string.scroll_to_load_more));
                break;
            case STATUS_LOADING:
                textView.setText(getResources().getString(R.string.loading));
                break;
            case STATUS_END:
                textView.setText(getResources().getString(R.string.no_more));
                break;
            case STATUS_LOAD_FAILED:
                textView.setText(getResources().getString(R.string.load_failed));
                break;
            case STATUS_BUTTON_HIDDEN:
                textView.setText("");
                return;
        }
    }

    public void showLoading() {
        setStatus(STATUS_LOADING);
    }

    public void showNoMore() {
        setStatus(STATUS_END);
    }

    public void showLoadFailed() {
        setStatus(STATUS_LOAD_FAILED);
    }

    public void hideStatus() {
        setStatus(STATUS_BUTTON_HIDDEN);
    }

    public ClickListener getOnClickListener() {
        return clickListener;
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it. Passing null makes clicks
     * do nothing.
     */
    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setTopMode(boolean topMode) {
        this.topMode = topMode;
        // Re-applying the current status refreshes the prompt text for the new mode.
        setStatus(status);
    }

    public interface ClickListener {
        void onClick(int status);
    }
}
