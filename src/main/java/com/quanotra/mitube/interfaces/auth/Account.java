/*
 * Keeps the signed-in user's account details, login state, secret code and profile figures in
 * memory, restoring the stored account and code at construction. login and register validate and
 * encode credentials, persist them and hand a parameter map to PostData; a true result from login
 * means only that the request was handed off. parseAuthStr and parseProfile turn response JSON
 * into the auth key, user id and profile fields, while updateLogin switches the login flag.
 * setAccountType always passes through updateLogin(false), which clears the user fields only when
 * currently logged in, so setUserBaseInfo must follow it.
 */
package com.quanotra.mitube.interfaces.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	/**
	 * Sent as the "mode" request value; login uses sign-in only for Mio accounts and sign-up for
	 * the rest.
	 */
	public final static int _ACCOUNT_MODE_SIGN_IN = 2;
	public final static int _ACCOUNT_MODE_SIGN_UP = 1;

	public static final int _ACCOUNT_NONE = 0;
	public static final int _ACCOUNT_MIO = 1;
	public static final int _ACCOUNT_GOOGLE = 2;
	public static final int _ACCOUNT_FACEBOOK = 3;

	public static final String _ACCOUNT_ACTIVATE_TRUE	= "true";
	public static final String _ACCOUNT_ACTIVATE_FALSE	= "false";
	public static final String _ACCOUNT_ACTIVATE_BLOCK	= "block";

	public static class ProfileProperty
	{
		public int point;
		public int level;
		public int experience;
		public int experience_up;
		public int rank;

		public ProfileProperty()
		{
			point = 0;
			level = 0;
			experience = 0;
			experience_up = 0;
			rank = 0;
		}
	}

	public static class AccountInfo {
		public int accountType=0;
		public String _id="";
		public String _email="";
		public String userName="";
		public String userPhoto="";
	}

	public static class MySummary {
		public int totalWants;
		public int totalShares;
		public int totalFollows;
		public int totalReplyLaters;

		public MySummary() {
			totalWants = 0;
			totalShares = 0;
			totalFollows = 0;
			totalReplyLaters = 0;
		}
	}

	private AccountInfo accountInfo = new AccountInfo();
	private ProfileProperty myProperty = new ProfileProperty();
	private MySummary mySummary = new MySummary();
	private boolean _IS_LOGIN = false; 
	private String _USER_AUTH_STR="";
	private String _USER_SEC_CODE = "";
	private String _USER_UUID = "";
	private String _USER_ACCOUNT_ACTIVATED = _ACCOUNT_ACTIVATE_TRUE;
	private Context context;

	public Account(Context context) {
		this.context = context;
		AccountInfo info = Public.getDataMgr(context).loadAccountInfo();
		if (info==null)
			info = new AccountInfo();
		// Because _IS_LOGIN starts false, the updateLogin(false) inside setAccountType clears
		// nothing here, so the loaded fields survive.
		this.setAccountType(info.accountType);
		this.setUserBaseInfo(info._id, info._email, info.userName, info.userPhoto);
		this.setUserSecCode(Public.getDataMgr(context).loadUserSecCode());

	}
	
	public void setAccountType(int in_accountType)
	{
		accountInfo.accountType = in_accountType;
		updateLogin(false, "");
	}
	/**
	 * A login always applies and replaces the auth string, even when already logged in. A logout
	 * clears the auth string, secret code, user fields and uuid only on a true-to-false change, so
	 * repeated logouts do nothing. accountType is never cleared here.
	 */
	public void updateLogin(boolean login, String auth_str)
	{
		//Force to update login
		if (login || _IS_LOGIN != login)
		{
			_IS_LOGIN = login;
			if (!_IS_LOGIN) {
				this._USER_AUTH_STR = "";
				this._USER_SEC_CODE = "";
				accountInfo._id = "";
				accountInfo._email  = "";
				accountInfo.userName = "";
				accountInfo.userPhoto = "";
				_USER_UUID = "";
			}
			else
				this._USER_AUTH_STR = auth_str;	
		}

	}
	public boolean isLogin(){
		return _IS_LOGIN;
	}
	public String getAuthStr(){
		return _USER_AUTH_STR;
	}
	public String getSecCode(){
		return _USER_SEC_CODE;
	}
	public AccountInfo getAccountInfo() {
		if (accountInfo == null) {
			accountInfo = new AccountInfo();
		}
		return accountInfo;
	}
	public ProfileProperty getProperty() {
		return myProperty;
	}

	public MySummary getMySummary() {
		return mySummary;
	}
	/**
	 * A null email keeps the current one; parseProfile passes null so the existing email stays.
	 */
	public void setUserBaseInfo(String id, String email, String name, String pic) {
		if (accountInfo==null)
			accountInfo = new AccountInfo();
		accountInfo._id = id;
		if (email!=null)
			accountInfo._email = email;
		accountInfo.userName = name;
		accountInfo.userPhoto = pic;
	}
	public void setUserSecCode(String code){
		this._USER_SEC_CODE = code;

	}

	public void setProfileProperty(ProfileProperty prop) {
		this.myProperty = prop;
	}

	/**
	 * Returns -1 only after setProfileProperty(null).
	 */
	public int getProfilePoint() {
		if (this.myProperty == null) {
			return -1;
		}
		return this.myProperty.point;
	}

	public void setProfilePoint(int nValue) {
		if (this.myProperty == null) {
			this.myProperty = new ProfileProperty();
		}

		this.myProperty.point = nValue;
	}

	public void setMySummary(MySummary m) {
		mySummary = m;
	}

	/**
	 * The uuid comes from parseAuthStr and is emptied on logout, so this is false until a
	 * successful auth parse.
	 */
	public boolean isCurrentUser(String in_uuid)
	{
		if (in_uuid != null && _USER_UUID!=null && in_uuid.equals(_USER_UUID))
			return true;
		return false;
	}

	/**
	 * Returns "" for null or empty input, an error flag of true, or unparseable JSON. On success
	 * it records user_id and saves the alert setting as 1 or 0, defaulting to on when
	 * "notification" is absent or null. It does not call updateLogin itself.
	 */
	public String parseAuthStr(String result) {
		String the_user_auth_str = "";
		boolean notification = true;

		if (result != null && !result.equals("")) {
			try {
				JSONObject _result = new JSONObject(result);
				boolean errorBool = _result.getBoolean("error");

				if (!errorBool) {
					the_user_auth_str = _result.getString("user_key");
					_USER_UUID = _result.getString("user_id");

					// check notification setting
					if (_result.has("notification") && !_result.isNull("notification")) {
						notification = _result.getBoolean("notification");
					}
					Public.getDataMgr(context).saveAlertSetting(notification ? 1 : 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return the_user_auth_str;
	}

	public String getUserAccountActivated()
	{
		return _USER_ACCOUNT_ACTIVATED;
	}

	/**
	 * Sends a parameterless GET through PostData; the response is not read here.
	 */
	public void getMyProfile(Context context) {
		// get profile
		PostData.PostParam[] postParam = new PostData.PostParam[1];
		postParam[0] = new PostData.PostParam();
		postParam[0]._t = 300;
		postParam[0].param = null;
		PostData postData = new PostData();
		postData.setContext(context);
		postData.setHttpRequestType("GET");// POST or GET
		postData.execute(postParam);
	}

	/**
	 * Property and summary are written into the current objects in place, and only the sections
	 * present are touched. The reply-later count prefers "total_willreplies" over
	 * "total_reply_laters". A missing or non-integer "id" throws before anything is changed and
	 * yields false.
	 */
	public boolean parseProfile(String result) {
		ProfileProperty property = getProperty();
		boolean bresult = false;
		MySummary summary = getMySummary();

		try {
			JSONObject _result = new JSONObject(result);
			String _id = Integer.toString(_result.getInt("id"));
			String _name = Utils.getJasonItems(_result, "name");
			String _photo = Utils.getJasonItems(_result, "photo");
			String _locale = Utils.getJasonItems(_result, "locate_country");

			if ((_result.has("property") && !_result.isNull("property"))) {
				JSONObject _property = _result.getJSONObject("property");
				property.point = Utils.getJasonIntItem(_property, "point");
				property.level = Utils.getJasonIntItem(_property, "level");
				property.experience = Utils.getJasonIntItem(_property, "experience");
				property.experience_up = Utils.getJasonIntItem(_property, "experience_up");
				property.rank = Utils.getJasonIntItem(_property, "rank");
			}

			if ((_result.has("summary") && !_result.isNull("summary"))) {
				JSONObject _summary = _result.getJSONObject("summary");
				summary.totalWants = Utils.getJasonIntItem(_summary, "total_wants");
				summary.totalShares = Utils.getJasonIntItem(_summary, "total_shares");
				summary.totalFollows = Utils.getJasonIntItem(_summary, "total_follows");
				if (_summary.has("total_willreplies")) {
					summary.totalReplyLaters = Utils.getJasonIntItem(_summary, "total_willreplies");
				}
				else if (_summary.has("total_reply_laters")) {
					summary.totalReplyLaters = Utils.getJasonIntItem(_summary, "total_reply_laters");
				}
			}

			// Null email keeps the existing one; the stored account info is updated the same way,
			// leaving its email and type as loaded.
			setUserBaseInfo(_id, null, _name, _photo);
			setProfileProperty(property);
			setMySummary(summary);
			
			AccountInfo info = Public.getDataMgr(context).loadAccountInfo();
			info._id = _id;
			info.userName = _name;
			info.userPhoto = _photo;
			Public.getDataMgr(context).saveAccountInfo(info);

			// The profile's locate_country value is committed synchronously to shared preferences.
			SharedPreferences sharedPreferences = context.getSharedPreferences("com.quanotra.mitube.sharedpreference", Context.MODE_PRIVATE);
			sharedPreferences.edit().putString("com.quanotra.mitube.sharedpreference.country.code", _locale).commit();

			bresult = true;
		} catch (JSONException e) {
			e.printStackTrace();
			bresult = false;
		}
		return bresult;
	}
	/**
	 * Shows a toast and returns false when not logged in.
	 */
	public boolean checkLoginAndHint(Context c) {
		boolean bResult = true;
		if (!isLogin()) {
			Public.ToastLong(c, c.getString(R.string.need_sign_in_firstly));
			bResult = false;
		}
		return bResult;
	}
	/**
	 * Returns false after a toast when offline. Otherwise it logs in only with a non-none type,
	 * non-empty email and name, and a stored secret code, passing that code as already encoded so
	 * it is not encoded again.
	 */
	public boolean automaticLogin(Context context) {
		boolean result = false;
		//get account information
		if (!Utils.isNetworkConnected(context)) {
			PopupScreenUtility.showToastWithTextOnly(context,context.getString(R.string.string_no_network));
		}
		else {
			AccountInfo info = getAccountInfo();
			if (info.accountType != _ACCOUNT_NONE &&
					!info._email.equals("") && 
					!info.userName.equals("") &&
					!getSecCode().equals("") ) {
					result = login(context, true, getAccountInfo(), getSecCode());
			}
		}
		return result;
	}

	public boolean login(Context context, boolean isMD5Pwd, AccountInfo info, String pwd) {
		boolean result = false;
		// Both lists are reinitialised before any validation, so even a rejected login resets
		// them.
		Public.getWantsMgr(context).initList(true);
		Public.getSharesMgr(context).initList(true);

		// A Google account type is not sent: it resets the stored account and returns false.
		if(info.accountType == _ACCOUNT_GOOGLE) {
			resetAccount();
		}
		//switch account type
		else {
			Public.getDataMgr(context).resetCacheData(false);
			if (info.accountType != _ACCOUNT_NONE) {
				// rawInfo is the same object as info, so the trims below apply to what is saved
				// and sent.
				AccountInfo rawInfo = info;

				info._email = info._email.trim();
				info.userName = info.userName.trim();
				// Raw passwords are encoded per type: MTEncoder for Mio, Public.MD5 for Facebook;
				// an unknown type or an encoder exception returns false.
				if (!isMD5Pwd) {
					try {
						switch(info.accountType)
						{
						case _ACCOUNT_MIO:
							pwd = MTEncoder.encrypt(pwd.trim());
							break;
						case _ACCOUNT_GOOGLE:
						case _ACCOUNT_FACEBOOK:
							pwd = Public.MD5(pwd.trim());
							break;
						default:
							return result;
						}
					} catch (Exception e) {
						return result;
					}
				}

				int mode = _ACCOUNT_MODE_SIGN_UP;
				// Facebook needs only a name and password; other types also need an email.
				if(info.accountType == _ACCOUNT_FACEBOOK) {
					if (info.userName.equals("") || pwd.equals("")) 
						return result;
				}
				else if(info._email.equals("") || info.userName.equals("") || pwd.equals("")) 
					return result;

				// Account and code are persisted and the in-memory state set before the request is
				// built, so a later early return still leaves them saved.
				Public.getDataMgr(context).saveAccountInfo(rawInfo);
				Public.getDataMgr(context).saveUserSecCode(pwd);
				// Mio accounts sign in, other types sign up
				if (info.accountType == _ACCOUNT_MIO)
				{
					mode = _ACCOUNT_MODE_SIGN_IN;
				}
				// setAccountType may clear the user fields when logged in, so setUserBaseInfo has
				// to follow it.
				setAccountType(rawInfo.accountType);
				setUserBaseInfo(rawInfo._id, rawInfo._email, rawInfo.userName, rawInfo.userPhoto);
				setUserSecCode(pwd);

				// login method
				PostData.PostParam[] postParam = new PostData.PostParam[1];
				postParam[0] = new PostData.PostParam();
				postParam[0]._t = 100;
				postParam[0].param = new HashMap<Object, Object>();
				postParam[0].param.put("type", rawInfo.accountType);
				// Facebook logins send the account stored in shared preferences plus the email,
				// returning false when none is stored; other types use the email as the account.
				if (rawInfo.accountType == _ACCOUNT_FACEBOOK) {
					String account = context.getSharedPreferences("com.quanotra.mitube.sharedpreference", Context.MODE_PRIVATE).getString("com.quanotra.mitube.sharedpreference.facebook.account", "");
					if (account.isEmpty())
						return false;
					postParam[0].param.put("account", account);
					postParam[0].param.put("email", rawInfo._email);
					postParam[0].param.put("locate_country", "TW");
				} else {
					postParam[0].param.put("account", rawInfo._email);
				}
				postParam[0].param.put("password", pwd);
				postParam[0].param.put("mode", mode);
				postParam[0].param.put("first_name", rawInfo.userName);
				// The photo key is sent only when a photo is set.
				if (rawInfo.userPhoto != null && !rawInfo.userPhoto.equals(""))
					postParam[0].param.put("photo", rawInfo.userPhoto);
				postParam[0].param.put("app_key", "YOUR_APP_KEY");
				postParam[0].param.put("UUID", getDeviceUUID(context));

				PostData loginPost = new PostData();
				loginPost.setContext(context);		
				loginPost.execute(postParam);

				// True means the request was handed to PostData, not that the server accepted it.
				result = true;
			}
		}

		return result;
	}

	/**
	 * Logs out and overwrites the stored account with blanks, the secret code with "" and alerts
	 * with off. It then resets cached data with true rather than the false used by login.
	 */
	private void resetAccount()
	{
		updateLogin(false, "");
		AccountInfo rawInfo = new AccountInfo(); 
		rawInfo.accountType = 0;
		rawInfo._id = "";
		rawInfo._email = "";
		rawInfo.userName = "";
		rawInfo.userPhoto = "";

		Public.getDataMgr(context).saveAccountInfo(rawInfo);
		Public.getDataMgr(context).saveUserSecCode("");
		Public.getDataMgr(context).saveAlertSetting(0);
		Public.getDataMgr(context).resetCacheData(true);
	}

	private String getDeviceUUID(Context context) {
		String UUID = "";
		// prefer the telephony device id, fall back to ANDROID_ID
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			// Without the phone permission this throws SecurityException, which is treated like a
			// null id.
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			deviceId = null;
		}
		if (deviceId != null) {
			UUID = deviceId;
		} else {
			UUID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return UUID;
	}
	/**
	 * Always a Mio sign-up: type 1 and mode 1 equal _ACCOUNT_MIO and _ACCOUNT_MODE_SIGN_UP. If
	 * MTEncoder.encrypt throws, the password is sent as an empty string.
	 */
	public void register(Context context, String email, String firstName, String lastName, String password, String countryCode) {
		String pwdPasswordMD5 = "";
		try {
			pwdPasswordMD5 = MTEncoder.encrypt(password.trim());
		} catch (Exception e) {

		}

		PostData.PostParam[] postParam = new PostData.PostParam[1];
		postParam[0] = new PostData.PostParam();
		postParam[0]._t = 200;
		postParam[0].param = new HashMap<Object, Object>();
		postParam[0].param.put("type", 1);
		postParam[0].param.put("account", email);
		postParam[0].param.put("password", pwdPasswordMD5);
		postParam[0].param.put("mode", 1);
		postParam[0].param.put("first_name", firstName);
		postParam[0].param.put("last_name", lastName);
		postParam[0].param.put("app_key", "YOUR_APP_KEY");
		postParam[0].param.put("locate_country", countryCode);

		PostData regPost = new PostData();
		regPost.setContext(context);
		regPost.execute(postParam);// HTTP Post Server

	}

}
