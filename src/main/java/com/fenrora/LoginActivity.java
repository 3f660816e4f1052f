/*
 * Runs the phone and password sign-in screen, with an optional QQ bind flow. On start, initViews
 * wires the fields and buttons, loads a captcha image and asks the server whether a session is
 * already active, finishing at once if it is. A sign-in attempt first validates input locally,
 * then posts the phone, password and captcha, and passes the reply to handleSignInResult. That
 * method either stores the session and finishes with result 1, or marks the failing field. A QQ
 * authorization is checked with the server first; if the server answers code 1, it is kept in
 * qqAuthModel and later submits go to the bind endpoint with its open id and token.
 */
package com.fenrora;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AuthDataModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestSignInModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.QQAuthModel;
import com.fenrora.b.PhoneUtils;
import com.fenrora.b.TimeUtils;

import org.json.JSONObject;

/**
 * A login screen that offers login via phone/password.
 */
public class LoginActivity extends BaseActivity {

    // UI references.
    private AutoCompleteTextView phoneInput;

    private EditText passwordInput;

    private EditText verifyCodeInput;

    private ImageView verifyCodeImage;

    private AppCompatButton signInButton;

    private View loginForm;

    private TextView registerLink;

    private TextView forgetPasswordLink;

    private ImageView qqSignInIcon;

    private TextView descriptionText;

    private View moreSignInWays;

    private View registerLayout;

    /**
     * Holds the QQ authorization only after checkQqAuth has received code 1. While it is non-null,
     * attemptSignIn calls the bind endpoint with its open id and token, and the register link
     * passes it on as JSON. Nothing here resets it, so bind mode lasts for the life of the
     * activity.
     */
    private QQAuthModel qqAuthModel = null;

    /**
     * Starts the screen with a plain startActivity, so this caller never receives the result code
     * 1 that the activity sets on success.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneInput = (AutoCompleteTextView) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.password);
        verifyCodeInput = (EditText) findViewById(R.id.verify_code);
        // The keyboard action on the captcha field submits the form. The action id is matched
        // against R.id.login as well as IME_NULL, which is what the Enter key of a hardware
        // keyboard reports.
        verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptSignIn();
                    return true;
                }
                return false;
            }
        });

        verifyCodeImage = (ImageView) findViewById(R.id.verify_code_image);
        signInButton = (AppCompatButton) findViewById(R.id.phone_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignIn();
            }
        });

        loginForm = findViewById(R.id.login_form);
        // Loads the first captcha image as soon as its view is bound; tapping the image below
        // loads a new one.
        refreshVerifyCode();

        verifyCodeImage.setClickable(true);
        verifyCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshVerifyCode();
            }
        });

        registerLink = (TextView) findViewById(R.id.to_register);
        registerLink.setFocusable(true);

        // Request code 2 ties registration to onActivityResult, which closes this screen too when
        // registration returns result 1. When a QQ authorization is kept, the register screen
        // receives it as Gson JSON under the qqAuthJson extra.
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qqAuthModel != null) {
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent.putExtra("qqAuthJson", BaseActivity.gson.toJson(qqAuthModel));
                    startActivityForResult(intent, 2);
                } else {
                    openActivityForResult(RegisterActivity.class, 2);
                }
            }
        });

        forgetPasswordLink = (TextView) findViewById(R.id.forgetPassword);
        forgetPasswordLink.setClickable(true);
        forgetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password recovery opens a page built from BasicApplication.serverUrl instead of
                // using a screen in the app.
                openUrl(BasicApplication.serverUrl + "User/forgetPassword");
            }
        });

        qqSignInIcon = (ImageView) findViewById(R.id.qq_sign_in_icon);
        qqSignInIcon.setFocusable(true);
        qqSignInIcon.setClickable(true);
        qqSignInIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the Tencent SDK for the get_user_info scope. The outcome reaches
                // qqLoginListener through onActivityResult.
                BasicApplication.qqAuth.login(LoginActivity.this, "get_user_info", qqLoginListener);
            }
        });

        descriptionText = (TextView) findViewById(R.id.description);
        moreSignInWays = findViewById(R.id.more_sign_in_way);
        registerLayout = findViewById(R.id.register_layout);

        // Runs last, after every view is bound, because its callback uses signInButton.
        checkSignInState();
    }

    /**
     * Receives the Tencent login outcome. onComplete turns the JSONObject reply into a QQAuthModel
     * through its string form with Gson. A logged-in result goes to the server through
     * checkQqAuth, while anything else only shows a toast. A cancel is only logged and leaves the
     * screen unchanged.
     */
    IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onCancel() {
            DebugLog.logDebug("qqLoginListener onCancel");
        }

        @Override
        public void onComplete(Object response) {
            JSONObject responseJson = (JSONObject) response;
            // This local model shadows the field. The field is set only after the server accepts
            // the authorization for binding.
            QQAuthModel qqAuthModel = BaseActivity.gson.fromJson(responseJson.toString(), QQAuthModel.class);
            if (qqAuthModel.isLogin()) {
                checkQqAuth(qqAuthModel);
            } else {
                showLongToast(getString(R.string.qq_sign_in_failed));
            }
            DebugLog.logDebug("isQQLogin:" + qqAuthModel.isLogin());
        }

