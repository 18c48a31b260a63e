package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * A share: a video or photo posted with its place; others reply to it.
 */
public class Share {
	public String _id = "";
	public ShareType _shareType = new ShareType(0);
	public String _url = "";
	public String _content = "";
	public String _createdTime = "";
	public Actor _actor = new Actor();
	public MTLocation _address = new MTLocation();
	public Attachment _attachment = new Attachment("photo");
	public StatusToMe _statusToMe = new StatusToMe();
	public int _replyCount = 0;
	public int _editCount = 0;
	public ArrayList<Reply> _replyArrayList = new ArrayList<Reply>();

	/**
	 * Reads the names of DataManager's t_activity columns: "id", "share_type", "url", "content",
	 * "createdtime", "replycount", "editcount" and the status flags, with the objects "actor",
	 * "attachment", "address" and the array "replies".
	 */
	public void getDataFromJSONObject(MTJsonObject json) {
		try {
			_id = json.getStringDefault("id");
			_shareType = new ShareType(json.getIntDefault("share_type"));
			_url = json.getStringDefault("url");
			_content = json.getStringDefault("content");
			_createdTime = json.getStringDefault("createdtime");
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
