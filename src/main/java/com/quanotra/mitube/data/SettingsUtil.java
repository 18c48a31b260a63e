/*
 * Reads and writes app settings in the default SharedPreferences of the given Context through
 * static getter/setter pairs, each pair sharing one key. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after
 * sees the new value. A missing key falls back to a constant, to an entry of a string-array
 * resource, or to null for the storage path.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.mitube.R;

public final class SettingsUtil {
    // Declare setting keys and default values
    private static final String SETTING_PUBLIC_VIDEO = "youtube.publicvideo";
    private static final String SETTING_AUTOSHARE_FACEBOOK = "facebook.autoshare";
    private static final boolean SETTING_AUTOSHARE_FACEBOOK_DEFAULT = false;
    private static final String SETTING_YOUTUBE_ACCOUNT_DEFAULT = "";
    public static final String SETTING_STORAGE_PATH = "storage.path";
    public static final String SETTING_HELP_WHEN = "sound.helpwhen";

    /**
     * Set by the constructor; the static methods take their own Context instead.
     */
    private final Context mContext;

    public SettingsUtil(Context context) {
        mContext = context;
    }

    // get shared preference
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // set youtube account
    public static void setYouTobeAccount(Context context, String account) {
        SharedPreferences settings = getSharedPreferences(context);
        // The account is stored under a literal key, not one of the constants above, and
        // getYouTobeAccount reads the same key.
        settings.edit()
                .putString("GOOGLE_ACCOUNT_KEY", account)
                .apply();
    }

    // get youtube account
    public static String getYouTobeAccount(Context context) {
        return getSharedPreferences(context).getString(
                "GOOGLE_ACCOUNT_KEY",
                SETTING_YOUTUBE_ACCOUNT_DEFAULT);
    }

    // set youtube public video
    public static void setYouTobePublicVideo(Context context, String privacy) {
        SharedPreferences settings = getSharedPreferences(context);
        settings.edit()
                .putString(SETTING_PUBLIC_VIDEO, privacy)
                .apply();
    }

    // get youtube public video
    public static String getYouTobePublicVideo(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // When the key is missing, the default is the second entry of video_privacy_arrays, read
        // on each call; the array must have at least two entries or ArrayIndexOutOfBoundsException
        // is thrown.
        return settings.getString(
                SETTING_PUBLIC_VIDEO,
                context.getResources().getStringArray(R.array.video_privacy_arrays)[1]);
    }

    // set facebook is auto share
    public static void setAutoShareFacebook(Context context, boolean autoshare) {
        SharedPreferences settings = getSharedPreferences(context);
        settings.edit()
                .putBoolean(SETTING_AUTOSHARE_FACEBOOK, autoshare)
                .apply();
    }

    // get facebook is auto share
    // default: false
    public static boolean getAutoShareFacebook(Context context) {
        // Stays false until setAutoShareFacebook has stored a value.
        return getSharedPreferences(context).getBoolean(
                SETTING_AUTOSHARE_FACEBOOK,
                SETTING_AUTOSHARE_FACEBOOK_DEFAULT);
    }

    // set help-when setting
    public static void setHelpWhen(Context context, String account) {
        SharedPreferences settings = getSharedPreferences(context);
        settings.edit()
                .putString(SETTING_HELP_WHEN, account)
                .apply();
    }

    // get help-when setting
    public static String getHelpWhen(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // When the key is missing, the default is the first entry of help_when_arrays.
        return settings.getString(
                SETTING_HELP_WHEN, context.getResources().getStringArray(R.array.help_when_arrays)[0]);
    }

    // set storage path
    public static void setStoragePath(Context context, String storagePath) {
        SharedPreferences settings = getSharedPreferences(context);
        settings.edit()
                .putString(SETTING_STORAGE_PATH, storagePath)
                .apply();
    }

    // get storage path
    public static String getStoragePath(Context context) {
        // Returns null when no path has been stored, so callers must handle null.
        return getSharedPreferences(context).getString(SETTING_STORAGE_PATH,
                /** if no the key, return default value */
                null);
    }
}
