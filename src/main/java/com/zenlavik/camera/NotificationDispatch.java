package com.zenlavik.camera;

import java.util.HashMap;

/**
 * Carries one notification to the main thread. It is dropped if no listener is set when it runs.
 */
class NotificationDispatch implements Runnable {
    final CameraControl owner;
    final int notificationCode;
    final HashMap notificationParams;

    NotificationDispatch(CameraControl owner, int code, HashMap params) {
        this.owner = owner;
        this.notificationCode = code;
        this.notificationParams = params;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onNotification(notificationCode, notificationParams);
        }
    }
}
