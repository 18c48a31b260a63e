/*
 * Handles a stop request despite the class name. If the task is not running, it only reports a
 * STOP status and never calls the owner's callbacks. Otherwise it calls onStop under the task lock
 * and waits for the verdict. On success it stops the active transport: downloads go through
 * dispatchStop, socket uploads through requestStop, and HTTP uploads through the HTTP client. On
 * failure it clears the pending flag and reports the callback's status.
 */
package com.zenlavik.transfer;

import com.zenlavik.fncamera.FNDataTransferStatus;

class TransferPrepareTask implements Runnable {
    final TransferTask task;

    TransferPrepareTask(TransferTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TransferResult result = new TransferResult();
        synchronized (this.task.lock) {
            // The running flag is read under the lock, and TransferResumeTask sets it under that
            // same lock before calling onStart.
            if (!this.task.running) {
                switch (task.taskType) {
                    case SOCKET_DOWNLOAD:
                        this.task.notifyListener(true, 0, -1, FNDataTransferStatus.DOWNLOAD_STOP);
                        break;
                    case SOCKET_UPLOAD:
                        this.task.notifyListener(true, 0, -1, FNDataTransferStatus.UPLOAD_STOP);
                        break;
                    case HTTP_DOWNLOAD:
                        this.task.notifyListener(true, 0, -1, FNDataTransferStatus.DOWNLOAD_STOP);
                        break;
                    case HTTP_UPLOAD:
                        this.task.notifyListener(true, 0, -1, FNDataTransferStatus.UPLOAD_STOP);
                        break;
                    case CUSTOM_DOWNLOAD:
                        this.task.notifyListener(true, 0, -1, FNDataTransferStatus.DOWNLOAD_STOP);
                        break;
                }

                // Returning here leaves the synchronized block and releases the lock; no onStop
                // call or transport stop happens.
                return;
            }

            this.task.callbacks.onStop(this.task.transferItem, result);
            result.await();
        }

        if (result.isSuccess()) {
            switch (task.taskType) {
                case SOCKET_DOWNLOAD:
                    // All three download types stop through dispatchStop, using the range 0 to the
                    // item's full size.
                    this.task.dispatchStop(0, this.task.transferItem.sizeAll);
                    break;
                case SOCKET_UPLOAD:
                    // A socket upload passes -1 as the position, unlike the seek path, which
                    // passes resumeOffset.
                    this.task.transfer.requestStop(this.task.cancelRequested, -1);
                    break;
                case HTTP_DOWNLOAD:
                    this.task.dispatchStop(0, this.task.transferItem.sizeAll);
                    break;
                case HTTP_UPLOAD:
                    this.task.httpClient.stop(this.task.cancelRequested);
                    break;
                case CUSTOM_DOWNLOAD:
                    this.task.dispatchStop(0, this.task.transferItem.sizeAll);
                    break;
            }
        } else {
            // Pending is cleared so that the start, resume and complete tasks, which all require
            // !pending, can run again.
            this.task.pending = false;
            this.task.notifyListener(false, 0, -1, result.getStatus());
        }
    }

}
