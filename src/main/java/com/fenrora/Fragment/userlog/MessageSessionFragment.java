/*
 * Shows a paged list of message sessions fetched from the server, with pull-to-refresh and loading
 * of the next page as the list nears its end. onCreateView builds the list and posts the first
 * loadData; scrolling raises page and calls loadData, and refresh resets page and hasMore and
 * clears the adapter first. The fields page, loading and hasMore are shared by these paths:
 * loading blocks overlapping requests until onFinish clears it, and a failed or empty answer steps
 * page back so the same page is asked for again. Each result puts its users into the adapter
 * before its sessions, so every bound row can find its user by uid.
 */
package com.fenrora.Fragment.userlog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.a.HeaderViewAdapter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserMessageSessionModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.UserMessageActivity;
import com.fenrora.View.ScrollLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's message sessions, newest first, 10 a page. A tap opens the conversation, a
 * long press hides the session.
 */
public class MessageSessionFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private SessionAdapter adapter;
    private HeaderViewAdapter loadMoreAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private ScrollLoadingView loadingView;
    /**
     * Number of the page last asked for, starting at 1; it is raised before a request and stepped
     * back when the request fails or returns nothing.
     */
    private int page = 1;
    /**
     * True from the start of loadData until the callback's onFinish; while it is set, loadData,
     * refresh and the scroll listener do nothing, so at most one page request runs at a time.
     */
    private boolean loading = false;
    /**
     * Goes false once a page comes back with fewer than 10 sessions or with code 1; only refresh
     * and a newly built view set it true again.
     */
    private boolean hasMore = true;

    public static MessageSessionFragment newInstance() {
        return new MessageSessionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        BasicApplication.applyRefreshColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // One vertical span, so the staggered layout acts as a plain list and
        // findLastVisibleItemPositions below has a single entry at index 0.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // A view made again gets a new, empty adapter, so the list starts again from page 1.
        page = 1;
        hasMore = true;
        adapter = new SessionAdapter();
        // The session adapter is wrapped so the loading view can sit as a footer after the last
        // session; the RecyclerView gets the wrapper, while the counts below are read from the
        // inner adapter.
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
                // Fires when fewer than four rows remain past the last visible position: with 10
                // sessions loaded and lastPos 7, 10 < 11, so page goes up and the next page loads.
                // The check getItemCount() > 1 keeps it from firing on an empty or one-row list.
                if (adapter.getItemCount() < lastPos + 4 && adapter.getItemCount() > 1) {
                    page++;
                    loadData();
                }
            }
        });
        // Posted rather than called directly, so the first request runs on the UI thread after
        // this method has returned the view, using the page and hasMore values reset above.
        view.post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
        return view;
    }

    /**
     * Starts the list over from page 1. It is ignored while a request is running, so a pull during
     * a load leaves that request to finish, and its onFinish turns the spinner off.
     */
    public void refresh() {
        if (loading) return;
        page = 1;
        hasMore = true;
        // Clearing before the request leaves the list empty while page 1 loads; loadData is not
        // stopped by hasMore because it was just set true.
        adapter.clear();
        loadData();
    }

    /**
     * Requests the page held in page and adds the result to the adapter. It returns at once if a
     * request is running or the end was reached, and shows the footer loading state and the swipe
     * spinner until the answer comes.
     */
    private void loadData() {
        if (loading || !hasMore) return;
        loading = true;
        loadingView.showLoading();
        swipeRefresh.setRefreshing(true);
        RequestNormalModel model = new RequestNormalModel();
        model.page = page;
        APIRequestPoolManager.execute(APIPath.USER_GET_MESSAGE_SESSION, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                // The fragment may have left its activity before the answer arrives, and getString
                // needs an attached fragment, so the callback stops here without stepping page
                // back.
                if (!isAdded() || isDetached()) return;
                page--;
                loadingView.showLoadFailed();
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // Cleared before the isAdded check, so a request that finishes after the fragment
                // has left still frees loading.
                loading = false;
                if (!isAdded() || isDetached()) return;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // checkApiResponse screens the raw body first; when it rejects the body, page is
                // stepped back so the same page is requested again.
                if (!checkApiResponse(response.body())) {
                    page--;
                    return;
                }
                UserMessageSessionModel resultModel = gson.fromJson(response.body(), UserMessageSessionModel.class);
                if (resultModel == null || !resultModel.isSuccess()) {
                    page--;
                    loadingView.showLoadFailed();
                    return;
                }
                // Code 1: no more sessions.
                if (resultModel.getCode() == 1) {
                    hasMore = false;
                    // This page held nothing, so the counter goes back: a request for page 4 that
                    // returns code 1 leaves page at 3.
                    page--;
                    loadingView.showNoMore();
                    return;
                }
                // Users go in before sessions because addItems calls notifyDataSetChanged, and
                // binding a row looks up its user by uid.
                adapter.addUsers(resultModel.getData().userInfo);
                adapter.addItems(resultModel.getData().collection);
                // A page shorter than 10 is taken as the last one: 7 sessions ends paging with the
                // no-more footer, while exactly 10 keeps hasMore true and shows the load-more
                // hint.
                if (resultModel.getData().collection.size() < 10) {
                    hasMore = false;
                    loadingView.showNoMore();
                } else {
                    loadingView.showLoadMoreHint();
                }
            }
        });
    }

    /**
     * Asks the server to hide the session; the row stays in the list until the server's answer
     * passes checkApiResponse.
     */
    private void hideSession(final com.fenrora.DataModel.UserMessageSessionModel session) {
        RequestNormalModel model = new RequestNormalModel();
        model.id = session.id;
        APIRequestPoolManager.execute(APIPath.USER_HIDE_MESSAGE_SESSION, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) return;
                // The session passed here is the instance held in items, so ArrayList.remove finds
                // it even if rows have shifted since the dialog opened.
                adapter.remove(session);
            }
        });
    }

    /**
     * Holds the sessions in load order and the users by uid; both grow page by page and are
     * emptied together by clear.
     */
    private class SessionAdapter extends RecyclerView.Adapter<SessionHolder> {
        private ArrayList<com.fenrora.DataModel.UserMessageSessionModel> items = new ArrayList<>();
        /**
         * Keyed by user id; a session whose uid has no entry gets null at bind time.
         */
        private SparseArray<UserModel> users = new SparseArray<>();

        @Override
        public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SessionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_message_session, parent, false));
        }

        @Override
        public void onBindViewHolder(SessionHolder holder, int position) {
            holder.bind(items.get(position), users.get(items.get(position).uid));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void clear() {
            items.clear();
            users.clear();
            notifyDataSetChanged();
        }

        void addItems(ArrayList<com.fenrora.DataModel.UserMessageSessionModel> newItems) {
            // Appends after the existing rows with no duplicate check, so a session sent on two
            // pages would appear twice.
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        void addUsers(HashMap<Integer, UserModel> newUsers) {
            if (newUsers == null) return;
            // put replaces an entry with the same key, so a user sent on several pages keeps the
            // latest copy.
            for (Map.Entry<Integer, UserModel> entry : newUsers.entrySet()) {
                users.put(entry.getKey(), entry.getValue());
            }
        }

        void remove(com.fenrora.DataModel.UserMessageSessionModel session) {
            items.remove(session);
            notifyDataSetChanged();
        }
    }

    private class SessionHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView avatarView;
        private TextView usernameView;
        private TextView timeView;
        private TextView contentView;
        private TextView unreadView;

        SessionHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            usernameView = itemView.findViewById(R.id.username);
            timeView = itemView.findViewById(R.id.time);
            contentView = itemView.findViewById(R.id.content);
            unreadView = itemView.findViewById(R.id.unread);
        }

        void bind(final com.fenrora.DataModel.UserMessageSessionModel session, UserModel user) {
            // A session with no user (uid 0) is a system notice.
            final String name = user != null ? Html.fromHtml(user.displayName).toString() : getString(R.string.system_notice);
            // With no user, a new empty UserModel supplies avatarUrl, so the avatar load below
            // runs with that field's default value.
            UserModel avatarUser = user != null ? user : new UserModel();
            usernameView.setText(name);
            timeView.setText(session.lasttime);
            // lastcontent is parsed as HTML and flattened to plain text; a null becomes an empty
            // line.
            contentView.setText(session.lastcontent == null ? "" : Html.fromHtml(session.lastcontent).toString());
            // The badge shows only for a positive count; otherwise it is hidden, which also clears
            // a badge left on a recycled row.
            if (session.unread > 0) {
                unreadView.setVisibility(View.VISIBLE);
                unreadView.setText(String.valueOf(session.unread));
            } else {
                unreadView.setVisibility(View.GONE);
            }
            // The avatar address is the server URL plus "API/" plus the user's avatarUrl, drawn as
            // a circle with a cross-fade.
            getImageManager().load(BasicApplication.serverUrl + "API/" + avatarUser.avatarUrl).circleCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatarView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the count locally and redrawing hides the badge at once; this click
                    // sends no request of its own.
                    session.unread = 0;
                    adapter.notifyDataSetChanged();
                    // name is the same text shown in the row, so sessions without a user open with
                    // the system notice label.
                    UserMessageActivity.start(getContext(), session.id, session.uid, name);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Asks for confirmation first; only OK calls hideSession, and Cancel just
                    // closes the dialog.
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.hide_message_session_confirm)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hideSession(session);
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .show();
                    // Returning true consumes the long press, so the click listener does not fire
                    // as well.
                    return true;
                }
            });
        }
    }
}
