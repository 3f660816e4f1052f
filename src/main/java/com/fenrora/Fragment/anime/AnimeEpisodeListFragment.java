/*
 * Shows the episodes of one anime as a vertical list of rows and starts playback when a row is
 * tapped. newInstance stores the anime id and page in the arguments; onCreateView builds a bare
 * LinearLayout and posts loadEpisodes, which fetches the episode list and inflates one clickable
 * row per episode. A tap calls playEpisode, which asks the server for play info and opens the
 * returned address only when the reply asks for a jump.
 */
package com.fenrora.Fragment.anime;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AnimeEpisodeCollectionModel;
import com.fenrora.API.AnimeEpisodeModel;
import com.fenrora.API.AnimePlayInfoModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;

public class AnimeEpisodeListFragment extends BaseFragment {

    /**
     * Root view built in onCreateView; loadEpisodes only ever appends rows to it.
     */
    LinearLayout container;

    /**
     * The id key holds the anime id and page the page number; loadEpisodes reads both back,
     * falling back to 0.
     */
    public static AnimeEpisodeListFragment newInstance(int aid, int index) {
        AnimeEpisodeListFragment fragment = new AnimeEpisodeListFragment();
        Bundle args = new Bundle();
        args.putInt("id", aid);
        args.putInt("page", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored so the network callback, which runs later, can inflate rows with it.
        this.inflater = inflater;

        // Built in code rather than inflated; the parameter also named container is the parent and
        // is distinct from this.container.
        this.container = new LinearLayout(getContext());
        this.container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.container.setLayoutParams(layoutParams);

        getArguments().getParcelableArrayList("list");

        // Posting defers the request until after onCreateView has returned the view.
        this.container.post(new Runnable() {
            @Override
            public void run() {
                loadEpisodes();
            }
        });



        return this.container;
    }

    public void loadEpisodes(){
        // Without arguments there is no id to ask for, so nothing is loaded and the list stays
        // empty.
        if(getArguments() == null){
            return;
        }

        RequestNormalModel requestNormalModel = new RequestNormalModel();
        requestNormalModel.id = getArguments().getInt("id", 0);
        requestNormalModel.page = getArguments().getInt("page", 0);

        APIRequestPoolManager.execute(APIPath.ANIME_GET_EPISODE_LIST, new ZdsStringCallback<RequestNormalModel>(requestNormalModel) {
            @Override
            public void onSuccess(Response<String> response) {
                // Rows are built only once the body passes checkApiResponse, Gson yields an object
                // and isSuccess is true; each earlier exit leaves the list as it was.
                if(!checkApiResponse(response.body())){
                    return;
                }

                AnimeEpisodeCollectionModel data = gson.fromJson(response.body(), AnimeEpisodeCollectionModel.class);

                if(data == null){
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                if(!data.isSuccess()){
                    return;
                }

                for(AnimeEpisodeModel episode: data.getData().collection){

                    // Inflated with no parent, so the row's own XML layout params are dropped and
                    // the vertical LinearLayout gives it default ones on addView.
                    View tmpView = inflater.inflate(R.layout.card_anime_playlist_item, null);

                    TextView noText = (TextView) tmpView.findViewById(R.id.no);
                    TextView nameText = (TextView) tmpView.findViewById(R.id.title);

                    // Both fields are parsed as HTML, so markup and entities in the number and
                    // name are rendered rather than shown as text.
                    noText.setText(Html.fromHtml(episode.no));
                    nameText.setText(Html.fromHtml(episode.name));

                    tmpView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured episode supplies its own id and aid, so each row plays
                            // its own episode.
                            playEpisode(episode.id, episode.aid);
                        }
                    });
                    container.addView(tmpView);
                }
            }
        });
    }

    /**
     * episodeAid travels in the request's index field.
     */
    public void playEpisode(int episodeId, int episodeAid){
        RequestNormalModel requestNormalModel = new RequestNormalModel();
        requestNormalModel.id = episodeId;
        requestNormalModel.index = episodeAid;

        APIRequestPoolManager.execute(APIPath.ANIME_REQUEST_PLAY, new ZdsStringCallback<RequestNormalModel>(requestNormalModel) {
            @Override
            public void onSuccess(Response<String> response) {
                if(!checkApiResponse(response.body())){
                    return;
                }

                AnimePlayInfoModel data = gson.fromJson(response.body(), AnimePlayInfoModel.class);

                if(data == null){
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }

                if(!data.isSuccess()){
                    return;
                }

                AnimePlayInfoModel.AnimePlayInfo info = data.getData();
                // Only a reply with jump set leads anywhere, opening info.data as an address;
                // otherwise the tap has no visible effect.
                if(info.jump){
                    openUrl(info.data);
                }
            }
        });
    }
}