        @Override
        public void onError(UiError uiError) {
            showLongToast(String.format(getString(R.string.qq_sign_in_error), uiError.errorMessage));
            DebugLog.logError("Error code:" + uiError.errorCode + " error message:" + uiError.errorMessage + " error detail:" + uiError.errorDetail);
        }
    };

    /**
     * Asks the server what the QQ authorization maps to, passing the model to the callback. Once
     * handleResponse passes, a failed reply shows the server's message. Code 1 keeps the model and
     * switches the form to bind mode. Code 0 parses the same JSON again as a sign-in reply through
     * handleSignInResult. Any other code does nothing.
     */
    private void checkQqAuth(final QQAuthModel qqAuthModel) {
        APIRequestPoolManager.execute(APIPath.USER_CHECK_QQ_AUTH, new ZdsStringCallback<QQAuthModel>(qqAuthModel) {
            @Override
            public void onSuccess(Response<String> response) {
                String responseJson = response.body();
                if (!handleResponse(responseJson)) {
                    return;
                }
                NoneDataReceiveModel receiveModel = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);

                if (receiveModel != null) {
                    if (!receiveModel.isSuccess()) {
                        showLongToast(receiveModel.getMessage());
                    } else if (receiveModel.getCode() == 1) {
                        LoginActivity.this.qqAuthModel = qqAuthModel;
                        switchToBindMode();
                    } else if (receiveModel.getCode() == 0) {
                        LoginActivity.this.handleSignInResult(responseJson);
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                showLongToast(getString(R.string.api_request_failed));
            }
        });
    }

    private void showProgress(final boolean show) {
    }

    /**
     * Delegates to PhoneUtils; the result decides between showing the invalid-phone error and
     * sending the request.
     */
    private boolean isPhoneValid(String phone) {
        return PhoneUtils.isValidPhone(phone);
    }

    /**
     * Requires at least five characters: "abcd" fails and "abcde" passes. It is called only for a
     * non-empty password.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Parses a sign-in reply, or a QQ check reply with code 0, into AuthDataModel and acts on its
     * code, but only when the data block is present. A reply without data shows the null-data
     * toast whatever its code. Code 0 with success stores the session and closes the screen, while
     * code 0 without success does nothing. Codes -1, -2 and -3 each load a new captcha; other
     * codes show an unknown-code toast.
     */
    private void handleSignInResult(String responseJson) {
        AuthDataModel authDataModel = gson.fromJson(responseJson, AuthDataModel.class);
        boolean hasNullData = false;

        if (authDataModel != null && authDataModel.getData() != null) {
            switch (authDataModel.getCode()) {
                case 0:
                    if (authDataModel.isSuccess()) {
                        // Saves key, uid and auth, then records the uid on the shared user. Only
                        // after that do both callback classes clear their user auth data and
                        // fetchUserData(true) start. Result 1 tells a caller that started this
                        // screen for a result that sign-in succeeded.
                        saveUserSession(authDataModel.getData().key, authDataModel.getData().uid, authDataModel.getData().auth);
                        BasicApplication.user.id = authDataModel.getData().uid;
                        ZdsStringCallback.clearUserAuthData();
                        ZdsBitmapCallback.clearUserAuthData();
                        fetchUserData(true);
                        TimeUtils.seconds = TimeUtils.currentSeconds();
                        setResult(1);
                        finish();
                    }
                    break;
                case -1:
                    showProgress(false);
                    // Code -1 marks the captcha as wrong, empties and focuses the field, and loads
                    // a new image for the next try.
                    verifyCodeInput.setError(getString(R.string.error_incorrect_verify_code));
                    verifyCodeInput.setText("");
                    verifyCodeInput.requestFocus();
                    refreshVerifyCode();
                    break;
                case -2:
                    showProgress(false);
                    refreshVerifyCode();
                    break;
                case -3:
                    showProgress(false);
                    // Code -3 flags the password field but leaves its text in place, unlike the
                    // captcha case.
                    passwordInput.setError(getString(R.string.error_incorrect_password));
                    passwordInput.requestFocus();
                    refreshVerifyCode();
                    break;
                default:
                    showProgress(false);
                    showLongToast(getString(R.string.api_unknown_code));
            }
        } else {
            hasNullData = true;
        }

        if (hasNullData) {
            showLongToast(getString(R.string.api_null_data));
        }
    }

    /**
     * Loads a captcha image for the signIn purpose into verifyCodeImage. It is called at start, on
     * a tap of the image, and after each rejected attempt with code -1, -2 or -3.
     */
    private void refreshVerifyCode() {
        loadVerifyCode("signIn", verifyCodeImage);
    }

    /**
     * Checks the captcha, then the password, then the phone, and sends a request only if no check
     * failed. Each failing check overwrites focusView, so a phone error takes focus over a
     * password error, and a password error takes it over a captcha error.
     */
    private void attemptSignIn() {

        // Reset errors.
        phoneInput.setError(null);
        passwordInput.setError(null);

        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The captcha is required; an empty field stops the attempt.
        if (TextUtils.isEmpty(verifyCode)) {
            verifyCodeInput.setError(getString(R.string.error_field_required));
            focusView = verifyCodeInput;
            cancel = true;
        }

        // Only a non-empty password shorter than five characters is flagged here.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }


        // Check for a valid phone number.
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.error_field_required));
            focusView = phoneInput;
            cancel = true;
        } else if (!isPhoneValid(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            focusView = phoneInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign in and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Send the sign-in request, binding the QQ account if one was authorized.
            showProgress(true);

            // The request carries phone, password and captcha. The QQ open id and access token are
            // added only in bind mode.
            RequestSignInModel requestSignInModel = new RequestSignInModel();
            requestSignInModel.phone = phone;
            requestSignInModel.password = password;
            requestSignInModel.verifyCode = verifyCode;
            if (qqAuthModel != null) {
                requestSignInModel.qqOpenId = qqAuthModel.getOpenId();
                requestSignInModel.qqAccessToken = qqAuthModel.getAccessToken();
            }

            // The endpoint depends on qqAuthModel: USER_SIGN_IN normally, and
            // USER_BIND_ACCOUNT_WITH_QQ_AUTH once checkQqAuth has stored an authorization. Either
            // reply passes through handleResponse and then handleSignInResult.
            APIRequestPoolManager.execute(qqAuthModel == null ? APIPath.USER_SIGN_IN : APIPath.USER_BIND_ACCOUNT_WITH_QQ_AUTH, new ZdsStringCallback<RequestSignInModel>(requestSignInModel) {
                @Override
                public void onSuccess(Response<String> response) {
                    String responseJson = response.body();

                    if (!handleResponse(responseJson)) {
                        return;
                    }
                    handleSignInResult(responseJson);
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    showLongToast(getString(R.string.api_request_failed));
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Asks the server whether a session is already active. A success reply shows a toast and
     * closes the screen, while a failure reply enables signInButton. A body that Gson maps to null
     * shows the null-data toast. A failed request only shows the request-failed toast and leaves
     * the button as it was.
     */
    private void checkSignInState() {
        RequestNoneDataModel requestNoneDataModel = new RequestNoneDataModel(APIPath.USER_CHECK_SIGN_IN);
        APIRequestPoolManager.execute(APIPath.USER_CHECK_SIGN_IN, new ZdsStringCallback<RequestNoneDataModel>(requestNoneDataModel) {
            @Override
            public void onSuccess(Response<String> response) {
                NoneDataReceiveModel noneDataReceiveModel = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                boolean hasNullData = false;

                if (noneDataReceiveModel != null) {
                    if (noneDataReceiveModel.isSuccess()) {
                        showLongToast(getString(R.string.already_sign_in));
                        finish();
                    } else {
                        signInButton.setEnabled(true);
                    }
                } else {
                    hasNullData = true;
                }

                if (hasNullData) {
                    showLongToast(getString(R.string.api_null_data));
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                showLongToast(getString(R.string.api_request_failed));
            }
        });
    }

    /**
     * Puts the form into bind mode after checkQqAuth gets code 1. The button text changes, the
     * description switches to the bind hint, and the other sign-in options are hidden, so the next
     * submit goes to the bind endpoint.
     */
    private void switchToBindMode() {
        signInButton.setText("绑定");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs only on API 21 and up, which ofArgb and setBackgroundTintList require. The tint
            // pulses between btnPositive and timBlue at 700 ms per run. Four repeats in REVERSE
            // mode make five runs, or 3.5 s in total, played forward, back, forward, back,
            // forward, so it ends on timBlue.
            ValueAnimator colorAnimation = ValueAnimator.ofArgb(getResources().getColor(R.color.btnPositive), getResources().getColor(R.color.timBlue));
            colorAnimation.setDuration(700); // milliseconds
            colorAnimation.setRepeatCount(4);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        signInButton.setBackgroundTintList(ColorStateList.valueOf((Integer) animator.getAnimatedValue()));
                    }
                }
            });
            colorAnimation.start();
        }
        descriptionText.setText(R.string.sign_in_bind_qq);
        moreSignInWays.setVisibility(View.GONE);
        qqSignInIcon.setVisibility(View.GONE);
    }

    @Override
    CoordinatorLayout createContentView() {
        // The root of activity_login must be a CoordinatorLayout, or this cast fails.
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_login, null);
    }

    @Override
    void onUserDataLoaded() {

    }

    /**
     * Passes every result to the Tencent SDK together with qqLoginListener, so a QQ login started
     * from qqSignInIcon can complete. Separately, request code 2 with result 1 means registration
     * from registerLink succeeded, so this screen also finishes with result 1, the same code a
     * successful sign-in sets.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);

        if (requestCode == 2 &&
                resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
