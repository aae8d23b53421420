/*
 * Holds a phone number and a circular fence given by latitude, longitude and radius, and converts
 * it to and from one colon-joined string; toString writes the same four-part layout that the
 * string constructor reads back.
 */
package com.bribenor.kindergarten.utils;

public class SyncInfo
{
	private	String	mPhoneNum;
	private	double	mFenceLatitude;
	private double	mFenceLongitude;
	private double	mFenceRadius;

	public SyncInfo(String phoneNum, double latitude, double longitude, double radius)
	{
		mPhoneNum		= phoneNum;
		mFenceLatitude	= latitude;
		mFenceLongitude	= longitude;
		mFenceRadius	= radius;
	}

	/**
	 * Parses phone:latitude:longitude:radius, so "555:31.2:121.5:200.0" gives radius 200.0; fewer
	 * than four parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public SyncInfo(String syncInfo)
	{
		String[] chunk	= syncInfo.split(":");

		mPhoneNum		= chunk[0];
		mFenceLatitude	= Double.parseDouble(chunk[1]);
		mFenceLongitude	= Double.parseDouble(chunk[2]);
		mFenceRadius	= Double.parseDouble(chunk[3]);
	}

	public String getPhoneNum()
	{
		return mPhoneNum;
	}

	public double getFenceLatitude()
	{
		return mFenceLatitude;
	}

	public double getFenceLongitude()
	{
		return mFenceLongitude;
	}

	public double getFenceRadius()
	{
		return mFenceRadius;
	}

	public void setPhoneNum(String mPhoneNum)
	{
		this.mPhoneNum = mPhoneNum;
	}

	public void setFenceLatitude(double mFenceLatitude)
	{
		this.mFenceLatitude = mFenceLatitude;
	}

	public void setFenceLongitude(double mFenceLongitude)
	{
		this.mFenceLongitude = mFenceLongitude;
	}

	public void setFenceRadius(double mFenceRadius)
	{
		this.mFenceRadius = mFenceRadius;
	}

	public String toString()
	{
		return new StringBuffer(mPhoneNum).append(":").append(mFenceLatitude).append(":")
										  .append(mFenceLongitude).append(":").append(mFenceRadius).toString();
	}
}
