/*
 * Launches the app once and checks that it sets AppActivity.app, stores an external_storage
 * preference and clears the first-start flag. It also checks that install and startup reports
 * reach the local analytics server.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void launchSetsTheAppRecordsStorageAndReportsTheFirstStart() throws Exception {
		AppActivity activity = launch();

		assertSame(activity, AppActivity.app);
		assertTrue(activity.getPreferences(0).contains("external_storage"));
		assertFalse(activity.getSharedPreferences("qiji", 0).getBoolean("isFirstStart", true));
		// Only waits for the install report; nextReport fails after ten seconds without one.
		nextReport("/receive/rest/install");
		assertEquals("en", nextReport("/receive/rest/startup").getJSONObject("context").getString("channelid"));
	}
}
