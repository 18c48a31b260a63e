/*
 * Shows the address to verify and lets the user request another verification email. A button press
 * checks the network, disables the button and starts a PostData request built from stored account
 * data. A broadcast receiver registered in onCreate and unregistered in onDestroy listens for HTTP
 * post feedback and logs whether the resend succeeded. The button is not re-enabled afterwards, so
 * one screen instance sends at most one request.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.util.HashMap;

public class VerifyEmailActivity extends BaseActivity {
	
	private MTActionBar mActionBar = null;
	private SendVerifiedEmailResponseReceiver nSendVerifiedEmailResponseReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_verify_email);
		
		// action bar
		mActionBar = (MTActionBar)findViewById(R.id.actionBar);
		// Only the left back button of the action bar is shown, and it simply finishes the
		// activity.
		mActionBar.setButtonsVisible(true, false, false, false);
		mActionBar.setLeftButton(R.drawable.actionbar_button_style_back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}}, null);
		mActionBar.setCenterTitleAsText(getString(R.string.string_verify_email));
		
		// set email
		String email = getIntent().getStringExtra("INTENT_TAG_EMAIL");
		TextView verifyEmail = (TextView) findViewById(R.id.verifyEmail);
		if(verifyEmail != null) {
			verifyEmail.setText(email);
		}
		
		Button button = (Button)findViewById(R.id.buttonResendEmail);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is only attached to this button, so the check passes; the cast
				// gives resendEmail the button to relabel and disable.
				if(v instanceof Button){
					resendEmail((Button)v);
				}
			}});
		
		// register post feedback receiver
		nSendVerifiedEmailResponseReceiver = new SendVerifiedEmailResponseReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_POST_FEEDBACK");
		// Registered here and unregistered in onDestroy, so feedback is received only while this
		// activity exists.
		Public.registerAppReceiver(this, nSendVerifiedEmailResponseReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if(nSendVerifiedEmailResponseReceiver != null) {
			unregisterReceiver(nSendVerifiedEmailResponseReceiver);
		}
		super.onDestroy();
	}

	/**
	 * With no network only a toast appears and the button stays active for another try. Otherwise
	 * the button is relabelled and disabled before the request starts, preventing repeated sends.
	 */
	private void resendEmail(Button button) {
		if (!Utils.isNetworkConnected(this)) {
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_no_network));
		} else {
			button.setText(getString(R.string.string_verify_email_resent));
			button.setEnabled(false);
			startResendEmailTask();
		}
	}
	
	private void startResendEmailTask() {
		// Builds a single post with type 2600, the value the receiver below filters on, carrying
		// the request type, the account and the stored password.
		PostData.PostParam[] postParam = new PostData.PostParam[1];

		postParam[0] = new PostData.PostParam();
		postParam[0]._t = 2600;
		postParam[0].param = new HashMap<>();
		
		Account.AccountInfo info = Public.getDataMgr(this).loadAccountInfo();
		String password = Public.getDataMgr(this).loadUserSecCode();
		
		postParam[0].param.put("type", "resendActivateMail");
		// account type 3 is a Facebook login
		if(info.accountType == 3) {
			SharedPreferences sp = getSharedPreferences("com.quanotra.mitube.sharedpreference", 0);
			String facebookAccount = sp.getString("com.quanotra.mitube.sharedpreference.facebook.account", "");
			// A Facebook login whose stored account name is empty falls back to the account email,
			// the same value used for other account types.
			if(facebookAccount.isEmpty()) {
				postParam[0].param.put("account", info._email);
			}else{
				postParam[0].param.put("account", facebookAccount);
			}
		} else {
			postParam[0].param.put("account", info._email);
		}
		postParam[0].param.put("password", password);

		PostData post = new PostData();
		post.setContext(this);
		post.execute(postParam);
	}
	
	private class SendVerifiedEmailResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every post feedback broadcast arrives here. The extras are copied into a PostResult,
			// and only a result of type 2600 is logged, as success or as failure with the returned
			// message.
			if(action != null && action.equals("BC_HTTP_POST_FEEDBACK")) {
				Bundle bundle = intent.getExtras();
				if(bundle != null && !bundle.isEmpty()) {
					PostData.PostResult result = new PostData.PostResult(0, false, "");
					result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
					result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
					result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");
					if (result.postType == 2600) {
						if (!result.returnResult) {
							Log.e("VerifyEmailActivity", "Resend verified Email failed. message: " + result.returnStr);
						} else {
							Log.i("VerifyEmailActivity", "Resend verified Email success.");
						}
					}
				}
			}
		}
	}
}
