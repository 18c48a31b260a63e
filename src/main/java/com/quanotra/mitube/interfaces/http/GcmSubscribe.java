/*
 * Obtains a Google Cloud Messaging registration id and sends it to the server as a subscription.
 * doInBackground takes a Context and yields null when Play services are missing; otherwise it
 * tries to register. onPostExecute hands a non-empty id to a PostData request of type 1900.
 * Without an id, it broadcasts a failed type-1900 result on "BC_HTTP_POST_FEEDBACK".
 */
package com.quanotra.mitube.interfaces.http;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.media.util.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

public class GcmSubscribe extends AsyncTask<Context, Void, String>
{
    /**
     * Set in doInBackground from the first argument and reused by onPostExecute and
     * startSubscribeTask.
     */
    private Context context;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GcmSubscribe()
    {

    }

    @Override
    protected String doInBackground(Context... params) {

        String rlt = null;

        // With no Context argument the task yields null and context stays unset.
        if (params != null && params.length > 0)
        {
            context = params[0];

            boolean playServicesIsAvailable = Public.playServiceIsAvailable(context);
            if (!playServicesIsAvailable)
                return rlt;

            rlt = getRegisterId(context, SENDER_ID);

            if (rlt == null || rlt.equals(""))
                rlt = null;
        }

        return rlt;
    }


    //Get Register ID From Google Cloud Message
    private String getRegisterId(Context context, String SENDER_ID) {
        // Makes up to three register calls and stops at the first non-empty id; an IOException is
        // logged and uses up one attempt. If every attempt fails it returns the last value, "" or
        // null, which doInBackground turns into null.
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        String regId = "";

        int retry = 0;
        boolean success = false;
        while (retry < 3 && !success) {
            try {
                regId = googleCloudMessaging.register(SENDER_ID);

                if (regId != null && (!regId.equals("")))
                    success = true;
            } catch (IOException e) {
                Public.LogE(e.getMessage());
            }

            retry += 1;
        }

        return regId;
    }

    /**
     * One PostParam of type 1900 carrying the id as device_token together with an app_key.
     */
    private void startSubscribeTask(String regId) {
        PostData.PostParam[] params = new PostData.PostParam[1];
        params[0] = new PostData.PostParam();

        params[0]._t = 1900;
        params[0].param = new HashMap<Object, Object>();
        params[0].param.put("device_token", regId);
        params[0].param.put("app_key", "YOUR_APP_KEY");

        PostData postData = new PostData();
        postData.setContext(context);
        postData.execute(params);

    }

    @Override
    protected void onPostExecute(String regId) {

        if (regId != null && (!regId.equals(""))) {
            startSubscribeTask(regId);
        } else {
            Bundle bundle = new Bundle();

            bundle.putBoolean("SECTION_HTTP_POST_RESULT", false);
            bundle.putString("SECTION_HTTP_POST_DATA", "");
            bundle.putInt("SECTION_HTTP_POST_TYPE", 1900);
            Public.broadcastWithExtra(context, "BC_HTTP_POST_FEEDBACK", bundle);
        }

        super.onPostExecute(regId);
    }
}
