/*
 * Static helpers that call a JSON web API through HttpRequest.send and keep their state in a
 * SharedPreferences store. Tokens live under "astn", "rhtn" and "ctid"; per-camera and per-device
 * server ids and last-sent values live under keys prefixed with the camera or device identifier.
 * The camera and device calls send the stored access token as a Bearer header. Their create
 * methods register once and afterwards push only changed fields through the matching update
 * method. When a reply's error message is "Expired token", one refreshAccessToken and one retry
 * with renewal turned off follow. Each network method returns false only when no JSON reply could
 * be parsed.
 */
package com.zenlavik.util;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class ServerClient
{
	// Returns the stored tokens, or requests new ones from the server when any of them is missing.
	public static boolean authenticateClient(SharedPreferences tks, String ct_id, String ct_pene, HashMap<String, Object> output)
	{
		String grant_type;

		// All three values must be stored to skip the network, and a single missing one
		// re-requests the full set.
		String astn = tks.getString("astn", null),
			   rhtn = tks.getString("rhtn", null),
			   ctid = tks.getString("ctid", null);
		JSONObject json;

		if(astn != null && rhtn != null && ctid != null)
		{
			if(output != null)
			{
				output.put("astn", astn);
				output.put("rhtn", rhtn);
				output.put("ctid", ctid);
			}
		}
		else
		{
			HashMap<String, Object> request_payload = new HashMap<String, Object>();
			grant_type = "client_package";
			request_payload.put("grant_type", grant_type);
			// Null arguments are left out of the payload rather than sent as empty values.
			if(ct_id != null)
				request_payload.put("client_identifier", ct_id);
			if(ct_pene != null)
				request_payload.put("client_package_name", ct_pene);

			json = null;
			// Any exception thrown while sending or parsing is swallowed and leaves json null,
			// which the next check reports as failure.
			try
			{
				String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/auth"), "POST", null, request_payload, 10000);
				if(response != null)
					json = new JSONObject(response);
			}
			catch(Exception e)
			{
			}

			if(json == null)
			{
				FNLog.i("FNServer", "client_package fail");
				return false;
			}
			FNLog.i("FNServer", "client_package success");

			SharedPreferences.Editor editor = tks.edit();
			// A key missing from the reply leaves the stored value and output untouched, and the
			// method still returns true.
			astn = json.optString("access_token", null);
			if(astn != null)
			{
				editor.putString("astn", astn);
				if(output != null)
					output.put("astn", astn);
			}
			rhtn = json.optString("refresh_token", null);
			if(rhtn != null)
			{
				editor.putString("rhtn", rhtn);
				if(output != null)
					output.put("rhtn", rhtn);
			}
			ctid = json.optString("client_id", null);
			if(ctid != null)
			{
				editor.putString("ctid", ctid);
				if(output != null)
					output.put("ctid", ctid);
			}
			// apply() writes to disk in the background, but the in-memory preferences already hold
			// the new values for the next call.
			editor.apply();
		}
		return true;
	}
	
	/**
	 * Trades the stored refresh token for a new access token and replaces only "astn". It returns
	 * true whenever a JSON reply is parsed, even one without an access token.
	 */
	public static boolean refreshAccessToken(SharedPreferences tks)
	{
		String rhtn = tks.getString("rhtn", null);
		JSONObject json;

		HashMap<String, Object> request_payload = new HashMap<String, Object>();
		String grant_type = "refresh_token";
		request_payload.put("grant_type", grant_type);
		// With no stored refresh token, only the grant type is sent.
		if(rhtn != null)
			request_payload.put("refresh_token", rhtn);

		json = null;
		try
		{
			String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/auth"), "POST", null, request_payload, 10000);
			if(response != null)
				json = new JSONObject(response);
		}
		catch(Exception e)
		{
		}

		if(json == null)
		{
			FNLog.i("FNServer", "refresh_token fail");
			return false;
		}
		FNLog.i("FNServer", "refresh_token success");

		String astn;
		SharedPreferences.Editor editor = tks.edit();
		astn = json.optString("access_token", null);
		if(astn != null)
		{
			editor.putString("astn", astn);
		}
		editor.apply();

		return true;
	}
	
	/**
	 * Registers a camera once and caches the server id under camera_id+"_caid". Later calls upload
	 * firmware version and info only when they differ from the cached copies. renew_astn allows
	 * one token refresh and retry, and the retry passes false so it cannot repeat.
	 */
	public static boolean createCamera(SharedPreferences tks, String device_id, String camera_id, String mac, String ct_maufacturer, String ct_model, String platform, String platform_ver, String fnc_fevr, String cu_io, boolean renew_astn)
	{
		String astn = tks.getString("astn", null),
			   caid = tks.getString(camera_id+"_caid", null);
		JSONObject json;
		if(caid == null)
		{
			HashMap<String, String> request_headers = new HashMap<String, String>();
			String header_key = "Authorization";
			String header_value = "Bearer "+astn;
			request_headers.put(header_key, header_value);
			HashMap<String, Object> request_payload = new HashMap<String, Object>();
			if(device_id != null)
				request_payload.put("device_identifier", device_id);
			if(camera_id != null)
				request_payload.put("camera_identifier", camera_id);
			if(mac != null)
				request_payload.put("mac", mac.toUpperCase());
			if(ct_maufacturer != null)
				request_payload.put("manufacturer", ct_maufacturer);
			if(ct_model != null)
				request_payload.put("model", ct_model);
			if(platform != null)
				request_payload.put("platform", platform);
			if(platform_ver != null)
				request_payload.put("platform_ver", platform_ver);
			if(fnc_fevr != null)
				request_payload.put("firmware_ver", fnc_fevr);
			if(cu_io != null)
				request_payload.put("info", cu_io);

			json = null;
			try
			{
				String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/cameras"), "POST", request_headers, request_payload, 10000);
				if(response != null)
					json = new JSONObject(response);
			}
			catch(Exception e)
			{
			}

			if(json == null)
			{
				FNLog.i("FNServer", "create_camera fail");
				return false;
			}
			FNLog.i("FNServer", "create_camera response: "+json.toString());

			// Only a reply without "id" is examined for an expired-token error; any other error
			// falls through and the method still returns true.
			String caid_new = json.optString("id", null);
			if(caid_new != null)
			{
				caid = caid_new;
				SharedPreferences.Editor editor = tks.edit();
				editor.putString(camera_id+"_caid", caid);
				// Firmware and info are cached next to the id so the next call can tell whether
				// they changed.
				if(fnc_fevr != null)
					editor.putString(camera_id+"_fevr", fnc_fevr);
				if(cu_io != null)
					editor.putString(camera_id+"_io", cu_io);
				editor.apply();
			}
			else if(renew_astn)
			{
				JSONObject error = json.optJSONObject("error");
				if(error != null)
				{
					String message = error.optString("message", "");
					if(message.equals("Expired token"))
					{
						refreshAccessToken(tks);
						// The retry rereads the refreshed access token from preferences, and its
						// result, including a network failure, becomes this call's result.
						return createCamera(tks, device_id, camera_id, mac, ct_maufacturer, ct_model, platform, platform_ver, fnc_fevr, cu_io, false);
					}
				}
			}
		}
		else
		{
			// Only send the values that changed since the last successful upload.
			String io_new = null;
			String fevr_new = null;

			if(fnc_fevr != null)
			{
				// A missing cached value falls back to an empty string, so any non-null input
				// counts as changed. Example: cached "1.2" with fnc_fevr "1.3" sends only
				// firmware_ver "1.3".
				String fevr = tks.getString(camera_id+"_fevr", "");
				if(!fnc_fevr.equals(fevr))
					fevr_new = fnc_fevr;
			}

			if(cu_io != null)
			{
				String io = tks.getString(camera_id+"_io", "");
				if(!cu_io.equals(io))
					io_new = cu_io;
			}

			// When nothing changed, no request is made and the result is true.
			if(fevr_new != null || io_new != null)
				return updateCamera(tks, caid, camera_id, fevr_new, io_new, true);
		}
		return true;
	}
	
	/**
	 * PUTs the given changes to the camera resource named by caid, leaving out null fields. The
	 * cached "_fevr" and "_io" values are rewritten only when the reply has no error object, so a
	 * rejected change is sent again by the next createCamera.
	 */
	public static boolean updateCamera(SharedPreferences tks, String caid, String camera_id, String fnc_fevr, String cu_io, boolean renew_astn)
	{
		boolean success = false;

		String astn = tks.getString("astn", null);
		JSONObject json;

		HashMap<String, String> request_headers = new HashMap<String, String>();
		String header_key = "Authorization";
		String header_value = "Bearer "+astn;
		request_headers.put(header_key, header_value);
		HashMap<String, Object> request_payload = new HashMap<String, Object>();
		if(camera_id != null)
			request_payload.put("camera_identifier", camera_id);
		if(fnc_fevr != null)
			request_payload.put("firmware_ver", fnc_fevr);
		if(cu_io != null)
			request_payload.put("info", cu_io);

		json = null;
		try
		{
			String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/cameras/"+caid), "PUT", request_headers,	request_payload, 10000);
			if(response != null)
				json = new JSONObject(response);
		}
		catch(Exception e)
		{
		}

		if(json == null)
			FNLog.i("FNServer", "update_camera fail");
		else
		{
			FNLog.i("FNServer", "update_camera response: "+json.toString());

			// Any parsed reply counts as success, even one carrying an error; only a missing reply
			// returns false.
			success = true;
			JSONObject error = json.optJSONObject("error");
			if(error == null)
			{
				SharedPreferences.Editor editor = tks.edit();
				if(fnc_fevr != null)
					editor.putString(camera_id+"_fevr", fnc_fevr);
				if(cu_io != null)
					editor.putString(camera_id+"_io", cu_io);
				editor.apply();
			}
			else if(renew_astn)
			{
				String message = error.optString("message", "");
				if(message.equals("Expired token"))
				{
					refreshAccessToken(tks);
					return updateCamera(tks, caid, camera_id, fnc_fevr, cu_io, false);
				}
			}
		}

		return success;
	}
	
	/**
	 * Fetches the record for the stored client id without an Authorization header. Two of its
	 * fields are copied into output, with the defaults "" and false when they are absent.
	 */
	public static boolean fetchClient(SharedPreferences tks, HashMap<String, Object> output)
	{
		String ctid = tks.getString("ctid", null);
		JSONObject json;

		json = null;
		try
		{
			String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/clients/"+ctid), "GET", null, null, 10000);
			if(response != null)
				json = new JSONObject(response);
		}
		catch(Exception e)
		{
		}

		if(json == null)
		{
			FNLog.i("FNServer", "get_client fail");
			return false;
		}
		FNLog.i("FNServer", "get_client response: "+json.toString());

		if(output != null)
		{
			output.put("ctpene", json.optString("client_package_name", ""));
			output.put("skasca", json.optBoolean("sdk_access_camera", false));
		}

		return true;
	}
	
	/**
	 * Device counterpart of createCamera. It registers once under device_id+"_deid" and caches the
	 * name, platform version and push token, then sends only those three when they differ from the
	 * cache.
	 */
	public static boolean createDevice(SharedPreferences tks, String device_id, String device_name, String manufacturer, String model, String platform, String platform_version, String push_token, boolean renew_astn)
	{
		String astn = tks.getString("astn", null),
			   deid = tks.getString(device_id+"_deid", null);
		JSONObject json;

		if(deid == null)
		{
			HashMap<String, String> request_headers = new HashMap<String, String>();
			String header_key = "Authorization";
			String header_value = "Bearer "+astn;
			request_headers.put(header_key, header_value);
			HashMap<String, Object> request_payload = new HashMap<String, Object>();
			if(device_id != null)
				request_payload.put("device_identifier", device_id);
			if(device_name != null)
				request_payload.put("device_name", device_name);
			if(manufacturer != null)
				request_payload.put("manufacturer", manufacturer);
			if(model != null)
				request_payload.put("model", model);
			if(platform != null)
				request_payload.put("platform", platform);
			if(platform_version != null)
				request_payload.put("platform_ver", platform_version);
			if(push_token != null)
				request_payload.put("push_token", push_token);

			json = null;
			try
			{
				String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/devices"), "POST", request_headers, request_payload, 10000);
				if(response != null)
					json = new JSONObject(response);
			}
			catch(Exception e)
			{
			}

			if(json == null)
			{
				FNLog.i("FNServer", "create_device fail");
				return false;
			}
			FNLog.i("FNServer", "create_device response: "+json.toString());

			String deid_new = json.optString("id", null);
			if(deid_new != null)
			{
				deid = ""+deid_new;
				SharedPreferences.Editor editor = tks.edit();
				editor.putString(device_id+"_deid", deid);
				if(device_name != null)
					editor.putString(device_id+"_dene", device_name);
				if(platform_version != null)
					editor.putString(device_id+"_pmvr", platform_version);
				if(push_token != null)
					editor.putString(device_id+"_phtn", push_token);
				editor.apply();
			}
			else if(renew_astn)
			{
				JSONObject error = json.optJSONObject("error");
				if(error != null)
				{
					String message = error.optString("message", "");
					if(message.equals("Expired token"))
					{
						refreshAccessToken(tks);
						return createDevice(tks, device_id, device_name, manufacturer, model, platform, platform_version, push_token, false);
					}
				}
			}
		}
		else
		{
			// Only send the values that changed since the last successful upload.
			String platform_version_new = null,
					device_name_new = null,
					push_token_new = null;

			if(device_name != null)
			{
				String dene = tks.getString(device_id+"_dene", "");
				if(!device_name.equals(dene))
					device_name_new = device_name;
			}

			if(platform_version != null)
			{
				String pmvr = tks.getString(device_id+"_pmvr", "");
				if(!platform_version.equals(pmvr))
					platform_version_new = platform_version;
			}
			// A changed push token alone is enough to trigger an update.
			if(push_token != null)
			{
				String phtn = tks.getString(device_id+"_phtn", "");
				if(!push_token.equals(phtn))
					push_token_new = push_token;
			}
			

			if(device_name_new != null || platform_version_new != null || push_token_new != null)
				return updateDevice(tks, deid, device_id, device_name_new, platform_version_new, push_token_new, true);
		}
		return true;
	}
	
	/**
	 * Same flow as updateCamera, applied to a device resource. device_identifier is sent whenever
	 * it is given, and the three cached fields are rewritten only after a reply without an error
	 * object.
	 */
	public static boolean updateDevice(SharedPreferences tks, String deid, String device_id, String device_name, String platform_version, String push_token, boolean renew_astn)
	{
		boolean success = false;

		String astn = tks.getString("astn", null);
		JSONObject json;

		HashMap<String, String> request_headers = new HashMap<String, String>();
		String header_key = "Authorization";
		String header_value = "Bearer "+astn;
		request_headers.put(header_key, header_value);
		HashMap<String, Object> request_payload = new HashMap<String, Object>();
		if(device_id != null)
			request_payload.put("device_identifier", device_id);
		if(device_name != null)
			request_payload.put("device_name", device_name);
		if(platform_version != null)
			request_payload.put("platform_ver", platform_version);
		if(push_token != null)
			request_payload.put("push_token", push_token);

		json = null;
		try
		{
			String response = HttpRequest.send(new URL("https://api.cloudservice.example/v2/devices/"+deid), "PUT", request_headers, request_payload, 10000);
			if(response != null)
				json = new JSONObject(response);
		}
		catch(Exception e)
		{
		}

		if(json == null)
			FNLog.i("FNServer", "update_device fail");
		else
		{
			FNLog.i("FNServer", "update_device response: "+json.toString());

			success = true;
			JSONObject error = json.optJSONObject("error");
			if(error == null)
			{
				SharedPreferences.Editor editor = tks.edit();
				if(device_name != null)
					editor.putString(device_id+"_dene", device_name);
				if(platform_version != null)
					editor.putString(device_id+"_pmvr", platform_version);
				if(push_token != null)
					editor.putString(device_id+"_phtn", push_token);
				editor.apply();
			}
			else if(renew_astn)
			{
				String message = error.optString("message", "");
				if(message.equals("Expired token"))
				{
					refreshAccessToken(tks);
					// The retry carries the same changed values with renewal off, so at most one
					// refresh happens per call.
					return updateDevice(tks, deid, device_id, device_name, platform_version, push_token, false);
				}
			}
		}

		return success;
	}

	// Returns whether the hash is one of the built-in accepted values.
	public static boolean isKnownHash(String hash_)
	{
		// Exact, case-sensitive match against a fixed list of nineteen strings; a null argument
		// throws NullPointerException.
		if(hash_.equals("15b414045afe2128e7d121da44fd5c18"))
			return true;
		else if(hash_.equals("9feb449a43d66de55a535ea445a0ec27"))
			return true;
		else if(hash_.equals("e120c36386c483e719fc80e40eb67039"))
			return true;
		else if(hash_.equals("936eee94230cadb35582df0c161a717f"))
			return true;
		else if(hash_.equals("e054d217da3f7f547bc838ea76749476"))
			return true;
		else if(hash_.equals("1da12bb85924811658e06bf958a68f95"))
			return true;
		else if(hash_.equals("2724f10525ae1026afc3492c6b7b4523"))
			return true;
		else if(hash_.equals("b596387093e7a1c089a39831a820e5fe"))
			return true;
		else if(hash_.equals("3eb6edff92ffb6d9446ca2035cd693fc"))
			return true;
		else if(hash_.equals("7cf15e0557edc453be77483b4c2e36de"))
			return true;
		else if(hash_.equals("925a4a720048ec2cabcc3ef69798165b"))
			return true;
		else if(hash_.equals("24227ea0f0d6bb7022b1faa4178ab49c"))
			return true;
		else if(hash_.equals("88577ade4d748c3ef77fc9b973eb983f"))
			return true;
		else if(hash_.equals("2b4065be0a1766889df98dab967e158f"))
			return true;
		else if(hash_.equals("dc7ee24ed9088410a62893514dfa7eb9"))
			return true;
		else if(hash_.equals("3b8c474cf03f5ea95a9692cc3c6977c3"))
			return true;
		else if(hash_.equals("22c371bba21dfa7925413cea6af4ef02"))
			return true;
		else if(hash_.equals("53332af878e176a5e37dfa2e1a25a4f2"))
			return true;
		else if(hash_.equals("6f16f109a60d0d471289b1fd2bebf5da"))
			return true;

		return false;
	}
}
