/*
 * Posts a delayed reminder notification when its broadcast arrives, unless this app's own activity
 * is already on top. The broadcast's extras carry id, icon, app_name, package_name and msg as char
 * sequences, and id and icon are parsed as ints. The notification plays the default sound and
 * lights, and tapping it opens TheRabbit and dismisses it.
 */
package com.taltavia.games.therabbit;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class DelayNotificationReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Bundle bundle = intent.getExtras();
		if(bundle!=null)
		{
			boolean isRunning = false;
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns at most the top task, and its top activity's package is
			// compared with the package_name extra; an empty list counts as not running.
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
			if(list.size() > 0)
			{
				ComponentName cn = list.get(0).topActivity;
				// Skip the notification while the app is in the foreground
				if(cn.getPackageName().equals(bundle.getCharSequence("package_name")))
				{
					isRunning = true;
					Log.e("testerr:","app is running!");
				}
			}
			if(!isRunning)
			{
				// id and icon arrive as strings and go through Integer.parseInt, so a non-numeric
				// value throws; posting again with the same id replaces the earlier notification.
				int id = Integer.parseInt(bundle.getCharSequence("id").toString());
				int icon = Integer.parseInt(bundle.getCharSequence("icon").toString());
				String name = bundle.getCharSequence("app_name").toString();
				String msg = bundle.getCharSequence("msg").toString();
				Notification baseNF = new Notification(
						icon, 
						name, when);
				baseNF.icon = icon;
				// The constructor set the ticker to the app name, and this overwrites it with the
				// message.
				baseNF.tickerText = msg;
				baseNF.defaults |= Notification.DEFAULT_SOUND;
				baseNF.defaults |= Notification.DEFAULT_LIGHTS;
				baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Intent openintent = new Intent(context, TheRabbit.class);
				
				// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
				// PendingIntent, kept valid on each post.
				PendingIntent pi = PendingIntent.getActivity(context,0, openintent,PendingIntent.FLAG_UPDATE_CURRENT);
				baseNF.setLatestEventInfo(context, name, msg, pi);
				
				nm.notify(id, baseNF);
			}
		}
	}
}
