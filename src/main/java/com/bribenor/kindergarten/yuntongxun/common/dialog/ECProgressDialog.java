package com.bribenor.kindergarten.yuntongxun.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wheel with a line of text, shown while the app waits for an answer.
 */
public class ECProgressDialog extends ProgressDialog {

    public ECProgressDialog(Context context, String tips) {
        super(context);
        setMessage(tips);
    }
}
