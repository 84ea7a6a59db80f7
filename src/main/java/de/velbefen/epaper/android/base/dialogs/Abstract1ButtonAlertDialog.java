package de.velbefen.epaper.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.velbefen.epaper.android.base.R;

/**
 * Wraps a single-button AlertDialog. Subclasses get onConfirm() when the button is pressed and
 * onCanceled() when the dialog is cancelled instead.
 */
public abstract class Abstract1ButtonAlertDialog {

    private Dialog dialog;

    public abstract void onConfirm();

    public abstract void onCanceled();

    /**
     * Creates and shows a dialog with a single neutral button.
     *
     * @param context   the context
     * @param message   dialog message
     * @param btnString button text, the default OK text is used if null
     */
    public void createAndShow(Context context, String message, String btnString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNeutralButton(btnString == null ? context.getString(R.string.ok) : btnString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onConfirm();
            }
        }).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCanceled();
            }
        });
        // The reference is kept for dismiss(). A second createAndShow replaces it, so only the
        // latest dialog can be dismissed.
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Creates and shows the dialog using string resources.
     *
     * @param context        the context
     * @param messageId      dialog message string id
     * @param buttonStringId button text string id
     */
    public void createAndShow(Context context, int messageId, int buttonStringId) {
        // Both ids are resolved here, so the default OK text of the other overload never applies.
        createAndShow(context, context.getString(messageId), context.getString(buttonStringId));
    }

    /**
     * Dismisses the dialog.
     */
    public void dismiss() {
        // Calling this before createAndShow does nothing.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

}
