/*
 * Shows one user's profile page. initViews takes the target id from the "uid" extra, or from the
 * last path segment of a launching URI, binds the header views and calls loadUserHome. On success
 * that call stores userInfo, userDetail and isFollowed, then populateViews fills the header and
 * title labels and builds a four-page pager whose fragments all take userInfo.id. Follow toggling
 * and opening a message session both skip when userInfo is null or is the logged-in user. The
 * follow call also holds followInProgress until onFinish and updates isFollowed and the local fans
 * count from the server's code.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserHomeDataModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.UserDetailModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.DataModel.UserTitle;
import com.fenrora.Fragment.userlog.BoughtItemFragment;
import com.fenrora.Fragment.userlog.FollowFansFragment;
import com.fenrora.Fragment.userlog.UserZoneGroupFragment;
import com.fenrora.View.LabelTextView;

public class UserHomeActivity extends BaseActivity {
    private int userId;
    private UserModel userInfo;
    private UserDetailModel userDetail;

    /**
     * isSelf is fixed once in initViews. isFollowed starts from the server and then tracks each
     * follow reply. followInProgress lets only one follow request run at a time.
     */
    private boolean isSelf = false;
    private boolean isFollowed = false;
    private boolean followInProgress = false;

    private AppCompatImageView backgroundImage;
    private AppCompatTextView followButton;
    private AppCompatTextView sendMessageButton;
    private ImageView avatarView;
    private ImageView sexView;
    private TextView usernameView;
    private TextView introduceView;

    private TextView uidView;
    private AppCompatTextView fansNumView;
    private AppCompatTextView followNumView;
    private AppCompatTextView zbNumView;

    private HorizontalScrollView labelScrollView;
    private LinearLayout labelLayout;
    /**
     * One params object is shared by every title label, giving each a 4dp left margin.
     */
    private ViewGroup.MarginLayoutParams labelLayoutParams;
    private LabelTextView levelLabel;

    private ViewPager viewPager;
    private UserHomePagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * The id travels as the "uid" int extra, which initViews reads back with 0 as its default.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserHomeActivity.class);
        intent.putExtra("uid", userId);
        context.startActivity(intent);
    }

    /**
     * Fetches the profile for userId. Views are filled only when the reply passes handleResponse,
     * parses to a non-null model and reports success; request errors and null parses only show a
     * toast.
     */
    private void loadUserHome() {
        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.id = userId;

        APIRequestPoolManager.execute(APIPath.USER_GET_USER, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                UserHomeDataModel data = BaseActivity.gson.fromJson(response.body(), UserHomeDataModel.class);
                if (data == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                if (data.isSuccess()) {
                    // All three fields must be set before populateViews, which reads userInfo and
                    // userDetail directly.
                    userInfo = data.getData().userInfo;
                    userDetail = data.getData().userDetail;
                    isFollowed = data.getData().isFollowed;
                    populateViews();
                }
            }
        });
    }

    private void populateViews() {
        // The pager is built here, not in initViews, because getItem reads userInfo.id, which is
        // only known once the reply has arrived.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new UserHomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages and a limit of 3, every page is within 3 of any other, so all four
        // fragments stay alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // The avatar path from the server is relative and is joined onto serverUrl plus "API/".
        getGlideRequests()
                .load(BasicApplication.serverUrl + "API/" + userInfo.avatarUrl)
                .circleCrop()
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration))
                .into(avatarView);

        // Html.fromHtml(...).toString() drops any markup, so the name shows as plain text.
        usernameView.setText(Html.fromHtml(userInfo.displayName).toString());

        // A sex of 1 shows the male icon and any other positive value shows the female icon. Zero
        // or below leaves the icon view as the layout set it.
        if (userDetail.sex > 0) {
            sexView.setVisibility(View.VISIBLE);
            sexView.setImageResource(userDetail.sex == 1 ? R.drawable.male : R.drawable.female);
        }
        introduceView.setText(Html.fromHtml(userDetail.introduce).toString());
        levelLabel.setText(String.format(getString(R.string.label_level), userInfo.level));

        // Other users' pages get the message and follow buttons; the user's own page never shows
        // them.
        if (!isSelf) {
            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMessageSession();
                }
            });

            updateFollowButton();
        }

        fansNumView.setText(String.valueOf(userInfo.fansnum));
        followNumView.setText(String.valueOf(userInfo.follownum));
        zbNumView.setText(String.valueOf(userInfo.zb));

        // A positive special value is turned into a list of titles by runtimeData.getUserTitle.
        // Each title becomes a label tinted with its parsed color. A value of 0 or below hides the
        // whole label strip.
        if (userInfo.special > 0) {
            for (UserTitle title : BasicApplication.runtimeData.getUserTitle(userInfo.special)) {
                LabelTextView label = new LabelTextView(UserHomeActivity.this);
                label.setLayoutParams(labelLayoutParams);
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.label_normal);
                drawable.setColor(Color.parseColor(title.color));
                label.setBackground(drawable);
                label.setHeight(12);
                label.setTextColor(Color.WHITE);
                label.setText(title.title);
                labelLayout.addView(label);
            }
        } else {
            labelScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on first display and after each follow reply. Setting the listener again replaces the
     * old one, so clicks do not stack.
     */
    private void updateFollowButton() {
        followButton.setVisibility(View.VISIBLE);
        followButton.setText(isFollowed ? R.string.has_followed : R.string.follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
    }

    /**
     * The session id comes back in the reply's code field and is passed with the user's id and
     * display name to UserMessageActivity.
     */
    private void openMessageSession() {
        if (userInfo == null) {
            return;
        }
        // This guard stops a user from opening a session with themselves, even if the button is
        // somehow reached.
        if (userInfo.id == BasicApplication.user.id) {
            return;
        }

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.id = userInfo.id;

        APIRequestPoolManager.execute(APIPath.USER_CREATE_MESSAGE_SESSION, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                NoneDataReceiveModel data = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (data == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                if (data.isSuccess()) {
                    int sessionId = data.getCode();
                    UserMessageActivity.start(UserHomeActivity.this, sessionId, userInfo.id, userInfo.displayName);
                }
            }
        });
    }

    /**
     * Guards run in order: a request already in flight, profile not loaded, then own profile. Any
     * of these makes the click do nothing.
     */
    private void toggleFollow() {
        if (followInProgress) {
            return;
        }
        if (userInfo == null) {
            return;
        }
        if (userInfo.id == BasicApplication.user.id) {
            return;
        }
        // The flag is cleared in onFinish, so it is released after both success and error.
        followInProgress = true;

        RequestNormalModel requestModel = new RequestNormalModel();
        requestModel.id = userInfo.id;
        // 1 asks to follow, 0 to unfollow
        requestModel.index = isFollowed ? 0 : 1;

        APIRequestPoolManager.execute(APIPath.USER_FOLLOW, new ZdsStringCallback<RequestNormalModel>(requestModel) {
            @Override
            public void onError(Response<String> response) {
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                followInProgress = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                NoneDataReceiveModel data = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (data == null) {
                    showLongToast(getString(R.string.api_null_data));
                    return;
                }
                if (data.isSuccess()) {
                    // The reply's code sets the new state rather than the local guess. For
                    // example, with fansnum 10 a code of 1 gives isFollowed true and shows 11; any
                    // other code gives false and shows 9.
                    if (data.getCode() == 1) {
                        isFollowed = true;
                        userInfo.fansnum++;
                    } else {
                        isFollowed = false;
                        userInfo.fansnum--;
                    }
                    fansNumView.setText(String.valueOf(userInfo.fansnum));
                    updateFollowButton();
                }
            }
        });
    }

    @Override
    void initViews() {
        setStatusBarStyle(true);
        // A URI, when present, overrides the extra. For example, a path ending in "/42" gives 42.
        // A non-numeric or missing segment throws, so the screen shows a toast and closes.
        userId = getIntent().getIntExtra("uid", 0);
        Uri uri = getIntent().getData();
        if (uri != null) {
            try {
                userId = Integer.valueOf(uri.getLastPathSegment());
            } catch (Exception e) {
                showLongToast(getString(R.string.argument_type_error));
                finish();
                return;
            }
        }

        // For the user's own page, userInfo starts as the cached logged-in user. loadUserHome
        // replaces it when its reply succeeds.
        isSelf = userId == BasicApplication.user.id;
        if (isSelf) {
            userInfo = BasicApplication.user;
        }

        setTitle("");
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backgroundImage = (AppCompatImageView) findViewById(R.id.background);
        // The background load is posted to the view's queue, so it runs after the current setup
        // pass. Its URL does not depend on the user.
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                getGlideRequests()
                        .load(BasicApplication.serverUrl + "API/" + APIPath.CONTENT_USER_HOME_BACKGROUND)
                        .centerCrop()
                        .into(backgroundImage);
            }
        });

        followButton = (AppCompatTextView) findViewById(R.id.follow_btn);
        sendMessageButton = (AppCompatTextView) findViewById(R.id.send_message_btn);

        fansNumView = (AppCompatTextView) findViewById(R.id.fans_num);
        followNumView = (AppCompatTextView) findViewById(R.id.follow_num);
        zbNumView = (AppCompatTextView) findViewById(R.id.zb_num);

        avatarView = (ImageView) findViewById(R.id.avatar);
        usernameView = (TextView) findViewById(R.id.username);
        sexView = (ImageView) findViewById(R.id.sex);
        introduceView = (TextView) findViewById(R.id.self_introduce);

        labelScrollView = (HorizontalScrollView) findViewById(R.id.label_scrollview);
        labelLayout = (LinearLayout) findViewById(R.id.label_layout);
        labelLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = dpToPx(4.0F);
        levelLabel = (LabelTextView) findViewById(R.id.level_label);
        levelLabel.setHeight(12);

        uidView = (TextView) findViewById(R.id.uid);
        // The uid line is filled from userId at once, before any profile data arrives.
        uidView.setText(String.format(getString(R.string.uid_show), userId));

        // The request is sent last, because its callbacks write into the views bound above.
        loadUserHome();
    }

    @Override
    CoordinatorLayout createContentView() {
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_user_home, null);
    }

    @Override
    void onUserDataLoaded() {

    }

    /**
     * The page count is 4, matching cases 0 to 3 in getItem and getPageTitle. Any other position
     * gets null or an empty title.
     */
    private class UserHomePagerAdapter extends FragmentPagerAdapter {
        public UserHomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UserZoneGroupFragment.newInstance(userInfo.id);
                case 1:
                    return BoughtItemFragment.newInstance(userInfo.id);
                case 2:
                    // Pages 2 and 3 both use FollowFansFragment, told apart by its second
                    // argument, 0 or 1. They pair with the ta_follow and ta_fans titles.
                    return FollowFansFragment.newInstance(userInfo.id, 0);
                case 3:
                    return FollowFansFragment.newInstance(userInfo.id, 1);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.otaku_group);
                case 1:
                    return getString(R.string.bought);
                case 2:
                    // The title template is filled with the "me" string on the user's own page and
                    // the "ta" string otherwise.
                    if (isSelf) {
                        return String.format(getString(R.string.ta_follow), getString(R.string.me));
                    } else {
                        return String.format(getString(R.string.ta_follow), getString(R.string.ta));
                    }
                case 3:
                    if (isSelf) {
                        return String.format(getString(R.string.ta_fans), getString(R.string.me));
                    } else {
                        return String.format(getString(R.string.ta_fans), getString(R.string.ta));
                    }
            }
            return "";
        }
    }
}
