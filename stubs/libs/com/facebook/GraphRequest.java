// Stand-in for the Facebook SDK's GraphRequest: answers locally, on the main looper. "me" answers
// from the signed-in identity that the access token carries; a post answers success with a new id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static int nextPostId = 1;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    /**
     * graphObject is ignored here, unlike the SDK, which posts its fields to graphPath and answers
     * with the server's reply.
     */
    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath,
            JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here, unlike the SDK, whose executeAsync returns the GraphRequestAsyncTask
     * it started.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token is required."));
        }
        JSONObject object = new JSONObject();
        try {
            if (graphPath.equals("me")) {
                String[] identity = accessToken.getToken().split("\\|", -1);
                String fields = parameters.getString("fields");
                List<String> asked = Arrays.asList((fields != null ? fields : "id,name").split(","));
                String[] names = { "id", "name", "email" };
                for (int i = 0; i < names.length && i < identity.length; i++) {
                    if ((i == 0 || asked.contains(names[i])) && !identity[i].isEmpty()) {
                        object.put(names[i], identity[i]);
                    }
                }
            } else {
                synchronized (GraphRequest.class) {
                    object.put("id", accessToken.getUserId() + "_" + nextPostId++);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(object, null);
    }
}
