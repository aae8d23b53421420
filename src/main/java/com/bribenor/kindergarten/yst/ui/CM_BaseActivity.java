/*
 * Base screen that removes the window title; requestWindowFeature runs in onCreate, before
 * subclasses call setContentView after super.onCreate.
 */
package com.bribenor.kindergarten.yst.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class CM_BaseActivity extends Activity {

	
	 @Override
	    public void onCreate(Bundle savedInstanceState)  {
	    	super.onCreate(savedInstanceState);
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	   }
	 
	 @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }

}
