/*
 * Shows a full-screen page with a centred label holding the number it was created with, which
 * onCreate reads from the arguments.
 */
package com.fenrora.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlaceholderFragment extends BaseFragment {
    /**
     * Filled in onCreate, which runs before onCreateView builds the label.
     */
    private int position;

    /**
     * The page number is stored under the "tag" key, which onCreate() reads back into position.
     */
    public static PlaceholderFragment newInstance(int position) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The layout is built in code rather than inflated: a full-size RelativeLayout with one
        // TextView centred in it.
        RelativeLayout layout = new RelativeLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        TextView textView = new TextView(inflater.getContext());
        textView.setText("占位页 :" + position);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams);
        layout.addView(textView);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; getInt gives 0 if "tag" is missing.
        position = getArguments().getInt("tag");
    }
}
