/*
 * Declares an empty final class that has no members.
 */
package com.ixtevik.shiftcalendar.reminder;

public final class ReminderScheduler$$ExternalSyntheticBackport1 {}
