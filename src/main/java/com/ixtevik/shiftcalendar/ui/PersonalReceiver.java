/*
 * Forwards broadcasts with the personal-alert action to PersonalAlarm.fire, passing the "id" extra
 * or -1 when absent.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PersonalReceiver extends BroadcastReceiver { @Override public void onReceive(Context c, Intent i){if(i!=null&&"com.ixtevik.shiftcalendar.PERSONAL_ALERT".equals(i.getAction()))PersonalAlarm.fire(c,i.getIntExtra("id",-1));}}
