/*
 * Shows the user's profile page: avatar, display name, level and experience, the check-in or
 * sign-in button, and an unread-message badge. It also holds entries leading to account,
 * purchases, messages, personal space, coin, trade, exchange and collection screens. onCreateView
 * binds the views and posts the first refreshView, which reads the shared BasicApplication.user
 * and sets every label, visibility and click listener. Each resume fetches the user again, and a
 * fetch with shouldRefresh true ends in onUserDataUpdated, which redraws and updates the badge.
 * Check-in, username saving and avatar upload each post to the server and then refetch the user,
 * and the uploadingAvatar flag lets only one avatar upload run at a time.
 */
package com.fenrora.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.UserResultModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.UserModel;
import com.fenrora.H5Activity;
import com.fenrora.R;
import com.fenrora.UserBoughtActivity;
import com.fenrora.UserCoinAndZbLogActivity;
import com.fenrora.UserCollectActivity;
import com.fenrora.UserDetailActivity;
import com.fenrora.UserHomeActivity;
import com.fenrora.UserItemExchangeLogActivity;
import com.fenrora.UserMessageSessionActivity;
import com.fenrora.UserTradeLogActivity;
import com.fenrora.Fragment.dialog.MultilineTextInputDialogFragment;
import com.fenrora.View.LabelTextView;

