package com.quanotra.mitube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.SignInButton;
import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.RegisterActivity;
import com.quanotra.mitube.VerifyEmailActivity;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.interfaces.auth.LoginControl;
import com.quanotra.mitube.interfaces.http.PostData;

import java.util.Arrays;

/**
 * The sign-in page of MainListActivity: email and password, Facebook and Google through
 * LoginControl, and a link to RegisterActivity. The replies of posts 100 and 300 and of the
 * subscription that follows reach it through MainListUtils.
 */
public class LoginAdapter {
	private MainListActivity mActivity;
	private LoginControl loginControl;
	private ProgressDialog waitingDialog = null;

	public LoginAdapter(MainListActivity activity)
	{
		mActivity = activity;
		loginControl = new LoginControl(mActivity);
		loginControl.setLoginControlListener(new LoginControl.LoginControlListener() {
			@Override
			public void onLoginFailed() {
				showWaitingDialog(false);
			}
		});
		loginControl.setGoogleLoginButton((SignInButton) mActivity.findViewById(R.id.buttonLoginGoogle));

		// The Facebook result comes back through the activity's callback manager.
		LoginManager.getInstance().registerCallback(mActivity.callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginControl.facebookAuthorize(loginResult.getAccessToken());
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				Public.ToastLong(mActivity, mActivity.getString(R.string.error_failed_auth, mActivity.getString(R.string.string_facebook)));
			}
		});

		mActivity.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editEmail = (EditText) mActivity.findViewById(R.id.editEmail);
				EditText editPassword = (EditText) mActivity.findViewById(R.id.editPassword);
				login(editEmail.getText().toString().trim(), editPassword.getText().toString().trim());
			}
		});
		mActivity.findViewById(R.id.buttonLoginFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
			}
		});
		mActivity.findViewById(R.id.textRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, RegisterActivity.class);
				mActivity.startActivityForResult(intent, MainListActivity.AR_CALL_REGISTER);
			}
		});
	}

	/**
	 * Sends post 100; an empty password makes Account.login refuse at once. The name is needed by
	 * Account.login and is replaced by the profile's.
	 */
	private void login(String email, String password)
	{
		if (!Utils.isValidEmail(email))
		{
			new AlertDialog.Builder(mActivity).setTitle(null)
					.setMessage(mActivity.getString(R.string.string_invalid_email_format))
					.setPositiveButton(mActivity.getString(R.string.ok), null).show();
			return;
		}
		if (!Utils.isNetworkConnected(mActivity))
		{
			PopupScreenUtility.showToastWithTextOnly(mActivity, mActivity.getString(R.string.string_no_network));
			return;
		}
		mActivity.hideKeyboard();

		Account.AccountInfo info = new Account.AccountInfo();
		info.accountType = Account._ACCOUNT_MIO;
		info._email = email;
		info.userName = email;
		showWaitingDialog(true);
		if (!Public.getAccount(mActivity).login(mActivity, false, info, password))
		{
			showWaitingDialog(false);
			Public.ToastLong(mActivity, mActivity.getString(R.string.error_failed_login));
		}
	}

	/**
	 * Reply of post 100. EM0011 is a wrong account or password; EM0013 an account that is not
	 * activated yet, which opens VerifyEmailActivity.
	 */
	public void postLogin(PostData.PostResult result)
	{
		Account account = Public.getAccount(mActivity);
		if (!result.returnResult)
		{
			showWaitingDialog(false);
			String returnStr = result.returnStr == null ? "" : result.returnStr;
			if (returnStr.startsWith("EM0011"))
			{
				Public.ToastLong(mActivity, mActivity.getString(R.string.error_failed_login));
			}
			else if (returnStr.startsWith("EM0013"))
			{
				Public.ToastLong(mActivity, mActivity.getString(R.string.EM0013));
				Intent intent = new Intent(mActivity, VerifyEmailActivity.class);
				intent.putExtra("INTENT_TAG_EMAIL", account.getAccountInfo()._email);
				mActivity.startActivity(intent);
			}
			else
			{
				Public.ToastLong(mActivity, mActivity.getString(R.string.upload_media_unknown_error) + returnStr);
			}
			return;
		}

		String accToken = account.parseAuthStr(result.returnStr);
		if (accToken.equals(""))
		{
			showWaitingDialog(false);
			Public.ToastLong(mActivity, mActivity.getString(R.string.upload_media_unknown_error) + result.returnStr);
			return;
		}
		account.updateLogin(true, accToken);
		// the profile comes back as post 300, in postMyProfile
		account.getMyProfile(mActivity);
	}

	/**
	 * Reply of post 300 during sign-in. Success starts the subscription, whose reply calls
	 * finishLogin; failure signs out again.
	 */
	public void postMyProfile(PostData.PostResult result)
	{
		if (!result.returnResult || !Public.getAccount(mActivity).parseProfile(result.returnStr))
		{
			Public.getAccount(mActivity).updateLogin(false, "");
			showWaitingDialog(false);
			Public.ToastLong(mActivity, mActivity.getString(R.string.error_get_profile_failed));
			return;
		}
		Public.broadcastOnlyAction(mActivity, "BC_LOGIN_GET_PROFILE_SUCCESSFUL");
	}

	/**
	 * The sign-in is complete; MainListUtils then opens the wants page.
	 */
	public void finishLogin()
	{
		showWaitingDialog(false);
		mActivity.isLoginPage = false;
		Public.getDataMgr(mActivity).saveIsFirstLogin(0);
	}

	/**
	 * RegisterActivity answers result code 200 with the new account's email and password, which
	 * are then signed in.
	 */
	public void loginArCallRegister(int resultCode, Intent data)
	{
		if (resultCode == 200 && data != null)
		{
			String email = data.getStringExtra("AR_FIELD_USERNAME");
			String password = data.getStringExtra("AR_FIELD_PASSWORD");
			((EditText) mActivity.findViewById(R.id.editEmail)).setText(email);
			((EditText) mActivity.findViewById(R.id.editPassword)).setText(password);
			login(email, password);
		}
	}

	/**
	 * Result of the Google resolution (request 9000): connect again once it is resolved.
	 */
	public void googleLoginRequestResolveError(int resultCode)
	{
		if (resultCode == Activity.RESULT_OK)
			loginControl.googleConnect();
		else
			showWaitingDialog(false);
	}

	public void showLoginDialog(Bundle extras)
	{
		showWaitingDialog(extras != null && extras.getBoolean(LoginControl.SECTION_SHOW_DIALOG));
	}

	public void loginControlResume()
	{
		loginControl.resume();
	}

	public void loginControlPause()
	{
		loginControl.pause();
	}

	public void loginControlDestroy()
	{
		showWaitingDialog(false);
		loginControl.disconnect();
	}

	private void showWaitingDialog(boolean isShow)
	{
		if (waitingDialog != null)
		{
			waitingDialog.dismiss();
			waitingDialog = null;
		}
		if (isShow)
		{
			waitingDialog = new ProgressDialog(mActivity);
			waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitingDialog.setMessage(mActivity.getString(R.string.waiting));
			waitingDialog.setCancelable(true);
			waitingDialog.show();
		}
	}
}
