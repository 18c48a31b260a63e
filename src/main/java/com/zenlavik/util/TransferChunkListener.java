/*
 * Routes worker results to the owning transfer. A non-partial result of the index -1 worker, as
 * for uploads and whole-file downloads, becomes that worker's state and is reported directly, with
 * any upload response posted to the main thread. Chunk results and a partial probe go to
 * onChunkStateChanged.
 */
package com.zenlavik.util;

import com.zenlavik.camera.CameraControl;

class TransferChunkListener implements ChunkWorker.ChunkCallback {
    final FileTransfer owner;

    TransferChunkListener(FileTransfer owner) {
        this.owner = owner;
    }

    public void onChunkDone(ChunkWorker worker, boolean partial, String response, FileTransfer.TransferState state) {
        if (worker.index == -1 && !partial) {
            long current = worker.bytesDone;
            long total = this.owner.totalSize;
            worker.state = state;
            this.owner.notifyState(current, total, state);
            if (response != null && this.owner.responseCallback != null) {
                Runnable responseNotifier = new ResponseNotifier(this, response);
                CameraControl.runOnMainThread(responseNotifier);
            }
        } else {
            this.owner.onChunkStateChanged(worker, state);
        }
    }
}
