package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

/**
 * The user who posted a want, share, reply or notification.
 */
public class Actor {
	public String _id = "";
	public String _name = "";
	public String _photo = "";
	public String _level = "";

	/**
	 * Reads "id", "name", "photo" and "level"; a missing key gives "".
	 */
	void getDataFromJSONObject(MTJsonObject json) throws JSONException {
		_id = json.getStringDefault("id");
		_name = json.getStringDefault("name");
		_photo = json.getStringDefault("photo");
		_level = json.getStringDefault("level");
	}
}
