// Stand-in for the BottomNavigationViewEx library: a small replacement written from this app's
// calls, on the support library's BottomNavigationView.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Switches the label animation. Off gives the selected label the size of the others, so
     * selecting an item no longer grows its label; on leaves the sizes as they are.
     */
    public void enableAnimation(boolean enable) {
        // Passing true does nothing here, so labels shrunk by an earlier false call stay shrunk,
        // unlike the library, which restores the original label sizes.
        if (enable) {
            return;
        }
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            List<TextView> labels = new ArrayList<>();
            collectLabels(menuView.getChildAt(i), labels);
            float size = Float.MAX_VALUE;
            for (TextView label : labels) {
                size = Math.min(size, label.getTextSize());
            }
            for (TextView label : labels) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /** Switches shifting mode: on shows only the selected item's label, off shows every label. */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /** Switches the sideways movement of the selected item's icon and label. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** The item view at the position in the menu, e.g. as a badge target. */
    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) getMenuView().getChildAt(position);
    }

    /** Selects the item at the position, as a tap on it would. */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    private BottomNavigationMenuView getMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                return (BottomNavigationMenuView) getChildAt(i);
            }
        }
        return null;
    }

    private static void collectLabels(View view, List<TextView> labels) {
        if (view instanceof TextView) {
            labels.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
