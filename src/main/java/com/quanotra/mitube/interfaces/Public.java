package com.quanotra.mitube.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quanotra.mitube.Manifest;
import com.quanotra.mitube.R;
import com.quanotra.mitube.data.AppDataNotification;
import com.quanotra.mitube.data.AppDataShares;
import com.quanotra.mitube.data.AppDataWants;
import com.quanotra.mitube.data.DataManager;
import com.quanotra.mitube.data.MediaDataUtil;
import com.quanotra.mitube.data.Replies;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.objects.MediaInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers. The managers live in MyParameters, the Application class, which creates them
 * lazily.
 */
public class Public {
	private static final String LOG_TAG = "MiTube";
	private static final int REQUEST_LOCATION_SETTINGS = 1300;
	private static final Pattern YOUTUBE_ID = Pattern.compile(
			"(?:youtu\\.be/|youtube\\.com/(?:embed/|v/|watch\\?(?:.*&)?v=))([A-Za-z0-9_-]{11})");

	private static MyParameters app(Context context) {
		return (MyParameters) context.getApplicationContext();
	}

	public static DataManager getDataMgr(Context context) {
		return app(context).getDataMgr(context);
	}

	public static void setDataMgr(Context context, DataManager dm) {
		app(context).setDataMgr(dm);
	}

	public static Account getAccount(Context context) {
		return app(context).getAccount(context);
	}

	public static void setAccount(Context context, Account account) {
		app(context).setAccount(account);
	}

	public static AppDataWants getWantsMgr(Context context) {
		return app(context).getWantsMgr(context);
	}

	public static void setWantsMgr(Context context, AppDataWants wm) {
		app(context).setWantsMgr(wm);
	}

	public static AppDataShares getSharesMgr(Context context) {
		return app(context).getSharesMgr(context);
	}

	public static Replies getReplies(Context context) {
		return app(context).getReplies(context);
	}

	public static void setReplies(Context context, Replies replies) {
		app(context).setReplies(replies);
	}

	public static AppDataNotification getNotificationMgr(Context context) {
		return app(context).getNotificationMgr(context);
	}

	public static MyLocationManagement getMyLocMgr(Context context) {
		return app(context).getMyLocationMgr(context);
	}

	public static void setMyLocMgr(Context context, MyLocationManagement mlm) {
		app(context).setMyLocationMgr(mlm);
	}

	public static void ToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void LogI(String msg) {
		Log.i(LOG_TAG, String.valueOf(msg));
	}

	public static void LogE(String msg) {
		Log.e(LOG_TAG, String.valueOf(msg));
	}

	public static void broadcastOnlyAction(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	public static void broadcastWithExtra(Context context, String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}

	/**
	 * Registers a receiver for this app's own broadcasts. From API 33 it is not exported; below
	 * that only senders holding the app's own signature permission reach it.
	 */
	public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return context.registerReceiver(receiver, filter, Manifest.permission.APP_BROADCAST, null);
	}

	public static void popupSingleChoiceDialog(Context context, String title, String[] items, int checkedItem, OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(items, checkedItem, listener)
				.show();
	}

	/**
	 * The row a list shows while its next page loads.
	 */
	public static View getLoadingView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(R.string.loading);
		layout.addView(text);
		return layout;
	}

	/**
	 * The folder for photos taken, cropped and compressed before upload.
	 */
	public static void initCacheFolder() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/mivue_cache/");
		if (!dir.isDirectory())
			dir.mkdirs();
	}

	public static boolean isFileExist(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/**
	 * Returns null for a video that cannot be resolved to a file; a photo that cannot gets an
	 * empty MediaInfo, which its callers report as an invalid file.
	 */
	public static MediaInfo getMediaInfo(Context context, Uri uri, boolean isVideo) {
		MediaInfo info = (uri == null) ? null : MediaDataUtil.getMediaInfo(context, uri);
		if (info == null && !isVideo)
			info = new MediaInfo();
		return info;
	}

	public static String calcFileSize(int size) {
		return Utils.getFileSizeAsString(size);
	}

	/**
	 * A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String calcFileDuration(int duration) {
		int seconds = duration / 1000;
		int h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
		if (h > 0)
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%d:%02d", m, s);
	}

	/**
	 * The video id of a YouTube watch, embed or short link, or "" when there is none.
	 */
	public static String getYoutubeID(String url) {
		if (url == null)
			return "";
		Matcher m = YOUTUBE_ID.matcher(url);
		return m.find() ? m.group(1) : "";
	}

	public static boolean playServiceIsAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * With the app's location setting on and no system location provider enabled, offers to open
	 * the system location settings.
	 */
	public static void confirmGpsService(final Activity activity) {
		if (getDataMgr(activity).loadGPSServiceSetting(0) != 1)
			return;
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return;
		new AlertDialog.Builder(activity)
				.setTitle(null)
				.setMessage(activity.getString(R.string.failed_get_data_for_no_position))
				.setPositiveButton(activity.getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadSysLocSetting(activity);
					}
				})
				.setNegativeButton(activity.getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Opens the system location settings; the caller's onActivityResult gets request 1300.
	 */
	public static void loadSysLocSetting(Activity activity) {
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
	}

	/**
	 * After the system location settings changed, moves the listener to the best provider, while
	 * the app's location setting is on.
	 */
	public static void requestRefreshLocationService(Context context) {
		MyLocationManagement mlm = getMyLocMgr(context);
		if (mlm != null && getDataMgr(context).loadGPSServiceSetting(0) == 1)
			mlm.updateMyLocListener();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Appends the language tag that the requests send as Accept-Language, e.g. "zh-tw".
	 */
	public static String getLocalURL(Context context, String url) {
		Locale locale = context.getResources().getConfiguration().locale;
		String tag = locale.getLanguage().toLowerCase(Locale.US);
		if (!locale.getCountry().isEmpty())
			tag += "-" + locale.getCountry().toLowerCase(Locale.US);
		return url + (tag.isEmpty() ? "en" : tag);
	}

	/**
	 * The lower-case hex MD5 digest of the UTF-8 text.
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
