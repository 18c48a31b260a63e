/*
 * Converts between Want or Share and one flat record. fromWant and fromShare fill this record, and
 * getWant and getShare build a new object from it. Fields are assigned by reference, so the result
 * shares its actor, address, attachment, status and reply list with this record.
 */
package com.quanotra.mitube.objects;

import java.util.ArrayList;

/**
 * The stored form of a want or a share: DataManager keeps both in one table, and this holds the
 * fields of either.
 */
public class ActivityElement {
	public String _id = "";
	public Actor _actor = new Actor();
	public String _createdTime = "";
	public String _content = "";
	public MTLocation _address = new MTLocation();
	/**
	 * A record that no want or share has filled yet carries a photo attachment.
	 */
	public Attachment _attachment = new Attachment("photo");
	public StatusToMe _statusToMe = new StatusToMe();
	public int _replyCount = 0;
	public int _editCount = 0;
	/**
	 * Filled from Want._type, kept apart from _share_type so that either kind fits in one record.
	 */
	public String _want_type = "";
	public String _occurredTime = "";
	public int _due_time = 0;
	public String _followUrl = "";
	public int _followCount = 0;
	public ArrayList<Reply> _replyArrayList = new ArrayList<Reply>();
	public ShareType _share_type = new ShareType(0);
	public String _url = "";

	/**
	 * _share_type and _url keep whatever values they held before, since a want has no such fields.
	 */
	public void fromWant(Want want) {
		_id = want._id;
		_actor = want._actor;
		_createdTime = want._createdTime;
		_content = want._content;
		_address = want._address;
		_attachment = want._attachment;
		_statusToMe = want._statusToMe;
		_replyCount = want._replyCount;
		_editCount = want._editCount;
		_want_type = want._type;
		_occurredTime = want._occurredTime;
		_followUrl = want._followUrl;
		_followCount = want._followCount;
		// The same list object, so adding a reply to either one shows in both.
		_replyArrayList = want._replyArrayList;
	}

	/**
	 * _want_type, _occurredTime, _followUrl and _followCount keep their earlier values.
	 */
	public void fromShare(Share share) {
		_id = share._id;
		_actor = share._actor;
		_createdTime = share._createdTime;
		_content = share._content;
		_address = share._address;
		_attachment = share._attachment;
		_statusToMe = share._statusToMe;
		_replyCount = share._replyCount;
		_editCount = share._editCount;
		_replyArrayList = share._replyArrayList;
		_share_type = share._shareType;
		_url = share._url;
	}

	/**
	 * Only the want fields are copied, and _due_time is not carried over.
	 */
	public Want getWant() {
		Want want = new Want();
		want._id = _id;
		want._actor = _actor;
		want._createdTime = _createdTime;
		want._content = _content;
		want._address = _address;
		want._attachment = _attachment;
		want._statusToMe = _statusToMe;
		want._replyCount = _replyCount;
		want._editCount = _editCount;
		want._type = _want_type;
		want._occurredTime = _occurredTime;
		want._followUrl = _followUrl;
		want._followCount = _followCount;
		want._replyArrayList = _replyArrayList;
		return want;
	}

	/**
	 * Only the share fields are copied; the want-only fields stay at Share's defaults.
	 */
	public Share getShare() {
		Share share = new Share();
		share._id = _id;
		share._actor = _actor;
		share._createdTime = _createdTime;
		share._content = _content;
		share._address = _address;
		share._attachment = _attachment;
		share._statusToMe = _statusToMe;
		share._replyCount = _replyCount;
		share._editCount = _editCount;
		share._replyArrayList = _replyArrayList;
		share._shareType = _share_type;
		share._url = _url;
		return share;
	}
}
