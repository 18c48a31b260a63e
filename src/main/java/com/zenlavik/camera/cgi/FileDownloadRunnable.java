/*
 * Reports an immediate file-download outcome to the owning CgiCamera without transferring
 * anything. Each run wraps the request in a file MediaItem and sends exactly one status with 0
 * bytes done and a total of -1.
 */
package com.zenlavik.camera.cgi;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;

import java.io.File;

class FileDownloadRunnable implements Runnable {

    final CgiCamera owner;
    final Object remote;
    final File download;
    final String type;

    FileDownloadRunnable(CgiCamera owner, Object remote, File download, String type) {
        this.owner = owner;
        this.remote = remote;
        this.download = download;
        this.type = type;
    }

    @Override
    public void run() {
        MediaItem item = new MediaItem(MediaItem.MediaType.MEDIA_TYPE_FILE, this.remote, this.download, this.type);
        // A null destination is reported as a creation failure, and any non-null destination as
        // source not found, so this path never reports success.
        if(this.download == null) {
            this.owner.onTransferStatus(null, item, 0L, -1L, FNDataTransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
        } else {
            this.owner.onTransferStatus(null, item, 0L, -1L, FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
        }

    }

}
