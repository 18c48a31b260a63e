/*
 * Shows one image full screen, taken from the "INTENT_TAG_IMAGE_URL" intent extra, and closes when
 * the image is tapped. Glide loads it into the view, with a placeholder and a cross-fade.
 */
package com.quanotra.mitube;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

public class ShowImageActivity extends BaseActivity {
    private ImageView imageView;
    private String imageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android needs window features requested before setContentView, so this and the
        // fullscreen flag come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_show_image);

        imageUrl = getIntent().getStringExtra("INTENT_TAG_IMAGE_URL");
        // With a missing or empty extra there is nothing to show, so the activity closes and
        // returns before any view is looked up.
        if (imageUrl == null || imageUrl.equals("")) {
            finish();
            return;
        }

        imageView = (ImageView) findViewById(R.id.imageForShow);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cache signature is the file's last-modified time, so a changed local file gets a new
        // key instead of its cached result. For a path that is not an existing local file,
        // File.lastModified returns 0, so all such URLs share the signature "0".
        Glide.with(getApplicationContext()).load(imageUrl).fitCenter()
                .placeholder(R.drawable.default_image_background)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .signature(new StringSignature(String.valueOf(new File(imageUrl).lastModified())))
                .into(imageView);

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
}
