package org.cocos2dx.javascript;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, under Robolectric, and prints its log and the analytics reports
 * that the local server received. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		// Log lines are printed as they are written.
		ShadowLog.stream = System.out;
		launch();
		// take() waits with no timeout, so this blocks until two reports arrive.
		for (int i = 0; i < 2; i++)
			System.out.println("analytics server received: " + Arrays.toString(reports.take()));
	}
}
