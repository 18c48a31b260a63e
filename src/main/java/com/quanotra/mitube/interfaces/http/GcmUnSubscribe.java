/*
 * Unregisters the device from Google Cloud Messaging and then tells the server. doInBackground
 * returns false when Play services are missing; otherwise it returns the outcome of up to three
 * unregister attempts. On success, onPostExecute starts a DELETE PostData request of type 2000
 * with no parameters. On failure it broadcasts a failed type-2000 result on
 * "BC_HTTP_POST_FEEDBACK".
 */
package com.quanotra.mitube.interfaces.http;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.media.util.AsyncTask;

import java.io.IOException;

public class GcmUnSubscribe extends AsyncTask<Context, Void, Boolean>
{
    private Context context;

    public GcmUnSubscribe() {

    }

    @Override
    protected Boolean doInBackground(Context... params) {

        // Stays null when no Context is passed.
        Boolean rlt = null;

        if (params != null && params.length > 0) {
            context = params[0];

            boolean playServicesIsAvailable = Public.playServiceIsAvailable(context);
            if (!playServicesIsAvailable)
                return Boolean.valueOf(false);

            rlt = Boolean.valueOf(unSubscribe());
        }

        return rlt;
    }

    /**
     * Retries only after an IOException, which is logged; the first call that returns without
     * throwing ends the loop with true.
     */
    private boolean unSubscribe() {

        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        boolean isUnregister = false;

        int retry = 0;
        while (retry < 3 && !isUnregister) {
            try {
                googleCloudMessaging.unregister();

                isUnregister = true;
            } catch (IOException e) {
                Public.LogE(e.getMessage());
            }

            retry += 1;
        }

        return isUnregister;
    }

    private void startUnSubscribeTask() {
        PostData.PostParam[] params = new PostData.PostParam[1];
        params[0] = new PostData.PostParam();

        params[0]._t = 2000;
        // No parameters go with this request; only its type and the DELETE method are set.
        params[0].param = null;

        PostData postData = new PostData();
        postData.setContext(context);
        postData.setHttpRequestType("DELETE");
        postData.execute(params);
    }

    @Override
    protected void onPostExecute(Boolean isUnregister) {

        if (isUnregister) {
            startUnSubscribeTask();
        } else {
            Bundle bundle = new Bundle();

            bundle.putBoolean("SECTION_HTTP_POST_RESULT", false);
            bundle.putString("SECTION_HTTP_POST_DATA", "");
            bundle.putInt("SECTION_HTTP_POST_TYPE", 2000);
            Public.broadcastWithExtra(context, "BC_HTTP_POST_FEEDBACK", bundle);
        }

        super.onPostExecute(isUnregister);
    }
}
