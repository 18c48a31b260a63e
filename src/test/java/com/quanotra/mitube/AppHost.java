package com.quanotra.mitube;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.Public;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servers.Backend;
import servers.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the job tests and the start command: the outside world (stubs/servers), a
 * phone with mounted storage on a Wi-Fi network whose gateway is this machine, and the user's hand
 * (start, follow, click, wait).
 */
public final class AppHost {

	private static StubServer server;

	private AppHost() {
	}

	/** The stub servers, started once per sandbox; the JVM's proxy points at them. */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		// Tests with a proxy of their own may have pointed the JVM elsewhere since.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", Integer.toString(server.port()));
		}
		return server;
	}

	/** The phone: storage mounted with free space, Wi-Fi with its gateway at 127.0.0.1. */
	public static Application device() throws Exception {
		server();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 1000000, 500000, 500000);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		dhcp.ipAddress = 0x0200007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		return app;
	}

	/** Starts an activity as the system does for the given intent (or the class alone). */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that {@code from} started last, now started in its turn. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return start(cls, next);
	}

	/** Lets the app's time run (main looper) for the given milliseconds. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the main looper until the condition holds, while background work goes on; the app's
	 * clock moves on with the real one.
	 */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle(20);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Lets the app's background work (AsyncTask) end inside this test, so that none of it lands in
	 * the next test's main looper; call it after each test.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await("the app's background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** An activated account on the backend, with an address no other test uses. */
	public static Backend.Account account(String name, String password) throws Exception {
		String mail = name.toLowerCase() + System.nanoTime() + "@example.com";
		return server().backend.addAccount(mail, MTEncoder.encrypt(password), name);
	}

	/** Starts the main list and signs in on its sign-in page, as the user does (terms agreed before). */
	public static MainListActivity signIn(String email, String password) {
		MainListActivity main = start(MainListActivity.class, null);
		Public.getDataMgr(main).saveIsFirstLogin(0);
		main.loginControl();
		type(main, R.id.editEmail, email);
		type(main, R.id.editPassword, password);
		click(main, R.id.buttonLogin);
		await("sign-in", () -> Public.getAccount(main).isLogin() && !main.isLoginPage);
		return main;
	}

	/** Posts as the given user straight to the backend's HTTP API, as another phone does; its answer. */
	public static JSONObject post(Backend.Account as, String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/mitubews/v1" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", as.key);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertFalse(answer.toString(), answer.getBoolean("error"));
		return answer;
	}

	/** Posts a form as the given user (see above). */
	public static JSONObject post(Backend.Account as, String path, String form) throws Exception {
		return post(as, path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	/** The id that a post's answer names: the reply's, else the want's or share's, else the attachment's. */
	public static String id(JSONObject answer) {
		return answer.optString("reply_id", answer.optString("want_id", answer.optString("share_id", answer.optString("id"))));
	}

	/** Clicks the view with this id, as the user's tap does. */
	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the text field with this id. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The texts shown under the view, in screen order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
