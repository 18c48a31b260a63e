package com.zenlavik.camera;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlavik.camera.cgi.SessionController;
import com.zenlavik.camera.control.DiscoverySessionController;
import com.zenlavik.loader.plain.DefaultResultLoader;
import com.zenlavik.loader.session.SessionResultLoader;
import com.zenlavik.loader.state.StateResultLoader;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.OnRemoteCameraListener;
import com.zenlavik.transfer.CommandResult;
import com.zenlavik.util.FNLog;
import com.zenlavik.util.FNWifiManager;
import com.zenlavik.util.IdentityUtils;
import com.zenlavik.util.ServerClient;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Single entry point for the app. It picks a backend that recognizes the camera, forwards commands
 * to it, and re-posts backend callbacks on the main thread. init must run before any instance is
 * created.
 */
public class CameraControl implements OnRemoteCameraListener {

	static Context appContext;
	static String packageName;
	static String apiKey;
	static String verifiedHash;
	static String blockedHash;
	/**
	 * "apss" holds one of unknownHash, blockedHash or verifiedHash. Each is the MD5 of the
	 * previous one, starting from the package name.
	 */
	private static String unknownHash;
	private volatile CameraOperation currentOperation;
	private volatile CameraBackend backend;
	/**
	 * False only while connect is probing backends.
	 */
	private volatile boolean ready = true;
	OnRemoteCameraListener listener;
	private static volatile boolean busy = false;
	private static Thread mainThread;
	private static Handler mainHandler;

	/**
	 * These field initializers read appContext, so constructing an instance before init fails with
	 * a NullPointerException.
	 */
	private FNWifiManager wifiManager = FNWifiManager.getInstance(appContext);
	SharedPreferences prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

	public static boolean isBusy() {
		return busy;
	}

	/**
	 * Call once on the main thread. mainThread is taken from the caller, and runOnMainThread
	 * compares it against a handler bound to the main looper.
	 */
	public static void init(Application app) {
		appContext = app;
		packageName = app.getPackageName();
		try {
			apiKey = app.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("com.zenlavik.sdk.API_KEY");
		} catch (Exception e) {
			apiKey = null;
		}
		unknownHash = IdentityUtils.md5(packageName);
		// All three hashes derive from this one, so a failure here stops initialization.
		if (unknownHash == null) throw new RuntimeException("CreateMD5 fail, please fix fncamera library");
		blockedHash = IdentityUtils.md5(unknownHash);
		verifiedHash = IdentityUtils.md5(blockedHash);
		mainThread = Thread.currentThread();
		mainHandler = new Handler(Looper.getMainLooper());
		// Verification runs in the background. Until it stores a result, the "apss" value seeded
		// by the constructor lets connect proceed.
		new CameraControl().startVerification();
	}

	public CameraControl() {
		// Seeds the unverified state only when nothing is stored. An existing verified or blocked
		// value is kept.
		if (prefs.getString("apss", null) == null) prefs.edit().putString("apss", unknownHash).apply();
	}

	public void setListener(OnRemoteCameraListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		// Also true when no connect is running, even with no backend.
		return ready || (backend != null && backend.isConnected());
	}

	public HashMap<String, Object> connect(String ipAddress, boolean sync) {
		// -13 rejects a connect while another is still probing.
		synchronized (this) {
			if (!ready) return buildResult(-13);
			ready = false;
		}
		cancelOperation();
		HashMap<String, Object> res;
		// Backends are tried in this fixed order. The first one that does not answer -2 wins,
		// whether it succeeded or failed with another code.
		if (checkClient()) {
			res = runOperation(new DiscoverySessionController(), ipAddress, sync);
			if (res != null) {
				ready = true;
				return res;
			}
			res = runOperation(new SessionResultLoader(), ipAddress, sync);
			if (res != null) {
				ready = true;
				return res;
			}
			res = runOperation(new StateResultLoader(), ipAddress, sync);
			if (res != null) {
				ready = true;
				return res;
			}
			res = runOperation(new SessionController(), ipAddress, sync);
			if (res != null) {
				ready = true;
				return res;
			}
			res = runOperation(new DefaultResultLoader(), ipAddress, sync);
			if (res != null) {
				ready = true;
				return res;
			}
		}
		// Either no backend recognized the camera or the client check failed. Verification is
		// retried before reporting -2.
		backend = null;
		startVerification();
		ready = true;
		return buildResult(-2);
	}

