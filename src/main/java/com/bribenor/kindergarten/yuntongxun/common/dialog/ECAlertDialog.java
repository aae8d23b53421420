package com.bribenor.kindergarten.yuntongxun.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert dialog: a message, and one button made by buildAlert.
 */
public class ECAlertDialog extends AlertDialog {

    public ECAlertDialog(Context context) {
        super(context);
    }

    /**
     * A dialog with the message and one button, labelled okText, that calls okListener; the
     * dialog is not shown yet.
     */
    public static ECAlertDialog buildAlert(Context context, CharSequence message, CharSequence okText,
            DialogInterface.OnClickListener okListener) {
        ECAlertDialog dialog = new ECAlertDialog(context);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, okListener);
        return dialog;
    }
}
