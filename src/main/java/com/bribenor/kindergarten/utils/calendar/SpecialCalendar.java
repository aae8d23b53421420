/*
 * Applies the Gregorian leap-year rule and gives month lengths. The caller computes isLeapYear
 * first and passes the result to getDaysOfMonth.
 */
package com.bribenor.kindergarten.utils.calendar;

/**
 * 日历计算：闰年与某月的天数
 */
public class SpecialCalendar {

    /** 是否为闰年 */
    public boolean isLeapYear(int year) {
        // Every fourth year, except century years unless they divide by 400: 2024 and 2000 are
        // leap years, 1900 is not.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /** 某月的天数，month 为 1-12 */
    public int getDaysOfMonth(boolean isLeapyear, int month) {
        switch (month) {
            case 2:
                return isLeapyear ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                // Any month other than 2, 4, 6, 9 or 11 gets 31, including values outside 1 to 12.
                return 31;
        }
    }
}
