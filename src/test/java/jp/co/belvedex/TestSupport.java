package jp.co.belvedex;

import android.content.Context;
import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the launcher and the tests: the replacement server, the main looper, a signed-up user. */
public final class TestSupport {

	private static ReplacementServer server;

	private TestSupport() {}

	/** The server that answers on 443, started in this JVM when nothing answers there. */
	public static synchronized ReplacementServer ensureServer() throws Exception {
		if (server == null) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(InetAddress.getByName(ReplacementServer.HOST), 443), 500);
			} catch (Exception e) {
				server = ReplacementServer.start(443);
			}
		}
		return server;
	}

	/** Runs the main looper until background work and the messages it posts are done. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until actual() equals expected (rows a loader fills, say), then asserts it; a minute at most. */
	public static void waitFor(Object expected, Supplier<?> actual) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (expected.equals(actual.get())) return;
			} catch (AssertionError | RuntimeException notShownYet) {
				// the view that actual() reads is not there yet
			}
		}
		assertEquals(expected, actual.get());
	}

	/** Signs up a new account on the server (not through the app) and stores it as the app's user. */
	public static User loggedInUser() throws Exception {
		ensureServer();
		String account = "u" + System.nanoTime();
		JSONObject body = new JSONObject().put("account_code", account).put("password", "secret12")
				.put("password_confirm", "secret12").put("email", account + "@example.com").put("nickname", "tester");
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.mealdiary.example/api/account/register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		String json = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		User user = User.createUserFromJson(json);
		Context context = RuntimeEnvironment.getApplication();
		SyncAppBase.getInstance(context).setUser(user);
		return user;
	}

	/** Runs the main looper until the sync queued so far has ended. */
	public static void waitForSync(SyncAppBase app) throws Exception {
		Field f = SyncAppBase.class.getDeclaredField("mSyncExecutor");
		f.setAccessible(true);
		Future<?> done = ((ExecutorService) f.get(app)).submit(new Runnable() { @Override public void run() {} });
		while (!done.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		settle();
	}
}
