package com.bribenor.kindergarten.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the JSON request the screens send to the server: a JSON body, answered with a JSON
 * object.
 */
public class VolleyJsonUtil {

    public static JsonRequest<JSONObject> createJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                                                  Response.Listener<JSONObject> listener,
                                                                  Response.ErrorListener errorListener) {
        return new JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
    }
}
