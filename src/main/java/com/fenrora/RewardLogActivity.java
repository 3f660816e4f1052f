/*
 * Shows a RewardLogFragment for the id and type given to start, under the reward rank title.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.userlog.RewardLogFragment;

public class RewardLogActivity extends BaseActivity {
    private RewardLogFragment rewardLogFragment;

    public static void start(Context context, int id, int type) {
        Intent intent = new Intent(context, RewardLogActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.reward_rank_label);
        // Missing extras default to 0 for both id and type, which are passed on unchanged.
        rewardLogFragment = RewardLogFragment.newInstance(getIntent().getIntExtra("id", 0), getIntent().getIntExtra("type", 0));
        getSupportFragmentManager().beginTransaction().add(R.id.view_fragment, rewardLogFragment, "rewardLog").commit();
    }

    @Override
    void onUserDataLoaded() {

    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_reward_log, null);
    }
}
