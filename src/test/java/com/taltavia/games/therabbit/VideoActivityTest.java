/*
 * Tests VideoActivity as started by TheRabbit.playVideo4Android: play() launches the game, takes
 * the recorded start-for-result request and builds VideoActivity from its intent by hand, as
 * Robolectric only records the start. Tests cover full-screen playback, the delayed skip button,
 * closing by skip or completion, and the result that sets the game's video flag.
 */
package com.taltavia.games.therabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String URL = "https://example.test/intro.mp4";

	private TheRabbit rabbit;
	private ShadowActivity.IntentForResult request;
	private ActivityController<VideoActivity> video;
	private VideoView player;
	private ImageView skip;

	private void play() {
		rabbit = TheRabbitTest.launch().get();
		TheRabbit.playVideo4Android(URL, "skip");
		request = shadowOf(rabbit).getNextStartedActivityForResult();
		video = Robolectric.buildActivity(VideoActivity.class, request.intent).setup();
		ViewGroup content = video.get().findViewById(android.R.id.content);
		// Relies on the content's first child holding the VideoView at index 0 and the skip image
		// at 1; a layout change breaks these casts.
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		player = (VideoView) layout.getChildAt(0);
		skip = (ImageView) layout.getChildAt(1);
	}

	@Test
	public void playsWithDelayedSkipAndReportsBack() {
		play();
		assertEquals(1, request.requestCode);
		assertEquals(URL, shadowOf(player).getVideoURIString());
		assertTrue(player.isPlaying());
		int flags = video.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		assertFalse(skip.isEnabled());
		assertEquals(0, skip.getImageAlpha());
		// Hidden and disabled at first; after 5 s of main looper time the skip button is shown and
		// usable.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(skip.isEnabled());
		assertEquals(255, skip.getImageAlpha());

		skip.performClick();
		// A second click must not report twice: after destroy the stub view's tag has exactly one
		// log.
		skip.performClick();
		assertTrue(video.get().isFinishing());
		assertFalse(player.isPlaying());
		video.destroy();
		assertEquals(1, ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView").size());

		assertFalse(rabbit.isVideoFinish());
		// Only the result delivered back to the game sets the flag; setVideoState clears it.
		shadowOf(rabbit).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(rabbit.isVideoFinish());
		rabbit.setVideoState();
		assertFalse(rabbit.isVideoFinish());
	}

	@Test
	public void endOfVideoCloses() {
		play();
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertTrue(video.get().isFinishing());
	}
}
