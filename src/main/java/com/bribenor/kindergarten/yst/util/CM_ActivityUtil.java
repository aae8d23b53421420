/*
 * Shows error and info messages, either as a modal AlertDialog or as a long Toast. A numeric
 * result code is turned into text by looking it up in the error_code_list string array through
 * CM_DVS_Center_Error. When the lookup gives null, the text is the default_error_code string
 * followed by the number. ToastErrorMessage and ToastMessage build the toast's styled TextView.
 */
package com.bribenor.kindergarten.yst.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mivino.monitor.center.outlet.CM_DVS_Center_Error;
import com.bribenor.kindergarten.R;

public class CM_ActivityUtil {

	/**
	 * The dialog has one positive button, and that button only cancels the dialog, so the call
	 * returns at once and does not wait for the user.
	 */
	public static void errorMessage(Context context,String titleString,String messageString){
		AlertDialog.Builder alertbBuilder=new AlertDialog.Builder(context);
		alertbBuilder.setTitle(titleString).setMessage(messageString);
		alertbBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		}).create();
		alertbBuilder.show();		
	}

	public static void showErrorMessage(Context context,int result)
	{
		String message = CM_DVS_Center_Error.valueOfString(context.getResources().getStringArray(R.array.error_code_list), 
				CM_DVS_Center_Error.valueOf(result));
		// The new RuntimeException is passed only so the log entry carries the caller's stack
		// trace; nothing is thrown.
		Log.d("showDefaultErrorMessage", " error string is " + message, new RuntimeException());

		if(message != null)
		{
			String title = context.getResources().getString(R.string.IDS_ERROR_PROMPT);
			CM_ActivityUtil.errorMessage(context,title, message);
		}
		else
		{
			String title = context.getResources().getString(R.string.IDS_ERROR_PROMPT);
			// Fallback example: for result -5, the message is the default_error_code text with
			// "-5" appended.
			message = context.getResources().getString(R.string.default_error_code) + result;
			CM_ActivityUtil.errorMessage(context,title, message);
		}
	}	

	/**
	 * Same lookup and fallback as showErrorMessage, but the message goes to a toast instead of a
	 * dialog.
	 */
	public static void showDefaultErrorMessageInTip(Context context,int result) 
	{
		String message = CM_DVS_Center_Error.valueOfString(context.getResources().getStringArray(R.array.error_code_list), 
				CM_DVS_Center_Error.valueOf(result));
		Log.d("showDefaultErrorMessageInTip", " error string is " + message);

		if(message != null)
		{
			CM_ActivityUtil.ToastErrorMessage(context,message);
		}
		else
		{
			message = context.getResources().getString(R.string.default_error_code) + result;
			CM_ActivityUtil.ToastErrorMessage(context,message);
		}
	}

	public static void ToastErrorMessage(Context context,String errorMessage){
		// Location 0 is not -1, so ToastMessage calls setGravity(0, 0, 0) rather than keeping the
		// default position.
		ToastMessage(context,errorMessage, 0, MessageType.ERROR.ordinal(), R.drawable.button_click);
	}
	
	
	public static void ToastMessage(Context context,String popMessage, int location, int messageType, int resid) {

		TextView titleText = new TextView(context);

		titleText.setTextColor(Color.BLACK);

		// messageType is used as an index into MessageType.values(), so it must be 0 (INFO) or 1
		// (ERROR). Any other value throws ArrayIndexOutOfBoundsException.
		switch (MessageType.values()[messageType]) {
		case INFO:
			titleText.setGravity(Gravity.CENTER);
			titleText.setBackgroundResource(resid);
			break;
		case ERROR:
			titleText.setBackgroundResource(resid);
			break;
		}

		titleText.setText(popMessage);

		Toast toast = Toast.makeText(context, popMessage, Toast.LENGTH_LONG);

		// Replaces the default toast view with the black-text TextView built above. The text given
		// to makeText is therefore not what gets shown.
		toast.setView(titleText);

		if (location != -1) {
			toast.setGravity(location, 0, 0);
		}
		toast.show();
	}
	
	public enum MessageType {
		INFO, ERROR,
	}
}
