/*
 * Reports to the owning CgiCamera that uploads are not supported. Each run builds a file MediaItem
 * from the remote target and the local file, then sends one UPLOAD_NOT_SUPPORT status with 0 bytes
 * done and a total of -1, whatever the inputs.
 */
package com.zenlavik.camera.cgi;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;

import java.io.File;

class UploadRunnable implements Runnable {

    final CgiCamera owner;
    final Object remote;
    final File upload;
    final String type;

    UploadRunnable(CgiCamera owner, Object remote, File upload, String type) {
        this.owner = owner;
        this.remote = remote;
        this.upload = upload;
        this.type = type;
    }

    @Override
    public void run() {
        MediaItem item = new MediaItem(MediaItem.MediaType.MEDIA_TYPE_FILE, this.remote, this.upload, this.type);
        this.owner.onTransferStatus(null, item, 0L, -1L, FNDataTransferStatus.UPLOAD_NOT_SUPPORT);
    }

}
