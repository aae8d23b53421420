package com.mivino.monitor.center.outlet;

/**
 * Result codes of the centre and DVS protocol. The code of a constant is its ordinal: 0 is
 * success. CM_CONNECT_ERROR and CM_RECONNECT_ERROE are raised by the client itself.
 */
public enum CM_DVS_Center_Error
{
	CM_DCE_OPERATE_SUCCESS,
	CM_DCE_OPERATE_FAILED,
	CM_DCE_ERR_VERSION,
	CM_DCE_USER_HAVE_INLINE,
	CM_DCE_DEVICE_OFFLINE,
	CM_CONNECT_ERROR,
	CM_RECONNECT_ERROE;

	/**
	 * A code without a constant gives CM_DCE_OPERATE_FAILED.
	 */
	public static CM_DVS_Center_Error valueOf(int value)
	{
		if(value >= 0 && value < CM_DVS_Center_Error.values().length)
			return CM_DVS_Center_Error.values()[value];
		return CM_DCE_OPERATE_FAILED;
	}

	public static int valueOf(CM_DVS_Center_Error error)
	{
		return error.ordinal();
	}

	/**
	 * The message for the error from a string array indexed by code, or null if the array has no
	 * entry for it.
	 */
	public static String valueOfString(String[] resArray, CM_DVS_Center_Error error)
	{
		if(error.ordinal() < resArray.length)
			return resArray[error.ordinal()];
		return null;
	}
}
