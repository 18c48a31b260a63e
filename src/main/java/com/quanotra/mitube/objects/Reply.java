package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonArray;
import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * A reply to a want or share.
 */
public class Reply {
	public String _id = "";
	public Actor _actor = new Actor();
	public Attachment _attachment = new Attachment("photo");
	public MTLocation _address = new MTLocation();
	public String _content = "";
	public String _createdTime = "";
	public int _editCount = 0;
	public boolean _helpful = false;
	public int _subReplyCount = 0;
	public StatusToMe _statusToMe = new StatusToMe();

	/**
	 * Reads "id", "content", "createdtime", "editcount", "helpful", "subreplycount", the status
	 * flags, and the objects "actor", "attachment" and "address".
	 */
	public void getDataFromJSONObject(MTJsonObject json) {
		try {
			_id = json.getStringDefault("id");
			_content = json.getStringDefault("content");
			_createdTime = json.getStringDefault("createdtime");
			_editCount = json.getIntDefault("editcount");
			_helpful = json.getBooleanDefault("helpful");
			_subReplyCount = json.getIntDefault("subreplycount");
			_statusToMe.getDataFromJSONObject(json);

			readParts(json, _actor, _attachment, _address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Reads the objects "actor", "attachment" and "address" that wants, shares and replies carry. */
	static void readParts(MTJsonObject json, Actor actor, Attachment attachment, MTLocation address)
			throws JSONException {
		MTJsonObject sub = json.getJSONObject("actor");
		if (sub != null)
			actor.getDataFromJSONObject(sub);
		sub = json.getJSONObject("attachment");
		if (sub != null)
			attachment.getDataFromJSONObject(sub);
		sub = json.getJSONObject("address");
		if (sub != null)
			address.getDataFromJSONObject(sub);
	}

	/** Reads the array "replies" of a want or a share into the list. */
	static void readReplies(MTJsonObject json, ArrayList<Reply> list) throws JSONException {
		list.clear();
		MTJsonArray replies = json.getJSONArray("replies");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			Reply reply = new Reply();
			reply.getDataFromJSONObject(replies.getJSONObject(i));
			list.add(reply);
		}
	}
}
