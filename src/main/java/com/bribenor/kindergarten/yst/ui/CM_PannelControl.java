/*
 * A RelativeLayout panel inflates three quality radio buttons and reports each click to a
 * CM_OnPannelListener as a monitor-type index. initPannel must run first: it wires the buttons,
 * and every other member that touches them depends on that. setMonitorDataFlag goes the other way
 * and shows a type chosen elsewhere without notifying the listener.
 */
package com.bribenor.kindergarten.yst.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.bribenor.kindergarten.R;

public class CM_PannelControl extends RelativeLayout implements View.OnClickListener {

	/**
	 * setListener must be called before the user can click a radio button, because onClick calls
	 * this field with no null check.
	 */
	private CM_OnPannelListener listener;
	private ViewGroup parent;
	private static final String TAG = "--->PannelControl<---";
	private Context context;
	private RadioButton stand_view_select;
	private RadioButton better_view_select;
	private RadioButton high_view_select;

	public CM_PannelControl(Context context) {
		this(context, null);
	}

	public CM_PannelControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setListener(CM_OnPannelListener listener) {
		this.listener = listener;
	}
	public CM_OnPannelListener getListener() {
		return listener;
	}

	
	/**
	 * Clears the parent and only then adds this panel, so the parent ends up holding only the
	 * panel. Calling it again on the same parent repeats the inflation and rewires the buttons.
	 */
	public void initPannel(ViewGroup parent) {
		this.parent = parent;
		parent.removeAllViews();
		initPannelUI();
		parent.addView(this);
	}

	private void initPannelUI() {
		// With attachToRoot set to true, inflate returns this panel itself, so v.findViewById
		// searches the freshly added children.
		View v = LayoutInflater.from(context).inflate(
				R.layout.pannel_control, this, true);
		stand_view_select = (RadioButton) v.findViewById(R.id.radio_stand);
		better_view_select = (RadioButton) v.findViewById(R.id.radio_better);
		high_view_select = (RadioButton) v.findViewById(R.id.radio_high);
		stand_view_select.setOnClickListener(this);
		better_view_select.setOnClickListener(this);
		high_view_select.setOnClickListener(this);

	}

	private void setFreamChangeEnable(boolean disable) {
	}
	private void setMultipleChangeEnable(boolean disable) {
	}
	private void setFocusChangeEnable(boolean disable) {
	}

	public void setPTZPerm(boolean perm) {
	}

	public void setListenBtnPerm(boolean disable) {
	}
	public void setRecordBtnPerm(boolean disable) {
	}
	public void setCatchBtnPerm(boolean disable) {
	}

	public void setListenBtnBackgroud(int resID) {
	}
	public void setCatchBtnBackgroud(int resID) {
	}
	public void setRecordBtnBackgroud(int resID) {
	}

	/**
	 * Returns a fixed 30; setFrameRate below only logs its argument and never changes this value.
	 */
	public int getFrameRate() {
		return 30;
	}

	public void setFrameRate(int currentFrame) {


		Log.e(TAG, "currentFrame=" + currentFrame);
	}

	// Monitor types: 0 = standard, 1 = better, 2 = high quality
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_stand:
			stand_view_select.setChecked(true);
			listener.onSelectMonitorType(0);
			break;
		case R.id.radio_better:
			better_view_select.setChecked(true);
			listener.onSelectMonitorType(1);
			break;
		case R.id.radio_high:
			high_view_select.setChecked(true);
			listener.onSelectMonitorType(2);
			break;
		}
	}

	/**
	 * setChecked does not fire an OnClickListener, so reflecting a stored type here never calls
	 * back into the listener. Any value other than 0, 1 or 2 leaves the current check state
	 * unchanged.
	 */
	public void setMonitorDataFlag(int currentQualityType) {
		switch(currentQualityType) {
		case 0:
			stand_view_select.setChecked(true);
			break;
		case 1:
			better_view_select.setChecked(true);
			break;
		case 2:
			high_view_select.setChecked(true);
			break;
		}		
	}
}
