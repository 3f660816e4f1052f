/*
 * Builds a pull-to-refresh list inside a caller's ViewGroup: a SwipeRefreshLayout wrapping a
 * RecyclerView driven by a VirtualLayoutManager and its delegate adapter. No views exist until
 * attach stores a callback and calls initViews. The callback then receives onReady and an initial
 * onRefresh through posted runnables, and another onRefresh on every swipe gesture. loadLayout
 * parses a JSON layout description into layoutState with a Gson instance that reads LayoutType ids
 * through LayoutTypeDeserializer.
 */
package app.layout;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.layout.type.LayoutState;
import app.layout.type.LayoutType;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RefreshLayoutContainer {

    public interface Callback {
        void onReady();

        void onRefresh(RefreshLayoutContainer container);
    }

    private static final int[] defaultSpanSizes = {1, 1};
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private VirtualLayoutManager layoutManager;
    private VirtualLayoutAdapter adapter;

    private ViewGroup parent;

    /**
     * Stays null until loadLayout parses JSON without a syntax error.
     */
    private LayoutState layoutState = null;


    private Callback callback = null;

    private Gson gson;

    /**
     * Only records the container and prepares Gson; views are created later, on attach.
     */
    public RefreshLayoutContainer(ViewGroup container) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LayoutType.class, new LayoutTypeDeserializer());
        gson = builder.create();
        parent = container;
    }

    private void initViews() {

        refreshLayout = new SwipeRefreshLayout(parent.getContext());
        refreshLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
        // Each swipe gesture forwards to onRefresh; the null check covers a callback that was
        // never set.
        refreshLayout.setOnRefreshListener(() -> {
            // Refresh items
            if (callback != null) {
                callback.onRefresh(this);
            }
        });


        recyclerView = new RecyclerView(parent.getContext());
        recyclerView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));

        layoutManager = new VirtualLayoutManager(parent.getContext());
        // The adapter is bound to the same layout manager the RecyclerView uses, which the
        // delegate adapter needs to place its sub-adapters.
        adapter = new VirtualLayoutAdapter(layoutManager, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshLayout.addView(recyclerView);
        // Posted rather than called directly, so onReady runs on the UI thread's queue after this
        // setup returns, not while views are still being added.
        refreshLayout.post(() -> {
            //Load items
            if (callback != null) {
                callback.onReady();
            }
        });

        parent.addView(refreshLayout);
        // Triggers a first data load without any swipe; posting defers it until after attach
        // returns.
        parent.post(() -> {
            //Load items
            if (callback != null) {
                callback.onRefresh(this);
            }
        });

    }

    /**
     * A call made while a callback is already stored does nothing, so views are not rebuilt or
     * added to the parent a second time.
     */
    public final void attach(Callback callback) {
        // Initialize Views
        if (this.callback == null) {
            this.callback = callback;
            this.initViews();
        }
    }


    public void loadLayout(String json) {


        try {
            this.layoutState = gson.fromJson(json, LayoutState.class);
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught; on such failure layoutState keeps its earlier
            // value.
            ErrorLogger.logError("数据解析错误", e);
        }


    }
}
