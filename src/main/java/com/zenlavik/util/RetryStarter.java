/*
 * Re-runs a worker's download with its stored arguments, but only while its state is still
 * DOWNLOAD_SOURCE_NOT_FOUND; in any other state nothing is done.
 */
package com.zenlavik.util;

import com.zenlavik.util.FileTransfer.TransferState;

class RetryStarter implements Runnable {

    final ChunkWorker worker;

    RetryStarter(ChunkWorker worker) {
        this.worker = worker;
    }

    public void run() {
        if (this.worker.state == TransferState.DOWNLOAD_SOURCE_NOT_FOUND)
            this.worker.download(this.worker.url, this.worker.file, this.worker.timeout, this.worker.resumedBytes, this.worker.rangeStart, this.worker.rangeEnd, this.worker.expectedType);
    }
}
