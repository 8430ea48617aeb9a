/*
 * Helpers for personal events: a stable display order, duplicate detection before saving, a
 * one-line label, and a guard that yields the stored id of a saved event.
 */
package com.ixtevik.shiftcalendar.ui;

import com.ixtevik.shiftcalendar.data.UserEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PersonalEventItems { private PersonalEventItems() {}
    public static long persistedId(UserEvent e){if(e==null||e.eventId<=0)throw new IllegalArgumentException("An unsaved event cannot be deleted");return e.eventId;}
    /**
     * Sorts a copy by month, day, year, title (null as empty), then eventId, so one date's entries
     * across years sit together and year 0 comes first.
     */
    public static List<UserEvent> sorted(List<UserEvent> source){List<UserEvent> r=new ArrayList<>(source);Collections.sort(r,new Comparator<UserEvent>(){@Override public int compare(UserEvent a,UserEvent b){int c=Integer.compare(a.month,b.month);if(c!=0)return c;c=Integer.compare(a.day,b.day);if(c!=0)return c;c=Integer.compare(a.year,b.year);if(c!=0)return c;c=(a.title==null?"":a.title).compareTo(b.title!=null?b.title:"");if(c!=0)return c;return Long.compare(a.eventId,b.eventId);}});return r;}
    /**
     * Skips the candidate's own saved record (same positive id); year 0 matches any year and
     * titles compare after trimming, collapsing spaces and lowercasing, so 0-1/1 "New  Year"
     * matches 1403-1/1 " new year".
     */
    public static UserEvent findDuplicate(List<UserEvent> existing,UserEvent candidate){for(UserEvent e:existing){if((e.eventId==candidate.eventId&&candidate.eventId>0)||e.month!=candidate.month||e.day!=candidate.day)continue;if((e.year==candidate.year||e.year==0||candidate.year==0)&&normalize(e.title).equals(normalize(candidate.title)))return e;}return null;}
    private static String normalize(String s){if(s==null)return "";return s.trim().replaceAll("\\s+"," ").toLowerCase(Locale.ROOT);}
    public static String label(UserEvent e){if(e==null)throw new IllegalArgumentException("Event required");String y=e.year==0?"هر سال":String.valueOf(e.year);return y+" — "+e.month+"/"+e.day+" — "+e.title+(e.holiday?" (تعطیل)":"");}
}
