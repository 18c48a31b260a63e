/*
 * Describes one file to move: its media type, caller tag, local file and remote path, plus
 * progress and metadata fields. equals compares only type, local file and remote path, and
 * TransferQueue's duplicate check goes by this through TransferTask.equals.
 */
package com.zenlavik.transfer;

import java.io.File;
import java.util.HashMap;

public class MediaItem {

    public MediaType mediaType;
    public Object userInfo;
    public File localFile;
    public String remotePath;
    public long resumeOffset = -1;
    public long sizeAll;
    public HashMap<String, String> fileInfo;
    public boolean paused;
    public boolean isVideo;

    public MediaItem(MediaType mediaType, Object userInfo, File localFile, String remotePath) {
        this.mediaType = mediaType;
        this.userInfo = userInfo;
        this.localFile = localFile;
        this.remotePath = remotePath;
        this.fileInfo = new HashMap<String, String>();
    }

    public static enum MediaType {
        MEDIA_TYPE_FILE, MEDIA_TYPE_THUMB;
    }

    @Override
    public String toString() {
        return "mediaType: " + mediaType + ", userInfo: " + userInfo + ", localFile: " + localFile + ", remotePath: " + remotePath + ", sizeAll: " + sizeAll
                + ", fileInfo: " + fileInfo;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof MediaItem) {
            MediaItem item = (MediaItem) obj;
            // Tag, sizes and flags are ignored; the other item's localFile and remotePath must be
            // non-null, or the comparison throws.
            if (item.mediaType == mediaType && item.localFile.equals(localFile) && item.remotePath.equals(remotePath)) {
                result = true;
            }
        }
        return result;
    }
}
