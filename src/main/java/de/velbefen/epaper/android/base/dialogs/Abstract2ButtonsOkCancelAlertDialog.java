package de.velbefen.epaper.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.velbefen.epaper.android.base.R;

/**
 * Wraps an OK/Cancel AlertDialog. Subclasses get onOk() when OK is pressed and onCancel() when
 * Cancel is pressed or the dialog is cancelled.
 */
public abstract class Abstract2ButtonsOkCancelAlertDialog {

    private Dialog dialog;

    public abstract void onOk();

    public abstract void onCancel();

    /**
     * Creates and shows a dialog with an OK and a Cancel button.
     *
     * @param context   the context
     * @param messageId dialog message string id
     */
    public void createAndShow(Context context, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onOk();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onCancel();
            }
        }).setMessage(messageId).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Abstract2ButtonsOkCancelAlertDialog.this.onCancel();
            }
        });
        // Only the latest dialog can be dismissed, as in Abstract1ButtonAlertDialog.
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Dismisses the dialog. Does nothing before createAndShow or when already dismissed.
     */
    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

}
