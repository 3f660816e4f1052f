/*
 * Shows one reply at the top of a list and the replies made to it below, fetched from the server
 * page by page. onCreateView wraps ChildReplyAdapter in a HeaderViewAdapter with a ReplyHolder
 * header and a ScrollLoadingView footer, then posts the first loads. Swipe-to-refresh repeats
 * those loads, and the scroll listener asks for further pages. loadReply fills replyData and the
 * header, while loadChildReplies appends rows and moves nextIndex. The loading and hasMore flags
 * are shared by the listeners and the request callbacks: they keep at most one list request
 * running and stop paging once the server reports no more.
 */
package com.fenrora.Fragment.OtakuGroup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.OtakuGroupReplyListModel;
import com.fenrora.API.OtakuGroupReplyModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.ImageGalleryActivity;
import com.fenrora.OtakuGroupViewPostActivity;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.LabelTextView;
import com.fenrora.View.ScrollLoadingView;
import com.fenrora.b.HtmlTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One reply (header) and the replies to it, paged by cursor: index is the id of the last child
 * reply received.
 */
public class OtakuGroupChildReplyFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private StaggeredGridLayoutManager layoutManager;
    private ChildReplyAdapter adapter;
    private ScrollLoadingView loadingView;
    private ReplyHolder headerHolder;
    private OtakuGroupReplyModel.OtakuGroupReply replyData;
    /**
     * Cursor sent as index. 0 asks for the first page and is set again on every fromStart load.
     */
    private int nextIndex = 0;
    /**
     * Set when a list request starts and cleared in its onFinish. While it is true, further list
     * loads are ignored.
     */
    private boolean loading = false;
    /**
     * Cleared when a page comes back empty or with code 1, and only enableLoadMore sets it again.
     */
    private boolean hasMore = true;

    /**
     * The reply id is kept in the arguments under "id", and both loads read it back with 0 as the
     * default.
     */
    public static OtakuGroupChildReplyFragment newInstance(int replyId) {
        OtakuGroupChildReplyFragment fragment = new OtakuGroupChildReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", replyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // enableLoadMore runs before the reload so that a list which had reached its end
                // can page again. If a list request is still running, loadChildReplies(true)
                // returns at once, and the running request's onFinish stops the spinner.
                loadReply();
                enableLoadMore();
                loadChildReplies(true);
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // With one span, findLastVisibleItemPositions returns a single entry, so index 0 below is
        // the last visible position.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChildReplyAdapter();
        HeaderViewAdapter wrapperAdapter = new HeaderViewAdapter(adapter);
        // The header reuses the row layout and ReplyHolder, and it stays unbound until loadReply
        // succeeds.
        headerHolder = new ReplyHolder(inflater.inflate(R.layout.card_child_reply, recyclerView, false));
        wrapperAdapter.addHeaderView(headerHolder.itemView);
        loadingView = new ScrollLoadingView(getContext());
        // The footer fills the width at a fixed height taken from scroll_bottom_view_height.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        wrapperAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPos = layoutManager.findLastVisibleItemPositions(null)[0];
                // No new page is requested while one is loading or after the end has been reached.
                if (loading || !hasMore) return;
                // Compares the number of child replies, without header or footer, against the last
                // visible position plus 4. With 20 replies, a last position of 17 loads more (20 <
                // 21), while 16 does not (20 < 20 is false).
                if (adapter.getItemCount() < lastPos + 4) {
                    loadChildReplies(false);
                }
            }
        });
        // Posted to the view's queue so that the first requests start after onCreateView has
        // returned the view.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadReply();
                loadChildReplies(true);
            }
        });
        return view;
    }

    /**
     * The reply shown on top, or null until it has loaded.
     */
    public OtakuGroupReplyModel.OtakuGroupReply getReplyData() {
        return replyData;
    }

    /**
     * Only clears the end-of-list state so the scroll listener may request pages again. It starts
     * no load itself.
     */
    public void enableLoadMore() {
        hasMore = true;
    }

    private void loadReply() {
        RequestNormalModel model = new RequestNormalModel();
        model.id = getArguments().getInt("id", 0);
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_REPLY, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                // Skips the toast once the fragment is no longer added to its activity.
                if (!isAdded() || isDetached()) return;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                // When checkApiResponse from BaseFragment returns false, nothing else here runs.
                if (!checkApiResponse(response.body())) return;
                OtakuGroupReplyModel replyModel = gson.fromJson(response.body(), OtakuGroupReplyModel.class);
                if (replyModel == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                // A failed or incomplete answer leaves replyData and the header as they were. A
                // missing author is drawn through a blank UserModel.
                if (replyModel.isSuccess() && replyModel.getData() != null && replyModel.getData().reply != null) {
                    replyData = replyModel.getData();
                    headerHolder.bind(replyData.reply, replyData.userInfo != null ? replyData.userInfo : new UserModel(), true);
                }
            }
        });
    }

    /**
     * Loads the child replies after the last one shown; fromStart empties the list first.
     */
    public void loadChildReplies(boolean fromStart) {
        // A call made while another list request runs is dropped, even a fromStart one, so the
        // list is never cleared under a running request.
        if (loading) return;
        if (fromStart) {
            // Cursor and rows are reset before the request is sent, so the old rows disappear at
            // once rather than when the answer arrives.
            nextIndex = 0;
            adapter.clear();
        }
        loading = true;
        loadingView.showLoading();
        RequestNormalModel model = new RequestNormalModel();
        model.id = getArguments().getInt("id", 0);
        model.index = nextIndex;
        APIRequestPoolManager.execute(APIPath.OTAKU_GROUP_GET_CHILD_REPLY_LIST, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || isDetached()) return;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Releases the loading flag and stops the swipe spinner when the request ends.
                // This is skipped once the fragment has left its activity.
                if (!isAdded() || isDetached()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                OtakuGroupReplyListModel listModel = gson.fromJson(response.body(), OtakuGroupReplyListModel.class);
                if (listModel == null) {
                    // A null parse result shows the failed state with hasMore still true, so
                    // scrolling may request the same cursor again.
                    loadingView.showLoadFailed();
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                if (!listModel.isSuccess()) {
                    loadingView.showLoadFailed();
                    return;
                }
                // Code 1: no child replies after the cursor.
                if (listModel.getCode() == 1 || listModel.getData().reply.size() == 0) {
                    // hasMore stays false until enableLoadMore, so the scroll listener stops
                    // asking. An empty page ends paging just as code 1 does.
                    hasMore = false;
                    loadingView.showNoMore();
                    return;
                }
                ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> replies = listModel.getData().reply;
                // Authors are merged before the rows are added, so the rebind started by addItems
                // can find them.
                adapter.addUsers(listModel.getData().userInfo);
                adapter.addItems(replies);
                // A page whose last reply has id 57 makes the next request send index 57.
                nextIndex = replies.get(replies.size() - 1).id;
                loadingView.showLoadMoreHint();
            }
        });
    }

    /**
     * Holds child replies in arrival order and their authors by uid. The header and footer are
     * added by the wrapper adapter, not here.
     */
    private class ChildReplyAdapter extends RecyclerView.Adapter<ReplyHolder> {
        private ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> items = new ArrayList<>();
        /**
         * Keyed by user id, so a later page's entry for the same id replaces the earlier one.
         */
        private SparseArray<UserModel> users = new SparseArray<>();

        @Override
        public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReplyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_child_reply, parent, false));
        }

        @Override
        public void onBindViewHolder(ReplyHolder holder, int position) {
            com.fenrora.DataModel.OtakuGroupReplyModel reply = items.get(position);
            // A reply whose uid has no author entry binds with a new blank UserModel.
            holder.bind(reply, users.get(reply.uid, new UserModel()), false);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void clear() {
            items.clear();
            // Authors are dropped together with the rows, so a reload starts only from the authors
            // its own pages send.
            users.clear();
            notifyDataSetChanged();
        }

        void addItems(ArrayList<com.fenrora.DataModel.OtakuGroupReplyModel> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        void addUsers(HashMap<Integer, UserModel> newUsers) {
            // A page without userInfo adds no authors, and its rows fall back to blank users.
            if (newUsers == null) return;
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Used for both the header and every child row, all inflated from card_child_reply.
     */
    private class ReplyHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private TextView usernameView;
        private TextView timeView;
        private LinearLayout labelLayout;
        private AppCompatTextView contentView;
        private AppCompatTextView extraView;

        ReplyHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            usernameView = itemView.findViewById(R.id.username);
            timeView = itemView.findViewById(R.id.time);
            labelLayout = itemView.findViewById(R.id.label_layout);
            contentView = itemView.findViewById(R.id.content);
            extraView = itemView.findViewById(R.id.tip_offs);
            // The tip_offs view is always hidden in this list.
            extraView.setVisibility(View.GONE);
        }

        /**
         * The header shows its floor and opens the post it belongs to.
         */
        void bind(final com.fenrora.DataModel.OtakuGroupReplyModel reply, final UserModel user, boolean header) {
            // Html.fromHtml(...).toString() keeps only the text of the display name and drops its
            // markup.
            usernameView.setText(Html.fromHtml(user.displayName).toString());
            // The avatar URL is serverUrl + "API/" + avatarUrl, circle-cropped and faded in over
            // crossFadeDuration.
            getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);
            // Users with id 0 or below get no link. The null listener also clears one left on a
            // recycled holder.
            View.OnClickListener openUser = user.id > 0 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomeActivity.start(getContext(), user.id);
                }
            } : null;
            avatarView.setOnClickListener(openUser);
            usernameView.setOnClickListener(openUser);
            // Cleared first so that rebinding a recycled holder doesn't stack level labels.
            labelLayout.removeAllViews();
            LabelTextView levelLabel = new LabelTextView(getContext());
            levelLabel.setBackground(getResources().getDrawable(R.drawable.label_level));
            levelLabel.setHeight(12);
            levelLabel.setTextColor(Color.WHITE);
            levelLabel.setText(String.format(getString(R.string.label_level), user.level));
            labelLayout.addView(levelLabel);
            // Only the header puts the floor label before the creation time; rows show the time
            // alone.
            timeView.setText(header ? String.format(getString(R.string.label_floor), reply.floor) + " " + reply.createtime : reply.createtime);
            // Content is laid out for the screen width less 80dp. Tapping an image opens the
            // gallery at that image's position among the images passed to the listener.
            HtmlTextUtils.setHtmlWithClicks(contentView, reply.content, BasicApplication.displayMetrics.widthPixels - dpToPx(80), new HtmlTextUtils.OnImageClickListener() {
                @Override
                public void onImageClicked(String source, ArrayList<String> images, int position) {
                    ImageGalleryActivity.launch(getContext(), images, position);
                }
            });
            // Only the header gets an item click listener; child rows never get one here.
            if (header) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtakuGroupViewPostActivity.start(getContext(), reply.pid);
                    }
                });
            }
        }
    }
}
