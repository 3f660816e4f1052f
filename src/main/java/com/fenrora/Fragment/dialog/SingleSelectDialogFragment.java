/*
 * Shows a single-column list of labels inside a dialog. The caller supplies the entries with
 * setItems and a click listener with setItemClickListener. onCreateDialog builds a RecyclerView
 * with an adapter that binds each SelectItem to a one-line card. Each card's click handler reads
 * the fragment's current listener. SelectItem pairs a visible label with an arbitrary value that
 * is passed back untouched.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrora.R;

import java.util.ArrayList;

/**
 * Single-column list of labels. Tapping one reports it to the listener and then calls dismiss().
 */
public class SingleSelectDialogFragment extends BaseActivity {
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private SingleSelectAdapter adapter;
    private OnItemClickListener itemClickListener;
    /**
     * This list is shared by reference: onCreateDialog hands this same object to the adapter.
     * setItems therefore has to run before the dialog is built to have any effect.
     */
    private ArrayList<SelectItem> items = new ArrayList<>();

    /**
     * This is an inner, non-static class, so bind can reach the fragment's itemClickListener and
     * dismiss.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }

        public void bind(final SelectItem item) {
            textView.setText(item.label);
            // Binding sets a fresh click handler each time, so a recycled view always reports the
            // item it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) itemClickListener.onItemClick(item);
                    SingleSelectDialogFragment.this.dismiss();
                }
            });
        }
    }

    /**
     * The adapter starts with an empty list and shows nothing until setItems gives it the
     * fragment's list.
     */
    private class SingleSelectAdapter extends RecyclerView.Adapter {
        private ArrayList<SelectItem> items = new ArrayList<>();

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_single_line_text, parent, false);
            return new ItemViewHolder(view);
        }

        public void bindItemViewHolder(ItemViewHolder holder, int index) {
            holder.bind(items.get(index));
        }

        public void setItems(ArrayList<SelectItem> items) {
            this.items = items;
            // notifyDataSetChanged makes the RecyclerView rebind every row from the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This cast holds because onCreateViewHolder only ever returns an ItemViewHolder.
            bindItemViewHolder((ItemViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
    }
    /**
     * This is a shorthand for the SelectItem constructor.
     */
    public static SelectItem createItem(String label, Object value) {
        return new SelectItem(label, value);
    }
    public static SingleSelectDialogFragment newInstance() {
        return new SingleSelectDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_select_single_list_dialog, null);
        recyclerView = view.findViewById(R.id.recycler_view);
        // One span with vertical orientation makes the grid a single column of items.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        adapter = new SingleSelectAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
        // Inflate and set the layout for the dialog
        builder.setView(recyclerView);
        return builder.create();
    }

    public void setItemClickListener(OnItemClickListener i) {
        this.itemClickListener = i;
    }

    /**
     * This stores the reference only. Once the dialog exists, the adapter keeps the list it was
     * given and does not see a new one.
     */
    public void setItems(ArrayList<SelectItem> items) {
        this.items = items;
    }

    public interface OnItemClickListener {
        void onItemClick(final SelectItem item);
    }

    /**
     * value can be any object, and the listener receives it back in the same SelectItem that was
     * tapped.
     */
    public static class SelectItem {
        public String label;
        public Object value;
        public SelectItem(String label, Object value) {
            this.label = label;
            this.value = value;
        }
    }
}
