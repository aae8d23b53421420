package com.mivino.lang;

/**
 * SGDate -- Date stored as an int.
 * 
 *
 */
public class SGDate extends SGDateTime
{
	@Override
	public void serializeFrom(SGByteStream is)
	{
		int d = is.readInt();
		setDate(d);
	}
	
	@Override
	public void serializeTo(SGByteStream os)
	{
		os.writeInt(getDate());
	}
}
