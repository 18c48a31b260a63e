/*
 * Runs once a transfer has finished. If the task is neither pending nor already notified, it asks
 * the owner's onComplete callback to decide the outcome. It blocks on the returned TransferResult
 * while holding the task's lock. It then reports DOWNLOADED or UPLOADED for the task type, or the
 * callback's failure status.
 */
package com.zenlavik.transfer;

import com.zenlavik.fncamera.FNDataTransferStatus;

class TransferCompleteTask implements Runnable {
    final TransferTask task;
    final long start;
    final long end;

    TransferCompleteTask(TransferTask task, long start, long end) {
        this.task = task;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        // Both flags must be clear; a pending task or one whose finish was already reported gets
        // no second completion report.
        if (!this.task.pending && !this.task.finishedNotified) {
            TransferResult result = new TransferResult();
            synchronized (this.task.lock) {
                this.task.callbacks.onComplete(this.task.transferItem, result);
                // The wait happens inside the lock, so any other task that synchronizes on
                // task.lock stalls until the callback resolves this result.
                result.await();
            }

            if (result.isSuccess()) {
                switch (task.taskType) {
                    case SOCKET_DOWNLOAD:
                        this.task.notifyListener(true, start, end, FNDataTransferStatus.DOWNLOADED);
                        break;
                    case SOCKET_UPLOAD:
                        this.task.notifyListener(true, start, end, FNDataTransferStatus.UPLOADED);
                        break;
                    case HTTP_DOWNLOAD:
                        this.task.notifyListener(true, start, end, FNDataTransferStatus.DOWNLOADED);
                        break;
                    case HTTP_UPLOAD:
                        this.task.notifyListener(true, start, end, FNDataTransferStatus.UPLOADED);
                        break;
                    case CUSTOM_DOWNLOAD:
                        this.task.notifyListener(true, start, end, FNDataTransferStatus.DOWNLOADED);
                        break;
                }

            } else {
                // On failure the range becomes 0 to -1 and the status comes from the callback.
                this.task.notifyListener(true, 0, -1, result.getStatus());
            }
        }
    }
}
