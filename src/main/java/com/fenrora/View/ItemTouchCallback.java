/*
 * Connects a BaseUploadAdapter to ItemTouchHelper so that a drag reorders its item list and a
 * swipe deletes from it. Each change is applied to the list from getItems, then announced to the
 * adapter and to the optional listener. The lock flag, set from outside, turns off both gestures
 * and refuses moves.
 */
package com.fenrora.View;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;

/**
 * Drag to reorder and swipe to remove the items of an upload list. While locked (during an
 * upload), items can neither be dragged nor swiped.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    public interface OnItemMoveListener {
        void onItemMove(int from, int to);

        void onItemRemoved(int position);
    }

    private BaseUploadAdapter<?, ?> adapter;
    private boolean dragEnabled;
    private boolean swipeEnabled;
    private boolean horizontal;
    /**
     * Starts unlocked and is read on every gesture query, so a change takes effect on the next
     * touch.
     */
    private boolean locked = false;
    private OnItemMoveListener onItemMoveListener;

    /**
     * @param dragEnabled  a long press starts a drag that reorders the items
     * @param swipeEnabled a swipe across the list removes the item
     * @param horizontal   the list scrolls horizontally, so drags go left and right and swipes up
     *                     and down
     */
    public ItemTouchCallback(BaseUploadAdapter<?, ?> adapter, boolean dragEnabled, boolean swipeEnabled, boolean horizontal) {
        this.adapter = adapter;
        this.dragEnabled = dragEnabled;
        this.swipeEnabled = swipeEnabled;
        this.horizontal = horizontal;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        this.onItemMoveListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag runs along the list's scroll axis and swipe across it. These directions are
        // returned even when dragging or swiping is off; the enabled checks below decide whether a
        // gesture starts.
        int dragFlags = horizontal ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = horizontal ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled && !locked;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled && !locked;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // isLongPressDragEnabled only stops drags started by a long press, so the lock is checked
        // again here; returning false leaves the item where it is.
        if (locked) return false;
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Swapping step by step keeps the order right when the drag skips over several items.
        if (from < to) {
            // Dragging from 1 to 4 swaps (1,2), (2,3) and (3,4): the item ends at index 4 and the
            // items between move back by one, matching notifyItemMoved(1, 4).
            for (int i = from; i < to; i++) Collections.swap(adapter.getItems(), i, i + 1);
        } else {
            for (int i = from; i > to; i--) Collections.swap(adapter.getItems(), i, i - 1);
        }
        adapter.notifyItemMoved(from, to);
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemMove(from, to);
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // The item is removed from the shared list before the adapter is notified, so the adapter
        // already sees the smaller count; the listener receives the position the item had.
        adapter.getItems().remove(position);
        adapter.notifyItemRemoved(position);
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemRemoved(position);
        }
    }
}
