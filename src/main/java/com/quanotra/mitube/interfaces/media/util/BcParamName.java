/*
 * Holds the status fields that UploadService fills and ResumableUpload.bcUploadStatus sends out.
 */
package com.quanotra.mitube.interfaces.media.util;

/**
 * Contents of the BC_UPLOAD_VIDEO_PROGRESS broadcast.
 */
public class BcParamName {

    public static class StatusParam {
        /**
         * Until set is called, the strings are "" and progress is 0, never null.
         */
        public String statusCode = "";
        public int progress = 0;
        public String videoId = "";
        public String thumbnail = "";

        /**
         * Overwrites all four fields in one call.
         */
        public void set(String statusCode, int progress, String videoId, String thumbnail) {
            this.statusCode = statusCode;
            this.progress = progress;
            this.videoId = videoId;
            this.thumbnail = thumbnail;
        }
    }
}
