/*
 * Relaunches TheRabbit in a new task when its broadcast arrives, reusing the received intent and
 * its extras; TheRabbit.restart schedules this broadcast.
 */
package com.taltavia.games.therabbit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, TheRabbit.class);
        context.startActivity(intent);
    }
}
