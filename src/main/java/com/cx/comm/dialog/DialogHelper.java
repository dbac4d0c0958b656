/*
 * Builds a two-button AlertDialog whose buttons take View.OnClickListener callbacks; forward wraps
 * each one in a DialogInterface listener that closes the dialog first.
 */
package com.cx.comm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogHelper {

    /**
     * Each button dismisses the dialog and then calls its listener with the button.
     */
    public static Dialog createDialog(Context context, int themeResId, String title, String msg,
                                      String button1, View.OnClickListener listener1,
                                      String button2, View.OnClickListener listener2) {
        AlertDialog dialog = new AlertDialog.Builder(context, themeResId)
                .setTitle(title)
                .setMessage(msg)
                .create();
        // button1 takes the negative slot and button2 the positive one.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button1, forward(listener1));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, button2, forward(listener2));
        return dialog;
    }

    private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first leaves the dialog closed whatever the listener then does; a
                // null listener makes the button a plain close.
                dialog.dismiss();
                if (listener != null) {
                    // The cast holds because createDialog only registers this adapter on an
                    // AlertDialog; getButton(which) hands the listener the tapped Button view.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
