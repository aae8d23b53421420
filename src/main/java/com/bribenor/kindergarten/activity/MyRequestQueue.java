package com.bribenor.kindergarten.activity;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue the screens share, made on first use on the application context.
 */
public class MyRequestQueue {
    private static RequestQueue sRequestQueue;

    public static synchronized RequestQueue getInstance(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }
}
