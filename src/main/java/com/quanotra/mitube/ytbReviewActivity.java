package com.quanotra.mitube;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the chosen video, given as the intent's data Uri, before it is posted. The screen closes
 * when the video ends, on back, or when the Uri is missing.
 */
public class ytbReviewActivity extends BaseActivity {
	private VideoView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Uri uri = getIntent().getData();
		if (uri == null) {
			finish();
			return;
		}

		video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setVideoURI(uri);
		video.requestFocus();
		video.start();
	}

	@Override
	protected void onPause() {
		if (video != null)
			video.pause();
		super.onPause();
	}
}
