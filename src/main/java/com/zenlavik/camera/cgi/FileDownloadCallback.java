/*
 * Transfer-task callback for file downloads from a CgiCamera. It refuses every stop request by
 * marking the result DOWNLOAD_CANNOT_STOP, so a started download cannot be halted through it.
 */
package com.zenlavik.camera.cgi;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferResult;
import com.zenlavik.transfer.TransferTask;

class FileDownloadCallback extends TransferTask.TaskCallbacks {

    final CgiCamera owner;

    FileDownloadCallback(CgiCamera owner) {
        this.owner = owner;
    }

    @Override
    public void onStop(MediaItem item, TransferResult result) {
        result.setStatus(FNDataTransferStatus.DOWNLOAD_CANNOT_STOP);
    }

}
