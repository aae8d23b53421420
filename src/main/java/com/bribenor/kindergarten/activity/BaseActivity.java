/*
 * Base activity that gets a Volley request queue in onCreate and offers helpers to queue a
 * request, start another activity and show a short toast.
 */
package com.bribenor.kindergarten.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class BaseActivity extends Activity{

	protected RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mQueue is only set here, so addRequestQueue works only after a subclass has called
		// super.onCreate.
		mQueue = MyRequestQueue.getInstance(this);
	}
	
	/**
	 * 加入请求到队里中
	 * @param request
	 */
	protected void addRequestQueue(Request request){
		mQueue.add(request);
	}

    protected void toActivity(Class<?> toClass){
        Intent intent = new Intent(this,toClass);
        startActivity(intent);
    }

    protected void print(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }
}
