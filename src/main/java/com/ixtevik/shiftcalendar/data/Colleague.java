package com.ixtevik.shiftcalendar.data;

/** A colleague's contact card. An id of 0 or less means not yet saved. */
public final class Colleague {
    public long id;
    public String name = "";
    public String team = "";
    public String role = "";
    public String info = "";
    public String extraPhonesJson = "";
    public String mobile1 = "";
    public String mobile2 = "";
    public String phone = "";
}
