package com.zenlavik.camera;

import com.zenlavik.fncamera.FNDataTransferStatus;

import java.io.File;
import java.util.HashMap;

/**
 * Carries one thumbnail download callback, including its boolean flag, to the main thread.
 * Arguments keep their original positions. The event is dropped if no listener is set when it
 * runs.
 */
class ThumbDownloadDispatch implements Runnable {
    final CameraControl owner;
    final Object target;
    final File file;
    final String remotePath;
    final long bytesDone;
    final long bytesTotal;
    final HashMap headers;
    final boolean isThumbnail;
    final FNDataTransferStatus status;

    ThumbDownloadDispatch(CameraControl owner, Object target, File file, String remotePath, long bytesDone, long bytesTotal, HashMap headers, boolean isThumbnail, FNDataTransferStatus status) {
        this.owner = owner;
        this.target = target;
        this.file = file;
        this.remotePath = remotePath;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.headers = headers;
        this.isThumbnail = isThumbnail;
        this.status = status;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onThumbDownload(target, file, remotePath, bytesDone, bytesTotal, headers, isThumbnail, status);
        }
    }
}
