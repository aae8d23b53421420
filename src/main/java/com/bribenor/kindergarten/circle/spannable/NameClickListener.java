/*
 * Reacts to a click on a user-name span by showing a short toast with the stored name and user id.
 * It uses the application context, so no activity reference is kept.
 */
package com.bribenor.kindergarten.circle.spannable;

import android.text.SpannableString;
import android.widget.Toast;

import com.bribenor.kindergarten.SmartKindApplication;

public class NameClickListener implements ISpanClick{
	private SpannableString userName;
	private String userId;
	
	public NameClickListener(SpannableString name, String userid) {
		userName = name;
		userId = userid;
	}
	
	@Override
	public void onClick(int position) {
		Toast.makeText(SmartKindApplication.getInstance().getApplicationContext(), userName + " &id = "+userId, Toast.LENGTH_SHORT).show();
	}
}
