/*
 * Carries one status update from TransferQueue.onStatusChanged to the main thread, with the item,
 * byte counts and status fixed when it is posted. The queue's listener is read only when run
 * executes, and a null listener at that moment drops the update.
 */
package com.zenlavik.transfer;

import com.zenlavik.fncamera.FNDataTransferStatus;

class TransferCallbackRunnable implements Runnable {

    final TransferQueue queue;
    final MediaItem item;
    final long bytesDone;
    final long bytesTotal;
    final FNDataTransferStatus status;

    TransferCallbackRunnable(TransferQueue queue, MediaItem item, long bytesDone, long bytesTotal, FNDataTransferStatus status) {
        this.queue = queue;
        this.item = item;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.status = status;
    }

    @Override
    public void run() {
        if (queue.listener != null) {
            queue.listener.onTransferStatus(queue, item, bytesDone, bytesTotal, status);
        }
    }
}
