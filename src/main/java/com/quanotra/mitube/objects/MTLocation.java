package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

/**
 * A place: a static map picture, the address text, a radius and coordinates in 1e-6 degrees.
 */
public class MTLocation {
	public String _map = "";
	public String _address = "";
	public String _radius = "";
	public String _longitude = "";
	public String _latitude = "";
	public String _city = "";
	public String _country = "";

	/**
	 * Reads "mapurl", "address", "radius", "longitude", "latitude", "city" and "country".
	 */
	void getDataFromJSONObject(MTJsonObject json) throws JSONException {
		_map = json.getStringDefault("mapurl");
		_address = json.getStringDefault("address");
		_radius = json.getStringDefault("radius");
		_longitude = json.getStringDefault("longitude");
		_latitude = json.getStringDefault("latitude");
		_city = json.getStringDefault("city");
		_country = json.getStringDefault("country");
	}
}
