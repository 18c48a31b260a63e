package com.zenlavik.camera;

import com.zenlavik.fncamera.FNDataTransferStatus;

import java.io.File;
import java.util.HashMap;

/**
 * Carries one download progress callback to the main thread. Values are forwarded in the same
 * argument positions they arrived in. The event is dropped if no listener is set at run time.
 */
class FileDownloadDispatch implements Runnable {
    final CameraControl owner;
    final Object target;
    final File file;
    final String remotePath;
    final long bytesDone;
    final long bytesTotal;
    final HashMap headers;
    final FNDataTransferStatus status;

    FileDownloadDispatch(CameraControl owner, Object target, File file, String remotePath, long bytesDone, long bytesTotal, HashMap headers, FNDataTransferStatus status) {
        this.owner = owner;
        this.target = target;
        this.file = file;
        this.remotePath = remotePath;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.headers = headers;
        this.status = status;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onFileDownload(target, file, remotePath, bytesDone, bytesTotal, headers, status);
        }
    }
}
