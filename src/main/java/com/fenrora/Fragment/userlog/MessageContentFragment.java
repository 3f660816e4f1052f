/*
 * Shows one message session as a bottom-anchored chat list that pages backwards through its
 * history. loadData builds each request from page and the adapter's oldest message, and onSuccess
 * appends each page to MessageAdapter, whose items run newest first. page, loading and hasMore are
 * shared by the scroll listener, refresh and loadData: loading allows one request at a time, and
 * hasMore stops paging once the server reports no older messages or sends a short page.
 * MessageHolder reads the other participant from the adapter to draw the avatar on messages the
 * signed-in user did not send.
 */
package com.fenrora.Fragment.userlog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.Gravity;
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
import com.fenrora.API.RequestUserMessageContent;
import com.fenrora.API.UserMessageContentModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserHomeActivity;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;

/**
 * The messages of one session. The server sends them newest first; the list is laid out from the
 * bottom, so the newest message sits at the bottom and scrolling up loads older pages.
 * Page 1 asks for the newest messages (mode 0); each later page asks for those older than the
 * oldest one shown (mode 1, requestId = its id).
 */
public class MessageContentFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Wraps the adapter only to add the loading footer; with no header, wrapper positions equal
     * message positions.
     */
    private HeaderViewAdapter loadMoreAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    private int page = 1;
    private boolean loading = false;
    private boolean hasMore = true;

    /**
     * The session id is kept in the arguments under "sessionId", and loadData reads it for every
     * request.
     */
    public static MessageContentFragment newInstance(int sessionId) {
        MessageContentFragment fragment = new MessageContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sessionId", sessionId);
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
                // Pull-to-refresh starts over at page 1, the newest messages.
                refresh(1);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // With reverse layout the first item is drawn at the bottom, so the newest message sits
        // there, and the footer added at the end of the wrapper is drawn at the top.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new MessageAdapter();
        loadMoreAdapter = new HeaderViewAdapter(adapter);
        loadingView = new ScrollLoadingView(getContext());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_bottom_view_height)));
        loadMoreAdapter.addFooterView(loadingView);
        recyclerView.setAdapter(loadMoreAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPos = layoutManager.findLastVisibleItemPositions(null)[0];
                if (loading || !hasMore) return;
                // Worked example: with 10 messages at positions 0 to 9, the check fires once
                // lastPos reaches 7 (10 < 11), which under reverse layout means the user has
                // scrolled up near the oldest message.
                if (adapter.getItemCount() < lastPos + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadData();
                }
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                // The first load calls loadData directly, relying on page and hasMore as set just
                // above.
                loadData();
            }
        });
        return view;
    }

    /**
     * Starts over at the given page with an empty list; page 1 shows the newest messages.
     */
    public void refresh(int page) {
        // Ignored while a request is running or once the fragment has left its activity.
        if (loading || !isAdded()) return;
        this.page = page;
        hasMore = true;
        // Given a page above 1, the list is empty after clear, so oldestId() returns 0 and the
        // request goes out with mode 1 and requestId 0.
        adapter.clear();
        loadData();
    }

    private void loadData() {
        // hasMore is checked here as well, so refresh must set it back to true before calling.
        if (loading || !hasMore) return;
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestUserMessageContent model = new RequestUserMessageContent();
        model.sessionId = getArguments().getInt("sessionId", 0);
        model.mode = page > 1 ? 1 : 0;
        // Example: if page 1 returned ids 50 down to 41, oldestId() is 41 and page 2 asks for
        // messages older than 41.
        model.requestId = page > 1 ? adapter.oldestId() : 0;
        APIRequestPoolManager.execute(APIPath.USER_GET_MESSAGE_CONTENT, new ZdsStringCallback<RequestUserMessageContent>(model) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded() || isDetached()) return;
                page--;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // loading is released before the isAdded check, so an answer that arrives after
                // detach still frees the next load.
                loading = false;
                if (!isAdded() || isDetached()) return;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                UserMessageContentModel resultModel = gson.fromJson(response.body(), UserMessageContentModel.class);
                if (resultModel == null || !resultModel.isSuccess()) {
                    page--;
                    loadingView.showLoadFailed();
                    return;
                }
                // Code 1: no older messages.
                if (resultModel.getCode() == 1) {
                    hasMore = false;
                    // The empty page is not counted, so page stays on the last page that held
                    // messages.
                    page--;
                    loadingView.showNoMore();
                    return;
                }
                // A page without userInfo keeps the user set by an earlier page.
                if (resultModel.getData().userInfo != null) {
                    adapter.otherUser = resultModel.getData().userInfo;
                }
                adapter.addItems(resultModel.getData().collection);
                // Fewer than 10 messages means the oldest has been reached; a full page of 10
                // leaves paging on.
                if (resultModel.getData().collection.size() < 10) {
                    hasMore = false;
                    loadingView.showNoMore();
                } else {
                    loadingView.showLoadMoreHint();
                }
            }
        });
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        private ArrayList<com.fenrora.DataModel.UserMessageContentModel> items = new ArrayList<>();
        /**
         * The other side of the conversation; the response names one user for the whole page.
         */
        private UserModel otherUser = new UserModel();

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_message_content, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        void addItems(ArrayList<com.fenrora.DataModel.UserMessageContentModel> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        int oldestId() {
            // The last item is the oldest, since pages are appended newest first; an empty list
            // yields 0.
            return items.size() > 0 ? items.get(items.size() - 1).id : 0;
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        private LinearLayout bubbleLayout;
        private AppCompatImageView avatarView;
        private TextView contentView;
        private TextView timeView;

        MessageHolder(View itemView) {
            super(itemView);
            bubbleLayout = itemView.findViewById(R.id.bubble_layout);
            avatarView = itemView.findViewById(R.id.avatar);
            contentView = itemView.findViewById(R.id.content);
            timeView = itemView.findViewById(R.id.time);
        }

        void bind(com.fenrora.DataModel.UserMessageContentModel message) {
            // The user's own messages sit on the right without an avatar.
            boolean mine = message.uid == BasicApplication.user.id;
            bubbleLayout.setGravity(mine ? Gravity.END : Gravity.START);
            avatarView.setVisibility(mine ? View.GONE : View.VISIBLE);
            // Html.fromHtml keeps its formatting spans here, unlike the group post cards, which
            // convert to plain text.
            contentView.setText(message.content == null ? "" : Html.fromHtml(message.content));
            timeView.setText(message.posttime);
            if (!mine) {
                // Every incoming avatar uses the adapter's single otherUser, as last set by the
                // latest page that carried userInfo.
                final UserModel user = adapter.otherUser;
                getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);
                // The listener is set only for incoming messages; on the user's own messages the
                // avatar is hidden, so a listener left from an earlier bind cannot be tapped.
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // uid 0 is the system, which has no home page.
                        if (user.id > 0) {
                            UserHomeActivity.start(getContext(), user.id);
                        }
                    }
                });
            }
        }
    }
}
