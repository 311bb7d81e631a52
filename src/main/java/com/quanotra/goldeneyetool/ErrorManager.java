/*
 * Shows an error alert as soon as it is constructed, with the error's toString text as the
 * message.
 */
package com.quanotra.goldeneyetool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorManager {

    /**
     * Static, so each construction replaces the context shared by all instances.
     */
    private static Context mContext;

    public ErrorManager(Context context, Error e) {
        mContext = context;
        getAlertDialog(e).show();
    }

    private AlertDialog getAlertDialog(Error e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Error: ");
        builder.setMessage(e.toString());
        // An empty listener is enough here, because pressing the button dismisses the dialog.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }
}
