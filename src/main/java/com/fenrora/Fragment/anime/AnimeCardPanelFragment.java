/*
 * Builds a titled panel that lays AnimeModel items out as a grid of three cards per row.
 * newInstance stores the title and list in the fragment arguments. onCreateView reads them back,
 * inflates one card per model into horizontal LinearLayout rows, and appends each row to the table
 * layout once its third slot is taken. Spare slots in the last row are filled with blank weighted
 * views. Each card loads its cover through getImageManager() and opens AnimeDetailActivity for its
 * id when tapped.
 */
package com.fenrora.Fragment.anime;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fenrora.AnimeDetailActivity;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.AnimeModel;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;

import java.util.ArrayList;

public class AnimeCardPanelFragment extends BaseFragment {

    /**
     * The list is stored as a parcelable array list in the arguments, so onCreateView reads it
     * back from there rather than from a field.
     */
    public static AnimeCardPanelFragment newInstance(String title, ArrayList<AnimeModel> models)
    {
        AnimeCardPanelFragment fragment = new AnimeCardPanelFragment();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putParcelableArrayList("models",models);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime_vertical_list_panel, container, false);
        final LinearLayout tableLayout = (LinearLayout) view.findViewById(R.id.table_layout);
        // With no arguments even the title is left unset. A null or empty list below leaves the
        // title set but the grid empty.
        if(getArguments()==null)
        {
            return view;
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getArguments().getString("title"));
        ArrayList<AnimeModel> models = getArguments().getParcelableArrayList("models");
        if(models==null)
        {
            return view;
        }
        if(models.size()==0)
        {
            return view;
        }
        // pad the count to a multiple of 3 so the last row is filled and added
        int temp = models.size() % 3;
        // Worked numbers: 4 models gives temp 1, so maxIndex goes from 4 to 5, then 5 % 3 is 2 and
        // it goes to 6. With 5 models the first step is skipped and the second takes 5 to 6. With
        // 6 models it stays 6.
        int maxIndex = models.size();
        if(temp==1)
            maxIndex++;
        temp = maxIndex % 3;
        if(temp==2)
            maxIndex++;
        LinearLayout tableRow = null;
        for (int i = 0; i < maxIndex; i++) {
            // Indexes past the list only add blank views with weight 1 to the current row. The
            // last of them, at i % 3 == 2, appends that row.
            if(i>=models.size())
            {
                if(i%3==0)
                {
                    tableRow =new LinearLayout(getContext());
                    tableRow.setOrientation(LinearLayout.HORIZONTAL);
                    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = dpToPx(5);
                    layoutParams.topMargin = dpToPx(5);
                    layoutParams.leftMargin = dpToPx(5);
                    layoutParams.rightMargin = dpToPx(5);
                    tableRow.setLayoutParams(layoutParams);
                }
                View emptyView = new View(getContext());
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearParams.weight = 1;
                emptyView.setLayoutParams(linearParams);
                tableRow.addView(emptyView);
                if(i%3==2)
                {
                    tableLayout.addView(tableRow);
                }
                continue;
            }
            final AnimeModel animeModel = models.get(i);
            // A new row starts at every index that is a multiple of 3, and tableRow is reused for
            // the next two cards.
            if(i%3==0)
            {
                tableRow=new LinearLayout(getContext());
                tableRow.setOrientation(LinearLayout.HORIZONTAL);
            }
            // The screen width minus 40dp is split into three. For example, 1080 px wide at
            // density 3 gives (1080 - 120) / 3 = 320 px.
            int cardWidth = (BasicApplication.displayMetrics.widthPixels-dpToPx(40))/3;
            // The division runs before the multiplication, so with a 320 px width this gives 320 /
            // 90 = 3, times 135 = 405 px.
            int cardHeight = cardWidth/90*135;
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = dpToPx(5);
            layoutParams.topMargin = dpToPx(5);
            layoutParams.leftMargin = dpToPx(5);
            layoutParams.rightMargin = dpToPx(5);
            // The card is inflated with no parent, so the MarginLayoutParams set next decide its
            // width and its 5dp margins.
            View cardView = inflater.inflate(R.layout.card_anime_vertical,null);
            cardView.setLayoutParams(layoutParams);

            ImageView image = (ImageView) cardView.findViewById(R.id.image);
            TextView cardTitle = (TextView) cardView.findViewById(R.id.title);

            // A null cover leaves the image view as the layout defines it. Otherwise the image is
            // decoded as RGB_565 at cardWidth by cardHeight, center-cropped, and faded in over
            // BasicApplication.crossFadeDuration.
            if(animeModel.cover!=null)
                getImageManager().load(animeModel.cover).format(DecodeFormat.PREFER_RGB_565).override(cardWidth,cardHeight).centerCrop().transition(DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(image);
            // The title is parsed as HTML, so markup in it is rendered rather than shown as plain
            // text.
            cardTitle.setText(Html.fromHtml(animeModel.title));
            // animeModel is final, so each listener captures the model of its own card.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimeDetailActivity.launch(getContext(),animeModel.id);
                }
            });
            tableRow.addView(cardView);
            // Rows are attached only when their third slot is filled. The padding slots added
            // above are what let the last partial row reach this point.
            if(i%3==2)
            {
                tableLayout.addView(tableRow);
            }
        }

        return view;
    }

}
