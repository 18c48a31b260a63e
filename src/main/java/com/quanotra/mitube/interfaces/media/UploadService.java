/*
 * Runs on the IntentService worker thread, one intent at a time. It builds a YouTube client for
 * the named Google account, resolves the Uri to a file path and passes the open stream to
 * ResumableUpload.upload. On success it waits for processing and then shows a notification; on
 * failure it broadcasts a status with the failure text.
 */
package com.quanotra.mitube.interfaces.media;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.quanotra.mitube.R;
import com.quanotra.mitube.data.MediaDataUtil;
import com.quanotra.mitube.interfaces.media.util.BcParamName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Uploads the video of the intent's data Uri to YouTube with the account named by the
 * GOOGLE_ACCOUNT_KEY extra. Progress and the result go out as BC_UPLOAD_VIDEO_PROGRESS.
 */
public class UploadService extends IntentService {
    private static final String TAG = "UploadService";

    /**
     * Up to 20 checks 3 s apart, so the wait for processing is capped at about a minute plus the
     * time the checks take.
     */
    private static final int PROCESSING_POLLS = 20;
    private static final long PROCESSING_POLL_INTERVAL_MS = 3000;

    public UploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        Uri fileUri = intent.getData();

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(Auth.SCOPES));
        credential.setSelectedAccountName(intent.getStringExtra("GOOGLE_ACCOUNT_KEY"));
        // Token requests that fail are retried with exponential back-off.
        credential.setBackOff(new ExponentialBackOff());
        YouTube youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential)
                .setApplicationName(Constants.APP_NAME).build();

        // A null Uri or a path that cannot be resolved leaves the default failure result.
        String path = (fileUri == null) ? null : MediaDataUtil.getRealPath(context, fileUri);
        // Uses the same "E" prefix as a failed upload, so the later substring(1) yields
        // "UVS_CODE_FAIL_OTHERS".
        String result = "EUVS_CODE_FAIL_OTHERS";
        if (path != null) {
            InputStream in = null;
            try {
                File file = new File(path);
                in = new FileInputStream(file);
                // The file length is passed so that the upload knows the content size in advance.
                result = ResumableUpload.upload(youtube, in, file.length(), fileUri, path, context);
            } catch (IOException e) {
                // A file that cannot be opened keeps the default failure result, which is reported
                // below.
                Log.e(TAG, "Cannot read " + path, e);
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
            }
        }

        // "S" and the video id on success, else "E" and the status code.
        if (result.startsWith("S")) {
            // Drops the "S" so that only the video id remains.
            String videoId = result.substring(1);
            // The thumbnail exists once YouTube has processed the video; the id is good either way.
            for (int i = 0; i < PROCESSING_POLLS && !ResumableUpload.checkIfProcessed(videoId, youtube); i++)
                SystemClock.sleep(PROCESSING_POLL_INTERVAL_MS);
            // Called after the loop whether or not processing was confirmed in time.
            ResumableUpload.showSelectableNotification(videoId, context);
        } else {
            BcParamName.StatusParam param = new BcParamName.StatusParam();
            // Progress is 0 and the video id and thumbnail are empty because there is no video.
            param.set(result.substring(1), 0, "", "");
            ResumableUpload.bcUploadStatus(context, param, getString(R.string.upload_media_failed));
        }
    }
}
