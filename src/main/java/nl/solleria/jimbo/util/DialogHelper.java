/*
 * Shows simple alert dialogs: either a message with only an OK button, or a yes/no question whose
 * answer goes to a callback. Both methods build and show the dialog at once and return without
 * waiting for an answer.
 */
package nl.solleria.jimbo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's simple dialogs: a message to acknowledge and a question to confirm or deny.
 */
public class DialogHelper {

    /**
     * Each button press runs one of the two methods: yes leads to confirm, no leads to deny.
     */
    public interface ConfirmCallback {
        void confirm();

        void deny();
    }

    /**
     * A callback for questions where only the confirmation needs an action.
     */
    public static abstract class SimpleConfirmCallback implements ConfirmCallback {
        @Override
        public void deny() {
        }
    }

    public static void inform(Context context, String message) {
        // OK has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Closing the dialog without a button, for example with back, calls neither confirm nor deny.
     */
    public static void confirm(Context context, String message, final ConfirmCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.confirm();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.deny();
                    }
                })
                .show();
    }
}
