/*
 * Shows the last welcome page, whose animated finish button ends the first-run flow. A tap clears
 * the static firstUse flag, asks the application to record that first use is done, and hands
 * control back to the host activity through onSplashFinished.
 */
package com.fenrora.Fragment.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.SplashScreenActivity;

public class WelcomePage3Fragment extends BaseFragment {

    private ImageView finishButton;

    public static WelcomePage3Fragment newInstance() {
        return new WelcomePage3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_page_3, container, false);

        finishButton = (ImageView)v.findViewById(R.id.finish);
        finishButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.welcome_finish_btn));

        // The casts require the host to be a SplashScreenActivity and the application a
        // BasicApplication; otherwise the tap throws ClassCastException.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasicApplication.firstUse = false;
                ((BasicApplication)getActivity().getApplication()).markFirstUseDone();
                ((SplashScreenActivity)getActivity()).onSplashFinished();
            }
        });

        return v;
    }
}
