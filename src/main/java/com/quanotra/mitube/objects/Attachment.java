package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

/**
 * A photo or video attached to a want, share or reply.
 */
public class Attachment {
	public String _id = "";
	public String _media = "";
	public String _mType = "";
	public String _thumbUrl = "";
	public String _wholeUrl = "";
	public String _recordedTime = "";
	public int _totalViews = 0;

	public Attachment(String media) {
		_media = media;
	}

	/**
	 * Reads "id", "media", "mtype", "thumbnail", "url", "recorded_time" and "total_views". A
	 * missing "media" keeps the media given to the constructor.
	 */
	public void getDataFromJSONObject(MTJsonObject json) {
		try {
			_id = json.getStringDefault("id");
			_media = json.getStringDefault("media", _media);
			_mType = json.getStringDefault("mtype");
			_thumbUrl = json.getStringDefault("thumbnail");
			_wholeUrl = json.getStringDefault("url");
			_recordedTime = json.getStringDefault("recorded_time");
			_totalViews = json.getIntDefault("total_views");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
