/*
 * Reports an immediate upload outcome to the owning AmbaControl without sending any data: one
 * status with 0 bytes done and a total of -1.
 */
package com.zenlavik.camera.control;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;

import java.io.File;

class UploadRunnable implements Runnable {

    final AmbaControl owner;
    final Object remote;
    final File upload;
    final String type;

    UploadRunnable(AmbaControl owner, Object remote, File upload, String type) {
        this.owner = owner;
        this.remote = remote;
        this.upload = upload;
        this.type = type;
    }

    @Override
    public void run() {
        MediaItem item = new MediaItem(MediaItem.MediaType.MEDIA_TYPE_FILE, this.remote, this.upload, this.type);
        // An existing local file is reported as UPLOAD_FAIL, and a null or missing file as
        // UPLOAD_SOURCE_NOT_FOUND, so this path never reports success.
        if(this.upload != null && this.upload.exists()) {
            this.owner.onTransferStatus(null, item, 0L, -1L, FNDataTransferStatus.UPLOAD_FAIL);
        } else {
            this.owner.onTransferStatus(null, item, 0L, -1L, FNDataTransferStatus.UPLOAD_SOURCE_NOT_FOUND);
        }

    }

}
