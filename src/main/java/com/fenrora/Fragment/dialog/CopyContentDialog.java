/*
 * Shows text passed through newInstance as the "content" argument in an editable field, so the
 * user can select and copy it. A single close button dismisses the dialog.
 */
package com.fenrora.Fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenrora.R;

public class CopyContentDialog extends BaseActivity {
    public static CopyContentDialog newInstance(String content) {
        CopyContentDialog fragment = new CopyContentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_copy_content, null);
        builder.setView(container);

        EditText content = (EditText) container.findViewById(R.id.content);
        // The default also applies when null was passed to newInstance, so the field never
        // receives null.
        content.setText(getArguments().getString("content", ""));

        builder.setPositiveButton(R.string.btn_close, null);

        return builder.create();
    }
}
