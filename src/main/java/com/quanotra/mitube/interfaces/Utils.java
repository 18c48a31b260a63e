package com.quanotra.mitube.interfaces;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Patterns;

import com.quanotra.mitube.R;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class Utils {
	private static final int[] LEVEL_BADGES = { R.drawable.level_badge_1, R.drawable.level_badge_2,
			R.drawable.level_badge_3, R.drawable.level_badge_4, R.drawable.level_badge_5 };

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isNetWorkAvailable() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String getFileSizeAsString(long size) {
		if (size < 1024)
			return size + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int i = 0;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[i]);
	}

	/**
	 * The badge of a level "1".."5"; lower or unreadable levels get the first, higher the last.
	 */
	public static int getUserLevelImageId(String level) {
		int n = 1;
		try {
			n = Integer.parseInt(level.trim());
		} catch (Exception e) {
		}
		return LEVEL_BADGES[Math.max(1, Math.min(n, LEVEL_BADGES.length)) - 1];
	}

	/**
	 * True while the Wi-Fi is joined to a MiVue camera, which gives no internet.
	 */
	public static boolean isConnectedToMivueDevice(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wm == null) ? null : wm.getConnectionInfo();
		return info != null && info.getSSID() != null && info.getSSID().contains("MiVue");
	}

	/**
	 * The string at key, or "" when it is missing or null.
	 */
	public static String getJasonItems(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	/**
	 * The int at key, or 0 when it is missing, null or not a number.
	 */
	public static int getJasonIntItem(JSONObject json, String key) {
		return json.isNull(key) ? 0 : json.optInt(key, 0);
	}
}
