package com.zenlavik.camera;

import com.zenlavik.fncamera.OnRemoteCameraListener;
import com.zenlavik.transfer.CommandResult;

import java.io.File;
import java.util.HashMap;

/**
 * One camera protocol. CameraControl calls setListener right after a successful connect and calls
 * disconnect from cancelOperation. Results are maps carrying an "errorCode", where 0 means
 * success. Callbacks may arrive on any thread because CameraControl re-posts them.
 */
public abstract class CameraBackend {

	/**
	 * Builds the same map shape CameraControl uses for its own -2, -3 and -13 results.
	 */
	protected HashMap<String, Object> sendCommand(int errorCode, Object... params) {
		return CommandResult.buildMap(errorCode, params);
	}

	protected abstract void setListener(OnRemoteCameraListener listener);

	protected abstract boolean isConnected();

	public abstract HashMap<String, Object> disconnect();

	public abstract HashMap<String, Object> connect(String ipAddress, boolean sync);

	protected abstract HashMap<String, Object> sendKeyValue(String key, String value);

	protected abstract HashMap<String, Object> queryParam(String key);

	protected abstract HashMap<String, Object> setParam(String key, String value);

	protected abstract HashMap<String, Object> setParamChecked(String key, String value, boolean verify);

	protected abstract HashMap<String, Object> getSdCardInfo();

	protected abstract HashMap<String, Object> getLiveView();

	protected abstract HashMap<String, Object> getThumbnailList(String w_h);

	protected abstract void uploadFile(Object source, File folder, String file, boolean isBackground, int timeoutMS);

	protected abstract void uploadFileWithFlag(Object source, File folder, String file, boolean isBackground, int timeoutMS, boolean checkSize);

	protected abstract void downloadFile(Object source, File folder, String file, boolean isBackground, int timeoutMS);

	protected abstract void deleteFile(String path, boolean isBackground);

	protected abstract HashMap<String, Object> getBattery();

	protected abstract HashMap<String, Object> getStatus();

	protected abstract void setRecordMode(String key);

	protected abstract void setTimeLapse(String key);

	protected abstract HashMap<String, Object> getMode();

	protected abstract HashMap<String, Object> getSettings(String key);

	protected abstract HashMap<String, Object> getCapabilities();

	protected abstract HashMap<String, Object> getFirmwareInfo();

	protected abstract HashMap<String, Object> getStorageInfo();

	protected abstract HashMap<String, Object> getFileInfo(String path);

	protected abstract HashMap<String, Object> removeFile(String path);
}
