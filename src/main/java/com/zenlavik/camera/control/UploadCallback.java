/*
 * Upload callbacks for sending a local file to an AmbaControl. onStart resets
 * owner.transferListener, hashes the local file and announces the upload with writeFileChunk,
 * giving its length, md5 and offset 0. onComplete then waits up to 10 seconds for that listener to
 * settle. Stop requests are always refused.
 */
package com.zenlavik.camera.control;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferResult;
import com.zenlavik.transfer.TransferTask;
import com.zenlavik.util.IdentityUtils;

import java.util.HashMap;

class UploadCallback extends TransferTask.TaskCallbacks {

    final AmbaControl owner;

    UploadCallback(AmbaControl owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(MediaItem item, TransferResult result) {
        this.owner.transferListener = new TransferResult();

        String md5 = IdentityUtils.md5File(item.localFile);
        // A null md5 fails the start before anything is sent to the camera.
        if(md5 == null) {
            result.setStatus(FNDataTransferStatus.UPLOAD_FAIL);
        } else {
            HashMap<String, Object> response = this.owner.writeFileChunk(item.remotePath, item.localFile.length(), md5, 0L);
            // Only errorCode 0 from the announce counts as a started upload.
            if(response.get("errorCode").equals(0)) {
                result.succeed();
            } else {
                result.setStatus(FNDataTransferStatus.UPLOAD_FAIL);
            }

        }
    }

    @Override
    public void onStop(MediaItem item, TransferResult result) {
        result.setStatus(FNDataTransferStatus.UPLOAD_CANNOT_STOP);
    }

    @Override
    public void onComplete(MediaItem item, TransferResult result) {
        this.owner.transferListener.awaitMillis(10000L);
        if(this.owner.transferListener.isSuccess()) {
            result.succeed();
        } else if(this.owner.transferListener.isTimedOut()) {
            result.setStatus(FNDataTransferStatus.UPLOAD_FAIL);
        } else {
            result.setStatus(this.owner.transferListener.getStatus());
        }

    }

}
