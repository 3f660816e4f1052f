/*
 * Full-screen image viewer: launch() passes a list of image strings and a start index, and
 * initViews() hands both to ImageGalleryFragment, added to the root view under the tag
 * "imageGallery".
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.fenrora.Fragment.ImageGalleryFragment;

import java.util.ArrayList;

public class ImageGalleryActivity extends BaseActivity {

    public static void launch(Context context, ArrayList<String> pictures, int pos){
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putStringArrayListExtra("images", pictures);
        intent.putExtra("index", pos);
        context.startActivity(intent);
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_image_gallery, null);
    }

    @Override
    void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageGalleryFragment galleryFragment = ImageGalleryFragment.newInstance(
                getIntent().getStringArrayListExtra("images"),
                getIntent().getIntExtra("index", 0)
        );
        getSupportFragmentManager().beginTransaction().add(R.id.root, galleryFragment, "imageGallery").commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time the window gains focus, since the system can
        // clear them; IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    void onUserDataLoaded() {
    }
}
