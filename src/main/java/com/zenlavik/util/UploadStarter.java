/*
 * Runs the first worker's upload on a background thread with the transfer's URL, file name,
 * parameters and timeout.
 */
package com.zenlavik.util;

class UploadStarter implements Runnable {

    final FileTransfer task;

    final ChunkWorker worker;

    UploadStarter(FileTransfer task, ChunkWorker worker) {
        this.task = task;
        this.worker = worker;
    }

    public void run() {
        this.worker.upload(task.url, task.fileName, task.params, task.timeout);
    }
}
