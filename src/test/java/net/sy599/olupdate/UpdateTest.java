/*
 * Robolectric tests for the in-app APK update, driven through AppActivity.doUpdate against a local
 * /apk handler. The handler records each Range header and can be held by a latch. It answers with
 * the queued status code, or, when none is queued, with a 206 carrying the bytes from the
 * requested offset up to SIZE. Each test starts with storage mounted and Wi-Fi connected.
 */
package net.sy599.olupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UpdateTest extends AppTestBase {
	private static final int SIZE = 5000;
	private final BlockingQueue<String> ranges = new LinkedBlockingQueue<String>();
	/**
	 * A latch of zero lets every request through; a test swaps in a latch of one to hold requests
	 * until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private AppActivity app;
	private String url;

	@Before
	public void startGame() {
		server.createContext("/apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// A queued 200 sends the whole file from byte 0, and any other queued code sends
			// headers only. With nothing queued, the start offset is parsed from between the
			// six-character prefix and the final dash.
			Integer code = answers.poll();
			if (code != null && code != 200) {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(code, -1);
			} else {
				// For example, bytes=1976- gives 1976 and a body of 3024 bytes.
				int from = code != null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
				exchange.sendResponseHeaders(code != null ? code : 206, SIZE - from);
				exchange.getResponseBody().write(new byte[SIZE - from]);
			}
			exchange.close();
		});
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = launch();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the download task has ended. */
	private void finish() {
		try {
			// Stops after 200 rounds of 50 ms, about ten seconds, or as soon as the newest dialog
			// is no longer a showing progress dialog.
			for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
				idle();
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private File apk() {
		return new File(app.getExternalCacheDir(), "syguaji.apk");
	}

	private void assertInstalls() {
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets the cached file, which must hold exactly SIZE bytes.
		assertEquals(apk().getPath(), install.getData().getPath());
		assertEquals(SIZE, apk().length());
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadShowsProgressThenInstallsAndExits() throws Exception {
		AppActivity.doUpdate(url, 2);
		assertTrue(exits(this::finish));
		assertEquals("bytes=0-", ranges.poll());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(SIZE, progress.getProgress());
		assertEquals(SIZE, progress.getMax());
		assertInstalls();
	}

	@Test
	public void sameVersionResumesFromTheKeptFileUnlessTheServerSendsItWhole() throws Exception {
		// The saved version matches the requested 2, so the kept partial file is resumed.
		app.getPreferences(Context.MODE_PRIVATE).edit().putInt("downloading_platform_version", 2).commit();
		FileOutputStream kept = new FileOutputStream(apk());
		kept.write(new byte[3000]);
		kept.close();
		AppActivity.doUpdate(url, 2);
		assertTrue(exits(this::finish));
		// With 3000 bytes kept, the request starts at 1976, which is 1024 before the end. After
		// the first install the whole 5000-byte file is kept, so the next request starts at 3976.
		assertEquals("bytes=1976-", ranges.poll());
		assertInstalls();

		// A 200 answer sends the whole file, yet the file still ends at SIZE bytes, so the kept
		// bytes are replaced rather than appended to.
		answers.add(200);
		AppActivity.doUpdate(url, 2);
		assertTrue(exits(this::finish));
		assertEquals("bytes=3976-", ranges.poll());
		assertInstalls();
	}

	@Test
	public void serverErrorAsksToRetryAndRetryDownloadsAgain() throws Exception {
		answers.add(500);
		AppActivity.doUpdate(url, 2);
		finish();
		assertEquals("\u66f4\u65b0\u7248\u672c\u5931\u6557\uff0c\u8bf7\u91cd\u9023\uff01", latestMessage());
		// Holding the retry's request keeps the progress dialog up long enough to check it.
		hold = new CountDownLatch(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		hold.countDown();
		assertTrue(exits(this::finish));
		// Both the failed request and the retry start from 0.
		assertEquals("bytes=0-", ranges.poll());
		assertEquals("bytes=0-", ranges.poll());
		assertInstalls();
	}

	@Test
	public void noNetworkAsksToReconnect() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppActivity.doUpdate(url, 2);
		finish();
		assertEquals("\u9023\u63a5\u5931\u6557\uff0c\u8acb\u6aa2\u67e5\u7db2\u7d61\u540e\u91cd\u9023\uff01", latestMessage());
		// With no network a message is shown and no request is made.
		assertTrue(ranges.isEmpty());
	}

	@Test
	public void cancellingTheProgressAsksWhetherToGoOn() throws Exception {
		hold = new CountDownLatch(1);
		AppActivity.doUpdate(url, 2);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.cancel();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u78ba\u5b9a\u53d6\u6d88\u66f4\u65b0\u55ce\uff1f\uff08\u4e0b\u6b21\u767b\u9304\u6642\u6703\u7e7c\u7e8c\u7576\u524d\u66f4\u65b0\u9032\u5ea6\uff09", latestMessage());
		// The positive answer keeps the download going and the bar showing.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(progress.isShowing());
		hold.countDown();
		assertTrue(exits(this::finish));
	}

	@Test
	public void withoutWritableStorageTheBrowserOpensTheUrl() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Without writable storage, the URL is opened in a view intent instead of being
		// downloaded.
		AppActivity.doUpdate(url, 2);
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(url, browse.getDataString());
	}

	@Test
	public void startWarnsWhenStorageWasWritableBeforeAndIsNotNow() {
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Storage was mounted at the first launch and is removed before this one.
		launch();
		assertEquals("SD\u5361\u66ab\u6642\u4e0d\u53ef\u7528\uff0c\u8acb\u6aa2\u67e5\u540e\u518d\u4f86\uff01", latestMessage());
	}
}
