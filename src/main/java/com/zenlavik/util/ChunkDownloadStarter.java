/*
 * Runnable that lets a new thread start one chunk worker's ranged download, passing the transfer's
 * URL, file, timeout and expected content type along with this chunk's resumed byte count and
 * range.
 */
package com.zenlavik.util;

class ChunkDownloadStarter implements Runnable {

    final FileTransfer task;

    final ChunkWorker worker;

    final long downloaded;

    final long rangeStart;

    final long rangeEnd;

    ChunkDownloadStarter(FileTransfer task, ChunkWorker worker, long downloaded, long rangeStart, long rangeEnd) {
        this.task = task;
        this.worker = worker;
        this.downloaded = downloaded;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public void run() {
        worker.download(task.url, task.file, task.timeout, downloaded, rangeStart, rangeEnd, task.contentType);
    }
}
