// Stand-in for the cocos2d-x engine's Lua bridge, which is not in this repository: it logs the
// call that the engine would hand to the Lua code.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	/**
	 * Native in cocos2d-x, returning int; here it only logs.
	 */
	public static void callLuaGlobalFunctionWithString(String function, String value) {
		Log.d("Cocos2dxLuaJavaBridge", function + "(" + value + ")");
	}
}
