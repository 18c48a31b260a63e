/*
 * Fires one request per call. Each public method picks a post type, an HTTP method and the keys of
 * its body, and post packs them into a single PostData task run on the given context. Nothing is
 * returned. The follow toggle is the only method that also changes local state, and it does so
 * before the request is sent.
 */
package com.quanotra.mitube.interfaces;

import android.content.Context;

import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.objects.FollowState;

import java.util.HashMap;
import java.util.Map;

/**
 * One-step requests, each a single PostData post whose feedback comes as BC_HTTP_POST_FEEDBACK.
 */
public class HttpDataExchangeLite {

	/**
	 * The trailing arguments alternate key and value, so ("want_id", w, "reason", r) gives two
	 * entries. An odd last key is dropped, and a repeated key keeps its later value.
	 */
	private static void post(Context context, int type, String method, Object... keyValues) {
		Map<Object, Object> param = new HashMap<Object, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			param.put(keyValues[i], keyValues[i + 1]);

		PostData.PostParam[] params = { new PostData.PostParam() };
		params[0]._t = type;
		params[0].param = param;

		PostData postData = new PostData();
		postData.setContext(context);
		// Several pairs below share one post type and differ only in this method, such as a report
		// and its cancel.
		postData.setHttpRequestType(method);
		postData.execute(params);
	}

	public static void updateUserCountryCode(Context context, String countryCode) {
		// The three profile updates share one post type and send one field each.
		post(context, PostData._POST_TYPE_UPDATE_PROFILE, "POST", "locate_country", countryCode);
	}

	public static void updateUserName(Context context, String name) {
		post(context, PostData._POST_TYPE_UPDATE_PROFILE, "POST", "name", name);
	}

	public static void updateUserPortrait(Context context, String photoUrl) {
		post(context, PostData._POST_TYPE_UPDATE_PROFILE, "POST", "photo", photoUrl);
	}

	/**
	 * Uploads the photo as an attachment; its reply carries the attachment's URLs.
	 */
	public static void updatePortrait(Context context, String path) {
		post(context, PostData._POST_TYPE_PHOTO, "POST", "FILE0", path);
	}

	/**
	 * Turns the local follow state over, then follows (POST) or unfollows (DELETE) on the server.
	 */
	public static void sendFollowRequestToServer(Context context, String wantId) {
		// The local state flips first, and its new value picks the request: FOLLOWED sends a
		// follow with POST, and any other value sends DELETE.
		FollowState state = Public.getWantsMgr(context).updateStatusFollow(wantId);
		post(context, PostData._POST_TYPE_FOLLOW, state == FollowState.FOLLOWED ? "POST" : "DELETE", "want_id", wantId);
	}

	public static void reportAWant(Context context, String wantId, String reason) {
		post(context, PostData._POST_TYPE_WANT_REPORT, "POST", "want_id", wantId, "reason", reason);
	}

	public static void cancelReportAWant(Context context, String wantId) {
		// Cancelling reuses the report type, drops the reason and uses DELETE.
		post(context, PostData._POST_TYPE_WANT_REPORT, "DELETE", "want_id", wantId);
	}

	public static void reportAReply(Context context, String replyId, String reason) {
		post(context, PostData._POST_TYPE_REPLY_REPORT, "POST", "reply_id", replyId, "reason", reason);
	}

	public static void cancelReport(Context context, String replyId) {
		// Cancels a reply report: it uses the same type as reportAReply, with DELETE and no
		// reason.
		post(context, PostData._POST_TYPE_REPLY_REPORT, "DELETE", "reply_id", replyId);
	}

	public static void reportAShare(Context context, String shareId, String reason) {
		post(context, PostData._POST_TYPE_SHARE_REPORT, "POST", "share_id", shareId, "reason", reason);
	}

	public static void cancelReportAShare(Context context, String shareId) {
		post(context, PostData._POST_TYPE_SHARE_REPORT, "DELETE", "share_id", shareId);
	}

	public static void deleteAReply(Context context, String replyId) {
		post(context, PostData._POST_TYPE_DELETE_REPLY, "DELETE", "reply_id", replyId);
	}

	/**
	 * Marks a reply helpful; it goes to the reply's reporting address, told apart from a report
	 * by "helpful" in place of a reason.
	 */
	public static void addToHelpful(Context context, String replyId) {
		post(context, PostData._POST_TYPE_REPLY_HELPFUL, "POST", "reply_id", replyId, "helpful", "true");
	}

	public static void addToReplyLaterList(Context context, String wantId) {
		post(context, PostData._POST_TYPE_ADD_REPLY_LATER, "POST", "want_id", wantId);
	}

	public static void removeFromReplyLaterList(Context context, String wantId) {
		// Adding and removing use two separate post types, unlike reports.
		post(context, PostData._POST_TYPE_DELETE_REPLY_LATER, "DELETE", "want_id", wantId);
	}

	public static void sendDeleteWantRequestToServer(Context context, String wantId) {
		// A delete carries only the id, under want_id or share_id.
		post(context, PostData._POST_TYPE_WANT_DELETE, "DELETE", "want_id", wantId);
	}

	public static void sendDeleteShareRequestToServer(Context context, String shareId) {
		post(context, PostData._POST_TYPE_SHARE_DELETE, "DELETE", "share_id", shareId);
	}

	/**
	 * Counts one viewing; the reply carries attach_id and total_views.
	 */
	public static void postAttachmentView(Context context, String attachmentId) {
		post(context, PostData._POST_TYPE_ATTACHMENT_VIEW, "POST", "attachment_id", attachmentId);
	}
}
