// Stand-in for the Facebook SDK's LoginManager: a plain sign-in stand-in. At login time it signs in
// the local identity that the system property facebook.stub.identity gives ("id|name|email"),
// granting the asked permissions, or reports "cancelled" when none is set. The answer goes to the
// last registered callback, from the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    public static final String IDENTITY_PROPERTY = "facebook.stub.identity";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback manager is ignored here, unlike the SDK, which delivers the login result
     * through that manager's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final String identity = System.getProperty(IDENTITY_PROPERTY);
        final Set<String> asked = new HashSet<String>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = null;
                if (identity != null && !identity.isEmpty()) {
                    String userId = identity.split("\\|", -1)[0];
                    Set<String> granted = new HashSet<String>(asked);
                    granted.add("public_profile");
                    AccessToken old = AccessToken.getCurrentAccessToken();
                    if (old != null && old.getUserId().equals(userId)) {
                        granted.addAll(old.getPermissions());
                    }
                    token = new AccessToken(identity, userId, granted);
                    AccessToken.setCurrentAccessToken(token);
                }
                if (callback == null) {
                    return;
                }
                if (token == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(token, asked));
                }
            }
        });
    }
}
