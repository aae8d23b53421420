/*
 * Groups the short codes for the UDP connection types in one class of constants. Values 0 to 7 are
 * contiguous, followed by 20 to 22.
 */
package com.mivino.ioframe;

//定义了所有的UDP包中使用的连接类型。
public final class IORudpChannelType {
	public static final short	sgConfNodeTypeCommand	= 0;
	public static final short	sgConfNodeTypeTAudio	= 1;
	public static final short	sgConfNodeTypeAudio		= 2;
	public static final short	sgConfNodeTypeWbd		= 3;
	public static final short	sgConfNodeTypeFileShare	= 4;
	public static final short	sgConfNodeTypeAppShare	= 5;
	public static final short	sgConfNodeTypeVote		= 6;
	public static final short	sgConfNodeTypeVideo		= 7;
	/**
	 * The numbering jumps from 7 to 20; values 8 to 19 are not defined here.
	 */
	public static final short	sgConfNodeTypeVideoN	= 20;
	public static final short	sgConfNodeTypeRDP		= 21;
	public static final short	sgConfNodeTypeAudio2	= 22;
	/**
	 * One above the highest defined value, 22.
	 */
	public static final short	sgConfNodeTypeMax		= 23;
}
