/*
 * Refreshes the task widgets each time the daily alarm fires, using a new TaskManager per
 * broadcast and keeping no state between runs.
 */
package uk.co.seltalin.cleaningorganiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.rooms.TaskManager;

/**
 * Woken by the daily alarm TaskManager.scheduleDailyAlarm sets for 00:02, so that the widgets
 * start each day with that day's counts.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new TaskManager().updateWidgets(context);
    }
}
