/*
 * Carries one progress snapshot, fixed at construction. TransferTask.notifyListener passes it to
 * CameraControl.runOnMainThread, and run hands it, with the task and its target, to the task's
 * listener.
 */
package com.zenlavik.util;

class ProgressNotifier implements Runnable {
    final TransferTask owner;
    final long transferred;
    final long total;
    final TransferTask.TransferState state;

    ProgressNotifier(TransferTask owner, long transferred, long total, TransferTask.TransferState state) {
        this.owner = owner;
        this.transferred = transferred;
        this.total = total;
        this.state = state;
    }

    @Override
    public void run() {
        owner.listener.onTransferUpdate(owner, owner.target, transferred, total, state);
    }
}
