/*
 * Captures one progress snapshot so that it can be delivered, with the transfer and its tag, to
 * the transfer's ProgressListener on the main thread.
 */
package com.zenlavik.util;

class StateNotifier implements Runnable {
    final FileTransfer task;

    final long downloaded;

    final long total;

    final FileTransfer.TransferState state;

    StateNotifier(FileTransfer task, long downloaded, long total, FileTransfer.TransferState state) {
        this.task = task;
        this.downloaded = downloaded;
        this.total = total;
        this.state = state;
    }

    public void run() {
        task.listener.onProgress(task, task.tag, downloaded, total, state);
    }
}
