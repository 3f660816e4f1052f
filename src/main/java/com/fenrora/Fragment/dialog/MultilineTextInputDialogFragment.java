/*
 * Shows a dialog with a description label and an editable text field, both filled from the
 * arguments bundle. The OK button sends the field's current text to the listener's onConfirm, and
 * Cancel calls onCancel. If no listener is set, either button just closes the dialog. The listener
 * and the input type live in fields. onCreateDialog reads both fields when it builds the view, so
 * they must be set before the dialog is created.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

public class MultilineTextInputDialogFragment extends BaseActivity {
    TextView descriptionView;
    TextInputEditText editText;
    /**
     * Only onCreateDialog reads this value, so a value set after the dialog is built does not
     * reach the shown field. The default holds the multi-line flag and nothing else.
     */
    int inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    private OnTextInputListener listener = null;
    /**
     * This reads editText, which only onCreateDialog assigns, so it works only on the dialog this
     * class built. The text is taken at click time, so it includes the user's edits, not the
     * original content argument.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onConfirm(editText.getText().toString());
        }
    };
    private  DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onCancel();
        }
    };

    /**
     * The listener is stored in a field. Description and content go into the arguments bundle, and
     * onCreateDialog reads them back under the same keys.
     */
    public static MultilineTextInputDialogFragment newInstance(String description, String content, OnTextInputListener l) {
        MultilineTextInputDialogFragment dialog = new MultilineTextInputDialogFragment();
        dialog.setListener(l);

        Bundle args = new Bundle();
        args.putString("description", description);
        args.putString("content", content);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_dialog_multiline_text_input, null);
        descriptionView = view.findViewById(R.id.description);
        editText = view.findViewById(R.id.edit_text);

        descriptionView.setText(getArguments().getString("description"));
        editText.setText(getArguments().getString("content"));
        // This applies whatever inputType holds at build time, after the prefilled text has been
        // set.
        editText.setInputType(inputType);

        // Inflate and set the layout for the dialog
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_ok, positiveListener)
                .setNegativeButton(R.string.btn_cancel, negativeListener);
        return builder.create();
    }

    public void setListener(OnTextInputListener l) {
        this.listener = l;
    }

    /**
     * This replaces the whole value rather than adding flags: passing TYPE_CLASS_NUMBER, for
     * example, drops the multi-line flag.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * onConfirm gets the edited text from the OK button, and onCancel is called from the Cancel
     * button.
     */
    public interface OnTextInputListener {
        void onConfirm(String text);
        void onCancel();
    }
}
