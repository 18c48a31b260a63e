/*
 * Plays one video full screen from intent extras. The type extra chooses between a local file
 * (video) and a stream (playback) whose address is built from path_file. A local video closes the
 * activity when it ends, or when the activity pauses while it is playing. A stream keeps its
 * activity open until the user leaves.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quanotra.mitube.BaseActivity;
import com.quanotra.mitube.R;

public class FullScreenActivity extends BaseActivity {
	private static final String CLASS = "FullScreenActivity";
	private static final String TAG = "Zenlavik";
	private VideoView video;
	private String type;
	private String path_file;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fn_fullscreen);
		
		// full screen window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // The second call replaces the first, so the orientation in effect is SENSOR, which
        // follows the device's rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		video = (VideoView) findViewById(R.id.fn_fullscreen_video);
		Intent intent = this.getIntent();
					
		type = intent.getStringExtra("type");
		path_file = intent.getStringExtra("path_file");
		if(type.equals("video"))
		{
			// Set vedio path
			video.setVisibility(View.VISIBLE);
			video.setVideoPath(path_file);
			video.setMediaController(new MediaController(this));
			video.requestFocus();
			video.start();
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Clearing video makes onPause skip stopPlayback while finish is pending.
					video = null;
					finish();
				}
			});
		}else if(type.equals("playback")){
			video.setVisibility(View.VISIBLE);
			// path_file is appended straight after the fixed RTSP host, so it must start with a
			// slash.
			video.setVideoPath("rtsp://192.168.42.1"+path_file);
			video.setMediaController(new MediaController(this));
			video.requestFocus();
			video.start();
		}
	}
	
	@Override
    protected void onPause() {
		if(type.equals("video"))
		{
			// Stops and finishes only if the video is still playing, so a paused local video stays
			// open through onPause.
			if(video != null && video.isPlaying()){
				video.stopPlayback();
				finish();
			} 
		}
		super.onPause();
    }
}
