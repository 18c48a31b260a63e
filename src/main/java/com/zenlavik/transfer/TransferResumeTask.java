package com.zenlavik.transfer;

/**
 * Starts or restarts data flow once the owner's onStart callback approves. It runs only for tasks
 * that are not pending or already finished. Socket transfers resume by raising the transfer limit,
 * HTTP transfers by starting the client, and custom downloads by resuming the socket.
 */
class TransferResumeTask implements Runnable {
    final TransferTask task;

    TransferResumeTask(TransferTask task) {
        this.task = task;
    }


    @Override
    public void run() {
        if (!this.task.pending && !this.task.finishedNotified) {
            TransferResult result = new TransferResult();
            synchronized (this.task.lock) {
                // Running is set before the callback and stays true whatever the callback decides,
                // so a later stop request takes the onStop path.
                this.task.running = true;
                this.task.callbacks.onStart(this.task.transferItem, result);
                result.await();
            }

            if (result.isSuccess()) {
                switch (task.taskType) {
                    case SOCKET_DOWNLOAD:
                        this.task.transfer.setLimit(this.task.transferItem.sizeAll);
                        break;
                    case SOCKET_UPLOAD:
                        // An upload's limit is the local file length, while a socket download's
                        // limit is the item's declared total size.
                        this.task.transfer.setLimit(this.task.transferItem.localFile.length());
                        break;
                    case HTTP_DOWNLOAD:
                        this.task.httpClient.start();
                        break;
                    case HTTP_UPLOAD:
                        this.task.httpClient.start();
                        break;
                    case CUSTOM_DOWNLOAD:
                        this.task.socket.resume(this.task.transferItem.sizeAll);
                        break;
                }
            } else {
                // The first argument here is true, while the stop and seek failure paths pass
                // false and also clear pending.
                this.task.notifyListener(true, 0, -1, result.getStatus());
            }
        }
    }

}
