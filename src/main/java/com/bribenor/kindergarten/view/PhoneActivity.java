/*
 * Fragment that inflates phone_layout_new as its view; passing false keeps the fragment system,
 * not the inflater, in charge of attaching the view to the container.
 */
package com.bribenor.kindergarten.view;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bribenor.kindergarten.R;

/**
 * 实时通讯界面
 */
@SuppressLint("NewApi")
public class PhoneActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_layout_new, container, false);
        return view;
    }
}
