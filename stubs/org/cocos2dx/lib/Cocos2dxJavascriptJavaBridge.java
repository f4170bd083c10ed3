// Stand-in for the Cocos2d-x script bridge: the game's scripts are not here, so a script handed to
// the engine is logged instead of evaluated.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	/**
	 * Unlike the engine's native evaluator, this only logs the script and always gives 0.
	 */
	public static int evalString(String script) {
		Log.d("Cocos2dxJavascriptJavaBridge", script);
		return 0;
	}
}
