/*
 * Shows a filter screen with a season tab and a tag tab, each with its own child list fragment in
 * its own container. A click on either button first calls animateTab, which animates the button
 * weights and recolors the labels. It then looks up or creates the matching child fragment, adds
 * it once under a fixed tag, and shows only that fragment's container. currentTab tracks the
 * selected tab (0 season, 1 tag), and a posted call to showTagList opens on the tag list to match
 * its starting value of 1.
 */
package com.fenrora.Fragment.anime;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;

public class AnimeFilterFragment extends BaseFragment {
    public static AnimeFilterFragment newInstance() {
        AnimeFilterFragment fragment = new AnimeFilterFragment();
        return fragment;
    }
    private TextView seasonFilterText;
    private TextView tagFilterText;
    private RelativeLayout seasonFilterBtn;
    private RelativeLayout tagFilterBtn;
    private TagGroupListFragment tagListFragment;
    private SeasonGroupListFragment seasonListFragment;
    private RelativeLayout seasonListContainer;
    private RelativeLayout tagListContainer ;


    /**
     * Starting at 1 makes a first animateTab(false) return at once, so the initial weights come
     * straight from the layout.
     */
    private int currentTab = 1;
    /**
     * Shows the tag list without animating the tabs. A fragment already held by the child
     * FragmentManager under "tagListFragment" is reused before a new one is made, and the add is
     * skipped once it is added, so repeat calls never attach it twice.
     */
    private void showTagList(){
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (tagListFragment == null) {
            tagListFragment = (TagGroupListFragment) fragmentManager.findFragmentByTag("tagListFragment");
            if (tagListFragment == null) {
                tagListFragment = TagGroupListFragment.newInstance();
            }
        }
        if (!tagListFragment.isAdded()) {
            ft.add(R.id.tag_list_container, tagListFragment, "tagListFragment");
            ft.commit();
        }
        // Both containers stay in the layout and only visibility changes, so the hidden list's
        // fragment is not removed.
        seasonListContainer.setVisibility(View.GONE);
        tagListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the two buttons' LinearLayout weights over 200 ms. The chosen button moves from its
     * current weight to 2, and the other gets 3 minus that value, so the total stays 3. For
     * example, if the season button is at weight 1 when chosen, it grows from 1 to 2 while the tag
     * button shrinks from 2 to 1.
     */
    private void animateTab(boolean isSeasonTab){
        if(isSeasonTab){
            if( currentTab == 0 ){
                return;
            }
            // currentTab is set before the animation starts, so another tap on the same button
            // while it runs returns early.
            currentTab = 0;
            ValueAnimator animator = ValueAnimator.ofFloat(((LinearLayout.LayoutParams)seasonFilterBtn.getLayoutParams()).weight, 2);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Each frame writes the weights back through setLayoutParams so the parent measures
            // the buttons again.
            animator.addUpdateListener(animation -> {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)seasonFilterBtn.getLayoutParams();
                params.weight = (float)animation.getAnimatedValue();
                seasonFilterBtn.setLayoutParams(params);
                params = (LinearLayout.LayoutParams)tagFilterBtn.getLayoutParams();
                params.weight = 3-(float)animation.getAnimatedValue();
                tagFilterBtn.setLayoutParams(params);
            });
            animator.start();
            // Label colors switch at once rather than following the animation.
            seasonFilterText.setTextColor(getResources().getColor(R.color.colorPrimary));
            tagFilterText.setTextColor(getResources().getColor(R.color.darkGray));
        }else{
            if( currentTab == 1 ){
                return;
            }
            currentTab = 1;
            ValueAnimator animator = ValueAnimator.ofFloat(((LinearLayout.LayoutParams)tagFilterBtn.getLayoutParams()).weight, 2);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)seasonFilterBtn.getLayoutParams();
                params.weight = 3 - (float)animation.getAnimatedValue();
                seasonFilterBtn.setLayoutParams(params);
                params = (LinearLayout.LayoutParams)tagFilterBtn.getLayoutParams();
                params.weight = (float) animation.getAnimatedValue();
                tagFilterBtn.setLayoutParams(params);
            });
            animator.start();
            seasonFilterText.setTextColor(getResources().getColor(R.color.darkGray));
            tagFilterText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * animateTab's flag means season, so the value is inverted: true here selects the tag tab.
     */
    private void setTagSelected(boolean isTag){
        animateTab(!isTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime_filter,container,false);

        seasonFilterBtn = (RelativeLayout)view.findViewById(R.id.season_filter_btn);
        // The label is taken as the button's first child, so the layout must put a TextView at
        // index 0.
        seasonFilterText = (TextView)seasonFilterBtn.getChildAt(0);
        // same steps as showTagList but for the season list; the transaction still runs when the
        // tab was already selected, and the isAdded() check keeps it from adding twice
        seasonFilterBtn.setOnClickListener(v->{
            animateTab(true);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if( seasonListFragment == null ){
                seasonListFragment = (SeasonGroupListFragment) fragmentManager.findFragmentByTag("seasonListFragment");
                if(seasonListFragment == null){
                    seasonListFragment = SeasonGroupListFragment.newInstance();
                }
            }
            if(!seasonListFragment.isAdded()) {
                ft.add(R.id.season_list_container, seasonListFragment, "seasonListFragment");
                ft.commit();
            }
            seasonListContainer.setVisibility(View.VISIBLE);
            tagListContainer.setVisibility(View.GONE);
        });

        tagFilterBtn = (RelativeLayout)view.findViewById(R.id.tag_filter_btn);
        tagFilterText = (TextView)tagFilterBtn.getChildAt(0);
        tagFilterBtn.setOnClickListener(v->{
            setTagSelected(true);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if( tagListFragment == null ){
                tagListFragment = (TagGroupListFragment) fragmentManager.findFragmentByTag("tagListFragment");
                if(tagListFragment == null){
                    tagListFragment = TagGroupListFragment.newInstance();
                }
            }
            if(!tagListFragment.isAdded()) {
                ft.add(R.id.tag_list_container, tagListFragment, "tagListFragment");
                ft.commit();
            }
            seasonListContainer.setVisibility(View.GONE);
            tagListContainer.setVisibility(View.VISIBLE);

        });

        // These are looked up after the listeners are set; the listeners read them only when
        // clicked.
        seasonListContainer = (RelativeLayout)view.findViewById(R.id.season_list_container);
        tagListContainer = (RelativeLayout)view.findViewById(R.id.tag_list_container);

        // Posted so the child transaction runs after onCreateView has returned.
        view.post(()->{
            showTagList();
        });



        return view;
    }
}
