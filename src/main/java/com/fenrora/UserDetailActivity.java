/*
 * Shows the signed-in account's profile and lets the user edit it. initViews looks up every row
 * and wires the clicks that need no data. onUserDataLoaded binds the cached BasicApplication.user,
 * then requests the account detail, whose success binds the detail and binds the user info again.
 * Each edit (username, sex, introduction, privacy switches, QQ binding) posts one request and, on
 * success, calls fetchUserData(true) to refresh. Picture-selector and QQ-login results both come
 * back through onActivityResult, and onDestroy stops the QQ-row pulse and any request tagged with
 * this activity, which the avatar upload is.
 */
package com.fenrora;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AccountDetailModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.RequestRegisterDoneModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.QQAuthModel;
import com.fenrora.DataModel.UserModel;
import com.fenrora.Fragment.dialog.ChangePasswordDialog;
import com.fenrora.Fragment.dialog.MultilineTextInputDialogFragment;
import com.fenrora.Fragment.dialog.SingleSelectDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserDetailActivity extends BaseActivity {

    /**
     * Rows are found in initViews. The username, change-password, introduction and QQ rows get
     * their click listeners only later, in bindUserInfo or bindAccountDetail, so tapping them does
     * nothing until data has been bound.
     */
    private RelativeLayout logoutLayout, setUsernameLayout, changePasswordLayout, setAvatarLayout,
            setSexLayout, setIntroduceLayout, coinLayout, zbLayout, tradeLayout,
            exchangeLayout, gameCodeLayout, bindQqLayout;

    /**
     * Filled from two sources: bindUserInfo reads BasicApplication.user, and bindAccountDetail
     * reads the account-detail response. avatarTitle also serves as the upload progress label
     * while an avatar is being sent.
     */
    private TextView currentUsername, userId, avatarTitle, currentSex, currentCheckInDay,
            currentCoin, currentZb, currentExpression, accountStatus, postNum, tradeNum,
            boughtNum, commentNum, exchangeNum, followNum, fansNum, gameCodeNum, bindQqSignIn;

    /**
     * On the first bind no change listener is attached yet, so setChecked sends nothing. On later
     * binds the earlier listener is still attached, but CompoundButton only fires it when the
     * checked state actually changes.
     */
    private SwitchCompat hidePostSwitch, hideBoughtSwitch;

    /**
     * The latest introduction from the account detail. The dialog reads this field when it opens,
     * so it is prefilled with the most recent value rather than the value current when the
     * listener was made.
     */
    private String selfIntroduce;

    /**
     * Background pulse on the QQ row, used only on API 21+ because ofArgb needs it. Once
     * bindAnimStopped is true, the update listener tears the animator down on its next frame
     * instead of painting.
     */
    private ValueAnimator bindAnimator;
    private boolean bindAnimStopped = false;

    /**
     * Starts the screen with no extras; everything shown comes from BasicApplication.user and the
     * API.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, UserDetailActivity.class));
    }

    /**
     * value goes into id and setting into index. The two callers use index 1 for hiding posts and
     * index 2 for hiding bought items, with value 1 for on and 0 for off. A successful save
     * refreshes the user data.
     */
    private void saveSetting(final int value, final int setting) {

        RequestNormalModel requestData = new RequestNormalModel();
        requestData.id = value;
        requestData.index = setting;
        APIRequestPoolManager.execute(APIPath.USER_SAVE_SETTING,
                new ZdsStringCallback<RequestNormalModel>(requestData) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // When handleResponse rejects the body, nothing more is done here.
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        NoneDataReceiveModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        // A response that parses but reports failure shows nothing here. Only a
                        // null parse, which Gson returns for an empty body, shows api_null_data.
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                fetchUserData(true);
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * Sex code 1 shows man and 2 shows woman; any other value, including the 0 the sex dialog
     * sends, shows unknown. Each call attaches fresh listeners, replacing those from the previous
     * bind.
     */
    private void bindAccountDetail(final AccountDetailModel.AccountDetail accountDetail) {
        int sex = accountDetail.userDetail.sex;
        switch (sex) {
            case 1:
                currentSex.setText(getString(R.string.sex_man));
                break;
            case 2:
                currentSex.setText(getString(R.string.sex_woman));
                break;
            default:
                currentSex.setText(getString(R.string.sex_unknown));
        }
        // Stored before the listener is attached, so the listener reads the field and not a
        // captured copy.
        this.selfIntroduce = accountDetail.userDetail.introduce;
        setIntroduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultilineTextInputDialogFragment f = MultilineTextInputDialogFragment.newInstance(
                        getString(R.string.please_input_self_introduce), selfIntroduce,
                        new MultilineTextInputDialogFragment.OnTextInputListener() {
                            @Override
                            public void onConfirm(String newText) {
                                saveSelfIntroduce(newText);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                f.show(getSupportFragmentManager(), "editSelfIntroduce");
            }
        });

        // Only the value 1 checks the switch; 0 or any other value leaves it unchecked. The same
        // rule applies to the bought switch.
        hidePostSwitch.setChecked(
                accountDetail.userSetting.hidepostindetail == 1);
        hidePostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting index 1 controls hiding posts in the detail view; checked sends 1 and
                // unchecked sends 0.
                saveSetting(isChecked ? 1 : 0, 1);
            }
        });
        hideBoughtSwitch.setChecked(
                accountDetail.userSetting.hideboughtindetail == 1);
        hideBoughtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting index 2 controls hiding bought items.
                saveSetting(isChecked ? 1 : 0, 2);
            }
        });

        // Each count is formatted into its own string resource template.
        postNum.setText(String.format(getString(R.string.post_num),
                accountDetail.otakuGroupPostCount));
        tradeNum.setText(String.format(getString(R.string.trade_num),
                accountDetail.userTradeCount));
        boughtNum.setText(String.format(getString(R.string.bought_num),
                accountDetail.userBoughtCount));
        commentNum.setText(String.format(getString(R.string.item_post_comment_num),
                accountDetail.itemCommentCount));
        exchangeNum.setText(String.format(getString(R.string.exchange_num),
                accountDetail.exchangeReceiveCount));
        gameCodeNum.setText(String.format(getString(R.string.game_code_num),
                accountDetail.giftCodeCount));
    }

    /**
     * Sends the openId and access token produced by a successful QQ login. On success the row is
     * marked bound immediately, without waiting for the refresh, and its click listener is removed
     * so a second bind cannot start from it.
     */
    private void bindQq(final String openId, final String accessToken) {
        RequestRegisterDoneModel requestData = new RequestRegisterDoneModel();
        requestData.qqOpenId = openId;
        requestData.qqAccessToken = accessToken;
        APIRequestPoolManager.execute(APIPath.USER_BIND_QQ_AUTH,
                new ZdsStringCallback<RequestRegisterDoneModel>(requestData) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        NoneDataReceiveModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                fetchUserData(true);
                                bindQqSignIn.setText(R.string.is_bind);

                                bindQqLayout.setClickable(false);
                                bindQqLayout.setFocusable(false);
                                bindQqLayout.setOnClickListener(null);
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * sex travels in index, as 1, 2 or 0, from the sex dialog's item values.
     */
    private void saveSex(final int sex) {
        RequestNormalModel requestData = new RequestNormalModel();
        requestData.index = sex;
        APIRequestPoolManager.execute(APIPath.USER_SAVE_SEX,
                new ZdsStringCallback<RequestNormalModel>(requestData) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        NoneDataReceiveModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                fetchUserData(true);
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * Reachable only while the account has no username, because bindUserInfo attaches the input
     * dialog only in that case. Unlike the other saves, this one shows a toast on a transport
     * error.
     */
    private void saveUsername(final String username) {
        RequestNormalModel requestData = new RequestNormalModel();
        requestData.content = username;
        APIRequestPoolManager.execute(APIPath.USER_SAVE_USERNAME,
                new ZdsStringCallback<RequestNormalModel>(requestData) {
                    @Override
                    public void onError(Response<String> response) {
                        showLongToast(getString(R.string.api_request_failed));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        NoneDataReceiveModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                fetchUserData(true);
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * The parameter shadows the field. The field changes only when the account detail is loaded
     * again after fetchUserData.
     */
    private void saveSelfIntroduce(final String selfIntroduce) {
        RequestNormalModel requestData = new RequestNormalModel();
        requestData.content = selfIntroduce;
        APIRequestPoolManager.execute(APIPath.USER_SAVE_SELF_INTRODUCE,
                new ZdsStringCallback<RequestNormalModel>(requestData) {

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        NoneDataReceiveModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                fetchUserData(true);
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * Called from asynchronous callbacks, so it first returns if the activity is finishing or, on
     * API 17+ where isDestroyed exists, already destroyed. Each call rebuilds the click listeners
     * and the QQ pulse from the current BasicApplication.user.
     */
    private void bindUserInfo() {
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        }
        /**
         * 用户信息
         */
        UserModel user = BasicApplication.user;
        // A username can be set only once. If one exists, tapping only explains that it cannot
        // change; otherwise the tap opens an input dialog.
        if (user.hasUsername()) {
            setUsernameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLongToast(getString(R.string.can_not_change_username));
                }
            });
        } else {
            setUsernameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MultilineTextInputDialogFragment inputDialog =
                            MultilineTextInputDialogFragment.newInstance(
                                    getString(R.string.please_input_username), "",
                                    new MultilineTextInputDialogFragment.OnTextInputListener() {
                                        @Override
                                        public void onConfirm(String newText) {
                                            saveUsername(newText);
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                    // Restricts the multiline dialog to a plain single-class text input for the
                    // username.
                    inputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputDialog.show(getSupportFragmentManager(), "inputUsername");
                }
            });
        }
        if (user.hasUsername()) {
            currentUsername.setText(user.username);
        } else {
            currentUsername.setText(getString(R.string.not_set));
            // Gray marks the not-set placeholder.
            currentUsername.setTextColor(getResources().getColor(R.color.darkGray));
        }
        userId.setText(String.valueOf(user.id));
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog f = ChangePasswordDialog.newInstance();
                f.show(getSupportFragmentManager(), "changePassword");
            }
        });
        currentCheckInDay.setText(
                String.format(getString(R.string.check_in_day_num), user.checkin));
        currentCoin.setText(String.valueOf(user.coin));
        currentZb.setText(String.valueOf(user.zb));
        currentExpression.setText(String.valueOf(user.exp));
        // Status codes map as follows: -2 banned, -1 not available, 0 waiting for registration, 1
        // normal. Any other value is unknown.
        switch (user.status) {
            case -2:
                accountStatus.setText(getString(R.string.account_status_ban));
                break;
            case -1:
                accountStatus.setText(getString(R.string.account_status_not_available));
                break;
            case 0:
                accountStatus.setText(getString(R.string.account_status_waiting_register));
                break;
            case 1:
                accountStatus.setText(getString(R.string.account_status_ok));
                break;
            default:
                accountStatus.setText(getString(R.string.account_status_unknown));
        }

        followNum.setText(String.format(getString(R.string.follow_num), user.follownum));
        fansNum.setText(String.format(getString(R.string.fans_num), user.fansnum));

        bindQqSignIn.setText(user.hasBindQQ() ? R.string.is_bind : R.string.click_to_bind);

        // Only an unbound account gets the bind listener and the pulse.
        if (!user.hasBindQQ()) {
            bindQqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping stops the pulse first. It sets the flag, restores the bordered
                    // background drawable, drops the repeats, ends and cancels the animator, and
                    // detaches its listeners.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bindAnimator != null) {
                            bindAnimStopped = true;
                            bindQqLayout.setBackground(getResources().getDrawable(R.drawable.list_top_boarder_background));
                            bindAnimator.setRepeatCount(0);
                            bindAnimator.end();
                            bindAnimator.cancel();
                            bindAnimator.removeAllListeners();
                            bindAnimator.removeAllUpdateListeners();
                        }
                    }
                    // Starts the Tencent login with the get_user_info scope. Its result reaches
                    // qqLoginListener through onActivityResult.
                    BasicApplication.qqAuth.login(UserDetailActivity.this, "get_user_info",
                            qqLoginListener);
                }
            });
            // White to colorPrimaryVeryLight and back, 1000 ms per pass. A repeat count of 10000
            // gives 10001 passes, about 2 h 47 min, unless stopped earlier. A pulse from an
            // earlier bind is cancelled before it is replaced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bindAnimator != null) {
                    bindAnimator.cancel();
                }
                bindAnimator = ValueAnimator.ofArgb(Color.WHITE,
                        getResources().getColor(R.color.colorPrimaryVeryLight));
                bindAnimator.setRepeatMode(ValueAnimator.REVERSE);
                bindAnimator.setDuration(1000);
                bindAnimator.setRepeatCount(10000);
                bindAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The flag is checked on every frame. After a tap the listener removes
                        // itself and stops the animator, so no later frame repaints over the
                        // restored drawable.
                        if (!bindAnimStopped) {
                            bindQqLayout.setBackgroundColor((int) animation.getAnimatedValue());
                        } else {
                            bindAnimator.removeUpdateListener(this);
                            bindAnimator.setRepeatCount(0);
                            bindAnimator.end();
                            bindAnimator.cancel();
                            bindAnimator.removeAllListeners();
                            bindAnimator.removeAllUpdateListeners();
                        }
                    }
                });
                bindAnimator.start();
            }
        } else {
            // For a bound account, any pulse left from an earlier unbound bind is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bindAnimator != null) {
                    bindAnimator.cancel();
                }
            }
        }
    }

    /**
     * The request carries only its path. A transport error shows a toast.
     */
    private void loadAccountDetail() {
        APIRequestPoolManager.execute(APIPath.USER_ACCOUNT_DETAIL,
                new ZdsStringCallback<RequestNoneDataModel>(
                        new RequestNoneDataModel(APIPath.USER_ACCOUNT_DETAIL)) {
                    @Override
                    public void onError(Response<String> response) {
                        showLongToast(getString(R.string.api_request_failed));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        if (!handleResponse(response.body())) {
                            return;
                        }
                        AccountDetailModel receiveData =
                                BaseActivity.gson.fromJson(response.body(), AccountDetailModel.class);
                        if (receiveData != null) {
                            if (receiveData.isSuccess()) {
                                // The detail is bound first, then the user info is bound again.
                                // This second bind also recreates the QQ pulse if the account is
                                // still unbound.
                                bindAccountDetail(receiveData.getData());
                                bindUserInfo();
                            }
                        } else {
                            showLongToast(getString(R.string.api_null_data));
                        }
                    }
                });
    }

    /**
     * Taps are ignored while an upload is in progress, so a second picker cannot open.
     */
    private void onAvatarClicked() {
        if (uploadingAvatar) {
            return;
        }
        openPictureSelector();
    }

    /**
     * Set true just before the upload request and cleared in onFinish. Both onAvatarClicked and
     * uploadAvatar check it.
     */
    boolean uploadingAvatar = false;

    private void uploadAvatar(String filePath) {
        if (uploadingAvatar) {
            return;
        }
        uploadingAvatar = true;
        // Sends the file as the multipart parameter avatar. tag(this) is the tag that
        // OkGo.cancelTag(this) in onDestroy matches.
        buildApiRequest(APIPath.USER_UPLOAD_AVATAR).params("avatar", new File(filePath)).tag(this).execute(new ZdsStringCallback<RequestNoneDataModel>(
                new RequestNoneDataModel(APIPath.USER_UPLOAD_AVATAR)) {
            @Override
            public void downloadProgress(Progress progress) {
                // The fraction runs from 0 to 1 and is truncated to a percentage. For example, a
                // fraction of 0.375 becomes 37.
                avatarTitle.setText(String.format(getString(R.string.uploading_avatar),
                        (int) (progress.fraction * 100)));
            }

            @Override
            public void onFinish() {
                // OkGo calls onFinish after both success and error. The title is restored and the
                // flag cleared, so the next pick can upload.
                avatarTitle.setText(getString(R.string.avatar));
                uploadingAvatar = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

            }
        });
    }

    /**
     * Shared by the bind row's login call and by onActivityResult. onComplete casts the SDK result
     * to a JSONObject and reparses it with Gson. isLogin then decides between binding and a
     * failure toast. An error shows a toast and logs its code, message and detail, and a cancel is
     * only logged.
     */
    IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            JSONObject jsonObj = (JSONObject) o;
            QQAuthModel authModel = BaseActivity.gson.fromJson(jsonObj.toString(), QQAuthModel.class);
            if (authModel.isLogin()) {
                bindQq(authModel.getOpenId(), authModel.getAccessToken());
            } else {
                showLongToast(getString(R.string.qq_sign_in_failed));
            }
        }

        @Override
        public void onError(UiError uiError) {
            showLongToast(String.format(getString(R.string.qq_sign_in_error), uiError.errorMessage));
            DebugLog.logError("Error code:" + uiError.errorCode + " error message:" + uiError.errorMessage
                    + " error detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            DebugLog.logDebug("qqLoginListener onCancel");
        }
    };

    @Override
    void initViews() {
        // When requireLogin returns true, no views are looked up or wired.
        if (requireLogin()) {
            return;
        }

        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_account_detail);

        logoutLayout = (RelativeLayout) findViewById(R.id.logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout(true);
            }
        });

        setUsernameLayout = (RelativeLayout) findViewById(R.id.set_username);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.change_password);
        setAvatarLayout = (RelativeLayout) findViewById(R.id.set_avatar);
        setAvatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClicked();
            }
        });
        setSexLayout = (RelativeLayout) findViewById(R.id.set_sex);
        setSexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item values 1, 2 and 0 match the codes bindAccountDetail reads, so choosing
                // unknown saves 0.
                ArrayList<SingleSelectDialogFragment.SelectItem> items = new ArrayList<>();
                items.add(SingleSelectDialogFragment.createItem(getString(R.string.sex_man), 1));
                items.add(SingleSelectDialogFragment.createItem(getString(R.string.sex_woman), 2));
                items.add(SingleSelectDialogFragment.createItem(getString(R.string.sex_unknown), 0));
                SingleSelectDialogFragment f = new SingleSelectDialogFragment();
                f.show(getSupportFragmentManager(), "selectSex");
                f.setItems(items);
                f.setItemClickListener(new SingleSelectDialogFragment.OnItemClickListener() {
                    @Override
                    public void onItemClick(SingleSelectDialogFragment.SelectItem item) {
                        // item.value is cast to int before sending.
                        saveSex((int) item.value);
                    }
                });
            }
        });
        setIntroduceLayout = (RelativeLayout) findViewById(R.id.set_introduce);

        // The coin and zb rows share one listener that opens the same log screen.
        View.OnClickListener onCoinAndZbClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCoinAndZbLogActivity.start(UserDetailActivity.this);
            }
        };
        coinLayout = (RelativeLayout) findViewById(R.id.coin_btn);
        coinLayout.setOnClickListener(onCoinAndZbClicked);
        zbLayout = (RelativeLayout) findViewById(R.id.zb_btn);
        zbLayout.setOnClickListener(onCoinAndZbClicked);
        tradeLayout = (RelativeLayout) findViewById(R.id.trade);
        tradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserTradeLogActivity.start(UserDetailActivity.this);
            }
        });
        exchangeLayout = (RelativeLayout) findViewById(R.id.exchagne);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserItemExchangeLogActivity.start(UserDetailActivity.this);
            }
        });
        gameCodeLayout = (RelativeLayout) findViewById(R.id.game_code);
        gameCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserGameGiftCodeLogActivity.start(UserDetailActivity.this);
            }
        });

        currentUsername = (TextView) findViewById(R.id.current_username);
        userId = (TextView) findViewById(R.id.user_id);
        avatarTitle = (TextView) findViewById(R.id.avatar_title);
        currentSex = (TextView) findViewById(R.id.current_sex);
        currentCheckInDay = (TextView) findViewById(R.id.current_check_in_day);
        currentCoin = (TextView) findViewById(R.id.current_coin);
        currentZb = (TextView) findViewById(R.id.current_zb);
        currentExpression = (TextView) findViewById(R.id.current_expression);
        hidePostSwitch = (SwitchCompat) findViewById(R.id.hide_zone_post);
        hideBoughtSwitch = (SwitchCompat) findViewById(R.id.hide_item_bought);
        accountStatus = (TextView) findViewById(R.id.account_status);
        postNum = (TextView) findViewById(R.id.post_num);
        tradeNum = (TextView) findViewById(R.id.trade_num);
        boughtNum = (TextView) findViewById(R.id.bought_num);
        commentNum = (TextView) findViewById(R.id.comment_num);
        exchangeNum = (TextView) findViewById(R.id.exchange_num);
        followNum = (TextView) findViewById(R.id.follow_num);
        fansNum = (TextView) findViewById(R.id.fans_num);
        gameCodeNum = (TextView) findViewById(R.id.game_code_num);
        bindQqLayout = (RelativeLayout) findViewById(R.id.bind_qq);
        bindQqSignIn = (TextView) findViewById(R.id.bind_qq_sign_in);
    }

    @Override
    CoordinatorLayout createContentView() {
        // Inflated with a null root. The cast requires the layout's root to be a
        // CoordinatorLayout.
        return (CoordinatorLayout) getLayoutInflater().inflate(
                R.layout.activity_user_detail, null);
    }

    /**
     * The cached user is bound first so values appear at once. The account detail then fills the
     * rest when it arrives.
     */
    @Override
    void onUserDataLoaded() {
        bindUserInfo();
        loadAccountDetail();
    }

    /**
     * 打开图片选择界面
     */
    private void openPictureSelector() {
        // Single image selection with camera, crop and compression. Request code 1 is the value
        // onActivityResult checks.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())// 图片
                .theme(R.style.picture_white_style)// 主题样式设置
                .selectionMode(1)// 单选
                .isCamera(true)// 是否显示拍照按钮
                .previewImage(false)
                .enableCrop(true)
                .compress(true)
                .circleDimmedLayer(true)
                .freeStyleCropEnabled(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .imageFormat(".png")// 拍照保存图片格式后缀
                .forResult(1);// 结果回调onActivityResult code
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the Tencent SDK first; this is how qqLoginListener receives
        // login results.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // 图片选择结果回调
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            // LocalMedia 里面返回三种path
            // 1.media.getPath(); 为原图path
            // 2.media.getCutPath();为裁剪后path，需判断media.isCut();切勿直接使用
            // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();切勿直接使用
            // 如果裁剪并压缩了，以取压缩路径为准
            if (selectList.size() > 0) {
                // Path priority rises from the original to the cropped path to the compressed
                // path. An image that was both cropped and compressed uploads the compressed file.
                String realPath = selectList.get(0).getPath();
                if(selectList.get(0).isCut()) {
                    realPath = selectList.get(0).getCutPath();
                }
                if (selectList.get(0).isCompressed()) {
                    realPath = selectList.get(0).getCompressPath();
                }
                uploadAvatar(realPath);
            }
        }
        // super is called after the result has been handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the animator stops the pulse from repainting a destroyed view. cancelTag
        // aborts an avatar upload still in flight.
        super.onDestroy();
        if (bindAnimator != null) {
            bindAnimator.cancel();
        }
        OkGo.getInstance().cancelTag(this);
    }
}
