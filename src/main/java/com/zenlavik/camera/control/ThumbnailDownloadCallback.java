/*
 * Download callbacks for thumbnails from an AmbaControl. onStart replaces owner.transferListener
 * with a fresh TransferResult, copies the deleteFile response into item.fileInfo, then calls
 * readFileChunk and takes item.sizeAll from the reply. onStopAt closes the remote file and records
 * the camera's transferred size as the resume offset. onComplete waits on owner.transferListener,
 * which this class never completes itself, so onStart must have created it first.
 */
package com.zenlavik.camera.control;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferResult;
import com.zenlavik.transfer.TransferTask;

import java.util.HashMap;
import java.util.Map;

class ThumbnailDownloadCallback extends TransferTask.TaskCallbacks {

    final AmbaControl owner;

    ThumbnailDownloadCallback(AmbaControl owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(MediaItem item, TransferResult result) {
        // A new listener per transfer keeps a result from an earlier transfer from satisfying this
        // one's onComplete.
        this.owner.transferListener = new TransferResult();

        HashMap<String, Object> info = this.owner.deleteFile(item.remotePath);
        // On any other errorCode item.fileInfo is left untouched; values are stored as strings.
        if(info.get("errorCode").equals(0)) {
            for(Map.Entry<String, Object> entry : info.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(!key.equals("errorCode")) {
                    item.fileInfo.put(key, value.toString());
                }
            }
        }

        // The local file's current length is used as the start offset, so bytes already on disk
        // are not fetched again. A file that does not exist yet has length 0.
        HashMap<String, Object> chunk = this.owner.readFileChunk(item.remotePath, item.localFile.length(), 0L);
        // -13 fails the start; other codes succeed only if the reply carries a size.
        if(chunk.get("errorCode").equals(-13)) {
            result.setStatus(FNDataTransferStatus.DOWNLOAD_FAIL);
        } else {
            Object size = chunk.get("size");
            if(size != null) {
                item.sizeAll = Long.parseLong(size.toString());
                result.succeed();
            } else {
                result.setStatus(FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
            }
        }
    }

    @Override
    public void onStopAt(MediaItem item, long position, TransferResult result) {
        Object transferred = this.owner.closeRemoteFile(item.remotePath).get("transferred_size");
        if(transferred != null) {
            // The resume offset comes from the camera's transferred_size, not from the position
            // argument.
            item.resumeOffset = Long.parseLong(transferred.toString());
            result.succeed();
        } else {
            result.setStatus(FNDataTransferStatus.DOWNLOAD_CANNOT_STOP);
        }

    }

    @Override
    public void onComplete(MediaItem item, TransferResult result) {
        // Waits at most 10 seconds.
        this.owner.transferListener.awaitMillis(10000L);
        if(this.owner.transferListener.isSuccess()) {
            result.succeed();
        } else if(this.owner.transferListener.isTimedOut()) {
            result.setStatus(FNDataTransferStatus.DOWNLOAD_FAIL);
        } else {
            result.setStatus(this.owner.transferListener.getStatus());
        }

    }

}
