/*
 * Finds the next year in which a recurring month/day actually occurs on or after today.
 */
package com.ixtevik.shiftcalendar.ui;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;

public final class PersonalEventRecurrence { private PersonalEventRecurrence() {}
  /**
   * Checks today's year and the next ten, skipping years whose month is shorter than day; a date
   * equal to today is accepted.
   */
  public static int nextSingleYear(int month,int day,PersianDate today){if(today==null)throw new IllegalArgumentException("Current date missing");if(month<1||month>12||day<1||day>31)throw new IllegalArgumentException("Invalid recurring date");for(int y=today.year;y<=today.year+10;y++){if(day>JalaliCalendar.daysInMonth(y,month))continue;PersianDate candidate=new PersianDate(y,month,day);if(candidate.compareTo(today)>=0)return y;}throw new IllegalArgumentException("No valid upcoming occurrence");}
}
