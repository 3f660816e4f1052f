/*
 * Presents a bottom sheet of expression images grouped into tabs, one tab per group, with a
 * five-column grid for the selected group. Group data lives in the static ExpressionCache and is
 * fetched from the server only when that cache is empty. onExpressionGroupsLoaded then builds the
 * tabs and binds the adapter. Tapping an image reports its id and closes the sheet, tapping the
 * dismiss area only closes it, and expand reruns the load path and opens the sheet fully.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ExpressionGroupModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ExpressionModel;
import com.fenrora.DebugLog;
import com.fenrora.R;
import com.fenrora.a.ExpressionCache;

import java.util.ArrayList;

public class ExpressionSelectDialog extends BaseFragment {
    /**
     * Null until onCreateDialog runs; expand relies on it.
     */
    private BottomSheetBehavior behavior;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    /**
     * One adapter serves every tab; switching tabs swaps its list instead of creating a new
     * adapter.
     */
    private ExpressionAdapter adapter = new ExpressionAdapter();
    private RelativeLayout dismissArea;

    private boolean loaded = false;
    /**
     * If no listener is set, tapping an expression neither reports it nor calls dismiss().
     */
    private OnExpressionSelectedListener listener = null;

    public interface OnExpressionSelectedListener {
        void onExpressionSelected(int expressionId);
    }

    public static ExpressionSelectDialog newInstance() {
        DebugLog.logDebug("new Expression Bottom Select Fragment Instance");
        return new ExpressionSelectDialog();
    }

    class ExpressionViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView imageView;

        ExpressionViewHolder(View view) {
            super(view);
            imageView = (AppCompatImageView) view.findViewById(R.id.image);
        }

        public void bind(final ExpressionModel model) {
            // The URL is built from the server base and the expression id. Each image is sized to
            // a fifth of the screen width to match the five grid columns.
            createHelper().load(BasicApplication.serverUrl + "API//Content/exp?id=" + model.id).fitCenter().override(BasicApplication.displayMetrics.widthPixels / 5).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExpressionSelected(model.id);
                        ExpressionSelectDialog.this.dismiss();
                    }
                }
            });
        }
    }

    private class ExpressionAdapter extends RecyclerView.Adapter {
        /**
         * Holds whatever list reference setItems was last given, which is a group's own list from
         * the cache.
         */
        ArrayList<ExpressionModel> items = new ArrayList<>();

        /**
         * The typed work happens here and in bindItemHolder; the overridden RecyclerView callbacks
         * only forward to them with a cast.
         */
        public ExpressionViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ExpressionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.expression_container, parent, false));
        }

        public void bindItemHolder(ExpressionViewHolder holder, int position) {
            ExpressionModel model = items.get(position);
            holder.bind(model);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * notifyDataSetChanged redraws every cell, which is how a tab switch replaces the whole
         * grid.
         */
        public void setItems(ArrayList<ExpressionModel> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ExpressionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_expression_bottom_select, null);
        tabLayout = (TabLayout) contentView.findViewById(R.id.expression_tab_layout);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.expression_recycler_view);
        dismissArea = (RelativeLayout) contentView.findViewById(R.id.expression_dismiss);
        dismissArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(contentView);

        // The content view's parent exists only after setContentView has wrapped it in the sheet
        // container, so this lookup must come after that call.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());

        // Deferring the load lets onCreateDialog return first. Even with a filled cache, the tabs
        // are built on a later pass of the message loop.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                loadExpressionGroups();
            }
        });

        return dialog;
    }

    public void setListener(OnExpressionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loadExpressionGroups() {
        // While the cache holds any group, no request is made and the tabs are built straight from
        // it.
        if (ExpressionCache.expressionGroups.size() > 0) {
            onExpressionGroupsLoaded();
            return;
        }

        APIRequestPoolManager.execute(APIPath.EXPRESSION_GET_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.EXPRESSION_GET_GROUP)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                ExpressionGroupModel model = gson.fromJson(response.body(), ExpressionGroupModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        // Overwrites the shared cache, so later dialogs reuse these groups. An
                        // empty collection makes onExpressionGroupsLoaded return without building
                        // tabs.
                        ExpressionCache.expressionGroups = model.getData().collection;
                        onExpressionGroupsLoaded();
                    }
                }
            }
        });
    }

    @Override
    protected void onExpressionGroupsLoaded() {
        // Guards the get(0) further down; with no groups the tabs and grid are left as they were.
        if (ExpressionCache.expressionGroups.size() == 0) {
            return;
        }

        // Clearing first stops repeated calls, such as the one from expand, from adding a second
        // set of tabs.
        tabLayout.removeAllTabs();
        for (int i = 0; i < ExpressionCache.expressionGroups.size(); i++) {
            // The tag holds the group index; boxed so the Object overload is used
            TabLayout.Tab newTab = tabLayout.newTab().setText(ExpressionCache.expressionGroups.get(i).name).setTag(Integer.valueOf(i));
            tabLayout.addTab(newTab);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag set above maps a tab back to its group index; for example, the third tab
                // carries 2.
                adapter.setItems(ExpressionCache.expressionGroups.get((Integer) tab.getTag()).exp);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Five columns, matching the fifth-of-screen width used when each image is loaded.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The first tab gets selected inside addTab, before the listener above exists on a first
        // load, so group 0 is put into the grid directly here.
        adapter.setItems(ExpressionCache.expressionGroups.get(0).exp);

        loaded = true;
    }

    /**
     * Clears loaded and reruns the cache-or-fetch path, then expands the sheet without waiting for
     * any request to finish.
     */
    public void expand() {
        loaded = false;
        loadExpressionGroups();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
