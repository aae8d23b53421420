/*
 * Holds a mutable Date and converts it to and from two ints, both in local standard time: a day
 * number on which 1970-01-01 is 719528, and a time of day in 1/10000 second. Static helpers read
 * the current clock, and the instance getters split the held time through Calendar. serializeTo
 * writes the day and then the time, and serializeFrom rebuilds the instant through setDateTime, so
 * milliseconds are lost on a round trip.
 */
package com.mivino.lang;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SGDateTime implements SGStreamObject {

	/**
	 * 
	 * @return 当前时间，格式为yyyy-MM-dd
	 */
	public final static String getNowDate() {
		// A fresh formatter is made on each call, since SimpleDateFormat instances are not
		// thread-safe and these methods are static.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date()); 
	}
	
	/**
	 * 
	 * @return 当前时间，格式为HH:mm:ss
	 */
	public final static String getNowTime() {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(new Date());
	}

	/**
	 * 
	 * @return 当前时间，格式为yyyy-MM-dd HH:mm:ss
	 */
	public final static String getNowDateTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	
	public final static short getYearS() { return (short)Calendar.getInstance().get(Calendar.YEAR); }
	/**
	 * Calendar.MONTH starts at 0, hence the +1.
	 */
	public final static short getMonthS() { return (short)(Calendar.getInstance().get(Calendar.MONTH) + 1); }
	public final static short getDayOfWeekS() { return (short)Calendar.getInstance().get(Calendar.DAY_OF_WEEK); }
	public final static short getDayOfMonthS() { return (short)Calendar.getInstance().get(Calendar.DAY_OF_MONTH); }
	public final static short getHourOfDayS() { return (short)Calendar.getInstance().get(Calendar.HOUR_OF_DAY); }
	public final static short getMinuteS() { return (short)Calendar.getInstance().get(Calendar.MINUTE); }
	public final static short getSecondS() { return (short)Calendar.getInstance().get(Calendar.SECOND); }
	public final static short getMilliSecondS() { return (short)Calendar.getInstance().get(Calendar.MILLISECOND); }

	// day number of 1970-01-01
	private final static int  BASE1970  = 719528;
	/**
	 * Raw offset of the default zone in milliseconds, read once at class load; it does not include
	 * daylight saving.
	 */
	private static final long TIMEZONE = TimeZone.getDefault().getRawOffset();
	
	/**
	 * The reference is final, but the setters change this Date in place.
	 */
	protected final Date dateTime;
	
	public SGDateTime() {
		dateTime = new Date();
	}
	
	public SGDateTime(long dt) {
		dateTime = new Date(dt);
	}
	
	public SGDateTime(int date, int time) {	// date: day number, time: 1/10000 s of the day
		// Day offset times 86,400,000 ms, plus time/10 to turn 1/10000 s into ms, minus the offset
		// to turn local time into UTC. With +8 h, date 719529 and time 0 give 86,400,000 −
		// 28,800,000 = 57,600,000 ms.
		long dt = (date - BASE1970) * 86400000L + time / 10 - TIMEZONE;
		dateTime = new Date(dt);
	}
	
	public SGDateTime(String dtString){	// date: yyyy-mm-dd hh:mm:ss
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		// With a ParsePosition, parse returns null instead of throwing when the text does not
		// match, so that case is rejected here.
		dateTime = formatter.parse(dtString, pos);
		if (dateTime == null) {
			throw new IllegalArgumentException("Unparseable date-time: " + dtString);
		}
	}
	
	public void setDate(int date) {
		// Keeps the current time of day; getTime() is in 1/10000 s, hence the division by 10.
		long dt = (date - BASE1970) * 86400000L + getTime() / 10 - TIMEZONE;
		dateTime.setTime(dt);
	}

	public void setTime(int time) {
		long dt = (getDate() - BASE1970) * 86400000L + time / 10 - TIMEZONE;
		dateTime.setTime(dt);
	}
	
	public void setDateTime(int date, int time) {
		long dt = (date - BASE1970) * 86400000L + time / 10 - TIMEZONE;
		dateTime.setTime(dt);
	}
	
	@Override
	public String toString(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(dateTime);
		return dateString;
	}
	
	public short getYear() {
        // Calendar applies all of the default zone's rules, daylight saving included, while
        // getDate and getTime use only the raw offset.
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.YEAR );
	}

	public short getMonth() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)(calTime.get( Calendar.MONTH )+1);
	}

	public short getDayOfWeek() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.DAY_OF_WEEK);
	}
	
	public short getDayOfMonth() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.DAY_OF_MONTH);
	}
	
	public short getHourOfDay() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.HOUR_OF_DAY);
	}

	public short getMinute() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.MINUTE);
	}

	public short getSecond() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.SECOND);
	}

	public short getMilliSecond() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(dateTime);
        return (short)calTime.get( Calendar.MILLISECOND);
	}
	
	public int getDate() {
		// Shifts the instant into local time and counts whole days. With +8 h, instant 0 gives
		// 28,800,000 / 86,400,000 = 0, so the day is 719528.
		return (int)((dateTime.getTime() + TIMEZONE) / 86400000L) + BASE1970;
	}

	public int getTime() {
		// Local seconds since the epoch; the next line keeps the second of the day and scales it
		// to 1/10000 s, dropping milliseconds. Local 10:30:15 (37,815 s) returns 378,150,000.
		int ret = (int)((dateTime.getTime() + TIMEZONE) / 1000L);
		return ((ret + 86400) % 86400) * 10000;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		int d = is.readInt();
		int t = is.readInt();
		this.setDateTime(d, t);
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeInt(this.getDate());
		os.writeInt(this.getTime());
	}
	
}
