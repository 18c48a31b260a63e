package com.quanotra.mitube;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servers.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in its host (Robolectric) against stubs/servers, from
 * the manifest's launcher activity, follows each hand-over and prints the activity shown and the
 * texts on its screen, then opens the sliding menu, prints its rows and taps Wants to show the hot
 * wants page. Another user has posted two wants before the start. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stub servers on 127.0.0.1:" + AppHost.server().port());
		AppHost.device();
		Backend.Account mei = AppHost.server().backend.addAccount("mei@example.com", "seed", "Mei");
		post(mei, "type=general&content=Is+the+night+market+crowded+now%3F&latitude=25088000&longitude=121524000"
				+ "&address=Shilin+Night+Market&city=Taipei&country=TW&occurred=2024-05-01T12:00:00Z");
		post(mei, "type=general&content=How+high+is+the+river+at+Bitan%3F&latitude=24956000&longitude=121537000"
				+ "&address=Bitan&city=New+Taipei&country=TW&occurred=2024-05-01T13:00:00Z");

		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("<activity[^>]*?android:name=\"([^\"]+)\"(?:(?!</activity>).)*?android.intent.category.LAUNCHER",
				Pattern.DOTALL).matcher(manifest);
		m.find();
		String name = m.group(1).startsWith(".") ? "com.quanotra.mitube" + m.group(1) : m.group(1);

		Activity activity = AppHost.start(Class.forName(name).asSubclass(Activity.class), null);
		show(activity);
		for (int i = 0; i < 6; i++) {
			AppHost.idle(500);
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				activity = AppHost.follow(activity);
				show(activity);
			}
		}

		// the start page is the device browser (MainListActivity.onCreate); the menu button opens the menu
		MainListActivity main = MainListActivity.wla;
		main.toggle();
		AppHost.idle(100);
		System.out.println("Sliding menu of " + main.getClass().getName() + ":");
		for (String text : AppHost.texts(main.getSlidingMenu().getBehindFrame())) {
			System.out.println("  " + text);
		}
		System.out.println("Tap: " + main.menuListItems.get(3).menuText);
		main.getSlidingMenu().findViewWithTag(3).performClick();
		AppHost.await("the hot wants", () -> main.wantsListAdapter != null && main.wantsListAdapter.getCount() > 0);
		AppHost.idle(600);
		show(main);
	}

	private static void post(Backend.Account who, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + Backend.PREFIX + "/wants").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", who.key);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		c.getInputStream().close();
	}

	private static void show(Activity activity) {
		System.out.println("Activity shown: " + activity.getClass().getName());
		for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
