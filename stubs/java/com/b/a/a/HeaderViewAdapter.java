// Stand-in for the header/footer RecyclerView adapter library: a small replacement written from
// this app's calls. It wraps another adapter, shows header views before its items and footer
// views after them, and passes the wrapped adapter's changes on with positions shifted by the
// headers.
package com.b.a.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class HeaderViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER_TYPE_BASE = Integer.MIN_VALUE;
    private static final int FOOTER_TYPE_BASE = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter adapter;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();

    public HeaderViewAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // The wrapped adapter reports changes at its own positions; they pass on after the headers.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(headers.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(headers.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(headers.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(headers.size() + fromPosition + i, headers.size() + toPosition + i);
                }
            }
        });
    }

    /** Adds a header view after the existing headers. */
    public void addHeaderView(View header) {
        headers.add(header);
        notifyItemInserted(headers.size() - 1);
    }

    /** Adds a footer view after the existing footers. */
    public void addFooterView(View footer) {
        footers.add(footer);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return headers.size() + adapter.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return HEADER_TYPE_BASE + position;
        }
        int innerPosition = position - headers.size();
        if (innerPosition < adapter.getItemCount()) {
            return adapter.getItemViewType(innerPosition);
        }
        return FOOTER_TYPE_BASE + innerPosition - adapter.getItemCount();
    }

    private boolean isHeaderOrFooterType(int viewType) {
        return viewType >= HEADER_TYPE_BASE && viewType < FOOTER_TYPE_BASE + footers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!isHeaderOrFooterType(viewType)) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
        View view = viewType < FOOTER_TYPE_BASE ? headers.get(viewType - HEADER_TYPE_BASE) : footers.get(viewType - FOOTER_TYPE_BASE);
        // A header or footer holder that was dropped may leave its view in the list.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Under a staggered grid, headers and footers take the full width.
        if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            StaggeredGridLayoutManager.LayoutParams fullSpanParams;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                fullSpanParams = new StaggeredGridLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams) params);
            } else if (params != null) {
                fullSpanParams = new StaggeredGridLayoutManager.LayoutParams(params);
            } else {
                fullSpanParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            fullSpanParams.setFullSpan(true);
            view.setLayoutParams(fullSpanParams);
        }
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int innerPosition = position - headers.size();
        if (innerPosition >= 0 && innerPosition < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, innerPosition);
        }
    }
}
