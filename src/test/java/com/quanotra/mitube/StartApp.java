package com.quanotra.mitube;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servers.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in its host (Robolectric) against stubs/servers, from
 * the manifest's launcher activity, lets it hand over, and prints the activity shown and the texts
 * on its screen. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		System.out.println("stub servers on 127.0.0.1:" + server.port());

		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("<activity[^>]*?android:name=\"([^\"]+)\"(?:(?!</activity>).)*?android.intent.category.LAUNCHER",
				Pattern.DOTALL).matcher(manifest);
		if (!m.find()) {
			fail("the manifest names no launcher activity");
		}
		String name = m.group(1).startsWith(".") ? "com.quanotra.mitube" + m.group(1) : m.group(1);
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			fail(name + " is not in the build yet");
			return;
		}

		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		show(activity);
		// Follow each hand-over for a few seconds of the app's time.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, next).setup().get();
				show(activity);
			}
		}
		server.stop();
	}

	private static void show(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Activity shown: " + activity.getClass().getName());
		for (String text : texts) {
			System.out.println("  " + text);
		}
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
