/*
 * Shows a modal alert with one OK button that either just dismisses it or, when app_exit is set,
 * ends the process.
 */
package com.solmerex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class MsgBox {

    public static void error(Context activity, String title, String message, final boolean app_exit) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        // Both branches supply a listener; the empty one leaves closing to the button's default
        // dismiss.
        b.setPositiveButton("OK", app_exit ? new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                System.exit(0);
            }
        } : new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        Dialog dlg = b.create();
        // Touches outside do not close the dialog, though the back key still can.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }
}
