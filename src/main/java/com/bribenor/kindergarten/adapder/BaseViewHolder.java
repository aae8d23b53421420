package com.bribenor.kindergarten.adapder;

import android.view.View;

/**
 * Finds a row's child view, typed as the caller wants it.
 */
public class BaseViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View convertView, int id) {
        return (T) convertView.findViewById(id);
    }
}
