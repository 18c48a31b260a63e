package com.quanotra.mitube.interfaces.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.view.View;

import com.google.android.gms.common.SignInButton;
import com.quanotra.mitube.interfaces.Public;

/**
 * Google sign-in with the Google account on the device (Play services' own sign-in is not on
 * this host, so none is asked for a token here). The listener gets
 * LoginControl._G_AUTH_SUCCESSFUL with the account's id and name at hand, or _G_AUTH_FAILED.
 */
public class GoogleLogin
{
    public interface OnLoginListener {
        void onLogin(int result);
    }

    private Context context;
    private OnLoginListener onLoginListener = null;
    private android.accounts.Account account = null;
    private boolean connecting = false;

    public GoogleLogin(Context context)
    {
        this.context = context;
    }

    public void setOnLoginListener(OnLoginListener listener)
    {
        onLoginListener = listener;
    }

    public void setLoginButton(SignInButton button)
    {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
    }

    /**
     * Needs Play services and a Google account on the device.
     */
    public void connect()
    {
        connecting = true;
        account = null;
        if (Public.playServiceIsAvailable(context)) {
            android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0)
                account = accounts[0];
        }
        connecting = false;

        if (onLoginListener != null)
            onLoginListener.onLogin(account != null ? LoginControl._G_AUTH_SUCCESSFUL : LoginControl._G_AUTH_FAILED);
    }

    public void disconnect()
    {
        connecting = false;
        account = null;
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    public String getCurrentId()
    {
        return account == null ? "" : account.name;
    }

    /**
     * The part of the account's mail address before "@".
     */
    public String getCurrentName()
    {
        String id = getCurrentId();
        return id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
    }

    public String getCurrentImageUrl()
    {
        return "";
    }
}
