/*
 * Shows the user's list of message sessions. After the login check it sets up the toolbar with an
 * up arrow and the title, and adds a MessageSessionFragment under the "messageSession" tag.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;

import com.fenrora.Fragment.userlog.MessageSessionFragment;

public class UserMessageSessionActivity extends BaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, UserMessageSessionActivity.class);
        context.startActivity(intent);
    }

    @Override
    void initViews() {
        // A true result from requireLogin ends setup before the toolbar and fragment are set up.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_message_session);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_fragment, MessageSessionFragment.newInstance(), "messageSession")
                .commit();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_toolbar_fragment, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
