package com.bribenor.kindergarten.yuntongxun.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title bar, showing the view its caller gives to setContentView.
 */
public class ECListDialog extends Dialog {

    public ECListDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
