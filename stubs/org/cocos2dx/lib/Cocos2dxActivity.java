// Stand-in for the cocos2d-x engine's activity, which is not in this repository: it only shows
// the view that onCreateView() returns, so that TheRabbit's own code runs. No renderer is set.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	/**
	 * Unlike cocos2d-x, this onCreate loads no native libraries.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(onCreateView());
		setContentView(frame);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public abstract boolean isVideoFinish();

	public abstract boolean isLuaInit();

	public abstract void setVideoState();

	public static void restart() {
		Log.d("Cocos2dxActivity", "restart");
	}
}
