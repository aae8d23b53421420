/*
 * Callback contract for a video control panel: the paired _Down/_Up methods report press and
 * release of the direction, zoom-multiple and focus buttons, and the click methods report single
 * taps. In the shown code, CM_PannelControl calls only onSelectMonitorType.
 */
package com.bribenor.kindergarten.yst.ui;

import android.view.View;

public interface CM_OnPannelListener 
{
	public void onClickMinusBtn();

	public void onClickPlusBtn();

	public void onTouchDownBtn_Down();

	public void onTouchDownBtn_Up();

	public void onTouchUpBtn_Down();

	public void onTouchUpBtn_Up();

	public void onTouchRightBtn_Down();

	public void onTouchRightBtn_Up();

	public void onTouchLeftBtn_Down();

	public void onTouchLeftBtn_Up();

	public void onPlusMutiple_Down();

	public void onPlusMutiple_Up();

	public void onMinusMutiple_Down();

	public void onMinusMutiple_Up();

	public void onPlusFocus_Down();

	public void onPlusFocus_Up();

	public void onMinusFocus_Down();

	public void onMinusFocus_Up();

	public void onClick1to4Btn(View v);

	/**
	 * CM_PannelControl passes 0, 1 or 2 here, one value for each quality radio button.
	 */
	public void onSelectMonitorType(int index);

	public void onClickListenBtn(View v);

	public void onClickCatchBtn(View v);

	public void onClickRecordingBtn(View v);
}
