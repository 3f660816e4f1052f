/*
 * Shows a splash image supplied by the server, then closes the splash through the host
 * SplashScreenActivity. onCreateView starts two one-second timers. One is a countdown that starts
 * in the request's onFinish from the time the server sends, shown on the skip button. The other is
 * a fallback that runs secondsLeft down whatever the request does. The skip button, either timer
 * reaching zero, or a request that gives no positive countdown all end in finishSplash. onSuccess
 * stores countdown and clickUrl for onFinish to read, so the visible countdown and the image tap
 * depend on onSuccess running first.
 */
package com.fenrora.Fragment.splash;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.SplashScreenModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.SplashScreenActivity;

public class SplashFragment extends BaseFragment {
    private AppCompatImageView imageView;
    private AppCompatTextView skipButton;

    /**
     * Seconds sent by the server; stays 0 unless onSuccess sets it, and 0 at onFinish means the
     * splash closes at once.
     */
    private int countdown = 0;
    /**
     * Taken from the server in onSuccess and may be null after parsing, which is why onFinish
     * checks for null.
     */
    private String clickUrl = "";
    private int secondsLeft = 6;  // the splash closes on its own after this many seconds

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    /**
     * Reached from the skip button, the countdown and the fallback timer, so it can run more than
     * once. Nothing happens when getActivity() returns null.
     */
    private void finishSplash() {
        if (getActivity() != null) {
            ((SplashScreenActivity)getActivity()).onSplashFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With quickSplash the fallback timer calls finishSplash after two ticks instead of six.
        if (BasicApplication.quickSplash) secondsLeft = 2;

        View v = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        imageView = (AppCompatImageView)v.findViewById(R.id.image);

        skipButton = (AppCompatTextView)v.findViewById(R.id.skip_btn);
        // Closes the splash at once; neither timer is cancelled.
        skipButton.setOnClickListener(view -> { finishSplash(); });

        APIRequestPoolManager.execute(
                APIPath.INDEX_SPLIT_SCREEN,
                new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.INDEX_SPLIT_SCREEN)) {

            @Override
            public void onFinish() {
                super.onFinish();

                // Example: a time of 3 shows 3, then 2 and 1 at one-second steps, and on the third
                // tick shows 0 and calls finishSplash.
                if (countdown > 0) {
                    skipButton.setVisibility(View.VISIBLE);
                    skipButton.setText(String.format(getString(R.string.skip_splash_screen_btn), countdown));

                    skipButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stops ticking once the fragment is no longer added, before getString
                            // would need an attached context.
                            if (!isAdded()) return;

                            countdown --;
                            skipButton.setText(String.format(getString(R.string.skip_splash_screen_btn), countdown));

                            if (countdown == 0) {
                                finishSplash();
                            } else {
                                skipButton.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                } else {
                    // No positive countdown (a failed or rejected request, or a time of 0) closes
                    // the splash without waiting for the fallback.
                    finishSplash();
                }

                // The tap handler is set only when clickUrl is not null and longer than six
                // characters.
                if (clickUrl != null && clickUrl.length() > 6) {
                    imageView.setOnClickListener(view -> {
                        openUrl(clickUrl);
                    });
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // A rejected response leaves countdown at 0, so onFinish closes the splash at
                // once.
                if (!checkApiResponse(response.body())) return;

                SplashScreenModel model = gson.fromJson(response.body(), SplashScreenModel.class);
                if (model != null) {
                    SplashScreenModel.SplashScreen splashScreen = model.getData();

                    getImageManager().load(splashScreen.image).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
                    countdown = splashScreen.time;
                    clickUrl = splashScreen.click;
                }
            }

        });

        // Fallback: with secondsLeft at 6 the splash closes about six seconds after the view is
        // created, even if the server sent a longer time such as 10.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                secondsLeft --;

                if (secondsLeft == 0) {
                    finishSplash();
                } else {
                    // Reposts itself every second until secondsLeft reaches 0.
                    skipButton.postDelayed(this, 1000);
                }
            }
        }, 1000);

        return v;
    }
}
