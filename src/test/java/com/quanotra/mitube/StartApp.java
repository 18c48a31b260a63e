package com.quanotra.mitube;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in its host (Robolectric) against stubs/servers, from
 * the manifest's launcher activity, follows each hand-over and prints the activity shown and the
 * texts on its screen. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stub servers on 127.0.0.1:" + AppHost.server().port());
		AppHost.device();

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
	}

	private static void show(Activity activity) {
		System.out.println("Activity shown: " + activity.getClass().getName());
		for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
