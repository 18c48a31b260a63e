/*
 * Wraps one MediaPlayer at a time around this view's surface. createPlayer releases any old player
 * and prepares the new one asynchronously. The prepared flag gates every call that reads or moves
 * the player, and a play before preparation only sets playWhenPrepared, which the prepared
 * listener acts on. While playing, a self-reposting ticker sends the time event each second;
 * completion, error, pause and release all cancel it. The surface callbacks attach or detach the
 * display, so the player may be created before or after the surface exists.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a local file or a network stream on its surface with Android's MediaPlayer. Events go to
 * the handler given by setHandler, in msg.arg1: 1001 end reached, 1003 playing, 1004 time
 * changed (every second while playing), 1005 paused, 1007 error. Times are in ms.
 */
public class VideoViewer extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "VideoViewer";

	private static final int EVENT_END_REACHED = 1001;
	private static final int EVENT_PLAYING = 1003;
	private static final int EVENT_TIME_CHANGED = 1004;
	private static final int EVENT_PAUSED = 1005;
	private static final int EVENT_ERROR = 1007;

	private static final long TIME_INTERVAL = 1000;

	private Handler eventHandler = null;
	private MediaPlayer player = null;
	/**
	 * Set only by the prepared listener and cleared by releasePlayer. While it is false,
	 * getCurrentTime and getLength return 0 and seeks are dropped.
	 */
	private boolean prepared = false;
	private boolean playWhenPrepared = false;
	private boolean surfaceReady = false;

	/**
	 * Reposts itself only while playing, so it stops by itself once playback stops.
	 */
	private final Runnable timeTicker = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				sendEvent(EVENT_TIME_CHANGED);
				postDelayed(this, TIME_INTERVAL);
			}
		}
	};

	public VideoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setHandler(Handler handler) {
		eventHandler = handler;
	}

	/**
	 * Replaces any player. network and cacheMs are kept for the caller's form: MediaPlayer buffers
	 * streams itself and always prepares asynchronously. autoPlay starts playback once prepared.
	 */
	public void createPlayer(String path, boolean network, int cacheMs, boolean autoPlay) {
		// Releasing first also clears prepared, so calls made before the new player is ready take
		// the not-prepared paths.
		releasePlayer();
		playWhenPrepared = autoPlay;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (playWhenPrepared)
					play();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				removeCallbacks(timeTicker);
				sendEvent(EVENT_END_REACHED);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "playback error " + what + "/" + extra);
				removeCallbacks(timeTicker);
				sendEvent(EVENT_ERROR);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		try {
			player.setDataSource(getContext(), Uri.parse(path));
			// With no surface yet, surfaceCreated attaches the display once the surface comes.
			if (surfaceReady)
				player.setDisplay(getHolder());
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + path, e);
			releasePlayer();
			sendEvent(EVENT_ERROR);
		}
	}

	/**
	 * Before the player is prepared, this only asks for playback to start once it is.
	 */
	public void play() {
		if (player == null)
			return;
		if (!prepared) {
			playWhenPrepared = true;
			return;
		}
		player.start();
		sendEvent(EVENT_PLAYING);
		// Removing the ticker first keeps a repeated play from running two tickers.
		removeCallbacks(timeTicker);
		postDelayed(timeTicker, TIME_INTERVAL);
	}

	public void pause() {
		// Clearing this also cancels a start that is still waiting for preparation.
		playWhenPrepared = false;
		if (isPlaying()) {
			player.pause();
			removeCallbacks(timeTicker);
			sendEvent(EVENT_PAUSED);
		}
	}

	public boolean isPlaying() {
		return player != null && prepared && player.isPlaying();
	}

	public void releasePlayer() {
		removeCallbacks(timeTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	public long getCurrentTime() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public long getLength() {
		return prepared ? player.getDuration() : 0;
	}

	public void setCurrentTime(long time) {
		if (prepared)
			player.seekTo((int) time);
	}

	private void sendEvent(int event) {
		if (eventHandler != null) {
			Message msg = eventHandler.obtainMessage();
			msg.arg1 = event;
			eventHandler.sendMessage(msg);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (player != null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (player != null)
			player.setDisplay(null);
	}
}
