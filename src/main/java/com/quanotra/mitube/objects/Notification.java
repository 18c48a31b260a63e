package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

/**
 * A notification: who did what (_type) to which post of the user.
 */
public class Notification {
	/**
	 * The post the notification is about; a reply or sub-reply names its ids too.
	 */
	public static class SourcePost {
		public String _id = "";
		public String _content = "";
		public boolean _isSubReply = false;
		public String _replyId = "";
		public String _subReplyId = "";
		public Actor _actor = new Actor();
	}

	public String _id = "";
	public String _type = "";
	public String _createdTime = "";
	public Actor _actor = new Actor();
	public String _sourcePostType = "";
	public SourcePost _sourcePost = new SourcePost();

	/**
	 * Reads the names of DataManager's t_notification_list columns: "id", "created_time",
	 * "noti_type", "actor_id", "actor_name", "sourcepost_type" ("WANT" or "SHARE"),
	 * "sourcepost_id", "sourcepost_content", "sourcepost_issubreply", "sourcepost_replyid",
	 * "sourcepost_subreplyid", "sourcepost_actor_id" and "sourcepost_actor_name".
	 */
	public void getDataFromJSONObject(MTJsonObject json) {
		try {
			_id = json.getStringDefault("id");
			_createdTime = json.getStringDefault("created_time");
			_type = json.getStringDefault("noti_type");
			_actor._id = json.getStringDefault("actor_id");
			_actor._name = json.getStringDefault("actor_name");
			_sourcePostType = json.getStringDefault("sourcepost_type");
			_sourcePost._id = json.getStringDefault("sourcepost_id");
			_sourcePost._content = json.getStringDefault("sourcepost_content");
			_sourcePost._isSubReply = json.getBooleanDefault("sourcepost_issubreply");
			_sourcePost._replyId = json.getStringDefault("sourcepost_replyid");
			_sourcePost._subReplyId = json.getStringDefault("sourcepost_subreplyid");
			_sourcePost._actor._id = json.getStringDefault("sourcepost_actor_id");
			_sourcePost._actor._name = json.getStringDefault("sourcepost_actor_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
