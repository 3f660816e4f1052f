/*
 * Shows a dialog with a trade id field and a description line, and submits the id together with
 * the item id from the arguments. onCreateDialog uses placeholder button handlers, then replaces
 * the submit button's handler when the dialog is shown. Empty input shows a field error and keeps
 * the dialog open, and any other input calls submitTradeId. submitTradeId shows a wait message,
 * sends the request and reports the server's answer in the description line. It dismisses the
 * dialog only on success. submitting is true from the send until onFinish runs while the fragment
 * is attached.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestSubmitTradeRecord;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;

public class SubmitTradeIdDialogFragment extends BaseActivity {
    private TextView descriptionView;
    private EditText tradeIdInput;
    /**
     * This is set before the request goes out. It is reset in onFinish only, and only while the
     * fragment is added and not detached.
     */
    boolean submitting = false;

    /**
     * The request is asynchronous. The description shows the wait text until onSuccess replaces
     * it, or until the fragment goes away.
     */
    private void submitTradeId() {
        submitting = true;
        descriptionView.setText(getString(R.string.please_wait));
        RequestSubmitTradeRecord model = new RequestSubmitTradeRecord();
        // The item id comes from the "itemId" argument set by newInstance. The trade id is the
        // field's text, which the submit handler has checked is not empty.
        model.itemId = getArguments().getString("itemId");
        model.tradeId = tradeIdInput.getText().toString();

        APIRequestPoolManager.execute(APIPath.ITEM_SUBMIT_TRADE_RECORD, new ZdsStringCallback<RequestSubmitTradeRecord>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                // When handleResponse rejects the body, the help text replaces the wait message
                // and nothing is parsed.
                if (!handleResponse(response.body())) {
                    descriptionView.setText(R.string.trade_input_help);
                    return;
                }
                NoneDataReceiveModel r = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (r == null) {
                    descriptionView.setText(R.string.trade_input_help);
                    SubmitTradeIdDialogFragment.this.showLongToast(SubmitTradeIdDialogFragment.this.getString(R.string.api_null_data));
                } else {
                    // The server message is shown whether or not the request succeeded. Only a
                    // success closes the dialog, so after a failure the user can see the message
                    // and submit again.
                    descriptionView.setText(r.getMessage());
                    if (r.isSuccess()) SubmitTradeIdDialogFragment.this.dismiss();
                }
            }

            @Override
            public void onFinish() {
                // submitting is reset only when isAdded() holds and isDetached() does not.
                if (SubmitTradeIdDialogFragment.this.isAdded()) {
                    if (SubmitTradeIdDialogFragment.this.isDetached()) return;
                    super.onFinish();
                    submitting = false;
                }
            }
        });
    }

    /**
     * Only the item id goes into the arguments. The trade id is typed by the user.
     */
    public static SubmitTradeIdDialogFragment newInstance(String itemId) {
        SubmitTradeIdDialogFragment dialog = new SubmitTradeIdDialogFragment();

        Bundle args = new Bundle();
        args.putString("itemId", itemId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_submit_trade_id, null);
        tradeIdInput = view.findViewById(R.id.trade);
        descriptionView = view.findViewById(R.id.description);
        builder.setView(view);

        // The submit button needs a listener here so that AlertDialog creates it. This empty
        // handler is replaced in onShow before the user can press it.
        builder.setPositiveButton(R.string.btn_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog alertDialog = builder.create();
        // Replace the positive button's handler so the dialog stays open until the input is valid
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton is only usable once the dialog has been shown, which is why the
                // replacement happens in onShow.
                AlertDialog d = (AlertDialog)dialog;
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checking the field's current text means that whitespace such as " "
                        // counts as filled, and it is sent as is.
                        if (TextUtils.isEmpty(tradeIdInput.getText().toString())) {
                            tradeIdInput.setError(getString(R.string.error_field_required));
                            tradeIdInput.requestFocus();
                        } else {
                            submitTradeId();
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

}
