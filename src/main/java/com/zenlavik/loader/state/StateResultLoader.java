/*
 * Implements a camera operation whose execute builds a fresh StateHolder and returns the inherited
 * errorResult map for -2. Its cancel disconnects the backend held in pendingTask if present, and
 * otherwise returns the errorResult map for -3.
 */
package com.zenlavik.loader.state;

import android.content.Context;

import com.zenlavik.camera.CameraBackend;
import com.zenlavik.camera.CameraOperation;

import java.util.HashMap;

public class StateResultLoader extends CameraOperation {

    private CameraBackend pendingTask;
    @SuppressWarnings("unused")
    private static boolean loaded = false;

    public StateResultLoader() {

    }

    @Override
    public HashMap<String, Object> execute(Context context, String host, final boolean async) {
        StateHolder holder = new StateHolder();

        // No backend is ever created here, so this always ends with the -2 result
        CameraBackend task = null;
        if (task != null) {
            task.disconnect();
        }

        return errorResult(-2);
    }

    @Override
    protected HashMap<String, Object> cancel() {
        HashMap<String, Object> errorInfos = null;
        if (pendingTask != null) {
            CameraBackend task = pendingTask;
            // Cleared first, so any later cancel sees no pending backend and returns the -3 map
            // instead of disconnecting again.
            pendingTask = null;
            errorInfos = task.disconnect();
        } else {
            errorInfos = errorResult(-3);
        }
        return errorInfos;
    }
}
