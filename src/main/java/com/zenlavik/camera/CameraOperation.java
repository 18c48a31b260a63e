package com.zenlavik.camera;

import android.content.Context;

import com.zenlavik.transfer.CommandResult;

import java.util.HashMap;

/**
 * One connect attempt. execute must return a map with an Integer "errorCode". 0 means success, and
 * backend must be set by then. -2 means the camera was not recognized, and the next operation is
 * tried.
 */
public abstract class CameraOperation {
    public CameraBackend backend;

	protected HashMap<String, Object> errorResult(int errorCode, Object... params) {
		return CommandResult.buildMap(errorCode, params);
	}

	/**
	 * Called from CameraControl.cancelOperation while this operation is current.
	 */
	protected abstract HashMap<String, Object> cancel();

	protected abstract HashMap<String, Object> execute(Context context, String arg, boolean sync);
}
