/*
 * Copies a download worker's response stream into its output file from a given offset and adds
 * each block to the worker's bytesDone. It then closes the worker's streams and reports
 * DOWNLOADED, DOWNLOAD_STOP if cancelled, or DOWNLOAD_READ_WRITE_ERROR on an I/O failure, passing
 * the worker's partial flag.
 */
package com.zenlavik.util;

import java.io.IOException;

import com.zenlavik.util.FileTransfer.TransferState;

class DownloadReader implements Runnable {

    final ChunkWorker worker;

    final long offset;

    DownloadReader(ChunkWorker worker, long offset) {
        this.worker = worker;
        this.offset = offset;
    }

    public void run() {
        byte[] tmp = new byte[4096];
        try {
            // Seeking first lets several chunk workers write disjoint ranges of the same file.
            this.worker.output.seek(this.offset);
            while (true) {
                if (this.worker.cancelled)
                    break;
                int i = this.worker.stream.read(tmp);
                // A read returning 0 or -1 ends the copy; the cancel check runs before each read.
                if (i > 0) {
                    this.worker.output.write(tmp, 0, i);
                    this.worker.bytesDone += i;
                    if (i >= tmp.length)
                        tmp = new byte[tmp.length + 4096];
                    continue;
                }
                break;
            }
            this.worker.closeStreams();
            if (this.worker.cancelled) {
                this.worker.listener.onChunkDone(this.worker, this.worker.partial, null, TransferState.DOWNLOAD_STOP);
                return;
            }
            this.worker.listener.onChunkDone(this.worker, this.worker.partial, null, TransferState.DOWNLOADED);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            this.worker.closeStreams();
            this.worker.listener.onChunkDone(this.worker, this.worker.partial, null, TransferState.DOWNLOAD_READ_WRITE_ERROR);
        }
    }
}
