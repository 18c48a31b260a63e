package com.zenlavik.camera;

/**
 * Delivers the disconnect on the main thread. It is lost if no listener is set by then.
 */
class DisconnectDispatch implements Runnable {
    final CameraControl owner;

    DisconnectDispatch(CameraControl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onDisconnected();
        }
    }
}
