/*
 * Stops a transfer at a given offset after the owner's onStopAt callback approves. Unlike the
 * other tasks, it skips only finished tasks and ignores the pending flag. Downloads stop their
 * transport: the socket through requestStop, HTTP through the client and custom through the
 * socket. Uploads only report UPLOAD_STOP with the offset and end range. On failure it clears
 * pending and reports the callback's status.
 */
package com.zenlavik.transfer;

import com.zenlavik.fncamera.FNDataTransferStatus;

class TransferSeekTask implements Runnable {
    final TransferTask task;
    final long offset;
    final long end;

    TransferSeekTask(TransferTask task, long offset, long end) {
        this.task = task;
        this.offset = offset;
        this.end = end;
    }


    @Override
    public void run() {
        if (!this.task.finishedNotified) {
            TransferResult result = new TransferResult();
            synchronized (this.task.lock) {
                // The callback receives offset, but the socket download below stops at
                // transferItem.resumeOffset, so the two agree only if the item's resumeOffset
                // holds the seek position.
                this.task.callbacks.onStopAt(this.task.transferItem, offset, result);
                result.await();
            }

            if (result.isSuccess()) {
                switch (task.taskType) {
                    case SOCKET_DOWNLOAD:
                        this.task.transfer.requestStop(this.task.cancelRequested,
                                this.task.transferItem.resumeOffset);
                        break;
                    case SOCKET_UPLOAD:
                        // No transport call is made for uploads; the listener gets the requested
                        // offset and end range with UPLOAD_STOP.
                        this.task.notifyListener(true, offset, end, FNDataTransferStatus.UPLOAD_STOP);
                        break;
                    case HTTP_DOWNLOAD:
                        this.task.httpClient.stop(this.task.cancelRequested);
                        break;
                    case HTTP_UPLOAD:
                        this.task.notifyListener(true, offset, end, FNDataTransferStatus.UPLOAD_STOP);
                        break;
                    case CUSTOM_DOWNLOAD:
                        this.task.socket.stop(this.task.cancelRequested);
                        break;
                }
            } else {
                // Pending is cleared first, so a later start, resume or complete task is not
                // blocked by this failed seek.
                this.task.pending = false;
                this.task.notifyListener(false, 0, -1, result.getStatus());
            }
        }
    }
}
