/*
 * Lists the groups returned by one server request in a grid. Each cell shows a rounded icon and a
 * name, and opens that group's page when tapped. loadGroups starts after onCreateView returns and
 * runs again on swipe-to-refresh. Its callback hands the received list to GroupAdapter, which
 * replaces its rows wholesale. The loading flag is set when a request starts and cleared in
 * onFinish, which keeps refreshes from overlapping.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.OtakuGroupModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.OtakuGroupViewGroupActivity;
import com.fenrora.R;
import com.fenrora.b.RoundedCornersTransform;

import java.util.ArrayList;

/**
 * Every group the user can see, four to a row; a group opens its page.
 */
public class OtakuGroupListFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private GroupAdapter adapter;
    /**
     * Set while the group request runs. loadGroups ignores calls until onFinish clears it.
     */
    private boolean loading = false;

    public static OtakuGroupListFragment newInstance() {
        return new OtakuGroupListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the whole list, since there is no paging.
                loadGroups();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);
        // Posted to the view's queue so that the first load starts after onCreateView has
        // returned.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadGroups();
            }
        });
        return view;
    }

    private void loadGroups() {
        if (loading) return;
        loading = true;
        // The spinner is shown for the first load too, not only for a pull.
        swipeRefresh.setRefreshing(true);
        // The request carries a RequestNoneDataModel built from the endpoint path and nothing
        // else.
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_GROUP, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.OTAKU_GROUP_GET_GROUP)) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || isDetached()) return;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Releases the flag and hides the spinner when the request ends, unless the
                // fragment has left its activity.
                if (!isAdded() || isDetached()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                OtakuGroupModel model = gson.fromJson(response.body(), OtakuGroupModel.class);
                if (model == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // A failed answer, or one without data, leaves the current groups on screen.
                if (model.isSuccess() && model.getData() != null) {
                    adapter.setGroups(model.getData().collection);
                }
            }
        });
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        private ArrayList<com.fenrora.DataModel.OtakuGroupModel> groups = new ArrayList<>();

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_item_otaku_group, parent, false));
        }

        @Override
        public void onBindViewHolder(GroupHolder holder, int position) {
            holder.bind(groups.get(position));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        void setGroups(ArrayList<com.fenrora.DataModel.OtakuGroupModel> newGroups) {
            // The received list is adopted as it is rather than copied, and the whole grid is
            // redrawn.
            groups = newGroups;
            notifyDataSetChanged();
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        /**
         * Built once per holder and reused for every group that holder binds.
         */
        private RequestOptions glideOptions;

        GroupHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
            glideOptions = new RequestOptions().transform(new RoundedCornersTransform(getContext(), 6));
        }

        void bind(final com.fenrora.DataModel.OtakuGroupModel group) {
            // The name keeps its HTML styling rather than being reduced to plain text.
            nameView.setText(Html.fromHtml(group.name));
            // The icon URL comes from buildImageUrlForId with the group's image value, and
            // override(dpToPx(50)) has Glide size it at 50dp on both sides.
            getImageManager().load(buildImageUrlForId(group.image)).apply(glideOptions).override(dpToPx(50)).transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(iconView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group captured at bind time is the one opened, so a recycled holder
                    // opens the group it last showed.
                    OtakuGroupViewGroupActivity.start(getContext(), group.id, group.name);
                }
            });
        }
    }
}
