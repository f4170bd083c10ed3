// Stand-in for the Cocos2d-x engine's activity: the engine and its GL thread are not here, so
// runOnGLThread queues the task on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	private final Handler glThread = new Handler(Looper.getMainLooper());

	public void runOnGLThread(Runnable runnable) {
		glThread.post(runnable);
	}
}