import java.io.File;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class DashboardFragment extends BaseFragment {
    /**
     * Takes no arguments and sets none; all displayed state comes from BasicApplication.user.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    /**
     * On success the button is switched to its done state by hand. fetchUserData(false) then
     * refetches the user without calling onUserDataUpdated, so the rest of the view is not redrawn
     * here.
     */
    private void checkIn() {
        APIRequestPoolManager.execute(APIPath.USER_CHECK_IN, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_CHECK_IN)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }
                // checkApiResponse has already shown any server message. The body is parsed again
                // here to reach the data's days count.
                UserResultModel userResult = gson.fromJson(response.body(), UserResultModel.class);
                if (userResult == null) {
                    showLongToast(DashboardFragment.this.getString(R.string.api_null_data));
                } else if (userResult.isSuccess()) {
                    accountActionBtn.setBackgroundResource(R.drawable.dashboard_check_in_done_button_background);
                    // The check-in day count fills the done label, so days 5 puts 5 into the
                    // format string. The listener is then removed and the button made unclickable,
                    // so a second tap cannot check in again.
                    accountActionBtn.setText(String.format(DashboardFragment.this.getString(R.string.btn_check_in_done_with_day), userResult.getData().days));
                    accountActionBtn.setOnClickListener(null);
                    accountActionBtn.setClickable(false);
                    accountActionBtn.setFocusable(false);
                    fetchUserData(false);
                }
            }
        });
    }

    /**
     * Ignored while an upload runs; otherwise a hint toast is shown before the picker opens.
     */
    private void selectAvatar() {
        if (uploadingAvatar) return;
        showLongToast(getString(R.string.start_select_avatar_image));
        openAvatarPicker();
    }

    /**
     * Attached to the avatar image. Logged-out users are sent to login instead of the picker.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isLoggedIn()) {
                selectAvatar();
            } else {
                goToLogin();
            }
        }
    };

    private void openAvatarPicker() {
        // Request code 1 must match the check in onActivityResult. The picker is set to single
        // selection with cropping, compression and PNG output.
        com.luck.picture.lib.PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_white_style)
                .selectionMode(1)
                .isCamera(true)
                .previewImage(false)
                .enableCrop(true)
                .compress(true)
                .circleDimmedLayer(true)
                .freeStyleCropEnabled(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .hideBottomControls(false)
                .imageFormat(".png")
                .forResult(1);
    }

    /**
     * Sends the name in request.content. On success, fetchUserData(true) leads to
     * onUserDataUpdated and a full redraw, which hides the username tip once hasUsername reports a
     * name.
     */
    private void saveUsername(String username) {
        RequestNormalModel request = new RequestNormalModel();
        request.content = username;
        APIRequestPoolManager.execute(APIPath.USER_SAVE_USERNAME, new ZdsStringCallback<RequestNormalModel>(request) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }
                NoneDataReceiveModel userResult = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (userResult == null) {
                    showLongToast(DashboardFragment.this.getString(R.string.api_null_data));
                } else if (userResult.isSuccess()) {
                    fetchUserData(true);
                }
            }

            @Override
            public void onError(Response<String> response) {
                showLongToast(DashboardFragment.this.getString(R.string.api_request_failed));
            }
        });
    }

    /**
     * True from the start of uploadAvatar until its onFinish, or until the missing-file check
     * resets it. selectAvatar and uploadAvatar both return early while it is set.
     */
    boolean uploadingAvatar;

    /**
     * Sends the file as the avatar form field through createRequest rather than
     * APIRequestPoolManager. The request is tagged with this fragment, the tag OkGo cancels by.
     */
    private void uploadAvatar(String path) {
        if (uploadingAvatar) return;
        uploadingAvatar = true;
        File file = new File(path);
        // A path that does not exist shows two toasts and clears the flag so the user can pick
        // again.
        if (!file.exists()) {
            showShortToast(getString(R.string.unable_read_image_file));
            showShortToast(getString(R.string.may_app_no_permission_read_external_file));
            uploadingAvatar = false;
            return;
        }
        createRequest(APIPath.USER_UPLOAD_AVATAR).params("avatar", file)
                .tag(this)
                .execute(new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.USER_UPLOAD_AVATAR)) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Only checks the reply for its toasts. The finish toast and the refresh
                        // live in onFinish, which runs after success and failure alike.
                        if (!checkApiResponse(response.body())) {
                            return;
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (!isAdded()) return;
                        if (isDetached()) return;
                        showLongToast(DashboardFragment.this.getString(R.string.avatar_upload_finish));
                        // refreshUserData fetches with shouldRefresh true, so the new avatar
                        // appears through onUserDataUpdated.
                        refreshUserData();

                        uploadingAvatar = false;
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1 from openAvatarPicker are handled. super still receives
        // every result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The picker runs in single-selection mode, so only the first entry is read.
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList.size() > 0) {
                // Prefer the compressed file, then the cropped one, then the original
                String avatarPath = selectList.get(0).getPath();
                if (selectList.get(0).isCut()) {
                    avatarPath = selectList.get(0).getCutPath();
                }
                if (selectList.get(0).isCompressed()) {
                    avatarPath = selectList.get(0).getCompressPath();
                }
                uploadAvatar(avatarPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * View references set in onCreateView. refreshView and the check-in callback write to them, so
     * they must not be used before onCreateView has run.
     */
    private ImageView avatar;
    private ImageView usernameTip;
    private ImageView avatarTip;
    private TextView usernameView;
    private LabelTextView levelLabel;
    private AppCompatButton accountActionBtn;
    private ConstraintLayout myAccountBtn;
    private ConstraintLayout boughtBtn;
    private ConstraintLayout messageBtn;
    private ConstraintLayout mySpaceBtn;
    private ConstraintLayout coinBtn;
    private ConstraintLayout tradeBtn;
    private ConstraintLayout exchangeBtn;
    private ConstraintLayout collectBtn;
    private ConstraintLayout levelProgressLayout;
    private ProgressBar levelProgress;
    private TextView levelDetail;
    /**
     * Badge drawn on the message entry. Its count is BasicApplication.user.unreadcommunication,
     * and after creation only onUserDataUpdated changes it.
     */
    Badge unreadBadge;
    AppCompatImageView background;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        avatar.setOnClickListener(avatarClickListener);
        background = view.findViewById(R.id.background);
        // The background load is posted to the view's queue so it starts after the view is
        // attached. It loads the fixed home-background path on the server, cropped to fill, with a
        // cross-fade.
        background.post(new Runnable() {
            @Override
            public void run() {
                getImageManager().load(BasicApplication.serverUrl + "API/" + APIPath.CONTENT_USER_HOME_BACKGROUND).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(background);
            }
        });

        usernameView = (TextView) view.findViewById(R.id.username);
        // Draws the name bold through the paint, without a bold typeface.
        usernameView.getPaint().setFakeBoldText(true);
        levelLabel = (LabelTextView) view.findViewById(R.id.level_label);
        levelLabel.setHeight(12);

        accountActionBtn = (AppCompatButton) view.findViewById(R.id.account_action_btn);
        myAccountBtn = (ConstraintLayout) view.findViewById(R.id.my_account_btn);
        boughtBtn = (ConstraintLayout) view.findViewById(R.id.bought_btn);
        messageBtn = (ConstraintLayout) view.findViewById(R.id.message_btn);
        mySpaceBtn = (ConstraintLayout) view.findViewById(R.id.my_space_btn);
        coinBtn = (ConstraintLayout) view.findViewById(R.id.coin_btn);
        tradeBtn = (ConstraintLayout) view.findViewById(R.id.trade_btn);
        exchangeBtn = (ConstraintLayout) view.findViewById(R.id.my_exchange_btn);
        collectBtn = (ConstraintLayout) view.findViewById(R.id.my_collect_btn);

        usernameTip = (ImageView) view.findViewById(R.id.username_tip);
        avatarTip = (ImageView) view.findViewById(R.id.avatar_tip);
        levelProgressLayout = (ConstraintLayout) view.findViewById(R.id.levelProgressLayout);
        levelProgress = (ProgressBar) view.findViewById(R.id.level_progress);
        levelDetail = (TextView) view.findViewById(R.id.level_detail);

        // Opens a fixed server page in H5Activity with two string extras in the bundle.
        View emptyBtn = view.findViewById(R.id.empty_btn);
        emptyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("key", "value");
                bundle.putString("tom", "cat");
                H5Activity.launch(getContext(), BasicApplication.serverUrl + "API/User/h5ItemRegisterBargain", bundle);
            }
        });
        // The first count comes from whatever user data is already in memory when the view is
        // created.
        unreadBadge = new QBadgeView(getContext()).bindTarget(messageBtn).setBadgeNumber(BasicApplication.user.unreadcommunication);

        // Acts only when the user has no username yet; otherwise taps on the name or the tip do
        // nothing. The dialog uses the child fragment manager and a single-line text input, and
        // the confirmed text goes to saveUsername.
        View.OnClickListener usernameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BasicApplication.user.hasUsername()) {
                    MultilineTextInputDialogFragment multilineTextInputDialogFragment = MultilineTextInputDialogFragment.newInstance(getString(R.string.please_input_username), "", new MultilineTextInputDialogFragment.OnTextInputListener() {
                        @Override
                        public void onConfirm(String input) {
                            saveUsername(input);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    multilineTextInputDialogFragment.setInputType(InputType.TYPE_CLASS_TEXT);
                    multilineTextInputDialogFragment.show(getChildFragmentManager(), "inputUsername");
                }
            }
        };
        usernameTip.setOnClickListener(usernameClickListener);
        usernameView.setOnClickListener(usernameClickListener);
        // Same behaviour as avatarClickListener: the picker when logged in, login otherwise.
        avatarTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    selectAvatar();
                } else {
                    goToLogin();
                }
            }
        });
        // The first draw is deferred. refreshView itself returns early unless isAdded() is true.
        view.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });

        return view;
    }

    /**
     * Rebuilds the whole screen from the current BasicApplication.user, including every click
     * listener. It can therefore run any number of times, and each call replaces the listeners set
     * by the previous one. Returns early when the fragment is not in an activity.
     */
    public void refreshView() {
        if (!isAdded()) return;
        UserModel user = BasicApplication.user;
        // The avatar loads even when logged out, from user.avatarUrl, sized to 80dp in pixels and
        // cropped to a circle.
        getImageManager().load(BasicApplication.serverUrl + "API/" + user.avatarUrl).override(dpToPx(80)).circleCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(BasicApplication.crossFadeDuration)).into(avatar);
        // The tips appear only for a logged-in user: the name tip when there is no username, and
        // the avatar tip when user.avatar is 0.
        if (user.id > 0) {
            usernameTip.setVisibility(user.hasUsername() ? View.GONE : View.VISIBLE);
            avatarTip.setVisibility(user.avatar == 0 ? View.VISIBLE : View.GONE);
            levelLabel.setVisibility(View.VISIBLE);
        } else {
            usernameTip.setVisibility(View.GONE);
            avatarTip.setVisibility(View.GONE);
            levelLabel.setVisibility(View.GONE);
        }
        // displayName may carry HTML. It is parsed and turned back into plain text, so tags drop
        // out and entities such as &amp; become &.
        usernameView.setText(Html.fromHtml(user.displayName).toString());
        if (isLoggedIn()) {
            // With checkintime 1 the button checks in. With any other value it shows the done
            // state with user.checkin days and is not clickable.
            if (canCheckIn()) {
                accountActionBtn.setClickable(true);
                accountActionBtn.setFocusable(true);
                accountActionBtn.setBackgroundResource(R.drawable.dashboard_check_in_button_background);
                accountActionBtn.setText(R.string.btn_check_in);
                accountActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkIn();
                    }
                });
            } else {
                accountActionBtn.setClickable(false);
                accountActionBtn.setFocusable(false);
                accountActionBtn.setBackgroundResource(R.drawable.dashboard_check_in_done_button_background);
                accountActionBtn.setText(String.format(getString(R.string.btn_check_in_done_with_day), user.checkin));
            }
            levelProgressLayout.setVisibility(View.VISIBLE);
            // Level progress comes from runtimeData for the user's level and experience. The
            // detail line reads experience over the next level's total, such as 120/200.
            levelProgress.setProgress(BasicApplication.runtimeData.getPercentOfNextLevel(user.level, user.exp));
            levelDetail.setText(user.exp + "/" + BasicApplication.runtimeData.getNextLevelExp(user.level));
        } else {
            // Logged out, the same button becomes a sign-in button that opens login.
            accountActionBtn.setClickable(true);
            accountActionBtn.setFocusable(true);
            accountActionBtn.setBackgroundResource(R.drawable.dashboard_login_button_background);
            accountActionBtn.setText(R.string.action_sign_in);
            accountActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToLogin();
                }
            });
            levelProgressLayout.setVisibility(View.GONE);
        }
        // The level label text is set even while the label is hidden for logged-out users.
        levelLabel.setText(String.format(getString(R.string.label_level), user.level));
        myAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    UserDetailActivity.launch(getContext());
                } else {
                    goToLogin();
                }
            }
        });

        boughtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    UserBoughtActivity.start(getContext());
                } else {
                    goToLogin();
                }
            }
        });

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    UserMessageSessionActivity.start(getContext());
                } else {
                    goToLogin();
                }
            }
        });

        mySpaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    // Reads the id at click time from the user object captured at the start of
                    // this refresh. If BasicApplication.user is replaced later, the old object is
                    // used until the next refresh.
                    UserHomeActivity.start(getContext(), user.id);
                } else {
                    goToLogin();
                }
            }
        });

        coinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    UserCoinAndZbLogActivity.start(getContext());
                } else {
                    goToLogin();
                }
            }
        });

        tradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    UserTradeLogActivity.start(getContext());
                } else {
                    goToLogin();
                }
            }
        });

        // The exchange and collection entries open without the login check that the other entries
        // use.
        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserItemExchangeLogActivity.start(getContext());
            }
        });

        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserCollectActivity.start(getContext());
            }
        });
    }

    /**
     * Runs from fetchUserData's onFinish when shouldRefresh is true. It redraws the screen and
     * then updates the unread badge.
     */
    @Override
    public void onUserDataUpdated() {
        refreshView();
        unreadBadge.setBadgeNumber(BasicApplication.user.unreadcommunication);
    }

    /**
     * super.onResume already fetches once through refreshUserData. This call adds a second
     * fetchUserData(true), so the redraw hook can run twice per resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchUserData(true);
    }

}
