/*
 * Background loop for a TransferTask that checks the task every 100 ms.
 */
package com.zenlavik.util;

class ProgressPoller implements Runnable {
    final TransferTask owner;

    ProgressPoller(TransferTask task) {
        owner = task;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // While the task is IDLE, the loop only sleeps.
                if (owner.state == TransferTask.TransferState.IDLE) {
                    Thread.sleep(100);
                    continue;
                }

                // Exits once the task is stopped or has left DOWNLOADING and UPLOADING, and clears
                // worker so that startWorker can launch a new poller.
                if (owner.stopped || (owner.state != TransferTask.TransferState.DOWNLOADING && owner.state != TransferTask.TransferState.UPLOADING)) {
                    owner.worker = null;
                    return;
                }

                if (owner.mode == 0) {
                    // In download mode the current file length is reported against expectedLength,
                    // e.g. 400 of 1000 bytes.
                    owner.notifyListener(owner.file.length(), owner.expectedLength, TransferTask.TransferState.DOWNLOADING);
                } else if (owner.mode == 1) {
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
            // Thread canceled
        }
    }
}
