/*
 * Shows a swipeable gallery of the image URLs passed in as arguments, with one ImageViewerFragment
 * per page, opening at the given index. When the list is missing, it shows a toast and finishes
 * the host activity instead of building the pager.
 */
package com.fenrora.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrora.R;

import java.util.ArrayList;

public class ImageGalleryFragment extends BaseFragment {
    private ArrayList<String> imageUrls;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * The keys "images" and "index" are read back in onCreateView.
     */
    public static ImageGalleryFragment newInstance(
            ArrayList<String> images, int index
    ) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", images);
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        imageUrls = getArguments().getStringArrayList("images");
        if (imageUrls == null) {
            showLongToast(getString(R.string.no_image_to_view));
            // finish is posted so it runs after this view is returned, and it is skipped if the
            // fragment has left its activity by then.
            view.post(new Runnable
                    () {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded()) {
                        getActivity().finish();
                    }
                }
            });
            return view;
        }
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerAdapter = new ImagePagerAdapter(getFragmentManager());
        // Keeps up to four pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // getInt returns 0 when "index" is absent, so the gallery then opens on the first image.
        viewPager.setCurrentItem(getArguments().getInt("index"));
        return view;
    }

    /**
     * Each page's fragment is built from its URL; getCount reads imageUrls, which is non-null
     * whenever the pager is set up.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return ImageViewerFragment.newInstance(
                    imageUrls.get(position)
            );
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }
    }
}
