package com.quanotra.mitube;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.Public;

/**
 * 
 * This class is to show about view.
 *
 */
public class AboutActivity extends BaseActivity{
	/**
	 * The member variable
	 */
    MTActionBar actionBar;

	/**
	 * call Activity onCreate function
	 * @param savedInstanceState	input prarameter : when activity is re-initialized after previously being shut down then this Bundle contains the data
	 * @see Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android throws if a window feature is
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
        /* Add UI elements define here */
		actionBar = (MTActionBar)findViewById(R.id.actionBar);
        actionBar.setButtonsVisible(true, false, false, false);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        }, getString(R.string.string_about));
   	
        // The version name is shown exactly as Public.getVersionName returns it, with nothing
        // added to it.
        String version = Public.getVersionName(AboutActivity.this);
        
        TextView textVersion = (TextView)findViewById(R.id.textVersion);
        textVersion.setText(version);
    }


    /**
     * This closes the screen without calling setResult, so the caller gets RESULT_CANCELED.
     */
    private void back() {
        finish();
    }
}
