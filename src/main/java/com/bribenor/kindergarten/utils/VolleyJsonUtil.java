package com.bribenor.kindergarten.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * Builds the JSON request the screens send to the server: a JSON body, answered with a JSON
 * object.
 */
public class VolleyJsonUtil {

    public static JsonRequest<JSONObject> createJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                                                  Response.Listener<JSONObject> listener,
                                                                  Response.ErrorListener errorListener) {
        return new JsonObjectRequest(method, url, jsonRequest, listener, errorListener);
    }
}
