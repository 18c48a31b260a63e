package com.quanotra.mitube.interfaces.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.media.util.BcParamName;
import com.quanotra.mitube.interfaces.media.util.Upload;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Uploads a video through the YouTube Data API and reports progress and results as app broadcasts.
 */
public class ResumableUpload {
    private static final String TAG = "UploadingActivity";

    private static String VIDEO_FILE_FORMAT = "video/*";

    public static final String[] DEFAULT_KEYWORDS = {"MultiSquash", "Game"};

    private static final String SUCCEEDED = "succeeded";

    /**
     * Returns "S" followed by the video ID on success, otherwise an "EUVS_CODE_..." string.
     * Callers tell them apart by the first character. fileSize must be the exact stream length.
     */
    public static String upload(final YouTube youtube, InputStream fileInputStream, long fileSize, Uri mFileUri, String path, final Context context) {
        String videoId;

        try {
            // Add extra information to the video before uploading.
            Video videoObjectDefiningMetadata = new Video();

            // Set the video to be unlisted.
            VideoStatus status = new VideoStatus();
            // Unlisted videos are reachable by link but are not shown in search.
            status.setPrivacyStatus("unlisted");
            videoObjectDefiningMetadata.setStatus(status);

            // Most of the video's metadata is set on the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();

            Calendar.getInstance();

            snippet.setTitle("MiVue-Video");
            snippet.setDescription("Uploaded from MiVue.");

            // Add keywords to the snippet.
            snippet.setTags(Arrays.asList(Constants.DEFAULT_KEYWORD,
                    Upload.generateKeywordFromPlaylistId(Constants.UPLOAD_PLAYLIST)));

            videoObjectDefiningMetadata.setSnippet(snippet);

            // Set the upload type and add an event listener.
            InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, new BufferedInputStream(fileInputStream));
            // A known length is what lets uploader.getProgress() report a fraction during
            // MEDIA_IN_PROGRESS.
            mediaContent.setLength(fileSize);
            // Insert the video. The command sends three arguments. The first specifies which information the API request is setting and which information the API response should return. The second argument is the video resource that contains metadata about the new video. The third argument is the actual video content.
            YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

            // Set the upload state for the video.
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Indicate whether direct media upload is enabled. A value of "True" indicates that direct media upload is enabled and that the entire media content will be uploaded in a single request. A value of "False," which is the default, indicates that the request will use the resumable media upload protocol, which supports the ability to resume an upload operation after a network interruption or other transmission failure, saving time and bandwidth in the event of network failures.
            uploader.setDirectUploadEnabled(false);
            // The smallest chunk size gives the most frequent progress callbacks and the least
            // data to resend after an interruption, at the cost of more requests.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);

            MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    BcParamName.StatusParam param = new BcParamName.StatusParam();
                    // Progress is mapped onto 0..100: 0 at initiation start, 10 when initiation
                    // completes, 10..90 while sending media, 95 when media is complete, and 100
                    // from showSelectableNotification.
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:

                            param.set("UVS_CODE_ONGOING", 0, "", "");
                            bcUploadStatus(context, param, R.string.post_video_init_start);
                            break;

                        case INITIATION_COMPLETE:
                            param.set("UVS_CODE_ONGOING", 10, "", "");

                            bcUploadStatus(context, param, R.string.post_video_init_completed);
                            break;

                        case MEDIA_IN_PROGRESS:
                            double p = uploader.getProgress();
                            // Example: p = 0.5 gives (int)(40.0) + 10 = 50. The cast truncates, so
                            // p = 0.999 gives 89.
                            int percent = (int)(80 * p) + 10;

                            param.set("UVS_CODE_ONGOING", percent, "", "");
                            bcUploadStatus(context, param, R.string.post_video_in_progress);
                            break;

                        case MEDIA_COMPLETE:
                            param.set("UVS_CODE_ONGOING", 95, "", "");
                            bcUploadStatus(context, param, R.string.post_video_in_progress);
                            break;

                        case NOT_STARTED:
                            Log.d(getClass().getSimpleName(), "Upload not started");
                            break;

                        // Unknown states are swallowed here, so no broadcast is sent and the
                        // upload continues.
                        default:
                            try {
                                throw new Exception("Error: unknown upload progress state.");
                            } catch (Exception e) {
                            }
                            break;
                    }
                }
            };

            uploader.setProgressListener(progressListener);

            // Call the API and upload the video.
            Video returnedVideo = videoInsert.execute();
            // Print information about the newly uploaded video.
            Log.d(TAG, "Video upload completed");
            videoId = returnedVideo.getId();
            Log.d(TAG, String.format("videoId = [%s]", videoId));
        } catch (GooglePlayServicesAvailabilityIOException googlePlayIOEx) {
            Log.e(TAG, "GooglePlayServicesAvailabilityIOException", googlePlayIOEx);
            return "EUVS_CODE_FAIL_OTHERS";

        } catch (UserRecoverableAuthIOException userRecoverableEx) {
            Log.i(TAG, String.format("UserRecoverableAuthIOException: %s", userRecoverableEx.getMessage()));
            // The upload is not retried here. It has to be started again after the user completes
            // the consent screen.
            requestAuth(context, userRecoverableEx);
            return "EUVS_CODE_REQUEST_AUTHENTICATION";

        } catch (GoogleJsonResponseException googleJsonEx) {
            Log.e(TAG, "GoogleJsonResponseException", googleJsonEx);

            // 401 and 403 are reported as an unlinked account. Every other HTTP error is reported
            // as a general failure.
            switch (googleJsonEx.getStatusCode()) {
                case 401:
                case 403:
                    return "EUVS_CODE_FAIL_ACCOUNT_UNLINK";
                default:
                    return "EUVS_CODE_FAIL_OTHERS";
            }
        } catch (IOException ioEx) {
            Log.e(TAG, "IOException", ioEx);
            return "EUVS_CODE_FAIL_OTHERS";
        }

        return "S" + videoId;
    }

    private static void bcUploadStatus(Context context, BcParamName.StatusParam param, int msgId) {
        String msg = context.getString(msgId);
        bcUploadStatus(context, param, msg);
    }

    /**
     * Receivers of BC_UPLOAD_VIDEO_PROGRESS read these exact bundle keys, so renaming any of them
     * breaks the listeners.
     */
    public static void bcUploadStatus(Context context, BcParamName.StatusParam param, String msg) {
        Bundle data = new Bundle();
        data.putString("UPLOAD_VIDEO_STATUS_CODE", param.statusCode);
        data.putInt("UPLOAD_VIDEO_PROGRESS", param.progress);
        data.putString("UPLOAD_VIDEO_ID", param.videoId);
        data.putString("UPLOAD_VIDEO_THUMBNAIL", param.thumbnail);
        data.putString("UPLOAD_VIDEO_EXTRA", msg);

        Public.broadcastWithExtra(context, "BC_UPLOAD_VIDEO_PROGRESS", data);
    }

    /**
     * Forwards the consent Intent carried by the exception. The receiver is expected to launch it,
     * because this method has no Activity to start it from.
     */
    public static void requestAuth(Context context, UserRecoverableAuthIOException userRecoverableEx) {
        Intent authIntent = userRecoverableEx.getIntent();

        // Send event to notify requesting authentication
        Intent runReqAuthIntent = new Intent("BC_REQUEST_GOOGLE_AUTH");
        runReqAuthIntent.putExtra("BC_REQUEST_GOOGLE_AUTH_PARAM", authIntent);

        context.sendBroadcast(runReqAuthIntent);
    }

    /**
     * Sends the final success broadcast at progress 100, with the video ID and its medium-size
     * thumbnail URL.
     */
    public static void showSelectableNotification(String uploadedVideoId, Context context) {
        Log.d(TAG, String.format("Posting selectable notification for video ID [%s]", uploadedVideoId));

        // Compose the thumbnail URL.
        String messageToPost = "https://i1.ytimg.com/vi/[VIDEO_ID]/mqdefault.jpg";
        messageToPost = messageToPost.replace("[VIDEO_ID]", uploadedVideoId);
        BcParamName.StatusParam param = new BcParamName.StatusParam();

        param.set("UVS_CODE_SUCCESSFUL", 100, uploadedVideoId, messageToPost);
        bcUploadStatus(context, param, R.string.upload_media_successful);

        Log.d(TAG, String.format("Selectable notification for video ID [%s] posted", uploadedVideoId));
    }

    /**
     * Returns true only when the processing status is "succeeded". A missing video, any other
     * status, or an IOException gives false.
     */
    public static boolean checkIfProcessed(String videoId, YouTube youtube) {
        try {
            YouTube.Videos.List videoRequest = youtube.videos().list("processingDetails");
            videoRequest.setId(videoId);

            // Call the YouTube Data API's videos.list method to retrieve the video.
            VideoListResponse videoRequestResponse = videoRequest.execute();

            List<Video> videoList = videoRequestResponse.getItems();

            // One requested ID should match at most one video. Zero results means the video is not
            // visible to this account.
            if (videoList.size() != 1) {
                Log.e(TAG, String.format("Can't find video with ID [%s]", videoId));
                return false;
            }

            Video video = videoList.get(0);

            String processingStatus = video.getProcessingDetails().getProcessingStatus();
            Log.e(TAG, String.format("Processing status of [%s] is [%s]", videoId, processingStatus));

            if (processingStatus.equals(SUCCEEDED)) {
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error fetching video metadata", e);
        }

        return false;
    }

}
