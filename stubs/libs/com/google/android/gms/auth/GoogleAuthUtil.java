// Stand-in for Play services' GoogleAuthUtil (called by google-api-client-android's
// GoogleAccountCredential): a plain token for the chosen account; sign-in is not rebuilt.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** The token is "stub." followed by the account name. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        return "stub." + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
