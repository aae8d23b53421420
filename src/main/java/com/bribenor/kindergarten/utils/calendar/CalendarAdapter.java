package com.bribenor.kindergarten.utils.calendar;

/**
 * 日历适配器。The attendance screens only declare a field of this type (always null) and never
 * create one, so it has no members.
 */
public class CalendarAdapter {
}
