/*
 * Drives LocationActivity with a canned place-search answer, sent through the broadcast that
 * carries HTTP results. It checks that a place with an empty name gets no row, and that tapping
 * the one row left opens LocMapActivity with that place's coordinates.
 */
package com.quanotra.mitube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

	@Test
	public void tappingARowAfterASkippedPlaceOpensThatRowsPlace() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("PARAM_SEARCH_STRING", "Harbour");
		LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, start).setup().get();

		// the place search answer as HttpAccess hands it on; the first place has no name
		String places = ("{'status':'OK','results':["
				+ "{'name':'','formatted_address':'1 Pier Rd','geometry':{'location':{'lat':22.6,'lng':120.3}}},"
				+ "{'name':'Harbour','formatted_address':'2 Quay St','geometry':{'location':{'lat':25.1,'lng':121.7}}}]}").replace('\'', '"');
		// The broadcast carries the tag, success flag and JSON body under the extra keys the
		// activity reads. The JSON above is written with single quotes and turned into double
		// quotes before sending.
		activity.sendBroadcast(new Intent("BC_HTTP_DOWNLOAD_FEEDBACK").putExtra("SECTION_HTTP_ACCESS_TAG", 3000)
				.putExtra("SECTION_HTT_ACCESS_SUCCESSFUL", true).putExtra("SECTION_HTTP_ACCESS_DATA", places));
		// Broadcasts are delivered on the main looper, so it must be idled before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.listSearchResult);
		// Two places went in but only one row comes out, so row 0 is the second, named place.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);

		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocMapActivity.class.getName(), map.getComponent().getClassName());
		// Compared with delta 0, and 0 is also the fallback when an extra is missing, so a missing
		// extra fails here.
		assertEquals(25.1, map.getDoubleExtra("PARAM_LOC_LAT", 0), 0);
		assertEquals(121.7, map.getDoubleExtra("PARAM_LOC_LONG", 0), 0);
	}
}
