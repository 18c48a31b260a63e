/*
 * Lets the user report a want, a share, or a reply under either, by picking a reason and
 * submitting. The launching intent carries some of three IDs. On submit the reply ID takes
 * priority, the matching HttpDataExchangeLite report call is made, the local report status is
 * updated through DataUtils, and a progress dialog is shown. A receiver registered in onCreate and
 * unregistered in onDestroy waits for post feedback, dismisses that dialog, and either closes the
 * screen with a toast or shows a failure dialog.
 */
package com.quanotra.mitube;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.data.DataUtils;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.PopupScreenUtility;

public class WantReportActivity extends BaseActivity {
	MTActionBar actionBar;
	
	private RadioGroup radioGroup = null;
	private Button buttonSubmit = null;
	private String wantId = "";
	private String replyId = "";
	private String shareId = "";
	private MyReceiver myReceiver;
	ProgressDialog waitingDialog = null;
	
	/**
	 * Any change of choice enables submit, which starts disabled, so a reason is normally picked
	 * before the click handler runs.
	 */
	private RadioGroup.OnCheckedChangeListener onRadioSelectChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			buttonSubmit.setEnabled(true);
		}
	};
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strReason;
			// Maps the checked radio button to the reason string sent to the server; any other ID,
			// including no selection, becomes "others".
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.radioButton_eroticism:
				strReason = "eroticism";
				break;
			case R.id.radioButton_harassment:
				strReason = "harassment";
				break;
			case R.id.radioButton_advertising:
				strReason = "advertising";
				break;
			default:
				strReason = "others";
				break;
			}

			// A reply ID selects a reply report. For example, startShareReplyReport supplies a
			// share ID and a reply ID, so reportAReply runs and the share's reply is marked
			// reported. With a reply ID but neither parent ID, the reply ID is instead handed back
			// to the caller as the activity result.
			if (replyId != null && !replyId.equals("")) { // want reply report
				HttpDataExchangeLite.reportAReply(getApplicationContext(), replyId, strReason);
				// Re-write the details
				if (wantId != null && !wantId.isEmpty()) {
					DataUtils.updateWantReplyReportStatus(getApplicationContext(), wantId, replyId, true);
				} else if (shareId != null && !shareId.isEmpty()){
					DataUtils.updateShareReplyReportStatus(getApplicationContext(), shareId, replyId, true);
				} else {
					updateSubReplyReportStatus();
				}
			} else if (wantId != null && !wantId.equals("")) { // want report
				HttpDataExchangeLite.reportAWant(getApplicationContext(), wantId, strReason);
				// Re-write the details
				DataUtils.updateWantReportStatus(getApplicationContext(), wantId, true);
			} else {
				// Reached with no reply ID and no want ID; without a share ID there is nothing to
				// report, so the click does nothing and no dialog appears.
				if (shareId == null || shareId.equals("")){ // 錯誤
					return;
				}
				HttpDataExchangeLite.reportAShare(getApplicationContext(), shareId, strReason);
				DataUtils.updateShareReportStatus(getApplicationContext(), shareId, true);
			}

			// An earlier dialog is dismissed first so a second press does not stack dialogs; the
			// receiver dismisses this one when feedback arrives.
			if (waitingDialog != null)
				waitingDialog.dismiss();
			waitingDialog = ProgressDialog.show(WantReportActivity.this, "",
					getString(R.string.sending), true);
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_want_report);

		Intent intent = getIntent();
		wantId  = intent.getStringExtra("INTENT_TAG_WANT_ID");
		replyId = intent.getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
		shareId = intent.getStringExtra("INTENT_TAG_SHARE_ID");

		// With all three IDs missing there is nothing to report, so an error is logged and the
		// activity finishes.
		if ((wantId == null || wantId.equals(""))
				&& (replyId == null || replyId.equals(""))
				&& (shareId == null || shareId.equals(""))) {
			Log.e("ReportActivity", "No any IDs found");
			finish();
		}

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup_report);
		radioGroup.setOnCheckedChangeListener(onRadioSelectChanged);

		buttonSubmit = (Button) findViewById(R.id.button_submit);
		buttonSubmit.setEnabled(false);// disable before user make the choice
		buttonSubmit.setOnClickListener(onClick);

		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}}, getString(R.string.title_activity_want_report));
		
		// br
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_POST_FEEDBACK");
		// Registered here and unregistered in onDestroy, so feedback is handled only while this
		// screen exists.
		Public.registerAppReceiver(this, myReceiver, filter);
    }
    
	private void back() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	/**
	 * The four start methods differ only in the extras they set: a want ID alone, a share ID
	 * alone, or a reply ID together with its want or share ID. These choose the branch taken on
	 * submit.
	 */
	public static void startReport(Context context, String wantId){
		Intent intent = new Intent(context, WantReportActivity.class);
		intent.putExtra("INTENT_TAG_WANT_ID", wantId);
		context.startActivity(intent);
	}

	public static void startWantReplyReport(Context context, String replyId, String strWantId) {
		Intent intent = new Intent(context, WantReportActivity.class);
		intent.putExtra("INTENT_TAG_WANT_ID", strWantId);
		intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyId);
		context.startActivity(intent);
	}

	public static void startShareReplyReport(Context context, String replyId, String strShareId) {
		Intent intent = new Intent(context, WantReportActivity.class);
		intent.putExtra("INTENT_TAG_SHARE_ID", strShareId);
		intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyId);
		context.startActivity(intent);
	}

	public static void startShareReport(Context context, String shareId){
		Intent intent = new Intent(context, WantReportActivity.class);
		intent.putExtra("INTENT_TAG_SHARE_ID", shareId);
		context.startActivity(intent);
	}
	
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PostData.PostResult result;			

			if(action != null && action.equals("BC_HTTP_POST_FEEDBACK")) {
				Bundle bundle = intent.getExtras();
				if(bundle != null && bundle.isEmpty() == false) { // get it
					result = new PostData.PostResult(0, false, "");
					result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
					result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
					result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");

					// Feedback of any other post type is ignored with a warning and leaves the
					// waiting dialog open; only types 900, 800 and 1700 are treated as report
					// results.
					if (result.postType != 900
							&& result.postType != 800
							&& result.postType != 1700) {
						Log.w("Report activity", "Unknown post type");
						return;
					}

					if (waitingDialog != null) {
						waitingDialog.dismiss();
					}
					// On success a toast is shown and the screen closes; on failure a one-button
					// dialog appears and the user stays on the screen to retry.
					if (result.returnResult) { // 舉報成功
						PopupScreenUtility.showToastWithTextOnly(WantReportActivity.this,
								getString(R.string.report_result_ok));
						back();
					} else { // 舉報失敗
						PopupScreenUtility.showDialogWithOneButton(WantReportActivity.this, R.string.report_failed, -1, R.string.ok);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the reply ID with RESULT_OK so the calling screen can mark that reply as reported
	 * itself; used when the reply has no want or share ID.
	 */
	private void updateSubReplyReportStatus() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyId);
		setResult(RESULT_OK, intent);
	}
}
