/*
 * Adapter base holding items of any type T; subclasses supply the view holders and binding, while
 * this class supplies the count, appends at the end and exposes the list that ItemTouchCallback
 * reorders.
 */
package com.fenrora.View;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Adapter base for the editors' lists of images waiting to upload. items is the list the editor
 * hands in, so adding, removing or moving here changes the editor's list too.
 */
public abstract class BaseUploadAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {
    protected List<T> items;

    public BaseUploadAdapter(List<T> items) {
        this.items = items;
    }

    public void addItem(T item) {
        items.add(item);
        // The new item is always last, so only index size() - 1, taken after the add, is
        // announced.
        notifyItemInserted(items.size() - 1);
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
