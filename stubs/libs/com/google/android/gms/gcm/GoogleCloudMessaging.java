// Stand-in for Google Cloud Messaging (Play services): hands out a registration id made from the
// app's package and the sender ids; no messages are delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;
    private String registrationId = null;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        registrationId = context.getPackageName() + ":" + String.join(",", senderIds);
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
