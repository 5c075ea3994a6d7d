// Stand-in for the cocos2d-x engine's game view, which is not in this repository: a focusable
// GLSurfaceView with no renderer.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void onVideoFinish() {
		Log.d("Cocos2dxGLSurfaceView", "video finished");
	}
}
