/*
 * Connects Google and Facebook sign-in to the app's account store. The constructor builds one
 * GoogleLogin, kept in a static field, and hooks its result callback so that a successful result
 * logs the user in. pause and resume drop and later redo a Google connection that was still in
 * progress. For Facebook, facebookAuthorize fetches the profile, stores its id in shared
 * preferences and logs in, showing and hiding a waiting dialog by broadcast. Failures show a
 * toast; Facebook failures also notify an optional LoginControlListener.
 */
package com.quanotra.mitube.interfaces.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.common.SignInButton;
import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.FacebookUtils;

import org.json.JSONObject;

public class LoginControl
{
    private Context context;

    /**
     * Static, so each new LoginControl replaces the instance that every other caller sees.
     */
    public static GoogleLogin googleLogin = null;
    /**
     * Set only when pause cut off a connection that was still being made, so resume reconnects
     * just in that case.
     */
    private boolean isGooglePause = false;

    public static final int _G_AUTH_SUCCESSFUL = 1;
    public static final int _G_AUTH_FAILED = 0;

    public static final String SECTION_SHOW_DIALOG = "SECTION_SHOW_DIALOG";

    public interface LoginControlListener {
        void onLoginFailed();
    }

    private LoginControlListener loginControlListener = null;

    /**
     * googleConnect and setGoogleLoginButton use the GoogleLogin built here without a null check,
     * so construct before calling them.
     */
    public LoginControl(Context contextIn)
    {
        context = contextIn;
        googleLogin = new GoogleLogin(context);

        googleLogin.setOnLoginListener(new GoogleLogin.OnLoginListener() {
            @Override
            public void onLogin(int result) {
                // Only _G_AUTH_SUCCESSFUL logs in; any other code, not just _G_AUTH_FAILED, takes
                // the default branch and shows the Google+ failure toast.
                switch (result) {
                    case _G_AUTH_SUCCESSFUL:
                        Account.AccountInfo accountInfo = new Account.AccountInfo();

                        // Account type 2; the Google email serves both as the account's email and
                        // as the id passed to login.
                        accountInfo.accountType = 2;
                        accountInfo._email = googleLogin.getCurrentId();
                        accountInfo.userName = googleLogin.getCurrentName();
                        accountInfo.userPhoto = googleLogin.getCurrentImageUrl();

                        Public.getAccount(context).login(context, false, accountInfo, accountInfo._email);
                        break;
                    default:
                        String strError = context.getString(R.string.error_failed_auth, "Google+");
                        Public.ToastLong(context, strError);
                        break;
                }
            }
        });
    }

    public void disconnect()
    {
        if (googleLogin != null)
            googleLogin.disconnect();
    }

    /**
     * Does nothing when an account is already logged in. Otherwise the callback below handles the
     * profile response: an error reports failure, while a parsed profile without a non-empty id is
     * dropped with no message.
     */
    public void facebookAuthorize(AccessToken accessToken)
    {
        if (!Public.getAccount(context).isLogin())
        {
            FacebookUtils.requestUserInfo(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    FacebookRequestError error = graphResponse.getError();
                    if (error != null) {
                        Log.e("FacebookAuthorizeError", error.getErrorMessage());
                        loginFailed();
                    } else {
                        Account.AccountInfo accountInfo = FacebookUtils.parseUserInfo(graphResponse);
                        if (accountInfo != null && accountInfo._id != null && !accountInfo._id.equals("")) {

                            // The dialog is closed here only when login fails; after a successful
                            // login it stays up until closeWaitingDialog is called.
                            updateWaitingDialog(true);

                            SharedPreferences preferences = context
                                    .getSharedPreferences("com.quanotra.mitube.sharedpreference",
                                            Context.MODE_PRIVATE);

                            // commit writes synchronously, so the Facebook id is stored before
                            // login runs.
                            preferences.edit()
                                    .putString("com.quanotra.mitube.sharedpreference.facebook.account",
                                            accountInfo._id)
                                    .commit();

                            boolean loginSuccess = Public.getAccount(context).login(context, false, accountInfo, accountInfo._id);
                            if (!loginSuccess) {
                                loginFailed();
                                closeWaitingDialog();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the Facebook path calls this, so the message always names Facebook; the listener is
     * called after the toast.
     */
    private void loginFailed() {
        String facebookString = context.getString(R.string.string_facebook);
        String strError = context.getString(R.string.error_failed_auth, facebookString);
        Public.ToastLong(context, strError);

        if (loginControlListener != null) {
            loginControlListener.onLoginFailed();
        }
    }

    public void googleConnect()
    {
        googleLogin.connect();
    }

    public void closeWaitingDialog()
    {
        updateWaitingDialog(false);
    }

    public void resume()
    {
        if (isGooglePause) {
            isGooglePause = false;
            if (googleLogin != null)
                googleLogin.connect();
        }
    }

    /**
     * Only a connection in the connecting state is cut and remembered; any other state is left
     * alone.
     */
    public void pause()
    {
        if (googleLogin != null) {
            if (googleLogin.isConnecting()) {
                isGooglePause = true;
                googleLogin.disconnect();
            }
        }
    }

    public void setGoogleLoginButton(SignInButton button)
    {
        googleLogin.setLoginButton(button);
    }

    /**
     * Broadcasts "BC_SHOW_LOGIN_DIALOG" with SECTION_SHOW_DIALOG set to true to show the waiting
     * dialog or false to hide it.
     */
    private void updateWaitingDialog(boolean showDialog) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(SECTION_SHOW_DIALOG, showDialog);

        Intent intent = new Intent("BC_SHOW_LOGIN_DIALOG");
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    public void setLoginControlListener(LoginControlListener listener) {
        loginControlListener = listener;
    }

}
