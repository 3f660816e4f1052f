package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

/**
 * Shows a description and a code passed in through newInstance. Tapping the code copies it.
 */
public class GameCodeDialog extends BaseActivity {

    /**
     * The keys "description" and "code" are read back in a(Bundle). Renaming a key on one side
     * breaks the other.
     */
    public static GameCodeDialog newInstance(String description, String code) {
        GameCodeDialog dialog = new GameCodeDialog();

        Bundle args = new Bundle();

        args.putString("description", description);

        args.putString("code", code);

        dialog.g(args);

        return dialog;
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(j());

        LayoutInflater inflater = l().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_user_game_code_dialog, null);

        TextView description = (TextView) dialogView.findViewById(R.id.description);

        TextView code = (TextView) dialogView.findViewById(R.id.code);

        builder.b(dialogView);

        // The only button has an empty listener, so clicking it just dismisses the dialog.
        builder.b(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });

        description.setText(h().getString("description"));

        code.setText(h().getString("code"));

        code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the stored argument rather than the TextView's text.
                copyText(h().getString("code"));
            }
        });

        return builder.b();
    }
}
