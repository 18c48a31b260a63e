package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * A want: a request that others answer with replies, usually a picture.
 */
public class Want {
	public String _id = "";
	public String _type = "";
	public String _content = "";
	public String _createdTime = "";
	public String _occurredTime = "";
	public String _followUrl = "";
	public Actor _actor = new Actor();
	public MTLocation _address = new MTLocation();
	public Attachment _attachment = new Attachment("photo");
	public StatusToMe _statusToMe = new StatusToMe();
	public int _followCount = 0;
	public int _replyCount = 0;
	public int _editCount = 0;
	public ArrayList<Reply> _replyArrayList = new ArrayList<Reply>();

	/**
	 * Reads the names of DataManager's t_activity columns: "id", "want_type", "content",
	 * "createdtime", "occurredtime", "followurl", "followcount", "replycount", "editcount" and the
	 * status flags, with the objects "actor", "attachment", "address" and the array "replies".
	 */
	public void getDataFromJSONObject(MTJsonObject json) {
		try {
			_id = json.getStringDefault("id");
			_type = json.getStringDefault("want_type");
			_content = json.getStringDefault("content");
			_createdTime = json.getStringDefault("createdtime");
			_occurredTime = json.getStringDefault("occurredtime");
			_followUrl = json.getStringDefault("followurl");
			_followCount = json.getIntDefault("followcount");
			_replyCount = json.getIntDefault("replycount");
			_editCount = json.getIntDefault("editcount");
			_statusToMe.getDataFromJSONObject(json);

			Reply.readParts(json, _actor, _attachment, _address);
			Reply.readReplies(json, _replyArrayList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
