/*
 * Shows a dialog where the user enters a whole-number amount and sees its coin cost, then sends a
 * coin-to-ZB conversion request. Building the dialog shows the user's coin balance, prefills the
 * input with "0" and posts a request for the rate; after the rate arrives, each edit recomputes
 * the cost. On show, the positive button is rewired to submitCover. That method blocks double
 * submission with the submitting flag, and on server success it notifies the listener and
 * dismisses. The rate fetch and the cost display share rateReady and zbRate.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.DoubleValueModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.R;

public class CoinToZbDialog extends BaseActivity {
    /**
     * Stays false until a successful rate response. Until then updateNeedCoin returns at once, and
     * the cost text keeps its not-ready placeholder.
     */
    private boolean rateReady = false;
    /**
     * Multiplier applied to the entered amount to get the coin cost; it means nothing until
     * rateReady is true.
     */
    private double zbRate = 0;
    private TextView currentCoinText, needCoinText;
    private TextInputEditText inputEditText;
    /**
     * Set at the start of submitCover and cleared on a local validation failure or in onFinish, so
     * a second tap while a request is in flight is ignored.
     */
    private boolean submitting = false;
    /**
     * May be null, in which case a successful conversion only dismisses the dialog.
     */
    private OnConvertCompleteListener listener;

    public interface OnConvertCompleteListener {
        void onConvertComplete();
    }

    public static CoinToZbDialog newInstance() {
        return new CoinToZbDialog();
    }

    /**
     * On a success response this stores the rate, marks it ready and at once refreshes the cost
     * for whatever is already typed. A failure or unparsable body only shows a toast, so rateReady
     * stays false and the placeholder remains.
     */
    private void fetchZbRate() {
        APIRequestPoolManager.execute(APIPath.INDEX_GET_COIN_COVER_TO_ZB_RATE, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.INDEX_GET_COIN_COVER_TO_ZB_RATE)) {
            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                DoubleValueModel model = gson.fromJson(response.body(), DoubleValueModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        zbRate = model.getData().value;
                        rateReady = true;
                        updateNeedCoin();
                    } else {
                        showLongToast(CoinToZbDialog.this.getString(R.string.api_request_failed));
                    }
                } else {
                    showLongToast(CoinToZbDialog.this.getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * The cost is the entered integer times zbRate, rounded up with Math.ceil and printed as a
     * double. For example, 7 at rate 1.5 gives 10.5, which is shown as "11.0".
     */
    private void updateNeedCoin() {
        if (!rateReady) {
            return;
        }

        try {
            // An empty field, a non-integer or a value outside int range throws
            // NumberFormatException, which flags the field instead of updating the text. A
            // negative number parses and yields a negative cost.
            int amount = Integer.valueOf(inputEditText.getText().toString());
            needCoinText.setText(String.format(getString(R.string.user_need_coin_with_value), String.valueOf(Math.ceil(amount * zbRate))));
        } catch (NumberFormatException e) {
            inputEditText.setError(getString(R.string.please_input_valid_number));
            inputEditText.requestFocus();
            e.printStackTrace();
        }
    }

    /**
     * Validates the input, then sends the amount to the conversion endpoint. The flag is set
     * before validation, so each early return below has to clear it again.
     */
    private void submitCover() {
        if (submitting) {
            return;
        }
        submitting = true;

        // Empty text gets its own check so the required-field error shows instead of the
        // invalid-number one.
        if (TextUtils.isEmpty(inputEditText.getText().toString())) {
            inputEditText.setError(getString(R.string.error_field_required));
            inputEditText.requestFocus();
            submitting = false;
            return;
        }

        RequestNormalModel model = new RequestNormalModel();

        try {
            int amount = Integer.valueOf(inputEditText.getText().toString());
            needCoinText.setText(String.format(getString(R.string.user_need_coin_with_value), String.valueOf(Math.ceil(amount * zbRate))));
            // The parsed amount travels to the server in the request model's index field.
            model.index = amount;
        } catch (NumberFormatException e) {
            inputEditText.setError(getString(R.string.please_input_valid_number));
            inputEditText.requestFocus();
            e.printStackTrace();
            submitting = false;
            return;
        }

        // onConvertComplete fires only on a successful response, and only then is dismiss() called. If the
        // server reports failure, nothing happens here beyond onFinish.
        APIRequestPoolManager.execute(APIPath.USER_COVER_COIN_TO_ZB, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onError(Response<String> response) {
                showLongToast(CoinToZbDialog.this.getString(R.string.api_request_failed));
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!handleResponse(response.body())) {
                    return;
                }

                NoneDataReceiveModel model = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (model != null) {
                    if (model.isSuccess()) {
                        if (listener != null) {
                            listener.onConvertComplete();
                        }
                        CoinToZbDialog.this.dismiss();
                    }
                } else {
                    showLongToast(CoinToZbDialog.this.getString(R.string.api_null_data));
                }
            }

            @Override
            public void onFinish() {
                // submitting is left set when isAdded() is false or isDetached() is true.
                if (CoinToZbDialog.this.isAdded()) {
                    if (CoinToZbDialog.this.isDetached()) {
                        return;
                    }
                    submitting = false;
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with a null parent because the AlertDialog supplies its own
        // container through setView.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View container = inflater.inflate(R.layout.fragment_dialog_coin_cover_zb, null);

        currentCoinText = (TextView) container.findViewById(R.id.current_coin);
        // The balance is read once from BasicApplication.user when the dialog is built.
        currentCoinText.setText(String.format(getString(R.string.user_current_coin_with_value), BasicApplication.user.coin));

        needCoinText = (TextView) container.findViewById(R.id.need_coin);
        needCoinText.setText(String.format(getString(R.string.user_need_coin_with_value), getString(R.string.coin_cover_zb_rate_not_ready)));

        inputEditText = (TextInputEditText) container.findViewById(R.id.edit_text);
        // The prefill happens before the watcher is attached, so it triggers no cost update. The
        // first cost shown comes from the success path in fetchZbRate, which calls updateNeedCoin
        // itself.
        inputEditText.setText("0");
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including clearing the field, which leads updateNeedCoin to
                // set the invalid-number error.
                CoinToZbDialog.this.updateNeedCoin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(container);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Cancel keeps the standard AlertDialog behaviour of closing after its no-op handler runs.
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        // AlertDialog creates its buttons only when the dialog is shown, so the button has to be
        // looked up here and not after builder.create().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replace the positive button handler so the dialog is only closed after a successful request
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoinToZbDialog.this.submitCover();
                    }
                });
            }
        });

        // Posting moves the rate request to a later pass of the message loop instead of running it
        // during onCreateDialog.
        container.post(new Runnable() {
            @Override
            public void run() {
                fetchZbRate();
            }
        });

        return alertDialog;
    }

    /**
     * Read only when a conversion response arrives, so it can be set any time before then.
     */
    public void setListener(OnConvertCompleteListener listener) {
        this.listener = listener;
    }
}
