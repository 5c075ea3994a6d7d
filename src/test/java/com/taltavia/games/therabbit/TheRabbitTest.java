/*
 * Drives the main game activity under Robolectric; launch() is shared with the other test classes.
 * Tests cover start-up, the wake lock, the back key, the static calls for Lua, the web and help
 * overlays and their geometry, the browser, and a restart through an alarm after ExitBlocker
 * catches the exit.
 */
package com.taltavia.games.therabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.taltavia.games.ExitBlocker;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TheRabbitTest {

	/** Starts the app the way a launcher does: the manifest's launcher intent, built and shown. */
	static ActivityController<TheRabbit> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(TheRabbit.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume and makes the window visible, so views are
		// attached when it returns.
		return Robolectric.buildActivity(TheRabbit.class, intent).setup();
	}

	@Test
	public void startsFromLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted before launch; the last assert expects it gone, so starting the game clears
		// earlier notifications.
		nm.notify(7, new Notification());

		TheRabbit rabbit = launch().get();

		assertSame(rabbit, TheRabbit.instance);
		assertTrue(rabbit.mGLSurfaceView.isAttachedToWindow());
		assertTrue(TheRabbit.m_webLayout.isAttachedToWindow());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void keepsScreenOnWhileShown() {
		ActivityController<TheRabbit> controller = launch();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());

		// Pause must release the lock; after resume only the latest lock is checked, whether it
		// was reacquired or is new.
		controller.pause();
		assertFalse(first.isHeld());

		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backKeyLeavesGameOpen() {
		TheRabbit rabbit = launch().get();
		rabbit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rabbit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is consumed: the activity stays open after a full down and up.
		assertFalse(rabbit.isFinishing());
	}

	@Test
	public void answersFactsForLua() {
		launch();
		// Set after launch, so getDeviceName must read the model at call time.
		ShadowBuild.setModel("Pixel Test");

		assertEquals("TheRabbit", TheRabbit.getApplicationName());
		// Each call gives a new UUID, so two calls differ.
		assertNotEquals(TheRabbit.getUUID(), TheRabbit.getUUID());
		assertEquals("Pixel Test", TheRabbit.getDeviceName());
	}

	@Test
	public void luaInitFlag() {
		TheRabbit rabbit = launch().get();
		assertFalse(rabbit.isLuaInit());
		TheRabbit.setLuaInit();
		assertTrue(rabbit.isLuaInit());
	}

	/**
	 * At mdpi a dp is a pixel, so the sizes below are pixels of a 1136 by 640 screen.
	 */
	@Test
	@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
	public void webViewOpensLoadsLinksAndCloses() throws JSONException {
		TheRabbit rabbit = launch().get();

		TheRabbit.openWebview("{\"url\":\"https://example.test/news\"}");
		WebView web = TheRabbit.m_webView;
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://example.test/news", shadow.getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) TheRabbit.m_webLayout.getLayoutParams();
		// Defaults when only url is given: 712 by 472 with a top margin of -5.
		assertEquals(712, params.width);
		assertEquals(472, params.height);
		assertEquals(-5, params.topMargin);

		// Links stay inside the view: an https link is loaded there, and tel: is claimed too but
		// loads nothing.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/page2"));
		assertEquals("https://example.test/page2", shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
		assertEquals("https://example.test/page2", shadow.getLastLoadedUrl());

		TheRabbit.removeWebView();
		assertEquals(0, TheRabbit.m_webLayout.getChildCount());
		// Closing empties the layout and hands focus back to the game view.
		assertTrue(rabbit.mGLSurfaceView.hasFocus());

		TheRabbit.openWebview("{\"url\":\"https://example.test/s\",\"sx\":2,\"sy\":0.5,\"offx\":10,\"offy\":20,\"w\":100,\"h\":100}");
		// w and h are multiplied by sx and sy: 100 * 2 = 200 and 100 * 0.5 = 50; offx 10 arrives
		// as leftMargin 10 and offy 20 as topMargin 10.
		assertEquals(200, params.width);
		assertEquals(50, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(10, params.topMargin);
	}

	@Test
	@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
	public void helpViewUsesHelpDefaults() throws JSONException {
		launch();
		TheRabbit.openHelpView("{\"url\":\"https://example.test/help\"}");
		assertEquals("https://example.test/help", shadowOf(TheRabbit.m_webView).getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) TheRabbit.m_webLayout.getLayoutParams();
		// Help uses its own defaults, 870 wide with top margin 2, and adds exactly one child.
		assertEquals(870, params.width);
		assertEquals(2, params.topMargin);
		assertEquals(1, TheRabbit.m_webLayout.getChildCount());
	}

	@Test
	public void webViewNeedsUrlAndJson() throws JSONException {
		launch();
		TheRabbit.openWebview("{\"w\":100}");
		TheRabbit.openHelpView("{}");
		// Without url neither call adds a view; malformed JSON throws instead.
		assertEquals(0, TheRabbit.m_webLayout.getChildCount());
		try {
			TheRabbit.openWebview("not json");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void turnToPageOpensBrowser() {
		TheRabbit rabbit = launch().get();
		TheRabbit.turnToPage("https://example.test/shop");
		Intent view = shadowOf(rabbit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The url goes out unchanged as the data of an ACTION_VIEW intent.
		assertEquals(Uri.parse("https://example.test/shop"), view.getData());
	}

	@Test
	public void restartRelaunchesThroughAlarm() {
		TheRabbit rabbit = launch().get();
		AlarmManager am = (AlarmManager) rabbit.getSystemService(Context.ALARM_SERVICE);
		long now = ShadowSystem.currentTimeMillis();

		try {
			// restart() calls System.exit(0), which ExitBlocker turns into a SecurityException, so
			// the test goes on to check that instance was cleared and the relaunch alarm set.
			ExitBlocker.run(TheRabbit::restart);
			fail("restart() must end the process");
		} catch (SecurityException exited) {
			assertEquals("exit 0", exited.getMessage());
		}
		assertNull(TheRabbit.instance);

		ShadowAlarmManager alarms = shadowOf(am);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The relaunch alarm is set 100 ms ahead; firing it starts TheRabbit from the application
		// with FLAG_ACTIVITY_NEW_TASK.
		assertEquals(now + 100, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		Intent relaunch = shadowOf(rabbit.getApplication()).getNextStartedActivity();
		assertEquals(TheRabbit.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
