/*
 * Collects sign-up details, keeps the register button enabled only while all six fields (including
 * a country chosen on a separate list screen) are non-empty, and checks email format, password
 * match and password length when the button is tapped. A valid form goes to the account object's
 * register call, and the outcome comes back as a broadcast rather than a return value. onCreate
 * wires the watchers, the country picker and the receiver. onActivityResult stores the picked
 * country code. The receiver dismisses the spinner, then either shows an error or hands the email
 * and password back to the caller and closes the screen.
 */
package com.quanotra.mitube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;

public class RegisterActivity extends BaseActivity {
	/**
	 * Length is measured after trimming, so "  abc12 " counts as five characters and is rejected.
	 */
	private static final int _MINIMUM_PASSWORD_LENGTH = 6;

	MTActionBar actionBar = null;
	private ProgressDialog waitingDialog = null;
	/**
	 * Created with the activity so the same instance is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	MyBroadcastReceiver broadcastReceiver = new MyBroadcastReceiver();
	/**
	 * strEmail and strPassword are written by register() and read by the receiver on success, so
	 * they carry the last submitted values across the asynchronous request.
	 */
	private String strEmail = "";
	private String strPassword = "";
	/**
	 * Filled only from the country picker's result; it stays empty until a country is picked, and
	 * becomes null if the result has no code extra.
	 */
	private String countryCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, getResources().getString(R.string.title_activity_register));

		Button buttonRegister = (Button)findViewById(R.id.buttonRegister);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		// Starts disabled; the watchers below re-enable it only once isAllDataInput() holds.
		buttonRegister.setEnabled(false);

		addTextChangedWatch(R.id.editEmail);
		addTextChangedWatch(R.id.editPassword);
		addTextChangedWatch(R.id.editConfirmPassword);
		addTextChangedWatch(R.id.editFirstName);
		addTextChangedWatch(R.id.editLastName);

		// register broadcast receive
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_POST_FEEDBACK");
		// Every HTTP post feedback broadcast reaches this receiver; onReceive then keeps only the
		// register post type.
		Public.registerAppReceiver(this, broadcastReceiver, filter);

		TextView editCountry = (TextView)findViewById(R.id.editCountry);
		if (editCountry != null) {
			editCountry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegisterActivity.this, CountryListActivity.class);
					// Request code 1400 is the one onActivityResult matches to read the picked
					// country.
					startActivityForResult(intent, 1400);
				}
			});

			// This view's text changes only through onActivityResult, so watching it re-checks the
			// button after a country is picked.
			editCountry.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					updateRegisterButtonState();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 1400) {
			if(resultCode == Activity.RESULT_OK  && data != null) {
				String name = data.getStringExtra("INTENT_TAG_COUNTRY_NAME");
				TextView editCountry = (TextView) findViewById(R.id.editCountry);
				// A blank or missing name leaves the previous text shown, but the code below is
				// still taken from the result.
				if (editCountry != null && name != null && !name.isEmpty())
					editCountry.setText(name);

				this.countryCode = data.getStringExtra("INTENT_TAG_COUNTRY_CODE");
			}
		}
	}

	/**
	 * A missing view is only logged, and that field then never triggers a button update.
	 */
	private void addTextChangedWatch(int id) {
		EditText textEdit = (EditText)findViewById(id);
		if (textEdit == null) {
			Log.e("RegisterActivity", "Failed to get EditText handle");
		} else {
			textEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					updateRegisterButtonState();
				}
			});
		}
	}

	/**
	 * Values are trimmed, so whitespace-only input counts as empty; unlike register(), this also
	 * requires the country text.
	 */
	private boolean isAllDataInput() {
		EditText editEmail = (EditText)findViewById(R.id.editEmail);
		EditText editPassword = (EditText)findViewById(R.id.editPassword);
		EditText editConfirmPwd = (EditText)findViewById(R.id.editConfirmPassword);
		EditText editFirstName = (EditText)findViewById(R.id.editFirstName);
		EditText editLastName = (EditText)findViewById(R.id.editLastName);
		TextView countryName = (TextView)findViewById(R.id.editCountry);

		String strEmail = editEmail.getText().toString().trim();
		String strPassword = editPassword.getText().toString().trim();
		String strConfirmPwd = editConfirmPwd.getText().toString().trim();
		String strFirstName = editFirstName.getText().toString().trim();
		String strLastName = editLastName.getText().toString().trim();
		String strCountryName = countryName.getText().toString().trim();


		if ( (!strEmail.equals("")) && (!strPassword.equals("")) && (!strConfirmPwd.equals("")) && (!strFirstName.equals("")) && (!strLastName.equals("")) && !strCountryName.equals(""))
			return true;

		return  false;
	}

	/**
	 * Runs after every edit of any watched field, so the button tracks the form continuously.
	 */
	private void updateRegisterButtonState() {
		Button buttonRegister = (Button)findViewById(R.id.buttonRegister);
		if (isAllDataInput() == true)
			buttonRegister.setEnabled(true);
		else
			buttonRegister.setEnabled(false);
	}

	/**
	 * The checks run in a fixed order (email format, password match, minimum length), and only the
	 * first failure is shown. If any field is blank, nothing happens and no message is shown.
	 */
	private void register() {
		EditText editEmail = (EditText)findViewById(R.id.editEmail);
		EditText editPassword = (EditText)findViewById(R.id.editPassword);
		EditText editConfirmPwd = (EditText)findViewById(R.id.editConfirmPassword);
		EditText editFirstName = (EditText)findViewById(R.id.editFirstName);
		EditText editLastName = (EditText)findViewById(R.id.editLastName);

		strEmail = editEmail.getText().toString().trim();
		strPassword = editPassword.getText().toString().trim();
		String strConfirmPwd = editConfirmPwd.getText().toString().trim();
		String strFirstName = editFirstName.getText().toString().trim();
		String strLastName = editLastName.getText().toString().trim();

		// The country is not checked here; with the button disabled until it is set, it is
		// normally already present.
		if ( (!strEmail.equals("")) && (!strPassword.equals("")) && (!strConfirmPwd.equals("")) && (!strFirstName.equals("")) && (!strLastName.equals(""))) {
			if (Utils.isValidEmail(strEmail) == false) {
				new AlertDialog.Builder(this).setTitle(null)
						.setMessage(getString(R.string.string_invalid_email_format))
						.setNegativeButton(null, null)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else if (strPassword.equals(strConfirmPwd) == false) {
				new AlertDialog.Builder(this).setTitle(null)
						.setMessage(getString(R.string.error_password_mismatch))
						.setNegativeButton(null, null)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else if (strPassword.length() < _MINIMUM_PASSWORD_LENGTH){
				new AlertDialog.Builder(this).setTitle(null)
						.setMessage(getString(R.string.string_password_length_short))
						.setNegativeButton(null, null)
						.setPositiveButton(getString(R.string.ok), null).show();
			} else {
				// The spinner is shown before the call and is dismissed only when the receiver
				// sees post type 200.
				showWaitingDialog(true);
				Public.getAccount(this).register(this, strEmail, strFirstName, strLastName, strPassword, countryCode);
			}
		}
	}

	private void showWaitingDialog(boolean isShow) {
		// Any current dialog is dismissed first, so repeated calls never stack spinners; passing
		// false only dismisses.
		if (waitingDialog != null) {
			waitingDialog.dismiss();

		}

		if (isShow == true) {
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitingDialog.setMessage(getString(R.string.waiting));
			waitingDialog.setProgress(0);
			waitingDialog.setCancelable(true);
			waitingDialog.show();
		}
	}

	/**
	 * Inner class, so it can reach the activity's dialogs, the stored credentials and finish().
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String strAction = arg1.getAction();
			if (strAction != null && strAction.equals("BC_HTTP_POST_FEEDBACK")) {
				Bundle bundle = arg1.getExtras();
				if (bundle != null && bundle.isEmpty() == false) {
					// The placeholder values are overwritten from the bundle extras straight away.
					PostData.PostResult result = new PostData.PostResult(0, false, "");
					result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
					result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
					result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");

					// 200 is the register request type
					if (result.postType == 200) {
						// Dismissed for both success and failure, before the outcome is examined.
						showWaitingDialog(false);

						if (result.returnResult == false) {
							// A null payload is turned into an empty string so the startsWith
							// check below cannot fail on null.
							if (result.returnStr == null)
								result.returnStr = "";

							String errorHint = "";
							// A payload starting with "EM0016" gets its own message; any other
							// failure text, including empty, gets the generic failure message.
							if (result.returnStr.startsWith("EM0016"))
								errorHint = getString(R.string.EM0016);
							else
								errorHint = getString(R.string.error_failed_register);

							new AlertDialog.Builder(RegisterActivity.this).setTitle(null)
							.setMessage(errorHint)
							.setNegativeButton(null, null)
							.setPositiveButton(getString(R.string.ok), null).show();
						} else {
							// return result, email and password to parent page

							Intent data = new Intent();
							data.putExtra("AR_FIELD_USERNAME", strEmail);
							data.putExtra("AR_FIELD_PASSWORD", strPassword);

							// The result code is 200, not RESULT_OK, so the calling screen must
							// compare against 200 to pick up the credentials.
							RegisterActivity.this.setResult(200, data);
							finish();
						}
					}
				}
			}
		}
	}
}
