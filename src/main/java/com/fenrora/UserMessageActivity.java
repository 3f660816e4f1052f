/*
 * Shows one message session and lets the user reply. start passes the session id, the other user's
 * id and their name as extras. initViews titles the screen with the name and adds a
 * MessageContentFragment for that session. Replies are allowed only when uid is positive and
 * saveMode is off; otherwise the input is disabled. sendMessage turns the typed text into HTML,
 * sanitizes it and posts it, while isSending blocks overlapping sends until onFinish.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.Fragment.userlog.MessageContentFragment;
import com.fenrora.b.FormatUtils;

public class UserMessageActivity extends BaseActivity {
    private MessageContentFragment sessionFragment;
    private TextInputEditText contentInput;
    private AppCompatImageView sendIcon;

    private boolean isSending = false;

    public static void start(Context context, int sessionId, int userId, String username) {
        Intent intent = new Intent(context, UserMessageActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("uid", userId);
        intent.putExtra("username", username);
        context.startActivity(intent);
    }

    private void sendMessage() {
        if (getIntent().getIntExtra("uid", 0) <= 0) {
            showLongToast(getString(R.string.can_not_reply_system_notice));
        }
        // isSending is set before the request and cleared in onFinish, so a second tap during a
        // send is ignored.
        if (isSending) {
            return;
        }
        // Empty input sends nothing.
        if (TextUtils.isEmpty(contentInput.getText())) {
            return;
        }

        isSending = true;

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.id = getIntent().getIntExtra("uid", 0);
        // API level N and later use the flagged toHtml overload; older releases only have the
        // one-argument form. Either result goes through FormatUtils.sanitizeHtml before sending.
        requestModel.content = FormatUtils.sanitizeHtml(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.toHtml(contentInput.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                        : Html.toHtml(contentInput.getText())
        );

        APIRequestPoolManager.execute(APIPath.USER_SEND_MESSAGE_CONTENT, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                isSending = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }
                // The session view reloads and the input is cleared only after a reply that passes
                // handleResponse. A failed send keeps the typed text.
                sessionFragment.refresh(1);
                contentInput.setText("");
            }
        });
    }

    @Override
    void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("username"));

        // A missing sessionId extra defaults to 0. The "messageContent" tag lets the fragment be
        // found again by that tag.
        sessionFragment = MessageContentFragment.newInstance(getIntent().getIntExtra("sessionId", 0));
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.view_post_fragment, sessionFragment, "messageContent")
                .commit();

        contentInput = (TextInputEditText) findViewById(R.id.content);
        sendIcon = (AppCompatImageView) findViewById(R.id.bottom_action_send_icon);

        // The send listener is attached only for a positive uid with saveMode off. In every other
        // case the input is disabled and nothing can be sent.
        if (getIntent().getIntExtra("uid", 0) > 0 && !BasicApplication.saveMode) {
            sendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });
        } else {
            contentInput.setEnabled(false);
        }
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_user_message, null);
    }

    @Override
    void onUserDataLoaded() {

    }
}
