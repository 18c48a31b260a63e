package com.quanotra.mitube.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocSearchTest {

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	public void geocodeGivesCityAndCountryFromTheAddressComponents() {
		Map<Integer, LocSearch> results = LocSearch.getResultByJson(json("{'status':'OK','results':["
				+ "{'formatted_address':'Xinyi Rd, Taipei City, Taiwan','geometry':{'location':{'lat':25.03,'lng':121.56}},'address_components':["
				+ "{'long_name':'Xinyi Rd','types':['route']},{'long_name':'Xinyi District','types':['administrative_area_level_3','political']},"
				+ "{'long_name':'Taipei City','types':['administrative_area_level_1','political']},{'long_name':'Taiwan','short_name':'TW','types':['country','political']}]},"
				+ "{'formatted_address':'Banqiao, New Taipei','geometry':{'location':{'lat':25.01,'lng':121.46}},'address_components':["
				+ "{'long_name':'Banqiao District','types':['locality','political']},{'long_name':'New Taipei City','types':['administrative_area_level_1','political']},"
				+ "{'long_name':'Taiwan','types':['country','political']}]}]}"));

		assertEquals(2, results.size());
		// No locality: the first administrative area names the city.
		assertEquals("Taipei City", results.get(0).cityName);
		assertEquals("Taiwan", results.get(0).countryName);
		assertEquals("Xinyi Rd, Taipei City, Taiwan", results.get(0).formatAddress);
		assertEquals(121.56, results.get(0).coordinate.longitude, 1e-9);
		assertEquals("Banqiao District", results.get(1).cityName);
	}

	@Test
	public void anAnswerWithoutResultsGivesNoPlaces() {
		assertTrue(LocSearch.getResultByJson(json("{'status':'ZERO_RESULTS','results':[]}")).isEmpty());
		assertTrue(LocSearch.getPlaceByJson("<html>quota</html>").isEmpty());
	}
}
