/*
 * Shows a modal change-password dialog and checks the three fields locally before sending the old
 * and new passwords to the change-password endpoint. The submit button's click handling is
 * replaced once the dialog is shown, so a click runs submitPassword and the dialog stays open. The
 * input fields are set in onCreateDialog and later read by submitPassword and by the request
 * callback, so the dialog has to be created before either of them runs. A success reply finishes
 * the hosting activity. On a failed reply, codes 1 and 2 put the server message on the old or the
 * new password field.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestChangePasswordModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;

public class ChangePasswordDialog extends BaseActivity {

    private TextInputEditText oldPasswordInput;

    private TextInputEditText newPasswordInput;

    private TextInputEditText repeatPasswordInput;

    public static ChangePasswordDialog newInstance() {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and touches outside the dialog do not cancel it.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_dialog_user_change_password, null);

        oldPasswordInput = (TextInputEditText) dialogView.findViewById(R.id.old_password);

        newPasswordInput = (TextInputEditText) dialogView.findViewById(R.id.new_password);

        repeatPasswordInput = (TextInputEditText) dialogView.findViewById(R.id.repeat_password);

        builder.setView(dialogView);

        // This listener does nothing, and on its own the button would just close the dialog, so
        // onShow takes over the click.
        builder.setPositiveButton(getString(R.string.btn_submit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // the submit click is handled by the listener set when the dialog is shown
                    }
                });

        builder.setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();

        // getButton returns the button only after the dialog is shown, so the handler is attached
        // here. A listener set directly on the button bypasses AlertDialog's close-on-click, so a
        // failed check leaves the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                AlertDialog cdialog = (AlertDialog) di;
                Button submitBtn = cdialog.getButton(AlertDialog.BUTTON_POSITIVE);

                submitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPassword();
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Returns true, and gives the field a required-field error and focus, when its text is null or
     * zero length; otherwise returns false and leaves the field as it was.
     */
    private boolean flagIfEmpty(TextInputEditText text) {
        if (TextUtils.isEmpty(text.getText())) {
            text.setError(getString(R.string.error_field_required));
            text.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * The checks run in this order: old, new and repeat must be non-empty, new must differ from
     * old, and repeat must equal new. Only the first failure is shown, so with all fields empty
     * only the old password field gets an error.
     */
    private void submitPassword() {
        if (flagIfEmpty(oldPasswordInput)) {
            return;
        }

        if (flagIfEmpty(newPasswordInput)) {
            return;
        }

        if (flagIfEmpty(repeatPasswordInput)) {
            return;
        }

        // The comparison is exact and case-sensitive. For example, old "abc" and new "abc" stops
        // here, while old "abc" and new "ABC" passes.
        if (oldPasswordInput.getText().toString().equals(newPasswordInput.getText().toString())) {
            newPasswordInput.setError(getString(R.string.can_not_same_old_new_password));
            newPasswordInput.requestFocus();
            return;
        }

        if (!newPasswordInput.getText().toString().equals(repeatPasswordInput.getText().toString())) {
            repeatPasswordInput.setError(getString(R.string.error_different_password));
            repeatPasswordInput.requestFocus();
            return;
        }

        // The repeated password is checked only on the device; the request carries just the old
        // and new values.
        RequestChangePasswordModel postData = new RequestChangePasswordModel();

        postData.oldPassword = oldPasswordInput.getText().toString();

        postData.newPassword = newPasswordInput.getText().toString();

        APIRequestPoolManager.execute(
                APIPath.USER_CHANGE_PASSWORD,
                new ZdsStringCallback<RequestChangePasswordModel>(postData) {
                    @Override
                    public void onSuccess(Response<String> result) {
                        // When handleResponse rejects the body, nothing else happens for this
                        // reply.
                        if (!handleResponse(result.body())) {
                            return;
                        }

                        NoneDataReceiveModel response = gson.fromJson(result.body(), NoneDataReceiveModel.class);

                        if (response != null) {
                            if (response.isSuccess()) {
                                // Success closes the whole hosting activity, not only the dialog.
                                getActivity().finish();
                            } else {
                                // Failure codes other than 1 and 2 leave every field unmarked.
                                switch (response.getCode()) {
                                    case 1:
                                        oldPasswordInput.setError(response.getMessage());
                                        oldPasswordInput.requestFocus();
                                        break;
                                    case 2:
                                        newPasswordInput.setError(response.getMessage());
                                        newPasswordInput.requestFocus();
                                        break;
                                }
                            }
                        } else {
                            showLongToast(ChangePasswordDialog.this.getString(R.string.api_null_data));
                        }
                    }

                    @Override
                    public void onError(Response<String> result) {
                        // The failure toast is shown only while the dialog is still added and not
                        // detached.
                        if (isAdded()) {
                            if (isDetached()) {
                                return;
                            }
                            showLongToast(ChangePasswordDialog.this.getString(R.string.api_request_failed));
                        }
                    }
                });
    }
}