	/**
	 * Returns null only for -2, so connect moves on to the next operation. Any other result,
	 * success or error, is returned unchanged.
	 */
	public HashMap<String, Object> runOperation(CameraOperation operation, String ipAddress, boolean sync) {
		busy = true;
		currentOperation = operation;
		HashMap<String, Object> result = operation.execute(appContext, ipAddress, sync);
		// Every operation result must carry "errorCode" as an Integer, because equals(0) compares
		// against a boxed Integer.
		Object errorCode = result.get("errorCode");
		if (errorCode.equals(0)) {
			backend = operation.backend;
			// Backend callbacks come back through this object so they are re-posted on the main
			// thread.
			backend.setListener(this);
			saveClientInfo(result);
		} else if (errorCode.equals(-2)) {
			// this backend does not recognize the camera, let the caller try the next one
			result = null;
		}
		busy = false;
		currentOperation = null;
		return result;
	}

	/**
	 * Cancels the in-flight operation if there is one, else disconnects the current backend, else
	 * returns -3. The field is cleared before the call so the same object is never cancelled
	 * twice.
	 */
	public HashMap<String, Object> cancelOperation() {
		HashMap<String, Object> result;
		if (currentOperation != null) {
			CameraOperation c = currentOperation;
			currentOperation = null;
			result = c.cancel();
		} else if (backend != null) {
			CameraBackend b = backend;
			backend = null;
			result = b.disconnect();
		} else {
			result = buildResult(-3);
		}
		return result;
	}

	public HashMap<String, Object> queryParam(String key) {
		// Every query answers -3 when no backend is connected.
		return backend == null ? buildResult(-3) : backend.queryParam(key);
	}

	public HashMap<String, Object> getSdCardInfo() {
		return backend == null ? buildResult(-3) : backend.getSdCardInfo();
	}

	public HashMap<String, Object> getLiveView() {
		return backend == null ? buildResult(-3) : backend.getLiveView();
	}

	public HashMap<String, Object> getBattery() {
		return backend == null ? buildResult(-3) : backend.getBattery();
	}

	public HashMap<String, Object> getMode() {
		return backend == null ? buildResult(-3) : backend.getMode();
	}

	public HashMap<String, Object> getCapabilities() {
		return backend == null ? buildResult(-3) : backend.getCapabilities();
	}

	public HashMap<String, Object> getFirmwareInfo() {
		return backend == null ? buildResult(-3) : backend.getFirmwareInfo();
	}

	public HashMap<String, Object> getFileInfo(String path) {
		return backend == null ? buildResult(-3) : backend.getFileInfo(path);
	}

	public HashMap<String, Object> getStorageInfo() {
		return backend == null ? buildResult(-3) : backend.getStorageInfo();
	}

	public HashMap<String, Object> getStatus() {
		return backend == null ? buildResult(-3) : backend.getStatus();
	}

	public HashMap<String, Object> getSettings(String key) {
		return backend == null ? buildResult(-3) : backend.getSettings(key);
	}

	public HashMap<String, Object> removeFile(String path) {
		return backend == null ? buildResult(-3) : backend.removeFile(path);
	}

	public HashMap<String, Object> setParam(String key, String value) {
		return backend == null ? buildResult(-3) : backend.setParam(key, value);
	}

	public HashMap<String, Object> setParamChecked(String key, String value, boolean verify) {
		return backend == null ? buildResult(-3) : backend.setParamChecked(key, value, verify);
	}

	public HashMap<String, Object> getThumbnailList(String w_h) {
		return backend == null ? buildResult(-3) : backend.getThumbnailList(w_h);
	}

	public HashMap<String, Object> sendKeyValue(String key, String value) {
		return backend == null ? buildResult(-3) : backend.sendKeyValue(key, value);
	}

	public void uploadFileWithFlag(Object source, File folder, String file, boolean isBackground, int timeoutMS, boolean checkSize) {
		// Transfer and mode calls do nothing when no backend is connected, and nothing is reported
		// back.
		if (backend != null) backend.uploadFileWithFlag(source, folder, file, isBackground, timeoutMS, checkSize);
	}

	public void deleteFile(String path, boolean isBackground) {
		if (backend != null) backend.deleteFile(path, isBackground);
	}

	public void uploadFile(Object source, File folder, String path, boolean isBackground, int timeoutMS) {
		if (backend != null) backend.uploadFile(source, folder, path, isBackground, timeoutMS);
	}

	public void setRecordMode(String key) {
		if (backend != null) backend.setRecordMode(key);
	}

