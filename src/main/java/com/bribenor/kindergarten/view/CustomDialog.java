/*
 * The Builder collects a title, a message and two click listeners. create() inflates the dialog
 * layout, fills its two texts, wires its two buttons to the listeners and then sets the view. Each
 * button forwards the click with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog
 * does not dismiss itself here, so closing it is left to the listener.
 */
package com.bribenor.kindergarten.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bribenor.kindergarten.R;

/**
 * 确认对话框: a title, a message and the two buttons 确定 / 取消.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * The settings are read only in create(), so the setters may be called in any order before it,
     * and a later call overwrites an earlier one.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Declared final so the button listeners can pass this same dialog to the callbacks.
            final CustomDialog dialog = new CustomDialog(context);
            // Must run before setContentView, because the window's features cannot be changed
            // after content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);
            ((TextView) layout.findViewById(R.id.custom_dialog_message)).setText(message);
            layout.findViewById(R.id.custom_dialog_positive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both listeners must be set before a button is pressed: an unset one is null
                    // here, and the click throws.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            layout.findViewById(R.id.custom_dialog_negative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            // The inflated layout had no parent, so it is attached only here, as the whole dialog
            // content.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
