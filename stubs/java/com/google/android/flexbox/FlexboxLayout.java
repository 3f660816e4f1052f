// Stand-in for the flexbox library's FlexboxLayout: a small replacement written from this app's
// calls. Children (with their margins) are laid out from the left in rows (JustifyContent.FLEX_START,
// the only setting the app uses); with FlexWrap.WRAP a child that does not fit goes on to a new
// row, otherwise all stay in one row. Each child sits at the top of its row, or in its middle with
// AlignItems.CENTER.
package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlexboxLayout extends ViewGroup {
    private static final int NO_WRAP = 0;
    private static final int ALIGN_START = 0;

    private int flexWrap = NO_WRAP;
    private int justifyContent = JustifyContent.FLEX_START;
    private int alignItems = ALIGN_START;

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only FlexWrap.WRAP starts new rows here; any other value, such as the library's wrap
     * reverse, keeps all children in one row.
     */
    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    /**
     * The value is stored and re-measured, but this stub always starts each row at the left edge,
     * unlike the flexbox library, which also honours settings such as center, flex end and space
     * between.
     */
    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    /**
     * Only CENTER changes placement here; every other value puts children at the top of the row,
     * unlike the flexbox library, which also stretches, bottom-aligns or baseline-aligns them.
     */
    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int used = flexWrap == FlexWrap.WRAP ? 0 : rowWidth;
            measureChildWithMargins(child, widthMeasureSpec, used, heightMeasureSpec, 0);
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            if (flexWrap == FlexWrap.WRAP && rowWidth > 0 && rowWidth + childWidth > innerWidth) {
                widest = Math.max(widest, rowWidth);
                height += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        widest = Math.max(widest, rowWidth);
        height += rowHeight;
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerRight = r - l - getPaddingRight();
        int count = getChildCount();
        int rowStart = 0;
        int top = getPaddingTop();
        while (rowStart < count) {
            // Find the children of this row and its height.
            int rowEnd = rowStart;
            int x = getPaddingLeft();
            int rowHeight = 0;
            while (rowEnd < count) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() != GONE) {
                    MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                    int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    if (flexWrap == FlexWrap.WRAP && x > getPaddingLeft() && x + childWidth > innerRight) {
                        break;
                    }
                    x += childWidth;
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
                }
                rowEnd++;
            }
            x = getPaddingLeft();
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                int childTop = top + params.topMargin;
                if (alignItems == AlignItems.CENTER) {
                    childTop = top + (rowHeight - child.getMeasuredHeight() - params.topMargin - params.bottomMargin) / 2 + params.topMargin;
                }
                int childLeft = x + params.leftMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
            top += rowHeight;
            rowStart = rowEnd;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children get plain margin params, so item attributes such as layout_flexGrow,
        // layout_flexShrink or layout_order are not read, unlike the flexbox library's own
        // LayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }
}
