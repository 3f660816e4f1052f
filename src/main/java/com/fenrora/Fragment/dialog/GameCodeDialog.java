/*
 * Shows a description and a code passed in as arguments, and copies the code when its text is
 * tapped. newInstance stores both strings in the argument bundle and onCreateDialog reads them
 * back, so the dialog gets its text only when it is built through newInstance.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

public class GameCodeDialog extends BaseActivity {

    /**
     * The keys "description" and "code" are read back in onCreateDialog(Bundle). Renaming a key on one side
     * breaks the other.
     */
    public static GameCodeDialog newInstance(String description, String code) {
        GameCodeDialog dialog = new GameCodeDialog();

        Bundle args = new Bundle();

        args.putString("description", description);

        args.putString("code", code);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_user_game_code_dialog, null);

        TextView description = (TextView) dialogView.findViewById(R.id.description);

        TextView code = (TextView) dialogView.findViewById(R.id.code);

        builder.setView(dialogView);

        // The listener is empty, but AlertDialog closes itself after a button's listener runs, so
        // this button still dismisses the dialog.
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });

        description.setText(getArguments().getString("description"));

        code.setText(getArguments().getString("code"));

        // The copied value is read from the arguments again rather than from the TextView, so it
        // is exactly the string passed to newInstance.
        code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText(getArguments().getString("code"));
            }
        });

        return builder.create();
    }
}
