package com.zenlavik.camera;

import com.zenlavik.fncamera.FNDataTransferStatus;

import java.io.File;

/**
 * Carries one upload progress callback to the main thread. The sizes are forwarded in the
 * positions they arrived in. The event is dropped if no listener is set at run time.
 */
class FileUploadDispatch implements Runnable {
    final CameraControl owner;
    final Object target;
    final File file;
    final String remotePath;
    final long bytesDone;
    final long bytesTotal;
    final FNDataTransferStatus status;

    FileUploadDispatch(CameraControl owner, Object target, File file, String remotePath, long bytesDone, long bytesTotal, FNDataTransferStatus status) {
        this.owner = owner;
        this.target = target;
        this.file = file;
        this.remotePath = remotePath;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.status = status;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onFileUpload(target, file, remotePath, bytesDone, bytesTotal, status);
        }
    }
}
