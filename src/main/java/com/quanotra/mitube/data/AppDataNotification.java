/*
 * Holds the signed-in user's notification state: a server count of new notifications, a
 * device-connection count set from outside, and the ordered ids of the pages loaded so far. Each
 * load builds a URL and runs it through an HttpAccess task, whose JSON goes to getDataFromJson.
 * getAdapterData then turns the ids into adapter rows by loading each row back from DataManager.
 * historyMode picks the filter, and queryStatus carries the page size, the cursor id and the end
 * flag between calls.
 */
package com.quanotra.mitube.data;

import android.content.Context;

import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.http.HttpAccess;
import com.quanotra.mitube.interfaces.http.HttpParam;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.interfaces.json.MTJsonArray;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.Notification;
import com.quanotra.mitube.objects.QueryStatus;
import com.quanotra.mitube.ui.NotificationListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The signed-in user's notifications: the count of new ones, and one list, either the new ones or
 * the history, read page by page. The rows are kept in DataManager, the order here. Every answer
 * from the server ends in BC_REFRESH_NOTIFICATION_ADAPTER.
 *
 * GET /notifications?filter=new|history&count=N[&max_id=id] answers
 * {"error":false,"new_count":n,"notifications":[...]}; GET /notifications/new_count answers
 * {"error":false,"new_count":n}.
 */
public class AppDataNotification {
	private static final String _URL_LIST = "https://service.example/mitubews/v1/notifications?filter={filter}&count={count}";
	private static final String _URL_NEW_COUNT = "https://service.example/mitubews/v1/notifications/new_count";

	private Context context;
	/**
	 * Ids in server order, without duplicates; rows whose save failed are left out.
	 */
	private final ArrayList<String> notificationIds = new ArrayList<String>();
	private final QueryStatus queryStatus = new QueryStatus();
	private boolean historyMode = false;
	private int newCount = 0;
	/**
	 * Set only through setDeviceConnectionCount; it adds to the total, but no server answer
	 * changes it.
	 */
	private int deviceConnectionCount = 0;

	public AppDataNotification(Context context) {
		this.context = context;
	}

