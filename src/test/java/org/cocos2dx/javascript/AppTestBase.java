package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sy599.common.TalkingDataHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric with the analytics server played by a local HTTP server, whose
 * answers a test may script (200 by default).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Each report the local server received is a path and its body as UTF-8, in arrival order.
	 */
	protected HttpServer server;
	protected final BlockingQueue<String[]> reports = new LinkedBlockingQueue<String[]>();
	/**
	 * Reports taken off the queue that nextReport has not yet been asked for.
	 */
	private final List<String[]> pending = new ArrayList<String[]>();
	/**
	 * Status codes for the next requests, one used per request; when empty the server answers 200.
	 */
	protected final BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the port actually bound is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.add(new String[] { exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), "UTF-8") });
			Integer code = answers.poll();
			// A length of -1 sends no response body; close ends the exchange.
			exchange.sendResponseHeaders(code == null ? 200 : code, -1);
			exchange.close();
		});
		server.start();
		// JUnit runs this before a subclass's @Before methods, so the URL is set before launch
		// sends the first reports.
		ReflectionHelpers.setStaticField(TalkingDataHelper.class, "_URL", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static class Exit extends SecurityException {
	}

	/** Runs the action with System.exit stopped (it would end the test JVM); tells whether it exited. */
	@SuppressWarnings("removal")
	protected static boolean exits(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Everything but exit is allowed, including putting the previous security manager back
			// in finally.
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			action.run();
			return false;
		} catch (RuntimeException e) {
			// The exit may arrive wrapped in other exceptions, so the whole cause chain is
			// searched; any other failure is rethrown.
			for (Throwable cause = e; cause != null; cause = cause.getCause())
				if (cause instanceof Exit)
					return true;
			throw e;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	protected AppActivity launch() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs what is queued on the main looper, including tasks that runOnGLThread posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts that the Java side handed to the engine, in order. */
	protected static List<String> scripts() {
		idle();
		List<String> scripts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge"))
			scripts.add(item.msg);
		return scripts;
	}

	/** The JSON that the last script handed to SdkUtil's callback of this name. */
	protected static JSONObject lastReport(String callback) throws Exception {
		List<String> scripts = scripts();
		String last = scripts.get(scripts.size() - 1);
		if (!last.startsWith("SdkUtil." + callback + "('"))
			throw new AssertionError(last);
		// The JSON sits between the prefix and the closing "')": for "pay" the prefix
		// "SdkUtil.pay('" is 3 + 10 = 13 characters.
		return new JSONObject(last.substring(callback.length() + 10, last.length() - 2));
	}

	/**
	 * The next report to this path that the analytics server received, as JSON. Reports are sent
	 * on threads of their own, so others that arrive first are kept for later.
	 */
	protected JSONObject nextReport(String path) throws Exception {
		// Fails after ten seconds; the first pass checks pending before waiting on the queue.
		long end = System.currentTimeMillis() + 10000;
		for (String[] report = null; System.currentTimeMillis() < end; report = reports.poll(100, TimeUnit.MILLISECONDS)) {
			if (report != null)
				pending.add(report);
			for (String[] seen : pending)
				if (seen[0].equals(path)) {
					// Returning right after the remove keeps the loop from going on over the
					// changed list.
					pending.remove(seen);
					return new JSONObject(seen[1]);
				}
		}
		throw new AssertionError("no report to " + path);
	}
}
