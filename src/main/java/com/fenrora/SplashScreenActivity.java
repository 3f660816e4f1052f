/*
 * Picks the first screen of the app and starts the runtime data request alongside it. initViews
 * adds either the welcome or the splash fragment under the tag "splash", and that fragment later
 * calls onSplashFinished, which starts MainActivity and closes this activity. The runtime request
 * is not waited for; its result goes into BasicApplication.runtimeData whenever it arrives.
 */
package com.fenrora;

import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RuntimeDataModel;
import com.fenrora.API.ZdsStringCallback;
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
        // The request is sent only on a fresh start, not after recreation, and the page is added
        // without waiting for its answer.
        loadRuntimeData();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, BasicApplication.firstUse ? WelcomeFragment.newInstance() : SplashFragment.newInstance(), "splash")
                .commit();
    }

    /** Loads the level bounds and user titles that every screen reads from BasicApplication.runtimeData. */
    private void loadRuntimeData() {
        APIRequestPoolManager.execute(APIPath.INDEX_RUNTIME, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.INDEX_RUNTIME)) {
            @Override
            public void onSuccess(Response<String> response) {
                // handleResponse screens the body first; a rejected body leaves runtimeData as it
                // was.
                if (!handleResponse(response.body())) {
                    return;
                }
                RuntimeDataModel runtimeDataModel = BaseActivity.gson.fromJson(response.body(), RuntimeDataModel.class);
                // Only a successful, parsed model with data replaces the stored value, so a bad
                // answer never sets runtimeData to null.
                if (runtimeDataModel != null && runtimeDataModel.isSuccess() && runtimeDataModel.getData() != null) {
                    BasicApplication.runtimeData = runtimeDataModel.getData();
                }
            }
        });
    }

    /**
     * The splash may report more than once (skip button, countdown, fallback timer); only the
     * first report opens the main screen.
     */
    public void onSplashFinished() {
        // finish() marks the activity as finishing, so any later call returns here without
        // starting MainActivity again.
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
