/*
 * Runs a two-step phone registration, optionally linked to a QQ login passed in as JSON. The
 * shared step field routes the register button. In step 1, verifyCodeAndCheck asks the server
 * whether phone, password and captcha are acceptable; on success, submitFirstStep validates
 * locally, switches the visible forms and requests an SMS code. In step 2, submitRegistration
 * sends the SMS code, recommender uid and any QQ credentials, then saves the returned session and
 * finishes. Server codes -1, -2 and -3 mark the phone, password or captcha field, and some paths
 * send the form back to step 1 through resetForm.
 */
package com.fenrora;

import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.AuthDataModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestRegisterDoneModel;
import com.fenrora.API.RequestRegisterSendSMSModel;
import com.fenrora.API.ZdsBitmapCallback;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DataModel.QQAuthModel;
import com.fenrora.b.PhoneUtils;

public class RegisterActivity extends BaseActivity {
    RelativeLayout phoneParent;
    AutoCompleteTextView phoneInput;
    RelativeLayout passwordParent;
    EditText passwordInput;
    RelativeLayout repeatPasswordParent;
    EditText repeatPasswordInput;
    // sms code
    ConstraintLayout smsCodeForm;
    EditText smsCodeInput;
    AppCompatButton sendSmsButton;
    // verify code
    RelativeLayout verifyCodeForm;
    EditText verifyCodeInput;
    ImageView verifyCodeImage;
    // recommend uid
    ConstraintLayout recommendUidForm;
    EditText recommendUidInput;
    AppCompatTextView sendSmsDescription;
    TextView ruleLink;
    AppCompatButton registerButton;
    /**
     * Current form stage: 1 shows phone, password, repeat and captcha; 2 shows the SMS code and
     * recommender uid. Each request method returns early unless step matches its stage, and
     * resetForm puts it back to 1.
     */
    private int step = 1;
    /**
     * Seconds left before the SMS button re-enables; startSmsCountdown counts it down and restores
     * 60 once it reaches 0.
     */
    private int countdown = 60;
    /**
     * Stays null for a plain registration; when set, it switches the title and adds the QQ open id
     * and access token to the final request.
     */
    private QQAuthModel qqAuthData = null;

