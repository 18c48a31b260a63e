/*
 * Shows an action bar with a back button and a fixed title, and fills the content view with the
 * text passed in the INTENT_TAG_CONTENT extra.
 */
package com.quanotra.mitube;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;

public class NotificationDetailActivity extends BaseActivity {
    private MTActionBar mtActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_detail);

        mtActionBar = (MTActionBar) findViewById(R.id.actionBar);
        mtActionBar.setButtonsVisible(true, false, false, true);
        mtActionBar.setLeftButton(R.drawable.actionbar_button_style_back,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);
        mtActionBar.setCenterTitleAsText(
                getString(R.string.title_activity_notification_detail));

        Intent intent = getIntent();
        // A missing extra gives null, which TextView shows as empty text; the view is filled only
        // if the layout contains it.
        String content = intent.getStringExtra("INTENT_TAG_CONTENT");

        TextView CT = (TextView) findViewById(R.id.notificationDetailContent);
        if (CT != null) {
            CT.setText(content);
        }
    }

}
