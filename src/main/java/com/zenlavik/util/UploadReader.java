/*
 * Reads an upload's whole response body into memory and closes the worker's streams. It then
 * reports UPLOADED with the body as text, UPLOAD_STOP if the worker was cancelled, or
 * UPLOAD_READ_WRITE_ERROR on an I/O failure.
 */
package com.zenlavik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.zenlavik.util.FileTransfer.TransferState;

class UploadReader implements Runnable {

    final ChunkWorker worker;

    UploadReader(ChunkWorker worker) {
        this.worker = worker;
    }

    public void run() {
        byte[] tmp = new byte[4096];
        try {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            while (true) {
                int i = worker.stream.read(tmp);
                if (i > 0) {
                    // Bytes are collected and decoded once with the platform default charset.
                    received.write(tmp, 0, i);
                    if (i >= tmp.length)
                        tmp = new byte[tmp.length + 4096];
                    continue;
                }
                break;
            }
            worker.closeStreams();
            // Cancellation is checked only after the body has been read, so cancel() never cuts
            // the read short.
            if (worker.cancelled) {
                worker.listener.onChunkDone(worker, false, null, TransferState.UPLOAD_STOP);
                return;
            }
            worker.listener.onChunkDone(worker, false, received.toString(), TransferState.UPLOADED);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            worker.closeStreams();
            worker.listener.onChunkDone(worker, worker.partial, null, TransferState.UPLOAD_READ_WRITE_ERROR);
        }
    }
}
