/*
 * Shows a reward dialog with a title, a balance line and an amount field. The OK button starts a
 * reward request. submitReward parses the amount and rejects non-positive values. It then sends
 * the target id and the amount to one of two API paths, chosen by the "type" argument. A
 * successful response calls the listener's onRewarded, and a failed request shows a toast while
 * the fragment is still attached. The amount field is assigned in onCreateDialog, so submitReward
 * depends on the dialog having been built first.
 */
package com.fenrora.Fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.DebugLog;
import com.fenrora.R;

public class RewardDialogFragment extends BaseActivity {

    private OnRewardListener listener = null;
    private TextInputEditText amountInput;

    /**
     * Every value goes into the arguments bundle. onCreateDialog reads targetName and overZb, and
     * submitReward reads id and type.
     */
    public static RewardDialogFragment newInstance(int id, int uid, String targetName, int overZb, int type) {
        RewardDialogFragment dialog = new RewardDialogFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("uid", uid);
        args.putString("targetName", targetName);
        args.putInt("overZb", overZb);
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The amount is read when the click happens, and the request is handed to
     * APIRequestPoolManager. The result arrives later through the callback's onSuccess or onError.
     */
    private void submitReward() {
        int value;
        try {
            // Empty or non-numeric text, such as "" or "12a", throws here. The method then returns
            // without sending a request and without marking the field.
            value = Integer.valueOf(amountInput.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // Zero or a negative amount, such as "-5", only sets an error on the field, and nothing is
        // sent.
        if (value <= 0) {
            amountInput.setError(getString(R.string.error_value_max_large_than_zero));
            amountInput.requestFocus();
        } else {
            RequestNormalModel requestNormalModel = new RequestNormalModel();
            requestNormalModel.id = getArguments().getInt("id");
            requestNormalModel.index = value;
            // A type of 1 selects the comment reward path, and any other type value selects the
            // group post path. id carries the reward target and index carries the amount, so an
            // entered 30 is sent as index 30.
            APIRequestPoolManager.execute(getArguments().getInt("type") == 1 ? APIPath.ITEM_COMMENT_REWARD : APIPath.OTAKU_GROUP_POST_REWARD, new ZdsStringCallback<RequestNormalModel>(requestNormalModel){
                @Override
                public void onSuccess(Response<String> response) {
                    // When handleResponse returns false, the body is not parsed at all.
                    if (!handleResponse(response.body(), false)) return;
                    NoneDataReceiveModel receiveModel = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                    if (receiveModel == null) {
                        RewardDialogFragment.this.showLongToast(RewardDialogFragment.this.getString(R.string.api_null_data));
                    } else {
                        // A parsed body whose isSuccess is false produces neither a toast nor a
                        // callback. The listener is also skipped when it is null.
                        if (receiveModel.isSuccess()) {
                            if (listener != null) {
                                DebugLog.logDebug("Reward onSuccess");
                                listener.onRewarded();
                            }
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    // The failure message appears only when isAdded() holds and isDetached() does not.
                    if (RewardDialogFragment.this.isAdded()) {
                        if (RewardDialogFragment.this.isDetached()) return;
                        RewardDialogFragment.this.showLongToast(RewardDialogFragment.this.getString(R.string.api_request_failed));
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_dialog_reward, null);
        TextView title = view.findViewById(R.id.title);
        // A missing targetName is formatted as an empty string, and a missing overZb is formatted
        // as 0.
        title.setText(String.format(getString(R.string.reward_to), getArguments().getString("targetName", "")));
        TextView overZbView = view.findViewById(R.id.zb);
        overZbView.setText(String.format(getString(R.string.over_zb), getArguments().getInt("overZb", 0)));
        amountInput = view.findViewById(R.id.edit_text);
        // Inflate and set the layout for the dialog
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reward is sent from the click handler. Nothing here waits for the response
                // before the dialog closes.
                submitReward();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * The listener is held only in this field and is not part of the arguments bundle.
     */
    public void setListener(OnRewardListener l) {
        this.listener = l;
    }

    public interface OnRewardListener {
        void onRewarded();
    }
}
