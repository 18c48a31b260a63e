/*
 * Download callbacks for media files from an AmbaControl. onStart fills item.fileInfo from the
 * owner's deleteFile response and sets isVideo when media_type is "mov". It then asks setFileMeta
 * for an "idr" or "thumb" entry, storing the md5sum in owner.expectedMd5 and the size in
 * item.sizeAll. onComplete checks the local file against that stored checksum, so onStart must run
 * first on the same owner. Stop requests are always refused.
 */
package com.zenlavik.camera.control;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferResult;
import com.zenlavik.transfer.TransferTask;
import com.zenlavik.util.IdentityUtils;

import java.util.HashMap;
import java.util.Map;

class MediaDownloadCallback extends TransferTask.TaskCallbacks {

    final AmbaControl owner;

    MediaDownloadCallback(AmbaControl owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(MediaItem item, TransferResult result) {
        HashMap<String, Object> info = this.owner.deleteFile(item.remotePath);
        // Entries are copied only when errorCode is 0. errorCode itself is skipped, and every
        // value is stored in its toString() form.
        if(info.get("errorCode").equals(0)) {
            for(Map.Entry<String, Object> entry : info.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(key.equals("media_type")) {
                    item.isVideo = value.equals("mov");
                    item.fileInfo.put(key, value.toString());
                } else if(!key.equals("errorCode")) {
                    item.fileInfo.put(key, value.toString());
                }
            }
        }

        // videos use the IDR frame as thumbnail
        HashMap<String, Object> thumb = this.owner.setFileMeta(item.remotePath, item.isVideo ? "idr" : "thumb");
        // errorCode -13 fails the start; any other code still proceeds, and success then depends
        // only on a size being present.
        if(thumb.get("errorCode").equals(-13)) {
            result.setStatus(FNDataTransferStatus.DOWNLOAD_FAIL);
        } else {
            this.owner.expectedMd5 = thumb.get("md5sum");
            Object size = thumb.get("size");
            if(size != null) {
                // The size must be text that parses as a long, or parseLong throws.
                item.sizeAll = Long.parseLong(size.toString());
                result.succeed();
            } else {
                result.setStatus(FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
            }
        }
    }

    @Override
    public void onStop(MediaItem item, TransferResult result) {
        result.setStatus(FNDataTransferStatus.DOWNLOAD_CANNOT_STOP);
    }

    @Override
    public void onComplete(MediaItem item, TransferResult result) {
        String md5 = IdentityUtils.md5File(item.localFile);
        // Spaces are removed from the expected checksum and it is compared case-insensitively, so
        // "AB CD" matches a computed "abcd". A null expected value or a null computed md5 fails
        // the check.
        if(this.owner.expectedMd5 != null && this.owner.expectedMd5.toString().replace(" ", "").equalsIgnoreCase(md5)) {
            result.succeed();
        } else {
            // On a mismatch the local file is deleted before the failure is reported.
            item.localFile.delete();
            result.setStatus(FNDataTransferStatus.DOWNLOAD_FAIL);
        }

    }

}