	public void downloadFile(Object source, File folder, String path, boolean isBackground, int timeoutMS) {
		if (backend != null) backend.downloadFile(source, folder, path, isBackground, timeoutMS);
	}

	public void setTimeLapse(String key) {
		if (backend != null) backend.setTimeLapse(key);
	}

	@Override
	public void onNotification(int type, HashMap<String, Object> params) {
		// The listener is read when the posted task runs, not when the callback arrives.
		runOnMainThread(new NotificationDispatch(this, type, params));
	}

	@Override
	public void onFileDownload(Object source, File folder, String path, long totalSize, long writeSize, HashMap<String, String> values, FNDataTransferStatus status) {
		runOnMainThread(new FileDownloadDispatch(this, source, folder, path, totalSize, writeSize, values, status));
	}

	@Override
	public void onThumbDownload(Object source, File folder, String path, long totalSize, long writeSize, HashMap<String, String> values, boolean b, FNDataTransferStatus status) {
		runOnMainThread(new ThumbDownloadDispatch(this, source, folder, path, totalSize, writeSize, values, b, status));
	}

	@Override
	public void onFileUpload(Object source, File folder, String path, long totalSize, long writeSize, FNDataTransferStatus status) {
		runOnMainThread(new FileUploadDispatch(this, source, folder, path, totalSize, writeSize, status));
	}

	@Override
	public void onDisconnected() {
		runOnMainThread(new DisconnectDispatch(this));
	}

	private HashMap<String, Object> buildResult(int errorCode, Object... params) {
		return CommandResult.buildMap(errorCode, params);
	}

	public static void runOnMainThread(Runnable action) {
		// On the main thread the action runs inline. Elsewhere it is posted, and this returns
		// before the action runs.
		if(Thread.currentThread() != mainThread)
			mainHandler.post(action);
		else
			action.run();
	}

	public static void runOnWorkerThread(Runnable action) {
		// Off the main thread the action runs inline and blocks the caller.
		if(Thread.currentThread() == mainThread)
			new Thread(action).start();
		else
			action.run();
	}

	// caches the connected camera's identity so it can be reported during verification
	private void saveClientInfo(HashMap<String, Object> results) {
		// Nothing is cached without the gateway MAC, and ClientVerifier skips camera registration
		// when there is none.
		String mac = wifiManager.getGatewayMac();
		if (mac == null) return;
		try {
			JSONObject cjo = new JSONObject();
			cjo.put("mac", mac);
			Object v = results.get("brand");
			// Keys are renamed for the stored record: brand becomes manufacturer, chip becomes
			// platform_ver, and fw_ver becomes firmware_ver.
			if (v != null) cjo.put("manufacturer", v);
			v = results.get("model");
			if (v != null) cjo.put("model", v);
			v = results.get("platform");
			if (v != null) cjo.put("platform", v);
			v = results.get("chip");
			if (v != null) cjo.put("platform_ver", v);
			v = results.get("fw_ver");
			if (v != null) cjo.put("firmware_ver", v);
			JSONObject jo = new JSONObject();
			// The full result, minus errorCode, is kept as a JSON string under "info".
			for (String s : results.keySet()) jo.put(s, results.get(s));
			jo.remove("errorCode");
			cjo.put("info", jo.toString());
			prefs.edit().putString("caioce", cjo.toString()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startVerification() {
		new Thread(new ClientVerifier(this)).start();
	}

	/**
	 * Passes only when the package-derived hash is known to ServerClient or equals the manifest
	 * API key, and "apss" holds the unverified or verified hash. A blocked or unrecognized value
	 * fails.
	 */
	private boolean checkClient() {
		String hash = IdentityUtils.md5(packageName + "_BMCJCD");
		String key = prefs.getString("apss", null);
		if (hash == null) {
			Log.w("FNCameraControl", "CreateMD5 fail, please fix fncamera library");
			return false;
		} else if (apiKey == null) {
			Log.w("FNCameraControl", "Identifier is null, please add \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
			return false;
		} else if (ServerClient.isKnownHash(hash) || apiKey.equals(hash)) {
			if (key != null && key.equals(unknownHash)) {
				FNLog.i("FNCameraControl", "APP_UNKNOWN");
				return true;
			} else if (key != null && key.equals(verifiedHash)) {
				FNLog.i("FNCameraControl", "APP_ACCESS");
				return true;
			} else {
				FNLog.i("FNCameraControl", "APP_BLOCK");
				return false;
			}
		} else {
			Log.w("FNCameraControl", "Identifier is error, please check \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
			return false;
		}
	}
}
