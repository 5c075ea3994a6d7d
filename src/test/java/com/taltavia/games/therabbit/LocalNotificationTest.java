/*
 * Checks local notifications from TheRabbit.send: each call sets an alarm, and firing it posts the
 * notification unless the game is on top. setUp pins the default zone to UTC and launches the game
 * first, so the midnight arithmetic below matches local days.
 */
package com.taltavia.games.therabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private static final long HOUR = 3600 * 1000L;

	/**
	 * Read when the instance is built, before setUp switches to UTC, so tearDown restores the zone
	 * the run started with.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private NotificationManager nm;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TheRabbitTest.launch();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Runs what the delivered broadcast queued on the main thread, so the notification exists
		// before the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void delayedNotificationPostsAndOpensGame() throws Exception {
		long now = ShadowSystem.currentTimeMillis();
		TheRabbit.send("Carrots are ready", 5, 30, 0, 0);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The third argument counts seconds: 30 gives now + 30000 ms, and the second argument
		// becomes the notification id below.
		assertEquals(now + 30 * 1000, alarm.triggerAtTime);
		fire(alarm);

		Notification shown = shadowOf(nm).getNotification(5);
		assertEquals("TheRabbit", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Carrots are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		shown.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TheRabbit.class.getName(), open.getComponent().getClassName());

		TheRabbit.cancel(5);
		assertNull(shadowOf(nm).getNotification(5));
	}

	@Test
	public void noNotificationWhileGameOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, TheRabbit.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// With TheRabbit as the top activity, the alarm still fires but nothing is posted.
		shadowOf(am).setTasks(Collections.singletonList(task));

		TheRabbit.send("Carrots are ready", 5, 30, 0, 0);
		fire(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void timedIdsFireTodayOnlyWhileAhead() {
		long now = ShadowSystem.currentTimeMillis();
		// Next UTC midnight: for now = one day + 5 h, now % day = 5 h, so midnight = two days.
		long midnight = now - now % (24 * HOUR) + 24 * HOUR;
		// Moves the clock to noon of that day, so 15:00 is ahead and 11:00 and 11:59 are past.
		ShadowSystemClock.advanceBy(Duration.ofMillis(midnight + 12 * HOUR - now));

		TheRabbit.send("on the hour", 1001, 0, 15, 45);
		TheRabbit.send("at the minute", 2001, 0, 15, 45);
		TheRabbit.send("hour passed", 1002, 0, 11, 0);
		TheRabbit.send("minute passed", 2002, 0, 11, 59);

		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		// Only future times get alarms: 1001 at 15:00 with its minute 45 ignored, 2001 at 15:45;
		// 1002 and 2002 are past and dropped.
		assertEquals(2, set.size());
		assertEquals(midnight + 15 * HOUR, set.get(0).triggerAtTime);
		assertEquals(midnight + 15 * HOUR + 45 * 60 * 1000, set.get(1).triggerAtTime);
	}
}
