/*
 * Shows the first welcome page, used at pager position 0, and starts the character animation each
 * time its view is created, so the animation replays whenever the pager builds the page again.
 */
package com.fenrora.Fragment.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;

public class WelcomePage1Fragment extends BaseFragment {
    public static WelcomePage1Fragment newInstance() {
        return new WelcomePage1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_page_1, container, false);

        View character = v.findViewById(R.id.character);
        character.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.welcome_character));

        return v;
    }
}
