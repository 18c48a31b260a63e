/*
 * Plays one YouTube video full screen in a player fragment, then closes when the video ends.
 * onCreate reads the video id from the intent and finishes immediately if the id is missing. When
 * the account is logged in and an attachment id is present, it reports the view through
 * HttpDataExchangeLite. panToVideo replaces any current player fragment with a new one and
 * initializes it asynchronously. The player returned in onInitializationSuccess is kept, so
 * popPlayerFromBackStack can leave the player's fullscreen mode. The fullscreen listener keeps
 * mIsFullScreen in step with the player.
 */
package com.quanotra.mitube;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.Public;

public class ytbPlayActivity extends BaseActivity {
    
    /**
     * The fragment is added under this tag so popPlayerFromBackStack can check whether a player is
     * present.
     */
    private static String YOUTUBE_FRAGMENT_TAG = "youtube_fragment";

    private String youtubeId = "";
    
    private YouTubePlayerFragment youtubeFragment = null;
    
    private YouTubePlayer mYouTubePlayer;

    private boolean mIsFullScreen = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No title bar, full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // UI content view must be set for render the player
        setContentView(R.layout.activity_ytb_play);

        Intent intent = getIntent();
        
        youtubeId = intent.getStringExtra("INTENT_TAG_YOUTUBE_ID");
    
        // A null or empty id closes the activity before any player is created.
        if (youtubeId == null || youtubeId.equals("")) {
            finish();
            // End of the Activity
            return;
        }
        
        final String online_id = intent.getStringExtra("INTENT_TAG_ATTACHMENT_ID");
        
        // The view is reported only for a logged-in account with a non-empty attachment id.
        if (Public.getAccount(ytbPlayActivity.this).isLogin() && online_id != null && !online_id.equals("")) {
            
            HttpDataExchangeLite.postAttachmentView(
                    getApplicationContext(), online_id);
            
        }
 
        panToVideo(youtubeId);
        
    } // End of onCreate()
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    
    public boolean popPlayerFromBackStack() {
        
        // Returns true only when the player is not in fullscreen mode and no player fragment is
        // found.
        boolean stack_empty = false;
 
        // When the player is in fullscreen mode, this call only leaves fullscreen and nothing is
        // popped. mYouTubePlayer is set once initialization succeeds.
        if (mIsFullScreen) {
            mYouTubePlayer.setFullscreen(false);
        } else {
            if (getFragmentManager().findFragmentByTag(YOUTUBE_FRAGMENT_TAG) != null) {
                getFragmentManager().popBackStack();
            } else {
                stack_empty = true;
            }
        }
        
        return stack_empty;
    }
    
    public void panToVideo(final String youtubeId) {
        
        // Removes the previous player, if any, before the new fragment replaces it in the
        // container.
        popPlayerFromBackStack();
        
        youtubeFragment = YouTubePlayerFragment.newInstance();

        getFragmentManager().beginTransaction()
            .replace(R.id.frameVideoContainer, youtubeFragment, YOUTUBE_FRAGMENT_TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .addToBackStack(null)   // Add the fragment to the stack
            .commit();
        
        final YouTubePlayer.PlayerStateChangeListener stateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {

            @Override
            public void onLoading() {
            }


            @Override
            public void onLoaded(String arg0) {
            }


            @Override
            public void onAdStarted() {
            }


            @Override
            public void onVideoStarted() {
                
            }


            @Override
            public void onVideoEnded() {
        
                // Pops the player, or leaves fullscreen, before the activity closes.
                popPlayerFromBackStack();
                
                finish();  // Video ended, finish this Activity
            }


            @Override
            public void onError(YouTubePlayer.ErrorReason reason) {
                
                Public.ToastLong(ytbPlayActivity.this, reason.toString());
                
            }
        };
        
        final YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener() {

            @Override
            public void onFullscreen(boolean isFullscreen) {
                mIsFullScreen = isFullscreen;
            }
            
        };
        
        final YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                    YouTubePlayer player, boolean wasRestored) {
                
                // Stored so popPlayerFromBackStack can leave fullscreen mode later.
                mYouTubePlayer = player;
                
                player.setFullscreen(false);
                player.setShowFullscreenButton(true);
                player.loadVideo(youtubeId);  // Start the specific video
                
                
                // The listeners are attached after loadVideo. They are created in panToVideo so
                // they can capture its state.
                player.setPlayerStateChangeListener(stateChangeListener);
                player.setOnFullscreenListener(fullscreenListener);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                    YouTubeInitializationResult result) {
                
                Public.ToastLong(ytbPlayActivity.this, result.toString());
            }
        };

        // Initialization is asynchronous. The player is only available once
        // onInitializationSuccess runs, and failures appear as a toast.
        youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", onInitializedListener);

    }

}
