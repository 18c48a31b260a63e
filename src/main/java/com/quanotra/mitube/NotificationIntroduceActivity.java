/*
 * Introduces notifications on one screen and reports back to its caller: the back button closes it
 * without setting a result, while the start button closes it with result code 66.
 */
package com.quanotra.mitube;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quanotra.mitube.components.MTActionBar;

public class NotificationIntroduceActivity extends BaseActivity {
    MTActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_introduce);

        actionBar = (MTActionBar) findViewById(R.id.actionBar);
        actionBar.setButtonsVisible(true, false, false, false);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }, getString(R.string.string_notification_title));

        Button btn = (Button) findViewById(R.id.buttonStart);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before finish so that the caller's onActivityResult receives 66; leaving by
                // the back button delivers the default cancelled result instead.
                setResult(66);
                finish();
            }
        });
    }
}
