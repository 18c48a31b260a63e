package com.quanotra.mitube.interfaces;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One place from a Google place text search or geocode answer.
 */
public class LocSearch {

	public static class Coordinate {
		public double latitude = 0.0;
		public double longitude = 0.0;
	}

	public String placeName = "";
	public String formatAddress = "";
	public String cityName = "";
	public String countryName = "";
	public Coordinate coordinate = new Coordinate();

	/**
	 * The results of a place text search, keyed 0..n-1 in answer order; empty when the answer
	 * cannot be read.
	 */
	public static Map<Integer, LocSearch> getPlaceByJson(String json) {
		return parse(json);
	}

	/**
	 * The results of a geocode lookup, keyed 0..n-1, with the city and country taken from the
	 * address components.
	 */
	public static Map<Integer, LocSearch> getResultByJson(String json) {
		return parse(json);
	}

	private static Map<Integer, LocSearch> parse(String json) {
		Map<Integer, LocSearch> map = new HashMap<Integer, LocSearch>();
		try {
			JSONArray results = new JSONObject(json).optJSONArray("results");
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				LocSearch loc = new LocSearch();
				loc.placeName = r.optString("name", "");
				loc.formatAddress = r.optString("formatted_address", "");
				JSONObject geometry = r.optJSONObject("geometry");
				JSONObject location = (geometry == null) ? null : geometry.optJSONObject("location");
				if (location != null) {
					loc.coordinate.latitude = location.optDouble("lat", 0.0);
					loc.coordinate.longitude = location.optDouble("lng", 0.0);
				}
				JSONArray components = r.optJSONArray("address_components");
				String area = "";
				for (int j = 0; components != null && j < components.length(); j++) {
					JSONObject c = components.getJSONObject(j);
					String types = c.optJSONArray("types") == null ? "" : c.optJSONArray("types").toString();
					String name = c.optString("long_name", "");
					if (types.contains("\"locality\""))
						loc.cityName = name;
					else if (types.contains("\"administrative_area_level_1\"") || types.contains("\"administrative_area_level_2\""))
						area = area.isEmpty() ? name : area;
					else if (types.contains("\"country\""))
						loc.countryName = name;
				}
				// Where the answer names no locality, the city is its first administrative area.
				if (loc.cityName.isEmpty())
					loc.cityName = area;
				map.put(map.size(), loc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
