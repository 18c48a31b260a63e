/*
 * Checks the app's start on a zh-rTW device: the splash screen hands over to the main list at one
 * second and not before, then finishes itself. Opening the main list's sliding menu must then show
 * these seven rows in this order.
 */
package com.quanotra.mitube;

import android.app.Activity;

import com.quanotra.mitube.ui.MainListUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class StartTest {

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void startOpensTheMainListWithTheSlidingMenuAfterOneSecond() throws Exception {
		AppHost.device();
		assertTrue("zh-rTW turns the social part on", MainListUtils.enableSocial());
		Activity splash = AppHost.start(SplashActivity.class, null);
		// 900 ms is under the one-second hand-over, so nothing may be started yet; the next 100 ms
		// reaches it.
		AppHost.idle(900);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		AppHost.idle(100);
		MainListActivity main = (MainListActivity) AppHost.follow(splash);
		assertTrue(splash.isFinishing());

		main.toggle();
		AppHost.idle(100);
		assertEquals(Arrays.asList("Sign in", "Dash camera", "Not connected", "Videos", "Wants", "Notifications", "Settings"),
				AppHost.texts(main.getSlidingMenu().getBehindFrame()));
	}
}
