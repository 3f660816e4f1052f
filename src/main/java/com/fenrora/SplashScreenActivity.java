package com.fenrora;

import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.splash.SplashFragment;
import com.fenrora.Fragment.splash.WelcomeFragment;

/**
 * The launcher. On first use it shows the welcome pages, otherwise the splash ad; either one calls
 * onSplashFinished when it is done, which opens the main screen.
 */
public class SplashScreenActivity extends BaseActivity {

    @Override
    void initViews() {
        // After a configuration change the fragment manager has already restored the page.
        if (getSupportFragmentManager().findFragmentByTag("splash") != null) {
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, BasicApplication.firstUse ? WelcomeFragment.newInstance() : SplashFragment.newInstance(), "splash")
                .commit();
    }

    /**
     * The splash may report more than once (skip button, countdown, fallback timer); only the
     * first report opens the main screen.
     */
    public void onSplashFinished() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_splash_screen, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
