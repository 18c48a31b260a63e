/*
 * Stores the app's settings and cached content in a local SQLite database. Settings are rows in
 * t_settings, one per numeric key. A setting holds either an int or a string value, and each write
 * first checks whether the key's row exists, then updates or inserts. Wants and shares share one
 * t_activity table and are told apart by a tag. Saving one writes its main row, then its actor,
 * attachment, address and replies into their own tables by id; loading reads the row and fetches
 * each of those back by the stored ids. Ordered id lists and notifications have their own tables.
 * Most errors are caught and printed, then returned as false, null or a default.
 */
package com.quanotra.mitube.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.objects.ActivityElement;
import com.quanotra.mitube.objects.Actor;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.MTLocation;
import com.quanotra.mitube.objects.Notification;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.objects.ShareType;
import com.quanotra.mitube.objects.Want;

import java.util.ArrayList;

/**
 * Built through newData. Methods ask the helper for the database on each call instead of keeping
 * one open. The activity, list and notification methods are synchronized on this instance; the
 * settings accessors are not.
 */
public class DataManager extends SQLiteOpenHelper {
	 // values of table t_settings.

	/* SQLite doesn't support binary or boolean type,
	 * so using integer value (0 or 1) instead.
	 */
	
	private static final String _FILL_EMPTY_KEY = "-1"; // replyid key used for an element's own address
	
	/**
	 * A tag separates wants from shares in t_activity and t_address, so the same _id can be stored
	 * once under each tag.
	 */
	private static final int ACTIVITY_TAG_UNKNOWN = 0;
	private static final int ACTIVITY_TAG_WANT = 1;
	private static final int ACTIVITY_TAG_SHARE = 2;

	/**
	 * Keys for rows in t_settings. A key is matched against f_param, and the accessor pair used
	 * with it decides whether its value lives in f_str_value or f_int_value.
	 */
	private static final int _PARAM_ACCOUNT_TYPE = 20000;
	private static final int _PARAM_ACCOUNT_EMAIL = 20110;
	
	private static final int _PARAM_ACCOUNT_USER_NAME = 20200;
	private static final int _PARAM_ACCOUNT_USER_PHOTO = 20300;
	
	private static final int _PARAM_ACCOUNT_SEC_CODE = 20400;
	
	/**
	 * resetCacheData deletes these two settings using the literal values 10400 and 10500. Changing
	 * either constant would leave that reset pointing at the old key.
	 */
	private static final int _PARAM_LATEST_WANT_RANGE = 10400;
	private static final int _PARAM_LATEST_SHARE_RANGE = 10500;
	private static final int _PARAM_GRANT_GPS_SERVICE = 10000;
	private static final int _PARAM_IS_FIRST_LOGIN = 10600;
	private static final int _PARAM_IS_FIRST_LAUNCH = 10700;

	private static final int _PARAM_USE_EXTERNAL_SD_CACHE = 10100;
	private static final int _PARAM_SAVE_CACHE_AFTER_APP_QUIT = 10200;
	
	private static final int _PARAM_NOTIFICATION_ALERT = 10300;

	private static final int _PARAM_ACCOUNT_USER_ID = 20100;

	private static final int _PARAM_LAST_LOCATION_LAT = 20500;
	private static final int _PARAM_LAST_LOCATION_LON = 20600;

	/**
	 * The settings helpers reassign this field on each call. Most other methods declare a local of
	 * the same name that shadows it.
	 */
	private SQLiteDatabase sdb;

	/**
	 * Normally reached through newData, which supplies the file name and schema version.
	 */
	public DataManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlGen = "";

		// f_param has no unique constraint. One row per key holds only because setIntValue and
		// setStringValue call isParamExist before inserting.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_settings (_id integer primary key autoincrement, f_param integer, f_str_value nvarchar(8192), f_int_value integer)";
		db.execSQL(sqlGen);

		sqlGen = "CREATE TABLE IF NOT EXISTS t_attachment (" +
				"_id nvarchar(20) COLLATE NOCASE primary key, " +
				"media nvarchar(10) COLLATE NOCASE, " +
				"mtype nvarchar(10) COLLATE NOCASE, " +
				"thumbnail nvarchar(100) COLLATE NOCASE, " +
				"url nvarchar(100) COLLATE NOCASE, " +
				"recorded_time nvarchar(20), " +
				"total_views integer" +
				")";		
		db.execSQL(sqlGen);

		// A reply is keyed by element id, reply id and position. saveReplies deletes and rewrites
		// every row for an element, so replyindex always follows the saved list order.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_replies (wantid nvarchar(20) COLLATE NOCASE, replyid nvarchar(20) COLLATE NOCASE, replyindex integer, actorid nvarchar(20) COLLATE NOCASE, attachmentid nvarchar(20) COLLATE NOCASE, primary key (wantid, replyid, replyindex))";
		db.execSQL(sqlGen);

		// replyid is part of the key so that several addresses can hang off one element. The
		// element's own address uses _FILL_EMPTY_KEY as its replyid.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_address ("
				+ "_id nvarchar(20) COLLATE NOCASE, tag integer, replyid nvarchar(20) COLLATE NOCASE, mapurl nvarchar(100), longitude nvarchar(30), latitude nvarchar(30), radius nvarchar(30), address nvarchar(100), city nvarchar(20), country nvarchar(20), primary key (_id, tag, replyid)"
				+ ")";
		db.execSQL(sqlGen);

		sqlGen = "CREATE TABLE IF NOT EXISTS t_actor " +
				"(_id nvarchar(20) primary key COLLATE NOCASE, name nvarchar(30), photo nvarchar(200), level nvarchar(20))";
		db.execSQL(sqlGen);
		