	public int getTotalNotificationCount() {
		return newCount + deviceConnectionCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getDeviceConnectionCount() {
		return deviceConnectionCount;
	}

	public void setDeviceConnectionCount(int count) {
		deviceConnectionCount = count;
	}

	/**
	 * Clears only the server count; the device connection count stays.
	 */
	public void resetNotificationCount() {
		newCount = 0;
	}

	public void loadNewNotificationCount() {
		// When signed out, nothing is requested and no refresh broadcast is sent.
		if (Public.getAccount(context).isLogin())
			startNotificationTask(_URL_NEW_COUNT);
	}

	public void switchDataModeToNew() {
		historyMode = false;
		loadNotificationsList(true);
	}

	public void switchDataModeToHistory() {
		historyMode = true;
		loadNotificationsList(true);
	}

	public boolean hasMoreData() {
		return !queryStatus.isQueryEnd();
	}

	public void getNextNotificationPage() {
		loadNotificationsList(false);
	}

	/**
	 * A new query starts from the first page; otherwise the page after the last row is asked for,
	 * unless the last page has come.
	 */
	public synchronized void loadNotificationsList(boolean isNewQuery) {
		// Paging past the end requests nothing but still broadcasts, as an answer would, so
		// listeners refresh as usual.
		if (!isNewQuery && queryStatus.isQueryEnd()) {
			Public.broadcastOnlyAction(context, "BC_REFRESH_NOTIFICATION_ADAPTER");
			return;
		}
		queryStatus.setQueryState(isNewQuery);

		String url = _URL_LIST.replace("{filter}", historyMode ? "history" : "new")
				.replace("{count}", Integer.toString(queryStatus.getPageSize()));
		// The first page carries no max_id. Later pages pass the last id held, so a cursor id x
		// adds "&max_id=x".
		if (!isNewQuery && !queryStatus.getLastItemId().isEmpty())
			url += "&max_id=" + queryStatus.getLastItemId();
		startNotificationTask(url);
	}

	private void startNotificationTask(String url) {
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		param.url = url;
		param.cacheName = "";

		HttpParam[] params = { new HttpParam() };
		params[0].params.add(param);

		HttpAccess ha = new HttpAccess() {
			@Override
			protected void onPostExecute(HttpReturn results) {
				super.onPostExecute(results);
				Public.broadcastOnlyAction(context, "BC_REFRESH_NOTIFICATION_ADAPTER");
			}
		};
		ha.setContext(context);
		ha.setTag(HttpAccess._HTTP_T_GET_NOTIFICATION_LIST);
		ha.setOnParseJsonListener(new HttpAccess.OnParseJsonListener() {
			@Override
			public void onParse(String json) {
				getDataFromJson(json);
			}
		});
		ha.execute(params);
	}

	/**
	 * Takes the new count, and the rows of a list page when the answer holds them. The first page
	 * of a query replaces the rows held.
	 */
	synchronized boolean getDataFromJson(String json) {
		try {
			MTJsonObject jsonObject = new MTJsonObject(json);
			// A missing error field counts as an error, and a failed answer leaves every field
			// unchanged.
			if (jsonObject.getBooleanDefault("error", true))
				return false;

			// Without new_count, the old count stays.
			newCount = jsonObject.getIntDefault("new_count", newCount);

			MTJsonArray items = jsonObject.getJSONArray("notifications");
			// The new-count answer carries no list, so parsing stops here without touching the ids
			// or the paging state.
			if (items == null)
				return true;

			DataManager dataMgr = Public.getDataMgr(context);
			// Only the first page of a query wipes the held ids and the saved rows, so later pages
			// append.
			if (queryStatus.isNewQuery()) {
				notificationIds.clear();
				dataMgr.clearNotifications();
			}
			for (int i = 0; i < items.length(); i++) {
				Notification notification = new Notification();
				notification.getDataFromJSONObject(items.getJSONObject(i));
				// A row is listed only once it has been saved, and an id already listed is not
				// added twice.
				if (dataMgr.saveNotification(notification) && !notificationIds.contains(notification._id))
					notificationIds.add(notification._id);
			}

			// A short page ends the list: with a page size of 20, a page of 12 rows marks the end,
			// while a full 20 leaves more to ask for.
			if (items.length() < queryStatus.getPageSize())
				queryStatus.setQueryEnd(true);
			// At the end, or with no rows, the cursor is cleared; otherwise it is the last listed
			// id, which the next request passes as max_id.
			if (queryStatus.isQueryEnd() || notificationIds.isEmpty())
				queryStatus.setLastItemId("");
			else
				queryStatus.setLastItemId(notificationIds.get(notificationIds.size() - 1));
			// From here on the query no longer counts as new.
			queryStatus.setQueryState(false);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public synchronized ListMap getAdapterData() {
		ListMap adapter = new ListMap();
		for (String id : notificationIds) {
			Notification notification = Public.getDataMgr(context).loadNotification(id);
			// Ids whose row can no longer be loaded are skipped, so the adapter may hold fewer
			// rows than there are ids.
			if (notification == null)
				continue;

			Map<String, Object> map = new HashMap<String, Object>();
			map.put(NotificationListAdapter._TAG_NOTIFY_ID, notification._id);
			map.put(NotificationListAdapter._TAG_TITLE, getTitle(notification));

			String time = notification._createdTime == null ? "" : notification._createdTime;
			// A time with a 'T' and a trailing 'Z' is read in ISO form. Any other time, including
			// a missing one, is read in the space-separated form. Both are turned into local time
			// before the age is worked out.
			if (time.contains("T") && time.endsWith("Z"))
				time = Times.utcTimeToLocal(time, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
			else
				time = Times.utcTimeToLocal(time, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			map.put(NotificationListAdapter._TAG_NOTIFY_TIME, Times.calcTimeTillNow(context, time));

			map.put(NotificationListAdapter._TAG_SOURCE_POST_ID, notification._sourcePost._id);
			map.put(NotificationListAdapter._TAG_SOURCE_POST_CONTENT, notification._sourcePost._content);
			map.put(NotificationListAdapter._TAG_SOURCE_POST_TYPE, notification._sourcePostType);
			map.put(NotificationListAdapter._TAG_SOURCE_POST_REPLY_ID, notification._sourcePost._replyId);
			adapter.add(map);
		}
		return adapter;
	}

	/**
	 * Types "reply", "sub_reply", "follow" and "helpful" have a sentence; any other shows the
	 * actor's name.
	 */
	private String getTitle(Notification notification) {
		// A null actor name becomes "", so the formatted sentence never shows "null".
		String name = notification._actor._name == null ? "" : notification._actor._name;
		if ("reply".equals(notification._type))
			return context.getString(R.string.notification_title_reply, name);
		else if ("sub_reply".equals(notification._type))
			return context.getString(R.string.notification_title_sub_reply, name);
		else if ("follow".equals(notification._type))
			return context.getString(R.string.notification_title_follow, name);
		else if ("helpful".equals(notification._type))
			return context.getString(R.string.notification_title_helpful, name);
		return name;
	}
}
