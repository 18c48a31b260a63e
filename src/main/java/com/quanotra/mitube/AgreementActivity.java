/*
 * Shows the agreement text, rendered from an HTML string resource, under an action bar whose back
 * button closes the screen. Tapping agree opens NotificationIntroduceActivity for a result. When
 * that screen returns result code 66, this one finishes as well; any other result leaves the
 * agreement showing. Tapping the detail text opens a WebActivity on a terms address that has first
 * been localized by Public.getLocalURL.
 */
package com.quanotra.mitube;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Public;

/**
 * Agreement Activity
 *
 */
public class AgreementActivity extends BaseActivity {
	MTActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);

		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, getString(R.string.string_agreement));

		TextView textView = (TextView) findViewById(R.id.textViewContent);
		textView.setText(Html.fromHtml(
				getString(R.string.string_welcome_introduce)));
		
		Button btn = (Button) findViewById(R.id.button_agree);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AgreementActivity.this,
						NotificationIntroduceActivity.class);
				startActivityForResult(intent,0);
			}
		});

		TextView textDetail = (TextView)findViewById(R.id.textAgreementDetail);
		textDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The base address ends in an empty language query parameter. Public.getLocalURL
				// gets it together with this activity as context, and WebActivity.load then shows
				// the returned address under the terms title.
				String tempUrl = Public.getLocalURL(AgreementActivity.this,
						"http://test.app.example/m/policies/terms?language=");
				WebActivity.load(AgreementActivity.this, R.string.terms_detail, tempUrl);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 66) {
			finish();
		}
	};
}