		// The status columns hold 0 or 1, because booleans bound through execSQL are stored that
		// way. The key (_id, tag) lets a want and a share use the same id.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_activity (" +
				"_id nvarchar(20) COLLATE NOCASE, tag integer, actorid nvarchar(20) COLLATE NOCASE, attachmentid nvarchar(20) COLLATE NOCASE, createdtime nvarchar(20), content nvarchar(500), statusreporting TINYINT, want_type nvarchar(20), occurredtime nvarchar(20), due_time integer, " +
				"followurl nvarchar(100), replycount integer, editcount integer, followcount integer, statusfollowing TINYINT, statusreplylater TINYINT, share_type integer, url nvarchar(100), primary key (_id, tag)" +
				")";
		db.execSQL(sqlGen);
		
		// Holds ordered id lists, one per tag value, with item_index as the position. The (tag,
		// _id) key allows each id only once per list.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_activity_list ("
				+ "tag integer, _id nvarchar(20) COLLATE NOCASE, item_index integer, primary key (tag, _id)"
				+ ")";
		db.execSQL(sqlGen);
		
		// Actor and source-post details are flattened into columns of this one table, so a
		// notification is read back from its row alone.
		sqlGen = "CREATE TABLE IF NOT EXISTS t_notification_list (" +
				"_id nvarchar(20) primary key COLLATE NOCASE, created_time nvarchar(20), noti_type nvarchar(20), actor_id nvarchar(20) COLLATE NOCASE, actor_name nvarchar(30), sourcepost_type nvarchar(20), " +
				"sourcepost_id nvarchar(20) COLLATE NOCASE, sourcepost_content nvarchar(500), sourcepost_issubreply TINYINT, sourcepost_replyid nvarchar(20) COLLATE NOCASE, sourcepost_subreplyid nvarchar(20) COLLATE NOCASE, " +
				"sourcepost_actor_id nvarchar(20) COLLATE NOCASE, sourcepost_actor_name nvarchar(30)" +
				")";
		db.execSQL(sqlGen);
	}

	// On a db version change all tables are dropped and created again.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delete removed tables that is obsoleted
		db.execSQL("DROP TABLE IF EXISTS t_want_list");
		db.execSQL("DROP TABLE IF EXISTS t_share_list");
		
		db.execSQL("DROP TABLE IF EXISTS t_want");
		db.execSQL("DROP TABLE IF EXISTS t_share");
		
		db.execSQL("DROP TABLE IF EXISTS t_want_reply_attachments");

		// t_settings is dropped along with the cache tables. Any schema version change therefore
		// also erases the stored account, security code and preferences.
		db.execSQL("DROP TABLE IF EXISTS t_settings");
		db.execSQL("DROP TABLE IF EXISTS t_attachment");
		db.execSQL("DROP TABLE IF EXISTS t_address");
		db.execSQL("DROP TABLE IF EXISTS t_actor");
		db.execSQL("DROP TABLE IF EXISTS t_activity");
		db.execSQL("DROP TABLE IF EXISTS t_activity_list");
		db.execSQL("DROP TABLE IF EXISTS t_replies");
		db.execSQL("DROP TABLE IF EXISTS t_notification_list");
		
		// onCreate rebuilds only the current tables; the older tables dropped above are not
		// recreated.
		onCreate(db);
	}

	/**
	 * Changing version 29 makes existing installs run onUpgrade on next open, which wipes every
	 * table including settings.
	 */
	public static DataManager newData(Context context) {
		return new DataManager(context, "com.quanotra.mitube.dat", null,
				29);
	}

	/**
	 * Reads the column from the cursor's current row, so the caller must have moved the cursor
	 * first. A null cursor or a missing column gives "". An existing column holding SQL NULL comes
	 * back as whatever Cursor.getString returns.
	 */
	private String getCursorString(Cursor cursor, String field) {
		String str = "";

		if (cursor == null)
			return str;

		int index = cursor.getColumnIndex(field);
		if (index < 0)
			return str;

		str = cursor.getString(index);
		return str;
	}
	
	/**
	 * defIntValue is used only when the cursor is null or has no such column. Otherwise the
	 * cursor's own int for the current row is returned.
	 */
	private int getCursorInt(Cursor cursor, String field, int defIntValue) {
		int result = defIntValue;

		if (cursor == null)
			return result;

		int index = cursor.getColumnIndex(field);
		if (index < 0)
			return result;

		result = cursor.getInt(index);
		return result;
	}
	
	/**
	 * True when at least one row has this key. A query error also yields false, which makes the
	 * calling setter insert a new row.
	 */
	private boolean isParamExist(int param) {
		boolean value = false;

		sdb = getReadableDatabase();
		String sql = "select _id from t_settings where f_param = " + param;
		Cursor cursor = null;

		try {
			cursor = sdb.rawQuery(sql, null);
			final int count = cursor.getCount();
			if (count > 0)
				value = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return value;
	}

	/**
	 * Returns the f_int_value of the first matching row. A missing row or a thrown query gives
	 * defIntValue; for example, loadAlertSetting(1) before any save returns 1.
	 */
	private int getIntValue(int param, int defIntValue) {
		int value = defIntValue;
		sdb = getReadableDatabase();

		String sql = "select f_param, f_int_value from t_settings where f_param = "
				+ param;
		Cursor cursor = null;

		try {
			cursor = sdb.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getInt(cursor.getColumnIndex("f_int_value"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			if (cursor != null)
				cursor.close();
		}

		return value;
	}

	/**
	 * An existing key is updated, and a new one is inserted with "" as its string column. Returns
	 * false only when the statement throws.
	 */
	private boolean setIntValue(int param, int value) {
		sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
			if (isParamExist(param)) {
				sql = "update t_settings set f_int_value = ? where f_param = ?";
				data = new Object[] { value, param };
			} else {
				sql = "insert into t_settings (f_param, f_str_value, f_int_value) values(?, ?, ?)";
				data = new Object[] { param, "", value };
			}

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Works like getIntValue on f_str_value. A row written by setStringValue with a null value
	 * returns null, not defValue, because only a missing row falls back.
	 */
	private String getStringValue(int param, String defValue) {
		String value = defValue;
		sdb = getReadableDatabase();

		String sql = "select f_param, f_str_value from t_settings where f_param = "
				+ param;
		Cursor cursor = null;

		try {
			cursor = sdb.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(cursor.getColumnIndex("f_str_value"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return value;
	}

	/**
	 * A new row gets 0 in f_int_value. An update changes only f_str_value, so a key written
	 * through both setters keeps both columns, each from its own last write.
	 */
	private boolean setStringValue(int param, String value) {
		sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
			if (isParamExist(param)) {
				sql = "update t_settings set f_str_value = ? where f_param = ?";
				data = new Object[] { value, param };
			} else {
				sql = "insert into t_settings (f_param, f_str_value, f_int_value) values(?, ?, ?)";
				data = new Object[] { param, value, 0 };
			}

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * All five writes run even if an earlier one fails. The result is true only when every write
	 * succeeded; a false can leave the account partly updated.
	 */
	public boolean saveAccountInfo(Account.AccountInfo accountInfo) {
		boolean result1 = setIntValue(_PARAM_ACCOUNT_TYPE, accountInfo.accountType);
		boolean result2 = setStringValue(_PARAM_ACCOUNT_USER_ID, accountInfo._id);
		boolean result3 = setStringValue(_PARAM_ACCOUNT_EMAIL, accountInfo._email);
		boolean result4 = setStringValue(_PARAM_ACCOUNT_USER_NAME, accountInfo.userName);
		boolean result5 = setStringValue(_PARAM_ACCOUNT_USER_PHOTO, accountInfo.userPhoto);

		return result1 && result2 && result3 && result4 && result5;
	}

	public boolean saveUserSecCode(String code) {
		return setStringValue(_PARAM_ACCOUNT_SEC_CODE, code);
	}

	/**
	 * A key with no row loads as 0 for the type and "" for each string, so an account that was
	 * never saved comes back with empty fields rather than null.
	 */
	public Account.AccountInfo loadAccountInfo() {
		Account.AccountInfo accountInfo = new Account.AccountInfo();
		accountInfo.accountType = getIntValue(_PARAM_ACCOUNT_TYPE, 0);
		accountInfo._id = getStringValue(_PARAM_ACCOUNT_USER_ID, "");
		accountInfo._email = getStringValue(_PARAM_ACCOUNT_EMAIL, "");
		accountInfo.userName = getStringValue(_PARAM_ACCOUNT_USER_NAME, "");
		accountInfo.userPhoto = getStringValue(_PARAM_ACCOUNT_USER_PHOTO, "");

		return accountInfo;
	}

	public String loadUserSecCode() {
		return getStringValue(_PARAM_ACCOUNT_SEC_CODE, "");
	}
	
	/**
	 * Coordinates are kept as strings in f_str_value; a missing value returns the caller's
	 * defValue unchanged.
	 */
	public String loadLastKnownLat(String defValue) {
		return getStringValue(_PARAM_LAST_LOCATION_LAT, defValue);
	}	
	
	public String loadLastKnownLong(String defValue) {
		return getStringValue(_PARAM_LAST_LOCATION_LON, defValue);
	}	

	public boolean saveLastKnownLat(String lat) {
		return setStringValue(_PARAM_LAST_LOCATION_LAT, lat);
	}	
	
	public boolean saveLastKnownLong(String lng) {
		return setStringValue(_PARAM_LAST_LOCATION_LON, lng);
	}	

	
	public int loadGPSServiceSetting(int defIntValue) {
		return getIntValue(_PARAM_GRANT_GPS_SERVICE, defIntValue);
	}

	/**
	 * Saving 0 first stores 20 as the want range and 120 as the share range. Those two results are
	 * ignored, so the return value reflects only the flag write.
	 */
	public boolean saveGPSServiceSetting(int value) {
		if (value == 0) {
			// reset latest range for "want" and "share"
			saveLatestWantRange(20);
			saveLatestShareRange(120);
		}
		
		return setIntValue(_PARAM_GRANT_GPS_SERVICE, value);
	}

	public int loadIsFirstLogin(int defIntValue) {
		return getIntValue(_PARAM_IS_FIRST_LOGIN, defIntValue);
	}

	public boolean saveIsFirstLogin(int value) {
		return setIntValue(_PARAM_IS_FIRST_LOGIN, value);
	}

	/**
	 * Reads and clears the flag. With no row the default is 1, and a read of 1 writes 0 back. The
	 * first call returns 1 and every later call returns 0, so calling it merely to inspect the
	 * flag consumes it.
	 */
	public int loadIsFirstLaunch() {
		int value = getIntValue(_PARAM_IS_FIRST_LAUNCH, 1);
		if (value == 1)
			setIntValue(_PARAM_IS_FIRST_LAUNCH, 0);
		
		return value;
	}
	
	public int loadAlertSetting(int defValue) {
		return getIntValue(_PARAM_NOTIFICATION_ALERT, defValue);
	}	

	public boolean saveAlertSetting(int value) {
		return setIntValue(_PARAM_NOTIFICATION_ALERT, value);
	}	

	public int loadLatestWantRange(int defValue) {
		return getIntValue(_PARAM_LATEST_WANT_RANGE, defValue);
	}
	
	public boolean saveLatestWantRange(int value) {
		return setIntValue(_PARAM_LATEST_WANT_RANGE, value);
	}
	
	/**
	 * Only 120 or 121 are accepted from storage. Any other stored value, such as 20, is replaced
	 * by defValue.
	 */
	public int loadLatestShareRange(int defValue) {
		int ret = getIntValue(_PARAM_LATEST_SHARE_RANGE, defValue);
		if (ret != 120 && ret != 121)
			ret = defValue;
		
		return ret;
	}
	
	public boolean saveLatestShareRange(int value) {
		return setIntValue(_PARAM_LATEST_SHARE_RANGE, value);
	}

	/**
	 * The boolean default is mapped to 1 or 0 for the lookup, and only a stored 1 reads as true. A
	 * stored 2, for example, returns false.
	 */
	public boolean loadUseExternalSdCache(boolean defValue) {
		int defIntValue = 0;
		if (defValue)
			defIntValue = 1;

		defIntValue = getIntValue(_PARAM_USE_EXTERNAL_SD_CACHE, defIntValue);

		return defIntValue == 1 ? true : false;
	}
	
	public boolean saveUseExternalSdCache(boolean value) {
		int val = value ? 1 : 0;
		return setIntValue(_PARAM_USE_EXTERNAL_SD_CACHE, val);
	}
	
	/**
	 * Reads the _PARAM_SAVE_CACHE_AFTER_APP_QUIT key and stores it as 1 or 0, in the same way as
	 * the SD cache flag.
	 */
	public boolean loadClearCacheAfterAppQuit(boolean defValue) {
		int defIntValue = 0;
		if (defValue)
			defIntValue = 1;

		defIntValue = getIntValue(_PARAM_SAVE_CACHE_AFTER_APP_QUIT, defIntValue);

		return defIntValue == 1 ? true : false;
	}
	
	public boolean saveClearCacheAfterAppQuit(boolean value) {
		int val = value ? 1 : 0;
		return setIntValue(_PARAM_SAVE_CACHE_AFTER_APP_QUIT, val);
	}

	/**
	 * Returns null for an empty id, a missing row or a query error. saveAttachment and
	 * updateTotalViews treat that null as "no such attachment".
	 */
	private Attachment loadAttachment(String attachmentId) {

		if (attachmentId == null || attachmentId.equals(""))
			return null;

		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from t_attachment where _id = ?";
		Cursor cursor = null;
		Attachment attachment = null;

		try {
			cursor = sdb.rawQuery(sql, new String[] { attachmentId });
			if (cursor != null && cursor.getCount() > 0) {
				// The object is built before the row is read, and every column below then
				// overwrites its fields.
				attachment = new Attachment("photo");
				cursor.moveToFirst();

				attachment._id = getCursorString(cursor, "_id");
				attachment._media = getCursorString(cursor, "media");
				attachment._mType = getCursorString(cursor, "mtype");
				attachment._wholeUrl = getCursorString(cursor, "url");
				attachment._thumbUrl = getCursorString(cursor, "thumbnail");
				attachment._recordedTime = getCursorString(cursor, "recorded_time");
				attachment._totalViews = getCursorInt(cursor, "total_views", 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			attachment = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return attachment;
	}

	/**
	 * An attachment without an id is skipped and reported as success, so placeholder attachments
	 * made during loading pass through harmlessly. Whether it updates or inserts depends on
	 * loadAttachment finding the id.
	 */
	private boolean saveAttachment(Attachment attachment) {

		if (attachment == null || attachment._id == null || attachment._id.equals(""))
			return true;

		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;
		boolean result = true;

		try {
			if (loadAttachment(attachment._id) != null) {
				sql = "update t_attachment set media= ?, mtype= ?, url= ?, thumbnail= ?, recorded_time= ?, total_views= ? where _id = ?";
					data = new Object[] {
					attachment._media,
					attachment._mType,
					attachment._wholeUrl,
					attachment._thumbUrl,
					attachment._recordedTime,
					attachment._totalViews,
					attachment._id
				};
			} else {
				sql = "insert into t_attachment (_id, media, mtype, url, thumbnail, recorded_time, total_views) values(?,?,?,?,?,?,?)";
				data = new Object[] {
					attachment._id,
					attachment._media,
					attachment._mType,
					attachment._wholeUrl,
					attachment._thumbUrl,
					attachment._recordedTime,
					attachment._totalViews,
				};
			}

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}
	
	/**
	 * Writes only to an attachment row that already exists. An empty id or an unknown attachment
	 * returns true without writing, so true does not prove that a row changed.
	 */
	public boolean updateTotalViews(String attachmentId, int views) {

		if (attachmentId == null || attachmentId.equals(""))
			return true;

		boolean result = true;

		if (loadAttachment(attachmentId) == null)
			return true;
		
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
				sql = "update t_attachment set total_views = ? where _id = ?";
				data = new Object[] {
					views,
					attachmentId
				};

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}
	
	/**
	 * Returns null for an empty id, a missing row or a query error; saveActor uses that null to
	 * choose insert over update.
	 */
	private Actor loadActor(String actorId) {
		if (actorId == null || actorId.equals(""))
			return null;

		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from t_actor where _id = ?";
		Cursor cursor = null;
		Actor actor = null;

		try {
			cursor = sdb.rawQuery(sql, new String[] { actorId });
			if (cursor.getCount() > 0) {
				actor = new Actor();
				cursor.moveToFirst();

				actor._id = getCursorString(cursor, "_id");
				actor._name = getCursorString(cursor, "name");
				actor._level = getCursorString(cursor, "level");
				actor._photo = getCursorString(cursor, "photo");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			actor = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return actor;
	}

	/**
	 * Null name, photo or level fields are set to "0" on the object passed in, so the caller's
	 * Actor is changed by this call.
	 */
	private boolean saveActor(Actor actor) {
		if (actor == null || actor._id == null || actor._id.equals(""))
			return true;

		// insert "0" into db if there is a null
		if (actor._level == null)
			actor._level = "0";
		if (actor._name == null)
			actor._name = "0";
		if (actor._photo == null)
			actor._photo = "0";

		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;
		boolean result = true;

		try {
			if (loadActor(actor._id) != null) {
				sql = "update t_actor set name = ?, photo = ?, level = ? where _id = ?";
				data = new Object[] {
					actor._name,
					actor._photo,
					actor._level,
					actor._id
				};
			} else {
				sql = "insert into t_actor (_id, name, photo, level) values(?,?,?,?)";
				data = new Object[] {
					actor._id,
					actor._name,
					actor._photo,
					actor._level
				};
			}

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Finds one address by element id, tag and replyid. Returns null when no row matches or the
	 * query throws.
	 */
	private MTLocation loadAddress(final int tag, final String wantId, final String replyId) {
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from t_address where _id = ? and tag = " + String.valueOf(tag) + " and replyid = ?";
		Cursor cursor = null;
		MTLocation address = null;

		try {
			cursor = sdb.rawQuery(sql, new String[] { wantId, replyId });
			if (cursor.getCount() > 0) {
				address = new MTLocation();
				cursor.moveToFirst();

				address._map = cursor.getString(cursor.getColumnIndex("mapurl"));
				address._address = cursor.getString(cursor
						.getColumnIndex("address"));
				address._radius = cursor.getString(cursor
						.getColumnIndex("radius"));
				address._longitude = cursor.getString(cursor
						.getColumnIndex("longitude"));
				address._latitude = cursor.getString(cursor
						.getColumnIndex("latitude"));
				address._city = cursor.getString(cursor
						.getColumnIndex("city"));
				address._country = cursor.getString(cursor
						.getColumnIndex("country"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return address;
	}

	/**
	 * address must be non-null, because its fields are read unconditionally; saveActivityElement
	 * checks this before calling.
	 */
	private boolean saveAddress(final int tag, final String wantId, final String replyId, MTLocation address) {
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
			if (loadAddress(tag, wantId, replyId) != null) {
				sql = "update t_address set mapurl = ?, address = ?, radius = ?, longitude = ?, latitude = ?, city = ?, country = ? where tag = ? and _id = ? and replyid = ?";
				data = new Object[] {
					address._map,
					address._address,
					address._radius,
					address._longitude,
					address._latitude,
					address._city,
					address._country,
					tag,
					wantId,
					replyId
				};
			} else {
				sql = "insert into t_address (mapurl, address, radius, longitude, latitude, city, country, tag, _id, replyid) values(?,?,?,?,?,?,?,?,?,?)";
				data = new Object[] {
					address._map,
					address._address,
					address._radius,
					address._longitude,
					address._latitude,
					address._city,
					address._country,
					tag,
					wantId,
					replyId
				};
			}

			sdb.execSQL(sql, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds replies in replyindex order. Each Reply gets its id, an Actor holding only the
	 * stored actor id, and the attachment loaded by id. A missing attachment is replaced by an
	 * empty "photo" one. An error returns an empty list, never null.
	 */
	private ArrayList<Reply> loadReplies(String wantId) {
		if (wantId == null || wantId.equals(""))
			return new ArrayList<Reply>();

		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from t_replies where wantid = ? order by replyindex asc";
		Cursor cursor = null;
		ArrayList<Reply> replyList = null;

		try {
			cursor = sdb.rawQuery(sql, new String[] { wantId });
			replyList = new ArrayList<Reply>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The cursor starts on the first row. isLast is checked before moveToNext so the
				// loop ends right after the final row has been added.
				while (true) {
					final Reply replyData = new Reply();
					replyData._id = getCursorString(cursor, "replyid");
					final Actor actor = new Actor();
					actor._id = getCursorString(cursor, "actorid");
					replyData._actor = actor;
					
					final String attachmentId = getCursorString(cursor, "attachmentid");
					Attachment attachment = loadAttachment(attachmentId);
					if (attachment == null)
						attachment = new Attachment("photo");// for reply's attachment, media are all photo.
					replyData._attachment = attachment;
					
					replyList.add(replyData);

					if (cursor.isLast())
						break;
					
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			replyList = new ArrayList<Reply>();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return replyList;
	}

	/**
	 * Deletes every reply row stored under this element id; returns false only when the delete
	 * throws.
	 */
	private boolean deleteReplies(String wantId) {
		SQLiteDatabase sdb = getWritableDatabase();
		boolean result = true;

		try {
			String sql = "delete from t_replies where wantid = ?";
			sdb.execSQL(sql, new Object[] { wantId });
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Replaces an element's replies. All its rows are deleted first, and if that fails nothing is
	 * written and false is returned. The caller's attachment objects get null string fields set to
	 * "" before they are saved.
	 */
	private boolean saveReplies(String wantId, ArrayList<Reply> replyArray) {
		boolean result = false;
		SQLiteDatabase sdb = getWritableDatabase();

		if (!deleteReplies(wantId))
			return result;

		try {
			for (int i = 0; i < replyArray.size(); i++) {
				final Reply reply = replyArray.get(i);
				final Attachment attachment = reply._attachment;
				
				// A reply with an empty attachment id is skipped but still uses up its index. If
				// position 1 of three has none, rows get indexes 0 and 2, and loadReplies still
				// keeps their order. An empty wantId skips every reply, so the call just clears
				// rows and returns true.
				if (attachment._id != null && !attachment._id.equals("") && wantId != null && !wantId.equals("")) {
					String sql = "";
					Object[] data = null;
					
					// sanity check
					if (attachment._media == null)
						attachment._media = "";
					
					if (attachment._mType == null)
						attachment._mType = "";
						
					if (attachment._thumbUrl == null)
						attachment._thumbUrl = "";
					
					if (attachment._wholeUrl == null)
						attachment._wholeUrl = "";

					if (attachment._recordedTime == null)
						attachment._recordedTime = "";
					
					// The attachment row is written before its reply row. A failure ends the loop,
					// leaving earlier replies saved and later ones missing, and the method returns
					// false.
					if (!saveAttachment(attachment))
						throw new Exception("Save attachment failed.");
					
					sql = "insert into t_replies (wantid, replyid, replyindex, actorid, attachmentid) values(?,?,?,?,?)";
					// i becomes the stored replyindex. reply._actor must be non-null here, or the
					// exception ends the loop.
					data = new Object[] {wantId, reply._id, i, reply._actor._id, attachment._id};
					sdb.execSQL(sql, data);
				}
			}
			result = true;
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Rebuilds an element from its t_activity row. It also loads the actor, the address under
	 * replyid "-1", the attachment (or an empty "photo" placeholder) and the replies, each from
	 * its own table. Returns null when the row is missing or any read throws.
	 */
	private synchronized ActivityElement loadActivityElement(final int tag, final String wantId) {	
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "";
		Cursor cursor = null;
		ActivityElement activity = null;

		try {
			sql = "select * from t_activity where _id = ? and tag = " + String.valueOf(tag);
			cursor = sdb.rawQuery(sql, new String[] { wantId });

			// Returning here still runs the finally block, so the cursor is closed.
			if (cursor.getCount() <= 0)
				return null;

			activity = new ActivityElement();
			cursor.moveToFirst();
			activity._id = cursor.getString(cursor.getColumnIndex("_id"));
			
			final String actorId = getCursorString(cursor, "actorid");
			// The actor comes from t_actor by id, so it is null when the id is empty or that actor
			// was never saved.
			activity._actor = loadActor(actorId); // get header-user's info
			activity._createdTime = cursor.getString(cursor.getColumnIndex("createdtime"));
			activity._content = cursor.getString(cursor.getColumnIndex("content"));
			activity._address = loadAddress(tag, wantId, _FILL_EMPTY_KEY); // use "want id" as key

			final String attachmentId = cursor.getString(cursor.getColumnIndex("attachmentid"));
			Attachment attachment = loadAttachment(attachmentId);
			if (attachment == null)
				attachment = new Attachment("photo"); // for want's attachment, media are all photo.
			activity._attachment = attachment;

			// saveActivityElement stores these flags as 1 or 0, and any value of 1 or more reads
			// as true.
			activity._statusToMe._following = cursor.getInt(cursor.getColumnIndex("statusfollowing")) >= 1;
			activity._statusToMe._replyLater = cursor.getInt(cursor.getColumnIndex("statusreplylater")) >= 1;
			activity._statusToMe._reporting = cursor.getInt(cursor.getColumnIndex("statusreporting")) >= 1;
			activity._replyCount = cursor.getInt(cursor.getColumnIndex("replycount"));
			activity._editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
			
			activity._want_type = cursor.getString(cursor.getColumnIndex("want_type"));
			activity._occurredTime = cursor.getString(cursor.getColumnIndex("occurredtime"));
			activity._due_time = cursor.getInt(cursor.getColumnIndex("due_time"));
			activity._followUrl = cursor.getString(cursor.getColumnIndex("followurl"));
			activity._followCount = cursor.getInt(cursor.getColumnIndex("followcount"));
			activity._replyArrayList = loadReplies(wantId);
			
			// getCursorInt falls back to 0 only when the column is absent, and the result is
			// wrapped in a new ShareType.
			final int tVal = getCursorInt(cursor, "share_type", 0);
			activity._share_type = new ShareType(tVal);
			
			activity._url = cursor.getString(cursor.getColumnIndex("url"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
			activity = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return activity;
	}

	/**
	 * Returns null when no want row with this id exists or loading failed; otherwise it converts
	 * the loaded element with getWant.
	 */
	public synchronized Want loadWant(String wantId) {
		ActivityElement act = loadActivityElement(ACTIVITY_TAG_WANT, wantId);
		return act == null ? null : act.getWant();
	}
	
	public synchronized Share loadShare(String shareId) {
		ActivityElement act = loadActivityElement(ACTIVITY_TAG_SHARE, shareId);
		return act == null ? null : act.getShare();
	}
	

	/**
	 * Matches on _id in t_activity without a tag. It returns true only when exactly one row
	 * changed, so an unknown id, or an id stored as both a want and a share, gives false.
	 */
	public synchronized boolean updateContent(String wantId, String content) {
		SQLiteDatabase sdb = getWritableDatabase();
		boolean result = true;
		
		try{
			ContentValues cv = new ContentValues();
			cv.put("content", content);
			int ret = sdb.update("t_activity", cv, "_id = ?", new String[] { wantId });
			if (ret != 1)
				result = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Upserts the t_activity row by tag and _id, then saves each non-null related object: actor,
	 * attachment, address under replyid "-1", and replies. The main row is written first, so false
	 * can mean the row was saved but a related save failed. _statusToMe and _share_type must be
	 * non-null, or the exception makes the result false.
	 */
	public synchronized boolean saveActivityElement(final int tag, final ActivityElement activity) {	
		boolean result = true;
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
			if (loadActivityElement(tag, activity._id) != null) {
				sql = "update t_activity set want_type = ?, createdtime = ?, occurredtime = ?, due_time = ?, followurl = ?, replycount = ?, editcount=?, followcount = ?, content = ?, actorid = ?, attachmentid = ?, "
						+ "statusfollowing = ?, statusreplylater = ?, statusreporting = ?, url = ?, share_type = ? where tag = ? and _id = ?";
				data = new Object[] {
					activity._want_type,
					activity._createdTime,
					activity._occurredTime,
					activity._due_time,
					activity._followUrl,
					activity._replyCount,
					activity._editCount,
					activity._followCount,
					activity._content,
					activity._actor == null ? null : activity._actor._id,
					activity._attachment == null ? null : activity._attachment._id,
					activity._statusToMe._following,
					activity._statusToMe._replyLater,
					activity._statusToMe._reporting,
					activity._url,
					activity._share_type.getTypeValue(),					
					tag,
					activity._id
				};
			} else {
				sql = "insert into t_activity (_id, tag, want_type, createdtime, occurredtime, due_time, followurl, replycount, editcount, followcount, content, actorid, attachmentid, "
						+ "statusfollowing, statusreplylater, statusreporting, url, share_type) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				data = new Object[] {
					activity._id,
					tag,
					activity._want_type,
					activity._createdTime,
					activity._occurredTime,
					activity._due_time,
					activity._followUrl,
					activity._replyCount,
					activity._editCount,
					activity._followCount,
					activity._content,
					activity._actor == null ? null : activity._actor._id,
					activity._attachment == null ? null : activity._attachment._id,
					activity._statusToMe._following,
					activity._statusToMe._replyLater,
					activity._statusToMe._reporting,
					activity._url,
					activity._share_type.getTypeValue(),
				};
			}
			sdb.execSQL(sql, data);

			boolean result1, result2, result3, result4;
			result1 = result2 = result3 = result4 = true;
			// Every related save is attempted even after an earlier one fails; their four results
			// are only combined into the return value.
			if (activity._actor != null)
				result1 = saveActor(activity._actor);
			if (activity._attachment != null)
				result2 = saveAttachment(activity._attachment);
			if (activity._address != null)
				result3 = saveAddress(tag, activity._id, _FILL_EMPTY_KEY, activity._address); // use "want id" as the key
			if (activity._replyArrayList != null)
				result4 = saveReplies(activity._id, activity._replyArrayList);
			
			
			if (!result1 || !result2 || !result3 || !result4)
				result = false;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Copies the want into a new ActivityElement with fromWant and stores it under the want tag.
	 */
	public synchronized boolean saveWant(Want want) {
		ActivityElement act = new ActivityElement();
		act.fromWant(want);
		return saveActivityElement(ACTIVITY_TAG_WANT, act);
	}
	
	/**
	 * Copies the share into a new ActivityElement with fromShare and stores it under the share
	 * tag.
	 */
	public synchronized boolean saveShare(Share share) {
		ActivityElement act = new ActivityElement();
		act.fromShare(share);
		return saveActivityElement(ACTIVITY_TAG_SHARE, act);
	}
	

	/**
	 * Works in order: the id's list entry for this tag, then its replies, then the t_activity row.
	 * A failure in either earlier step returns false before the row is touched.
	 */
	private synchronized boolean deleteActivityElement(final int tag, final String wantId) {
		if (!deleteActivityList(tag, wantId)) // remove from activity-list
			return false;

		if (!deleteReplies(wantId)) // remove all replies under the element
			return false;
		
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		boolean result = true;

		try {
			sql = "delete from t_activity where tag = " + String.valueOf(tag) + " and _id = ?";
			sdb.execSQL(sql, new Object[] { wantId });
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}
		return result;

	}

	public synchronized boolean deleteWant(String wantId) {
		return deleteActivityElement(ACTIVITY_TAG_WANT, wantId);
	}
	
	public synchronized boolean deleteShare(String shareId) {
		return deleteActivityElement(ACTIVITY_TAG_SHARE, shareId);
	}

	
	
	/**
	 * Returns the ids stored for this tag in item_index order. No rows or an error give an empty
	 * list, never null.
	 */
	private synchronized ArrayList<String> loadActivityList(final int tag) {
		SQLiteDatabase sdb = getReadableDatabase();
		ArrayList<String> list = new ArrayList<String>();
		java.util.List<String> tList = list;
		tList.clear();
		Cursor cursor = null;

		try {
			String sql = "select * from t_activity_list where tag = " + String.valueOf(tag) + " order by item_index ASC";
			cursor = sdb.rawQuery(sql, null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (true) {
					tList.add(cursor.getString(cursor.getColumnIndex("_id")));
					if (cursor.isLast())
						break;
					
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			tList.clear();
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}
	/**
	 * Replaces the tag's whole list, and a null list simply clears it. Each id is inserted with
	 * its position as item_index. A repeated id breaks the (tag, _id) key: for [a, b, a], a is
	 * stored at 0 and b at 1, the third insert throws, the old list is already gone, and the
	 * result is false.
	 */
	public synchronized boolean saveActivityList(final int tag, ArrayList<String> wantsList) {
		boolean result = true;
		if (wantsList == null)
			wantsList = new ArrayList<String>();

		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;

		try {
			if (!deleteActivityList(tag, null))
				return false;

			for (int i = 0; i < wantsList.size(); i++) {
				sql = "insert into t_activity_list (tag, _id, item_index) values(?,?,?)";
				data = new Object[] { tag, wantsList.get(i), i };
				sdb.execSQL(sql, data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * A null or blank wantId deletes every entry for the tag; otherwise only that id's entry is
	 * removed. Returns true once the delete statement runs without throwing.
	 */
	private boolean deleteActivityList(final int tag, final String wantId) {
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "";
		Object[] data = null;
		boolean result = false;

		try {
			if (wantId == null || wantId.trim().equals("")) {
				sql = "delete from t_activity_list where tag = ?";
				data = new Object[] { tag };
			} else {
				sql = "delete from t_activity_list where tag = ? and _id = ?";
				data = new Object[] { tag, wantId };
			}

			sdb.execSQL(sql, data);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
	

	/**
	 * wantType is used directly as the tag value in t_activity_list.
	 */
	public synchronized ArrayList<String> loadWantsList(int wantType) {
		return loadActivityList(wantType);
	}
	
	public synchronized boolean saveWantsList(int wantType, ArrayList<String> wantsList) {
		return saveActivityList(wantType, wantsList);
	}
	
	/**
	 * shareType is used directly as the tag value in t_activity_list, in the same table that holds
	 * the want lists.
	 */
	public synchronized ArrayList<String> loadSharesList(int shareType) {
		return loadActivityList(shareType);
	}
	
	public synchronized boolean saveSharesList(int shareType, ArrayList<String> sharesList) {
		return saveActivityList(shareType, sharesList);
	}
	

	/**
	 * Empties every cached-content table but keeps the other settings. With resetAll it also
	 * removes the want and share range settings, whose keys equal _PARAM_LATEST_WANT_RANGE and
	 * _PARAM_LATEST_SHARE_RANGE. An exception stops the sequence, leaving later tables as they
	 * were, and is only printed.
	 */
	public synchronized void resetCacheData(boolean resetAll) {
		
		SQLiteDatabase sdb = getWritableDatabase();
		
		try{
			if (resetAll) {
				sdb.execSQL("delete from t_settings where f_param = 10400"); // last "want" range
				sdb.execSQL("delete from t_settings where f_param = 10500"); // last "share" range
			}
			sdb.execSQL("delete from t_attachment");
			sdb.execSQL("delete from t_address");
			sdb.execSQL("delete from t_activity_list");
			sdb.execSQL("delete from t_activity");
			sdb.execSQL("delete from t_actor");
			sdb.execSQL("delete from t_replies");
			sdb.execSQL("delete from t_notification_list");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes every stored notification; returns false only when the delete throws.
	 */
	public synchronized boolean clearNotifications() {
		SQLiteDatabase db = getWritableDatabase();
		boolean result = true;
		try {
			db.execSQL("delete from t_notification_list");
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		
		return result; 
	}
	
	/**
	 * Returns null when no row has this id or a read throws. The nested _actor and _sourcePost
	 * objects are filled in here, not created.
	 */
	public synchronized Notification loadNotification(final String notiId) {
		
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "";
		Cursor cursor = null;
		Notification not = null;

		try {
			sql = "select * from t_notification_list where _id = ?";
			cursor = sdb.rawQuery(sql, new String[] { notiId });

			if (cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			not = new Notification();
			
			not._id = cursor.getString(cursor.getColumnIndex("_id"));
			not._type = cursor.getString(cursor.getColumnIndex("noti_type"));
			not._createdTime = cursor.getString(cursor.getColumnIndex("created_time"));
			
			not._actor._id = cursor.getString(cursor.getColumnIndex("actor_id"));
			not._actor._name = cursor.getString(cursor.getColumnIndex("actor_name"));
			
			// source post
			not._sourcePostType = cursor.getString(cursor.getColumnIndex("sourcepost_type"));
			not._sourcePost._id = cursor.getString(cursor.getColumnIndex("sourcepost_id"));
			not._sourcePost._content = cursor.getString(cursor.getColumnIndex("sourcepost_content"));
			// Stored as 1 or 0, and any value below 1 reads as false.
			not._sourcePost._isSubReply = cursor.getInt(cursor.getColumnIndex("sourcepost_issubreply")) < 1 ? false : true;
			not._sourcePost._replyId = cursor.getString(cursor.getColumnIndex("sourcepost_replyid"));
			not._sourcePost._subReplyId = cursor.getString(cursor.getColumnIndex("sourcepost_subreplyid"));
			
			// source post actor
			not._sourcePost._actor._id = cursor.getString(cursor.getColumnIndex("sourcepost_actor_id"));
			not._sourcePost._actor._name = cursor.getString(cursor.getColumnIndex("sourcepost_actor_name"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
			not = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return not;
	}
	
	public synchronized boolean saveNotification(final Notification noti) {
		// create or update according to whether the id exists in db or not.
		final boolean created = loadNotification(noti._id) == null ? false : true;
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			String sql = "";
			Object[] data = null;
			if (created) {
				sql = "update t_notification_list set created_time = ?, noti_type = ?, actor_id = ?, actor_name = ?, "
					+ "sourcepost_type = ?, sourcepost_id = ?, sourcepost_content = ?, sourcepost_issubreply = ?, sourcepost_replyid = ?, sourcepost_subreplyid = ?, "
					+ "sourcepost_actor_id = ?, sourcepost_actor_name = ? where _id = ?";
				
				// The value array must follow the column order of the statement above, with _id
				// last to match the where clause.
				data = new Object[] {
					noti._createdTime,
					noti._type,
					noti._actor._id,
					noti._actor._name,
					
					noti._sourcePostType,
					noti._sourcePost._id,
					noti._sourcePost._content,
					noti._sourcePost._isSubReply,
					noti._sourcePost._replyId,
					noti._sourcePost._subReplyId,
					
					noti._sourcePost._actor._id,
					noti._sourcePost._actor._name,
					
					noti._id
				};
			} else {
				sql = "insert into t_notification_list (_id, created_time, noti_type, actor_id, actor_name, " +
					"sourcepost_type, sourcepost_id, sourcepost_content, sourcepost_issubreply, sourcepost_replyid, sourcepost_subreplyid, " +
					"sourcepost_actor_id, sourcepost_actor_name" +
					") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
				
				// The same values as the update, but with _id first to match the insert column
				// list.
				data = new Object[] {
					noti._id,
					noti._createdTime,
					noti._type,
					noti._actor._id,
					noti._actor._name,
					
					noti._sourcePostType,
					noti._sourcePost._id,
					noti._sourcePost._content,
					noti._sourcePost._isSubReply,
					noti._sourcePost._replyId,
					noti._sourcePost._subReplyId,
					
					noti._sourcePost._actor._id,
					noti._sourcePost._actor._name
				};
			}
			
			db.execSQL(sql, data);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
}
