package com.zenlavik.util;

/**
 * Runs the probe request on a background thread and records the total size and content type for
 * the chunk workers.
 */
class DownloadStarter implements Runnable {
    final FileTransfer task;
    final ChunkWorker worker;

    DownloadStarter(FileTransfer task, ChunkWorker worker) {
        this.task = task;
        this.worker = worker;

    }

    public void run() {
        // Download and get remote file info
        ChunkWorker.ResponseInfo info;
        // A single thread without resume requests the whole file; otherwise only the first bytes are requested
        if (task.threadCount != 1 || task.resume) {
            // "bytes=0-1" asks for two bytes. The total in Content-Range becomes totalSize.
            info = this.worker.download(task.url, task.file, task.timeout, 0L, 0L, 1L, null);
        } else {
            info = this.worker.download(task.url, task.file, task.timeout, 0L, 0L, -1L, null);
        }
        if (info == null) {
            task.totalSize = -1L;
        } else {
            task.totalSize = info.sizeAll;
            task.contentType = info.contentType;
            // end stays -1 without Content-Range. This worker then streams the whole file itself,
            // so monitoring starts here.
            if (info.end == -1L) {
                task.startMonitor();
            }
        }
    }
}
