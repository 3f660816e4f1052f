package com.fenrora.b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/*
 * Pads a view's bottom by the soft keyboard's height while the keyboard is shown.
 */
public class KeyboardHelper {

    private View decorView;
    private View contentView;
    private int savedPaddingBottom;


    public KeyboardHelper(Activity activity, View viewToResize) {
        decorView = activity.getWindow().getDecorView();
        contentView = viewToResize;
        savedPaddingBottom = viewToResize.getPaddingBottom();
        // The layout listener is registered only on API 19 and above, so on older devices the view
        // is never padded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            decorView.getWindowVisibleDisplayFrame(r);

            // Screen height minus the visible frame's bottom is taken as the keyboard height, e.g.
            // 1920 - 1100 = 820 px; 0 means hidden.
            int heightDiff = decorView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;

            if (heightDiff != 0) {
                // The original padding was saved once, when the helper was made, so a keyboard
                // height is never saved as the original padding.
                if (contentView.getPaddingBottom() != heightDiff) {
                    contentView.setPadding(contentView.getPaddingLeft(),
                            contentView.getPaddingTop(),
                            contentView.getPaddingRight(),
                            heightDiff);
                }
            }
            else if (contentView.getPaddingBottom() != 0) {
                //keyboard probably just became hidden
                contentView.setPadding(contentView.getPaddingLeft(),
                        contentView.getPaddingTop(),
                        contentView.getPaddingRight(),
                        savedPaddingBottom);
            }
        }
    };

    /**
     * Returns quietly without an activity or a focused view, because the window token comes from
     * the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null)
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
