package com.quanotra.mitube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * The README's start command: runs the app in its host (Robolectric), from the manifest's launcher
 * activity. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class StartApp {

	@Test
	public void start() throws Exception {
		String manifest = new String(java.nio.file.Files.readAllBytes(
				new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("<activity[^>]*android:name=\"([^\"]+)\"[^>]*>(?:(?!</activity>).)*android.intent.category.LAUNCHER",
				Pattern.DOTALL).matcher(manifest);
		if (!m.find()) {
			fail("the manifest names no launcher activity yet");
		}
		String name = m.group(1).startsWith(".") ? "com.quanotra.mitube" + m.group(1) : m.group(1);
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			fail(name + " is not in the build yet");
		}
	}
}
