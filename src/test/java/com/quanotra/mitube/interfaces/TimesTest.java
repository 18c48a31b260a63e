package com.quanotra.mitube.interfaces;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimesTest {
	private static final String SERVER = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void serverTimesTurnIntoLocalTimesAndBack() {
		assertEquals("2020-01-02 00:30:00", Times.utcTimeToLocal("2020-01-01T16:30:00Z", SERVER, "yyyy-MM-dd HH:mm:ss"));
		assertEquals("2020-01-01T16:30:00Z", Times.localToUTC("2020-01-02 00:30", "yyyy-MM-dd HH:mm", SERVER));
		// A zoned time keeps its own offset, whatever the device's zone is.
		assertEquals("2020-01-01T22:30:00Z", Times.localToUTC("2020-01-02T00:30:00+0200", "yyyy-MM-dd'T'HH:mm:ssZ", SERVER));
		assertEquals("", Times.utcTimeToLocal("yesterday", SERVER, "yyyy-MM-dd HH:mm:ss"));
		assertEquals("", Times.localToUTC(null, "yyyy-MM-dd HH:mm", SERVER));
	}

	@Test
	public void timeTillNowCountsFromTheLocalTime() {
		Context context = RuntimeEnvironment.getApplication();
		String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 60000L - 1000));
		String threeHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 3600000L - 1000));

		assertEquals("5 minutes ago", Times.calcTimeTillNow(context, fiveMinutesAgo));
		assertEquals("3 hours ago", Times.calcTimeTillNow(context, threeHoursAgo));
		assertEquals("", Times.calcTimeTillNow(context, ""));
	}
}
