/*
 * Hosts a RemoteContentFragment built from the "path" and "requestData" extras inside a frame
 * layout, and takes its title from an optional "title" extra.
 */
package com.fenrora;

import android.support.design.widget.CoordinatorLayout;
import android.widget.FrameLayout;

import com.fenrora.Fragment.RemoteContentFragment;

public class LVLActivity extends BaseActivity {
    private FrameLayout contentFrame;

    @Override
    void initViews() {
        setupStatusBar();

        if (getIntent().hasExtra("enableBackArrowButton")) {
            getSupportActionBar();
        }
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        contentFrame = findViewById(R.id.frame_layout);
        RemoteContentFragment fragment = RemoteContentFragment.newInstance(getIntent().getStringExtra("path"), getIntent().getStringExtra("requestData"));

        // The fragment is added on every call to initViews, with no check for one that is already
        // there.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment).commit();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_lvl, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
