/*
 * Opens a URL in an in-app WebView under an action bar titled from a string resource. The static
 * load method checks the network and either shows an error dialog or starts the activity with the
 * title ID and URL as extras. onCreate reads them back, enables JavaScript, keeps links inside the
 * same WebView and drives the action bar's loading indicator from the page start, finish and error
 * callbacks.
 */
package com.quanotra.mitube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Utils;

public class WebActivity extends BaseActivity {
	
	private static final String EXTRA_WEB_TITLE = "EXTRA_WEB_TITLE";
	private static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";
	
	MTActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		Intent intent = getIntent();
		int titleID  = intent.getIntExtra(EXTRA_WEB_TITLE, -1);
		final String url = intent.getStringExtra(EXTRA_WEB_URL);
		// A missing title ID (default -1), a null URL or an empty URL makes the activity finish.
		if(titleID == -1 || url == null || url.equals("")) {
			finish();
		}
		
		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		
		final String title = getString(titleID);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new OnClickListener(){
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}}, title);
		actionBar.showLoading(false);
		
		WebView webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		if(webSettings != null){
			webSettings.setJavaScriptEnabled(true);
		}
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				actionBar.showLoading(true);
	            super.onPageStarted(view, url, favicon);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            actionBar.showLoading(false);
	        }
	        
	        @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            actionBar.showLoading(false);
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(description != null && !description.equals(""))
                	WebActivity.showErrorDialog(WebActivity.this, description);
	        }
		});
		webView.loadUrl(url);
	}
	
	/**
	 * The network check runs before launching, so with no connection the user sees a dialog and
	 * the activity is not started.
	 */
	public static void load(Context context, int titleId, String url) { 
		if (!Utils.isNetworkConnected(context)) {
			showErrorDialog(context, context.getString(R.string.string_no_network));
		} else {
		    Intent intent = new Intent(context, WebActivity.class);
		    intent.putExtra(EXTRA_WEB_TITLE, titleId);
		    intent.putExtra(EXTRA_WEB_URL, url);
		    context.startActivity(intent);
		}
		
	}
	
	/**
	 * Builds an OK-only alert with no title; the button just dismisses it.
	 */
	private static void showErrorDialog(Context context, String error) {
		new AlertDialog.Builder(context)
			.setTitle(null)
			.setMessage(error)
			.setNegativeButton(null, null)
			.setPositiveButton(context.getString(R.string.ok), null)
			.show();
	}
}
