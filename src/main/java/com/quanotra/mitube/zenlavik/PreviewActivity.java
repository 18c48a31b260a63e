/*
 * Plays one video in a full-screen activity and lets the user toggle a control overlay with a seek
 * bar. Callers build the launch intent with the static getIntent. onCreate wires the views and
 * posts START_VIDEO, which reads the path extra and asks VideoViewer to create a player.
 * VideoViewer reports events through its own handler keyed on arg1, which forwards progress and
 * error work to mHandler keyed on what. The start_play flag, set once playback is reported, gates
 * both resuming in onResume and finishing on playback end; leaving by pause or back releases the
 * player and finishes the activity.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.quanotra.mitube.BaseActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.VideoViewer;

public class PreviewActivity extends BaseActivity {

    private final static String TAG = "PreviewActivity";

    /**
     * Extra keys read back in mHandler: ARG_NAME fills the error dialog text and ARG_RTSP_PATH
     * picks what to play, while within this class ARG_DATE is only written by getIntent.
     */
    public static final String ARG_RTSP_PATH = "path_rtsp";
    public static final String ARG_NAME = "name";
    public static final String ARG_DATE = "date";

    private VideoViewer mVideoViewer;
    private SeekBar sb;
    private TextView txt_time;
    private TextView txt_length;
    private ImageButton mPlayBtn;
    private ImageButton mFFBtn;
    private ImageButton mRewBtn;

    private RelativeLayout rl_control;
    private RelativeLayout rl_view;
    private MTActionBar actionBar;

    /**
     * Becomes true on the first playing event (arg1 1003) and is never reset; until then a finish
     * event is ignored and onResume does not restart playback.
     */
    private boolean start_play = false;
    /**
     * True while the overlay is hidden and the window is full screen; each tap on rl_view flips
     * it.
     */
    private boolean flag_fullscreen = true;

    /**
     * Passed to createPlayer as its third argument for every preview.
     */
    private static final int VLC_NETWORK_CACHE_FOR_PREVIEW = 3000;
    /**
     * Seek step in milliseconds, the unit getCurrentTime and setCurrentTime use here, as the seek
     * bar's seconds are multiplied by 1000 before setCurrentTime.
     */
    private static final long TIME_SHIFT = 15000;

    /**
     * These are what codes for mHandler; a code has an effect only if its switch has a case for
     * it.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SURFACE_SIZE = 3;
    private static final int FADE_OUT_INFO = 4;
    private static final int AUDIO_SERVICE_CONNECTION_SUCCESS = 5;
    private static final int AUDIO_SERVICE_CONNECTION_FAILED = 6;
    private static final int SHOW_ERROR_DIALOG = 7;
    private static final int SHOW_FULL_SCREEN = 8;
    private static final int START_VIDEO = 9;

    /**
     * Holds the most recently created instance until it is destroyed.
     */
    public static PreviewActivity act;

    /**
     * A null argument leaves that extra out, so getStringExtra in this class returns null for it.
     * Being static with a different parameter list, this does not replace the inherited instance
     * getIntent() that mHandler calls.
     */
    public static Intent getIntent(Context context, String name, String rtspPath, String date) {
        Intent intent = new Intent(context, PreviewActivity.class);
        if (name != null) {
            intent.putExtra(ARG_NAME, name);
        }
        if (rtspPath != null) {
            intent.putExtra(ARG_RTSP_PATH, rtspPath);
        }
        if (date != null) {
            intent.putExtra(ARG_DATE, date);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fn_layout_preview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Publishes this instance; onDestroy clears it only if no newer instance has replaced it.
        act = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPlayBtn = (ImageButton) findViewById(R.id.media_action_play);
        mFFBtn = (ImageButton) findViewById(R.id.media_action_ff);
        mRewBtn = (ImageButton) findViewById(R.id.media_action_rew);
        mFFBtn.setVisibility(View.GONE);
        mRewBtn.setVisibility(View.GONE);

        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts or stops playback; the button icon changes later, when VideoViewer
                // reports event 1003 or 1005.
                if (mVideoViewer.isPlaying()) {
                    mVideoViewer.pause();
                } else {
                    mVideoViewer.play();
                }
            }
        });
        // Posting defers player creation until after onCreate returns, by which time mVideoViewer,
        // assigned further down, and the handlers are set up.
        mPlayBtn.post(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(START_VIDEO);
            }
        });

        mFFBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayTime(TIME_SHIFT);
            }
        });
        mRewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayTime(-TIME_SHIFT);
            }
        });
        mVideoViewer = (VideoViewer) findViewById(R.id.layout_preview_sv);
        sb = (SeekBar) findViewById(R.id.layout_preview_sb);
        txt_time = (TextView) findViewById(R.id.layout_preview_txt_time);
        txt_length = (TextView) findViewById(R.id.layout_preview_txt_length);
        rl_control = (RelativeLayout) findViewById(R.id.layout_preview_rl_control);
        rl_view = (RelativeLayout) findViewById(R.id.layout_preview_rl_view);
        actionBar = (MTActionBar) findViewById(R.id.layout_preview_actionBar);

        rl_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the overlay also schedules SHOW_FULL_SCREEN to hide it again after 3000
                // ms.
                if (flag_fullscreen) {
                    actionBar.setVisibility(View.VISIBLE);
                    rl_control.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 取消全屏
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    flag_fullscreen = false;
                    mHandler.sendEmptyMessageDelayed(SHOW_FULL_SCREEN, 3000);
                } else {
                    // Drops the pending auto-hide so that an old timer cannot cut short a later
                    // showing of the overlay.
                    mHandler.removeMessages(SHOW_FULL_SCREEN);
                    actionBar.setVisibility(View.GONE);
                    rl_control.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
                    flag_fullscreen = true;
                }
            }
        });

        // Starts hidden and full screen, so the first tap shows the overlay.
        actionBar.setVisibility(View.GONE);
        rl_control.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
        flag_fullscreen = true;

        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar progress is in seconds; the jump is made only while playing, otherwise
                // the drag changes only the bar.
                if (mVideoViewer.isPlaying()) {
                    mVideoViewer.setCurrentTime(seekBar.getProgress() * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        mVideoViewer.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // VideoViewer puts its event code in arg1 rather than what; codes 1002 and 1006
                // are accepted and ignored.
                switch (msg.arg1) {
                    case 1001: // playback finished
                        // An end event closes the preview only after playback had started.
                        if (start_play) {
                            finish();
                        }
                        break;
                    case 1007: // playback error
                        mHandler.sendEmptyMessage(SHOW_ERROR_DIALOG);
                        break;
                    case 1002:
                        break;
                    case 1004: // time update
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                        break;
                    case 1005: // paused
                        mPlayBtn.setImageResource(android.R.drawable.ic_media_play);
                        break;
                    case 1003: // playing
                        start_play = true;
                        mPlayBtn.setImageResource(android.R.drawable.ic_media_pause);
                        break;
                    case 1006:
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a video that had started and is not already playing.
        if (!mVideoViewer.isPlaying() && start_play) {
            mVideoViewer.play();
        }
    }

    @Override
    protected void onPause() {
        // The player is released before finishing; because every pause finishes the activity, this
        // instance is not resumed again after leaving the foreground.
        if (mVideoViewer.isPlaying()) {
            mVideoViewer.releasePlayer();
        }

        finish();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 取消横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The second request overrides the first, leaving the orientation at portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A queued error message must not build a dialog for a destroyed activity.
        mHandler.removeMessages(SHOW_ERROR_DIALOG);
        // Clears the static reference only when it still points here, so a newer instance keeps
        // it.
        if (act == this) {
            act = null;
        }
        super.onDestroy();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:

                    // Updates only while playing; p and q are milliseconds, shown as whole
                    // seconds.
                    if (mVideoViewer.isPlaying()) {
                        int p, q;

                        p = (int) mVideoViewer.getCurrentTime();
                        q = (int) mVideoViewer.getLength();

                        // The bar only moves forward here: with progress 10 (10 s) and p 9500
                        // nothing changes, while with p 12300 it becomes 12 and the labels
                        // refresh. Max and the length label are set only in this branch.
                        if (sb.getProgress() * 1000 < p) {
                            sb.setProgress(p / 1000);
                            sb.setMax(q / 1000);

                            txt_time.setText(format_time(p / 1000));
                            txt_length.setText(format_time(q / 1000));
                        }
                    }
                    break;

                case AUDIO_SERVICE_CONNECTION_SUCCESS:
                    break;

                case AUDIO_SERVICE_CONNECTION_FAILED:
                    finish();
                    break;
                case SHOW_ERROR_DIALOG:
                    // The name may be null if the intent lacked it; it is passed as the format
                    // argument of the message.
                    String name = getIntent().getStringExtra(ARG_NAME);
                    String msgStr = getString(R.string.error_invalid_local_file, name);
                    AlertDialog dialog = new AlertDialog.Builder(PreviewActivity.this)
                            .setMessage(msgStr)
                            .setNegativeButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                            .create();
                    // Only show the dialog while the activity is not finishing.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    break;
                // Same hiding as the second branch of the rl_view listener, run when the 3000 ms
                // timer fires.
                case SHOW_FULL_SCREEN:
                    actionBar.setVisibility(View.GONE);
                    rl_control.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
                    flag_fullscreen = true;
                    break;
                case START_VIDEO:
                    String path = getIntent().getStringExtra(ARG_RTSP_PATH);
                    mVideoViewer.createPlayer(path,
                            (path.startsWith("rtsp://") || path.startsWith("http://")),
                            VLC_NETWORK_CACHE_FOR_PREVIEW, true);
                    break;
            }
        }
    };

    /**
     * Shifts playback by shift milliseconds from the current time; at 40000 with TIME_SHIFT the
     * seek goes to 55000. No seek is made when the time is 0 or below, but the progress refresh
     * still runs.
     */
    public void setPlayTime(long shift) {
        if (mVideoViewer.isPlaying()) {
            long time = mVideoViewer.getCurrentTime();
            if (time > 0) {
                mVideoViewer.setCurrentTime(time + shift);
            }
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    /**
     * Formats seconds as minutes and seconds with two-digit padding: 125 gives 02:05, and 3725
     * gives 62:05, since hours are not split out.
     */
    private String format_time(int second) {
        String time_temp;
        int min = second / 60;
        int sec = second % 60;

        time_temp = String.format("%02d:%02d", min, sec);

        return time_temp;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back releases the player and finishes on key up; returning false here does not pass the
        // key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mVideoViewer.isPlaying()) {
                mVideoViewer.releasePlayer();
            }
            finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
}
