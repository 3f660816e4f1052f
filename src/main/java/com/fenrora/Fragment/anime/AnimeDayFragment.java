/*
 * Shows one weekday's anime schedule as a two-column grid of clickable cards. newInstance stores
 * the weekday in the arguments, onCreateView inflates the table and queues loadWeek, and loadWeek
 * either reuses a static per-weekday cache or requests that day's list from the API, caches it and
 * passes it to populateTable. The cache is shared by every instance and lives until clearCache
 * empties it, so the first load for a weekday fetches and later ones redraw from memory.
 */
package com.fenrora.Fragment.anime;

import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeCollectionModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AnimeDayFragment extends BaseFragment {

    /**
     * Keyed by the "week" argument value; a list is only reused when it is non-empty, so an empty
     * result gets fetched again next time.
     */
    private static SparseArray<ArrayList<AnimeModel>> weekCache = new SparseArray<>();

    private TableLayout table;

    public static void clearCache() {
        weekCache.clear();
    }

    /**
     * Rebuilds the grid from scratch, two cards per TableRow; it bails out if the fragment has no
     * context or onCreateView has not set the inflater yet.
     */
    private void populateTable(ArrayList<AnimeModel> models) {
        if (getContext() == null) {
            return;
        }
        if (inflater == null) {
            return;
        }
        table.removeAllViews();
        int size = models.size();
        // Rounds the count up to even so the last row is filled with a blank View and still gets
        // attached; for example 5 models give size 6, and at i = 5 an empty cell completes the
        // third row.
        if (size % 2 == 1) {
            size++;
        }
        TableRow basicRow = null;
        // Today's day of week and day of year in Shanghai time, compared below with each model's
        // edit time to decide whether its update text is highlighted.
        Calendar passTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        int curWeek = passTime.get(Calendar.DAY_OF_WEEK);
        int curYDay = passTime.get(Calendar.DAY_OF_YEAR);

        for (int i = 0; i < size; i++) {
            if (i >= models.size()) {
                if (i%2 == 0) {
                    basicRow = new TableRow(getContext());
                    basicRow.setPadding(dpToPx(5), 0, dpToPx(5), 0);
                }
                View basicCell = new View(getContext());
                basicRow.addView(basicCell);
                if (i % 2 == 1) {
                    table.addView(basicRow);
                }
                continue;
            }
            final AnimeModel model = models.get(i);
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            // edittime holds seconds; the cast to long comes before the multiply so the
            // millisecond value cannot overflow int.
            time.setTimeInMillis((long)model.edittime * 1000);
            // Even indexes start a new row; odd indexes close it below.
            if (i%2 == 0) {
                basicRow = new TableRow(getContext());
                basicRow.setPadding(dpToPx(5), 0, dpToPx(5), 0);
            }
            View basicView = inflater.inflate(R.layout.card_anime_week, null);
            ImageView iv = (ImageView)basicView.findViewById(R.id.image);
            TextView title = (TextView)basicView.findViewById(R.id.title);
            TextView episodeInfo = (TextView)basicView.findViewById(R.id.episode_info);

            if (model.cover != null) {
                getImageManager().load(model.cover)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(dpToPx(50), dpToPx(80))
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                        .into((iv));
            }

            title.setText(Html.fromHtml(model.title));

            // startingtime is also in seconds; a show that has not started yet gets a "will play"
            // message instead of episode progress.
            if (model.startingtime <= (int)(System.currentTimeMillis()/1000)) {
                if (model.type == AnimeModel.TYPE_MOVIE) {
                    if (model.episode > 0) {
                        episodeInfo.setText(R.string.anime_already_update);
                        episodeInfo.setTextColor(
                                getResources().getColor(R.color.colorPrimary)
                        );
                    } else {
                        episodeInfo.setText(R.string.anime_wait_update);
                    }
                } else {
                    if (model.episode > 0) {
                        episodeInfo.setText(
                                String.format(
                                        getString(R.string.anime_update_to),  model.no
                                )
                        );
                        // Only an entry edited on the same calendar day as now gets the primary
                        // color, marking it as updated today.
                        if (curYDay ==  time.get(Calendar.DAY_OF_YEAR)
                                && curWeek == time.get(Calendar.DAY_OF_WEEK)) {
                            episodeInfo.setTextColor(
                                    getResources().getColor(R.color.colorPrimary)
                            );
                        }
                    } else {
                        episodeInfo.setText(R.string.anime_wait_update);
                    }
                }
            } else {
                int msg = R.string.anime_will_play;
                if (model.type == AnimeModel.TYPE_MOVIE) {
                    msg = R.string.anime_will_play_movie;
                }
                episodeInfo.setText(msg);
            }

            // model is final so the listener opens the detail screen for this card's own id.
            basicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnimeDetailActivity.launch(getContext(), model.id);
                }
            });

            basicRow.addView(basicView);

            // The row is added to the table only after its second cell, which the even-size
            // rounding guarantees for the last row too.
            if (i%2 == 1) {
                table.addView(basicRow);
            }
        }
    }

    /**
     * The weekday is read back by loadWeek under the same "week" key, defaulting to 0 if absent.
     */
    public static AnimeDayFragment newInstance(int weekDay) {
        AnimeDayFragment f = new AnimeDayFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("week", weekDay);

        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        table = (TableLayout)inflater.inflate(R.layout.fragment_anime_day_panel, container, false);
        // Posting defers the load to the view's message queue, so it runs after onCreateView has
        // returned and table is set.
        table.post(new Runnable() {
            @Override
            public void run() {
                loadWeek();
            }
        });
        return table;
    }

    public void loadWeek() {
        if (getArguments() == null) {
            return;
        }

        final int week = getArguments().getInt("week", 0);

        // Cache hit path redraws synchronously with no network request.
        if (weekCache.get(week) != null && weekCache.get(week).size() > 0) {
            populateTable(weekCache.get(week));
            DebugLog.logDebug("using Anime week cache:" + week);
        } else {
            RequestNormalModel m = new RequestNormalModel();
            Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));

            int currentWeek = cal1.get(Calendar.DAY_OF_WEEK);
            // Current time in epoch seconds; for example week 3 on a day where DAY_OF_WEEK is 5
            // shifts it by (3 - 5 + 1) = -1 day, i.e. 86400 seconds earlier.
            long beginTime = cal1.getTimeInMillis() / 1000;

            // shift the current time in seconds to the requested day of the week
            m.index = (int)(beginTime + (week - currentWeek + 1) * (24*3600));

            APIRequestPoolManager.execute(APIPath.AMIME_GET_PLAY_ANIME_BY_DATE,
                    new ZdsStringCallback<RequestNormalModel>(m) {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // On a rejected response nothing is cached or drawn, so the grid keeps
                            // whatever it showed before.
                            if (!checkApiResponse(response.body())) {
                                return;
                            }

                            AnimeCollectionModel animeCollectionModel = gson.fromJson(response.body(), AnimeCollectionModel.class);

                            if (animeCollectionModel != null && animeCollectionModel.isSuccess()) {
                                // The list is cached before drawing so other instances for the
                                // same weekday take the cache path; populateTable itself returns
                                // early if this fragment has lost its context.
                                weekCache.put(week, animeCollectionModel.getData().collection);
                                populateTable(animeCollectionModel.getData().collection);
                            }
                        }
                    }
            );
        }
    }
}
