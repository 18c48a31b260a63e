/*
 * Delivers an upload's response text to the owning transfer's ResponseCallback;
 * TransferChunkListener posts it to the main thread.
 */
package com.zenlavik.util;

class ResponseNotifier implements Runnable {

    final TransferChunkListener listener;
    final String message;

    ResponseNotifier(TransferChunkListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    public void run() {
        this.listener.owner.responseCallback.onResponse(this.message);
    }
}