    @Override
    protected void initViews() {
        setupStatusBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("qqAuthJson")) {
            qqAuthData = BaseActivity.gson.fromJson(getIntent().getStringExtra("qqAuthJson"), QQAuthModel.class);
        }
        setTitle(qqAuthData == null ? R.string.title_activity_register : R.string.title_activity_register_with_qq);
        phoneParent = (RelativeLayout) findViewById(R.id.phone_parent);
        phoneInput = (AutoCompleteTextView) findViewById(R.id.phone);
        passwordParent = (RelativeLayout) findViewById(R.id.password_parent);
        passwordInput = (EditText) findViewById(R.id.password);
        repeatPasswordParent = (RelativeLayout) findViewById(R.id.repeat_password_parent);
        repeatPasswordInput = (EditText) findViewById(R.id.repeat_password);
        smsCodeForm = (ConstraintLayout) findViewById(R.id.sms_code_form);
        smsCodeInput = (EditText) findViewById(R.id.sms_code);
        sendSmsButton = (AppCompatButton) findViewById(R.id.send_sms_btn);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCode();
            }
        });
        verifyCodeForm = (RelativeLayout) findViewById(R.id.verify_code_form);
        verifyCodeInput = (EditText) findViewById(R.id.verify_code);
        verifyCodeImage = (ImageView) findViewById(R.id.verify_code_image);
        verifyCodeImage.setFocusable(true);
        verifyCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });
        // The first captcha load is posted to the image view so it runs after initViews returns
        // rather than inside it; later taps on the image load a new one.
        verifyCodeImage.post(new Runnable() {
            @Override
            public void run() {
                refreshCaptcha();
            }
        });
        sendSmsDescription = (AppCompatTextView) findViewById(R.id.send_sms_description);
        ruleLink = (TextView) findViewById(R.id.rule_link);
        ruleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(RegisterActivity.this, BasicApplication.serverUrl + "Embed/viewRule?name=register");
            }
        });
        recommendUidForm = (ConstraintLayout) findViewById(R.id.recommend_uid_form);
        recommendUidInput = (EditText) findViewById(R.id.recommend_uid);
        registerButton = (AppCompatButton) findViewById(R.id.phone_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button does different work per stage: 1 checks availability with the
                // server, 2 submits the registration, and any other value does nothing.
                switch (step) {
                    case 1:
                        verifyCodeAndCheck();
                        break;
                    case 2:
                        submitRegistration();
                        break;
                }
            }
        });
    }

    @Override
    void onUserDataLoaded() {

    }

    /**
     * Clears the typed captcha before loading a new image under the registerCheck key, so the
     * field never keeps an answer meant for the previous image.
     */
    private void refreshCaptcha() {
        verifyCodeInput.setText("");
        loadVerifyCode("registerCheck", verifyCodeImage);
    }

    /**
     * Returns the form to step 1 after a server rejection: it shows the step-1 inputs, hides the
     * SMS and recommender inputs, loads a fresh captcha and restores the Next label. Typed phone
     * and passwords stay in place for correction.
     */
    private void resetForm() {
        step = 1;
        BasicApplication.setViewVisibleAnimated(phoneParent, true);
        BasicApplication.setViewVisibleAnimated(passwordParent, true);
        BasicApplication.setViewVisibleAnimated(repeatPasswordParent, true);
        BasicApplication.setViewVisibleAnimated(verifyCodeForm, true);
        BasicApplication.setViewVisibleAnimated(smsCodeForm, false);
        BasicApplication.setViewVisibleAnimated(recommendUidForm, false);
        refreshCaptcha();
        registerButton.setText(getString(R.string.btn_next));
    }

    /**
     * Reached only after the server accepted the step-1 data. Each failed local check marks its
     * field and puts back the Next label that verifyCodeAndCheck replaced with the checking text.
     * Example: a 3-character password fails the length check here even though the server passed
     * it.
     */
    private void submitFirstStep() {
        if (step != 1) {
            return;
        }
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String repeatPassword = repeatPasswordInput.getText().toString();
        // check phone
        if (!PhoneUtils.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.error_invalid_phone));
            phoneInput.requestFocus();
            registerButton.setText(getString(R.string.btn_next));
            return;
        }
        // check password
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            passwordInput.requestFocus();
            registerButton.setText(getString(R.string.btn_next));
            return;
        }
        if (password.length() < 4) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            passwordInput.requestFocus();
            registerButton.setText(getString(R.string.btn_next));
            return;
        }
        // check repeat password
        if (!password.equals(repeatPassword)) {
            passwordInput.setError(getString(R.string.error_different_password));
            repeatPasswordInput.setError(getString(R.string.error_different_password));
            registerButton.setText(getString(R.string.btn_next));
            return;
        }
        // all verify passed
        step = 2;
        refreshCaptcha();
        // goto next step
        BasicApplication.setViewVisibleAnimated(phoneParent, false);
        BasicApplication.setViewVisibleAnimated(passwordParent, false);
        BasicApplication.setViewVisibleAnimated(repeatPasswordParent, false);
        BasicApplication.setViewVisibleAnimated(verifyCodeForm, false);
        BasicApplication.setViewVisibleAnimated(smsCodeForm, true);
        BasicApplication.setViewVisibleAnimated(recommendUidForm, true);
        registerButton.setText(getString(R.string.btn_submit));
        sendSmsCode();
    }

    /**
     * Step-1 entry. The label switches to the checking text first, and the empty-captcha exit
     * restores it. The reply's code picks which field shows the server message. Only a success
     * moves on to submitFirstStep; any other reply gets a new captcha and the Next label back.
     */
    private void verifyCodeAndCheck() {
        if (step != 1) {
            return;
        }
        // send sms when verify passed
        registerButton.setText(R.string.checking);
        final String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        // check verify code
        if (TextUtils.isEmpty(verifyCode)) {
            verifyCodeInput.setError(getString(R.string.error_field_required));
            verifyCodeInput.requestFocus();
            registerButton.setText(R.string.btn_next);
            return;
        }
        RequestRegisterSendSMSModel data = new RequestRegisterSendSMSModel();
        data.phone = phone;
        data.password = password;
        data.verifyCode = verifyCode;
        APIRequestPoolManager.execute(APIPath.USER_CHECK_REGISTER_AVAILABLE, new ZdsStringCallback<RequestRegisterSendSMSModel>(data) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body()))
                    return;
                NoneDataReceiveModel data = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                switch (data.getCode()) {
                    case -3: // error verify code
                        verifyCodeInput.setError(data.getMessage());
                        verifyCodeInput.requestFocus();
                        break;
                    case -2: // error password
                        passwordInput.setError(data.getMessage());
                        passwordInput.requestFocus();
                        break;
                    case -1: // error phone
                        phoneInput.setError(data.getMessage());
                        phoneInput.requestFocus();
                        break;
                }
                // The field errors above and this branch are independent: when the reply is not a
                // success, a marked field is still followed by a captcha refresh and the Next
                // label.
                if (data.isSuccess()) {
                    submitFirstStep();
                } else {
                    refreshCaptcha();
                    registerButton.setText(R.string.btn_next);
                }
            }
        });

    }

    /**
     * Sends phone and password only. The button stays disabled until the request fails, the
     * server returns a non-success code or the countdown ends.
     */
    private void sendSmsCode() {
        if (step != 2) {
            return;
        }
        // send sms when verify passed
        final String phone = phoneInput.getText().toString();
        final String password = passwordInput.getText().toString();
        RequestRegisterSendSMSModel data = new RequestRegisterSendSMSModel();
        data.phone = phone;
        data.password = password;
        // Disabled before the request, so another tap cannot start a second send while this one is
        // pending.
        sendSmsButton.setEnabled(false);
        APIRequestPoolManager.execute(APIPath.USER_SEND_REGISTER_SMS, new ZdsStringCallback<RequestRegisterSendSMSModel>(data) {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                showLongToast(getString(R.string.api_request_failed));
                sendSmsButton.setEnabled(true);
            }

            @Override
            public void onFinish() {
                // OkGo calls this after success or error alike, so each SMS request ends with an
                // empty captcha field and a new image.
                super.onFinish();
                verifyCodeInput.setText("");
                refreshCaptcha();
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    sendSmsButton.setEnabled(true);
                    return;
                }
                NoneDataReceiveModel data = BaseActivity.gson.fromJson(response.body(), NoneDataReceiveModel.class);
                switch (data.getCode()) {
                    // For these codes the form goes back to step 1 so the rejected field is
                    // visible again, and only then is the field marked.
                    case -3: // error verify code
                        resetForm();
                        verifyCodeInput.setError(data.getMessage());
                        verifyCodeInput.requestFocus();
                        break;
                    case -2: // error password
                        resetForm();
                        passwordInput.setError(data.getMessage());
                        passwordInput.requestFocus();
                        break;
                    case -1: // error phone
                        resetForm();
                        phoneInput.setError(data.getMessage());
                        phoneInput.requestFocus();
                        break;
                }
                // Only a success starts the countdown, which keeps the button disabled until it
                // ends; any other reply re-enables it at once.
                if (data.isSuccess()) {
                    startSmsCountdown();
                    sendSmsDescription.setText(R.string.sms_has_been_send);
                } else {
                    sendSmsButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Calls itself again every 1000 ms, decrementing and showing countdown. Trace from 60: the
     * first call shows 59 and the sixtieth shows 0. The sixty-first call finds 0, re-enables the
     * button with its original label and restores 60 for the next send, so about 60 seconds pass
     * in all.
     */
    private void startSmsCountdown() {
        if (countdown == 0) {
            sendSmsButton.setEnabled(true);
            sendSmsButton.setText(getString(R.string.click_to_get_sms_code));
            countdown = 60;
            return;
        }
        countdown--;
        sendSmsButton.setText(String.format(getString(R.string.resend_sms_clock), countdown));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startSmsCountdown();
            }
        }, 1000);
    }

    /**
     * Step-2 entry. An empty SMS code only marks that field. Otherwise the button is disabled and
     * labelled waiting until onFinish restores it, whatever the reply. The recommender uid is sent
     * exactly as typed.
     */
    private void submitRegistration() {
        if (step != 2) {
            return;
        }
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String phoneCode = smsCodeInput.getText().toString();
        String rUid = recommendUidInput.getText().toString();
        // check phone code
        if (TextUtils.isEmpty(phoneCode)) {
            smsCodeInput.setError(getString(R.string.error_field_required));
            smsCodeInput.requestFocus();
            return;
        }
        // all validation passed, send register done request
        registerButton.setEnabled(false);
        registerButton.setText(getString(R.string.btn_waiting));
        RequestRegisterDoneModel data = new RequestRegisterDoneModel();
        data.phone = phone;
        data.password = password;
        data.phoneCode = phoneCode;
        data.rUid = rUid;
        if (qqAuthData != null) {
            data.qqOpenId = qqAuthData.getOpenId();
            data.qqAccessToken = qqAuthData.getAccessToken();
        }
        APIRequestPoolManager.execute(APIPath.USER_REGISTER_DONE, new ZdsStringCallback<RequestRegisterDoneModel>(data) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body()))
                    return;
                AuthDataModel data = BaseActivity.gson.fromJson(response.body(), AuthDataModel.class);

                // A success without a data part only shows the null-data toast. A failure's code
                // is looked at with or without one.
                if (data != null && (data.getData() != null || !data.isSuccess())) {
                    if (!data.isSuccess()) {
                        // Code -5 leaves the switch and reaches finish(), closing the screen
                        // without setting result 1. Codes -1 and -2 send the form back to step 1,
                        // -3 and -4 only mark their field, and any other failure code returns
                        // without a message.
                        switch (data.getCode()) {
                            case -5:
                                break;
                            case -1: // error phone
                                resetForm();
                                phoneInput.setError(data.getMessage());
                                phoneInput.requestFocus();
                                return;
                            case -2: // error password
                                resetForm();
                                passwordInput.setError(data.getMessage());
                                passwordInput.requestFocus();
                                return;
                            case -3: // error verify code
                                verifyCodeInput.setError(data.getMessage());
                                verifyCodeInput.requestFocus();
                                return;
                            case -4: // wrong sms code
                                smsCodeInput.setError(data.getMessage());
                                smsCodeInput.requestFocus();
                                return;
                            default:
                                return;
                        }
                    } else {
                        // The returned key, uid and auth are saved as the session, both callback
                        // classes drop their stored user auth data, and result 1 is set before
                        // finish.
                        saveUserSession(data.getData().key, data.getData().uid, data.getData().auth);
                        ZdsStringCallback.clearUserAuthData();
                        ZdsBitmapCallback.clearUserAuthData();
                        setResult(1);
                    }
                    finish();
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }

            @Override
            public void onFinish() {
                // Runs after any reply or error: the button comes back enabled with the Submit
                // label and a new captcha is loaded.
                registerButton.setText(getString(R.string.btn_submit));
                registerButton.setEnabled(true);
                refreshCaptcha();
            }
        });
    }

    @Override
    CoordinatorLayout createContentView() {
        // The layout's root must be a CoordinatorLayout, or the cast fails; it is inflated with no
        // parent.
        return (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_register, null);
    }
}
