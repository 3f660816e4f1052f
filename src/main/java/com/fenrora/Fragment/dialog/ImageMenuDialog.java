/*
 * Shows a bottom-sheet menu for an image with save, share and cancel entries. Save and share call
 * the listener's onSaveOrShare with false or true and then close the sheet; cancel only closes it.
 * The sheet style is set in onCreate, which runs before onCreateDialog builds the dialog.
 */
package com.fenrora.Fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

public class ImageMenuDialog extends BaseFragment {
    public interface OnImageMenuListener {
        void onSaveOrShare(boolean isShare);
    }

    private TextView saveButton, shareButton, cancelButton;
    private OnImageMenuListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_image_menu, null);

        saveButton = (TextView) contentView.findViewById(R.id.save_image);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no listener is set, this tap does nothing and dismiss() is not called. The same
                // holds for share.
                if (listener != null) {
                    listener.onSaveOrShare(false);
                    dismiss();
                }
            }
        });

        shareButton = (TextView) contentView.findViewById(R.id.share_image);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaveOrShare(true);
                    dismiss();
                }
            }
        });

        cancelButton = (TextView) contentView.findViewById(R.id.cancel);
        // Fake bold makes the cancel label heavier through its paint, without changing the
        // typeface.
        cancelButton.getPaint().setFakeBoldText(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setContentView(contentView);

        return dialog;
    }

    /**
     * The listener is read when a button is tapped, not when the dialog is built, so it can be set
     * after creation.
     */
    public void setListener(OnImageMenuListener onImageMenuListener) {
        listener = onImageMenuListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }
}
