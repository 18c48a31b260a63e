package com.quanotra.mitube.objects;

import com.quanotra.mitube.interfaces.json.MTJsonObject;

import org.json.JSONException;

/**
 * How the signed-in user stands to a want, share or reply.
 */
public class StatusToMe {
	public boolean _following = false;
	public boolean _replyLater = false;
	public boolean _reporting = false;

	/**
	 * Reads "statusfollowing", "statusreplylater" and "statusreporting" from the owner's object.
	 */
	void getDataFromJSONObject(MTJsonObject json) throws JSONException {
		_following = json.getBooleanDefault("statusfollowing");
		_replyLater = json.getBooleanDefault("statusreplylater");
		_reporting = json.getBooleanDefault("statusreporting");
	}
}
