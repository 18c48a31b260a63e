package com.quanotra.mitube.objects;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quanotra.mitube.data.FacebookMessage;
import com.quanotra.mitube.interfaces.auth.Account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The app's calls into the Facebook SDK: the signed-in state, the user's profile, and posting a
 * link.
 */
public class FacebookUtils {
	private static final String PUBLISH_PERMISSION = "publish_actions";

	public static boolean isConnected() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public static boolean hasPublishPermission() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && token.getPermissions().contains(PUBLISH_PERMISSION);
	}

	public static void requestPublishPermission(Activity activity) {
		LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(PUBLISH_PERMISSION));
	}

	public static void logout() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Without a signed-in user this starts the Facebook sign-in and the callback is not called.
	 */
	public static void requestUserInfo(Activity activity, GraphRequest.GraphJSONObjectCallback callback) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
		} else {
			requestUserInfo(token, callback);
		}
	}

	public static void requestUserInfo(AccessToken token, GraphRequest.GraphJSONObjectCallback callback) {
		GraphRequest request = GraphRequest.newMeRequest(token, callback);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email,picture");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Returns null when the response holds no user.
	 */
	public static Account.AccountInfo parseUserInfo(GraphResponse response) {
		JSONObject user = response == null ? null : response.getJSONObject();
		if (user == null)
			return null;

		Account.AccountInfo info = new Account.AccountInfo();
		info.accountType = 3;
		info._id = user.optString("id");
		info._email = user.optString("email");
		info.userName = user.optString("name");
		JSONObject picture = user.optJSONObject("picture");
		if (picture != null && picture.optJSONObject("data") != null)
			info.userPhoto = picture.optJSONObject("data").optString("url");
		return info;
	}

	/**
	 * Posts the message to the user's feed; does nothing without the publish permission.
	 */
	public static void sendMessage(FacebookMessage message) {
		if (!hasPublishPermission())
			return;

		JSONObject post = new JSONObject();
		try {
			post.putOpt("link", message.getLinkUrl());
			post.putOpt("picture", message.getPhotoUrl());
			post.putOpt("message", message.getTitle());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, null).executeAsync();
	}

	/**
	 * Opens Facebook's share dialog for the link, where the user writes and posts the message.
	 */
	public static void sendMessageWithDialog(Activity activity, String url) {
		ShareDialog.show(activity, new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
	}
}
