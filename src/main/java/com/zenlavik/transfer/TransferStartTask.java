/*
 * Creates and prepares the transport object for the task's type, then signals an update if
 * preparation succeeds. Socket transfers get a TransferTask2 in task.transfer, HTTP transfers get
 * a FileTransfer in task.httpClient, and custom downloads get a util TransferTask in task.socket.
 * The resume, stop and seek tasks dereference whichever of these fields matches the type, so this
 * task must run first. It does nothing for pending or already-finished tasks.
 */
package com.zenlavik.transfer;

import com.zenlavik.util.FileTransfer;
import com.zenlavik.util.TransferTask2;

class TransferStartTask implements Runnable {
    final TransferTask task;

    TransferStartTask(TransferTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!this.task.pending && !this.task.finishedNotified) {
            switch (task.taskType) {
                case SOCKET_DOWNLOAD: {
                    // A new object replaces any earlier transfer on each run. The task itself goes
                    // in as the third argument, alongside the shared context and buffer.
                    this.task.transfer = new TransferTask2(this.task.context, this.task.buffer, this.task);
                    // Only socket downloads pass the resumable flag; start3() must return true
                    // before dispatchUpdate is called.
                    if (this.task.transfer.prepareDownload(this.task.remoteTarget, this.task.chunkSize,
                            null, this.task.transferItem.localFile, this.task.resumable, this.task.flags).start3()) {
                        // When preparation returns false, this task dispatches nothing, and the
                        // task keeps the newly built transport object.
                        this.task.dispatchUpdate();
                    }
                    break;
                }
                case SOCKET_UPLOAD: {
                    this.task.transfer = new TransferTask2(this.task.context, this.task.buffer, this.task);
                    if (this.task.transfer.prepareUpload(this.task.remoteTarget, this.task.chunkSize,
                            null, this.task.transferItem.localFile, this.task.flags).start3()) {
                        this.task.dispatchUpdate();
                    }
                    break;
                }
                case HTTP_DOWNLOAD: {
                    this.task.httpClient = new FileTransfer(this.task.context, this.task);
                    // HTTP downloads pass retryCount and the remote url instead of remoteTarget
                    // and chunkSize.
                    if (this.task.httpClient.startDownload(this.task.retryCount, this.task.url, null,
                            this.task.transferItem.localFile, this.task.resumable, this.task.flags).prepare()) {
                        this.task.dispatchUpdate();
                    }
                    break;
                }
                case HTTP_UPLOAD: {
                    this.task.httpClient = new FileTransfer(this.task.context, this.task);
                    // HTTP uploads send the header, params and progressCallback instead of the
                    // local file.
                    if (this.task.httpClient.startUpload(this.task.url, null, this.task.header,
                            this.task.params, this.task.flags, this.task.progressCallback).prepare()) {
                        this.task.dispatchUpdate();
                    }
                    break;
                }
                case CUSTOM_DOWNLOAD: {
                    // The util TransferTask is fully qualified because its simple name clashes
                    // with this package's TransferTask.
                    this.task.socket = new com.zenlavik.util.TransferTask(this.task.context, this.task);
                    if (this.task.socket.init(null, this.task.transferItem.localFile).prepareFile()) {
                        this.task.dispatchUpdate();
                    }
                    break;
                }
            }
        }
    }
}
