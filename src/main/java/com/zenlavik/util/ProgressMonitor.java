/*
 * Polls a transfer's workers every 100 ms, sums their bytesDone and reports DOWNLOADING or
 * UPLOADING progress to the listener. In download mode it also saves each chunk's progress to the
 * RangeStore. It waits while any worker is still idle, and it exits, clearing monitorThread, once
 * the transfer is stopped or no worker is downloading or uploading.
 */
package com.zenlavik.util;

class ProgressMonitor implements Runnable {

    final FileTransfer transfer;

    ProgressMonitor(FileTransfer transfer) {
        this.transfer = transfer;
    }

    public void run() {
        try {

            while (true) {
                boolean someIdle = false;
                boolean someWorking = false;
                long[] downloaded;
                long current = 0L;
                synchronized (this.transfer.workers) {
                    // Indexed by chunk index, which runs from 0 to size-1 once the probe worker
                    // has been removed; the probe's bytes count only toward current.
                    downloaded = new long[this.transfer.workers.size()];
                    for (ChunkWorker w : this.transfer.workers) {
                        if (w.index == -1) {
                            current += w.bytesDone;
                        } else {
                            downloaded[w.index] = w.bytesDone;
                            current += w.bytesDone;
                        }
                        // An idle worker has not started yet, so this pass is dropped and retried
                        // after the sleep.
                        if (w.state == FileTransfer.TransferState.IDLE) {
                            someIdle = true;
                            break;
                        }
                        if (!someWorking && (w.state == FileTransfer.TransferState.DOWNLOADING || w.state == FileTransfer.TransferState.UPLOADING))
                            someWorking = true;
                    }
                }
                if (someIdle) {
                    Thread.sleep(100L);
                    continue;
                }
                if (this.transfer.stopped || !someWorking) {
                    this.transfer.monitorThread = null;
                    return;
                }
                if (this.transfer.mode == 0) {
                    if (this.transfer.rangeStore != null)
                        this.transfer.rangeStore.saveRanges(downloaded);
                    this.transfer.notifyState(current, this.transfer.totalSize, FileTransfer.TransferState.DOWNLOADING);
                } else if (this.transfer.mode == 1) {
                    this.transfer.notifyState(current, this.transfer.totalSize, FileTransfer.TransferState.UPLOADING);
                }
                Thread.sleep(100L);
            }
        } catch (InterruptedException interruptedException) {
            return;
        }
    }
}
