/*
 * Screen for composing a share: a text note of at most 150 weighted characters, an optional video
 * attachment and an optional picked location. Posting runs in two stages tracked by postStage:
 * first the video is sent to UploadService under a chosen Google account, then, once the service
 * broadcasts success with a video id, a post request is sent that embeds that id. Progress and
 * results come back only as broadcasts handled by MyReceiver, which drives one progress dialog and
 * either finishes the screen or shows an error. Account picking and authorization detours return
 * through onActivityResult and resume the upload.
 */
package com.quanotra.mitube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.zenlavik.AllConfig;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.PreviewActivity;
import com.quanotra.mitube.interfaces.LocSearch;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.interfaces.media.Auth;
import com.quanotra.mitube.interfaces.media.UploadService;
import com.quanotra.mitube.objects.MTLocation;
import com.quanotra.mitube.objects.MediaInfo;
import com.quanotra.mitube.objects.ShareType;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class NewShareActivity extends BaseActivity
{
    /**
     * Content box; looked up late in onCreate, so the text watcher and setLeftCount must not run
     * before that.
     */
    private EditText 			mEditText 		= null;
    private TextView 			mTextView 		= null;
    /**
     * Launch code read from the intent; -1 means it was missing. Codes 101 and 103 are the only
     * ones that show and upload a video.
     */
    private int 				requestCode 	= -1;
    private Uri 				uriMedia 		= null;
    /**
     * Media details resolved from uriMedia; stays null when no URI was given. Also read later for
     * the recorded time of the post.
     */
    private MediaInfo 			media;
    private MyReceiver 			myReceiver 		= null;
    private Bitmap				bitmap			= null;
    /**
     * Location picked on the map screen. Written by the receiver and read by the buttons and the
     * post builder, always through getSetLocation.
     */
    private LocSearch 			location 		= null;
    private GoogleAccountCredential 			credential;
    /**
     * Google account used for the upload; restored from saved state or preferences in onCreate and
     * replaced after the picker returns.
     */
    private String 				mChosenAccountName;
    /**
     * Created on first use and reused afterwards; dismissing it keeps the reference, so later
     * progress calls show the same dialog again.
     */
    private ProgressDialog 		postProgressDlg = null;
    /**
     * The share being assembled; preparedShareData fills it and startNewShareTaskForYtbVideo reads
     * it once the video is uploaded.
     */
    private PostShare 			postShare 		= new PostShare();

    /**
     * Which posting stage is in progress; the receiver uses it to choose the failure message and
     * to accept a post result as final.
     */
    private PostStage			postStage 		= PostStage.psIdle;

    private static final 	int REQUEST_ACCOUNT_PICKER 		= 1100;
    private static final 	int REQUEST_AUTHORIZATION 		= 1101;

    /**
     * Caps the text at 150 weighted characters as measured by calculateLength, then refreshes the
     * remaining count.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // The selection is read before trimming, so deletions start just before the cursor,
            // which is where the newest input sits.
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();
            // The watcher detaches itself while it edits, since each delete would otherwise call
            // afterTextChanged again from within itself.
            mEditText.removeTextChangedListener(mTextWatcher);
            while (calculateLength(s.toString()) > 150) { //当输入字符个数超过限制的大小时，进行截断操作
                // Removes one character just before the cursor on each pass and moves both marks
                // back one. Example: 301 ASCII characters weigh 150.5, which rounds to 151, so one
                // is removed and the text stops at 150.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Re-attached after trimming so that later typing is limited too.
            mEditText.addTextChangedListener(mTextWatcher);
            setLeftCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //self-defined title bar
        setContentView(R.layout.activity_new_share);
        {
            Intent intent = getIntent();
            // A missing code gives -1, and that ends the screen.
            requestCode = intent.getIntExtra("PARAM_REQUEST_CODE", -1);
            if (requestCode == -1)
                finish();
            String path = intent.getStringExtra("PARAM_PATH");
            uriMedia = intent.getData();
            // The screen needs either a content URI or a non-empty path; with neither, it closes.
            boolean allUriInvalid = ((uriMedia == null) && ((path == null) || path.equals("")));
            if (allUriInvalid)
                finish();
            switch (requestCode)
            {
                case 101:
                case 103:
                {
                    if (uriMedia != null)
                    {
                        // A null result is treated as an unsupported format. The dialog's OK
                        // closes the screen, and the return means the action bar, receiver,
                        // credential and text box setup below do not run.
                        media = Public.getMediaInfo(getApplicationContext(), uriMedia, true);
                        if (media == null)
                        {
                            new AlertDialog.Builder(this)
                                    .setTitle(null)
                                    .setMessage(getString(R.string.string_invalid_media_format))
                                    .setNegativeButton(null, null)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            finish();
                                        }
                                    })
                                    .show();
                            return;
                        }
                        // When the media has no readable local file, its path is blanked so that
                        // updateMediaInfo hides the preview. The user is still told which URI
                        // could not be found.
                        if ((media.path == null) || media.path.equals("") || !Public.isFileExist(media.path))
                            //hint cannot find local file for this media
                        {
                            media.path = "";

                            String strError = getString(R.string.error_invalid_local_file, uriMedia.getPath());
                            Public.ToastLong(this, strError);
                        }
                    }
                    updateMediaInfo(requestCode, media);
                    break;
                }
                default:
                    // Any other code gets an empty MediaInfo, so the preview area stays hidden and
                    // nothing is attached.
                    updateMediaInfo(requestCode, null);
                    break;
            }
        }
        //set Action Bar
        {
            MTActionBar actionBar = (MTActionBar) findViewById(R.id.actionBar);
            actionBar.setButtonsVisible(true, false, false, true);
            actionBar.setLeftButton(R.drawable.actionbar_button_style_close, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    confirmExit();
                }
            }, getString(R.string.title_activity_new_share));
            // Post button: with no network only a toast is shown; otherwise uploadData starts the
            // upload.
            actionBar.setRightButton3Action(R.drawable.actionbar_button_style_post, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!Utils.isNetworkConnected(NewShareActivity.this))
                        PopupScreenUtility.showToastWithTextOnly(NewShareActivity.this, getString(R.string.string_no_network));
                    else
                        uploadData();
                }
            });
        }
        myReceiver = new MyReceiver();
        {
            // Actions handled by MyReceiver: post results, map selections, upload progress, and
            // authorization requests sent by the upload flow.
            IntentFilter ittFilter = new IntentFilter();
            ittFilter.addAction("BC_HTTP_POST_FEEDBACK");
            ittFilter.addAction("com.quanotra.mitube.mapselectedfeedback");
            ittFilter.addAction("BC_UPLOAD_VIDEO_PROGRESS");
            ittFilter.addAction("BC_REQUEST_GOOGLE_AUTH");
            Public.registerAppReceiver(this, myReceiver, ittFilter);
        }
        setImageViewClick();
        setLocationSearch();
        updateLocSearchButton();

        // The credential is built with the scopes from Auth and uses exponential backoff for
        // retries. The selected account name may be null here, in which case the first upload
        // opens the account picker.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(Auth.SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        // A recreated activity takes the account from its saved state; a fresh start reads it from
        // default preferences.
        if (savedInstanceState != null)
            mChosenAccountName = savedInstanceState.getString("GOOGLE_ACCOUNT_KEY");
        else
            loadAccount();
        credential.setSelectedAccountName(mChosenAccountName);

        mEditText = (EditText) findViewById(R.id.editContent);
        mEditText.addTextChangedListener(mTextWatcher);
        // Puts the cursor at the end so trimming removes text from the end first.
        mEditText.setSelection(mEditText.length());

        mTextView = (TextView) findViewById(R.id.textABCCount);
        // Draws the initial remaining count, which is 150 for an empty box.
        setLeftCount();
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation instead of leaving at once.
        confirmExit();
    }

    @Override
    protected void onDestroy()
    {
        // Null only if onCreate returned early after the invalid-media dialog.
        if (myReceiver != null)
            unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras)
    {
        super.onActivityResult(requestCode, resultCode, extras);
        switch (requestCode)
        {
            // Picker result: only RESULT_OK with a non-null account name continues. The name is
            // stored on the credential and saved to preferences before the upload starts; every
            // other outcome resets the posting state.
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode != Activity.RESULT_OK)
                    cancelSending();
                else if (extras != null && extras.getExtras() != null)
                {
                    String accountName = extras.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName == null)
                        cancelSending();
                    else
                    {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(mChosenAccountName);
                        saveAccount();
                        uploadVideo();
                    }
                }
                else
                    cancelSending();
                break;

            case REQUEST_AUTHORIZATION:
                // After authorization is granted the upload is retried from the start; a refusal
                // sends the user back to pick an account.
                if (resultCode == Activity.RESULT_OK)
                    uploadVideo();
                else
                    chooseGoogleAccount();
                break;

            // Code 1300 triggers a refresh of the location service.
            case 1300:
                Public.requestRefreshLocationService(this);
                break;
        }
    }

    /**
     * Entry point for other screens. It starts this activity only if Public's login check passes.
     * A null path is sent as an empty string, and the media URI goes in the intent data only when
     * present.
     */
    public static void newShare(Context context, int requestCode, String itemPath, Uri uriMedia)
    {
        if (Public.getAccount(context).checkLoginAndHint(context))
        {
            Intent intent = new Intent(context, NewShareActivity.class);
            intent.putExtra("PARAM_REQUEST_CODE", requestCode);
            intent.putExtra("PARAM_PATH", (itemPath == null) ? "" : itemPath);
            if (uriMedia != null)
                intent.setData(uriMedia);
            context.startActivity(intent);
        }
    }

    private void loadAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString("GOOGLE_ACCOUNT_KEY", null);
        // Rebuilds the options menu after the account is loaded.
        invalidateOptionsMenu();
    }

    private void saveAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the name is on disk before the upload starts.
        sp.edit().putString("GOOGLE_ACCOUNT_KEY", mChosenAccountName).commit();
    }

    private void chooseGoogleAccount()
    {
        // Result handled in onActivityResult under REQUEST_ACCOUNT_PICKER.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Single synchronized accessor for the location field. With set true it stores plocation; with
     * set false the argument is ignored. Either way it returns the current value, so reads from
     * click handlers and writes from the receiver share one lock.
     */
    private synchronized LocSearch getSetLocation(LocSearch plocation, boolean set)
    {
        LocSearch result = null;
        try
        {
            if (set)
                location = plocation;
            result = location;
        }
        catch (Exception ex)
        { ex.printStackTrace(); }

        return result;
    }

    private void updateLocSearchButton()
    {
        final Button buttonSearch = (Button) findViewById(R.id.buttonSearchLocation);
        LocSearch location = getSetLocation(null, false);
        // Shows the chosen address, or the search label when there is no location or its address
        // is empty. setLocationSearch compares against that same label to tell the two apart.
        if ((location != null) && (location.formatAddress != null) && !location.formatAddress.equals(""))
            buttonSearch.setText(location.formatAddress);
        else
            buttonSearch.setText(getString(R.string.action_name_search_location));
    }

    private void confirmExit()
    {
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(getString(R.string.string_confirm_cancel))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton){}
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    // Only Yes closes the screen; No just closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton){finish();}
                })
                .show();
    }

    /**
     * Draws the attachment area and sets postShare.attachmentPath, which uploadData later uses to
     * decide whether anything is sent. A null media or a null path is turned into an empty path,
     * and an empty path hides the whole area.
     */
    private void updateMediaInfo(int requestCode, MediaInfo media)
    {
        if (media == null)
        {
            media = new MediaInfo();
            media.path = "";
        }
        if (media.path == null)
            media.path = "";

        RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        MTMediaView imagePic 		= (MTMediaView) findViewById(R.id.imagePicture);
        TextView textSize 			= (TextView) findViewById(R.id.textMediaSize);
        TextView textDuration 		= (TextView) findViewById(R.id.textMediaDuration);

        postShare.attachmentPath = media.path;
        if (postShare.attachmentPath.equals(""))
        {
            layoutMain.setVisibility(View.GONE);
            imagePic.setVisibility(View.GONE);
            textSize.setText("");
            textDuration.setText("");
        }
        else
        {
            layoutMain.setVisibility(View.VISIBLE);
            imagePic.setVisibility(View.VISIBLE);
            // The previous thumbnail is recycled before a new one replaces it, so an older bitmap
            // is not left in memory.
            if (bitmap != null)
            {
                bitmap.recycle();
                System.gc();
            }
            switch (requestCode)
            {
                case 101:
                case 103:
                {
                    // The system's small video thumbnail is tried first. If none is made, a cached
                    // image is read from the phone cache folder, named by the full media path plus
                    // ".cache"; for example, "/x/a.mp4" is looked for as "<cache
                    // folder>//x/a.mp4.cache".
                    bitmap = ThumbnailUtils.createVideoThumbnail(postShare.attachmentPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                    if (bitmap == null)		//check backup thumbnail from local file
                    {
                        File thbFile = new File(AllConfig.PATH_PHONE_CATCH + "/"
                                + postShare.attachmentPath + ".cache");
                        if (thbFile.exists())
                            bitmap = BitmapFactory.decodeFile(thbFile.getPath());
                    }
                    // setMediaType returns the inner view, which may be null; the bitmap is set
                    // only when it exists.
                    ImageView imageItem = (ImageView)imagePic.setMediaType(MTMediaView.MediaType.mtVideo, true);
                    if (imageItem != null)
                        imageItem.setImageBitmap(bitmap);
                    // Size and duration text come from the MediaInfo fields, prefixed by their
                    // labels.
                    final String strSize = Public.calcFileSize(media.size);
                    textSize.setText(getString(R.string.string_size) + strSize);
                    final String strDuration 	= Public.calcFileDuration(media.duration);
                    textDuration.setText(getString(R.string.string_duration) + strDuration);
                    break;
                }
            }
        }
    }

    /**
     * Convenience overload that turns a string resource into text.
     */
    private void updateProgressUI(boolean finished, final int progress, int messageId)
    {
        String message = getString(messageId);
        updateProgressUI(finished, progress, message);
    }

    /**
     * With finished true it only dismisses the dialog, if there is one. Otherwise it creates a
     * horizontal, non-cancelable dialog on first use, or updates the existing one's progress and
     * message, and then shows it if it is hidden.
     */
    private void updateProgressUI(boolean finished, final int progress, final String message)
    {
        if (finished)
        {
            if (postProgressDlg != null)
                postProgressDlg.dismiss();
        }
        else
        {
            if (postProgressDlg == null)
            {
                postProgressDlg = new ProgressDialog(this);

                postProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                postProgressDlg.setMessage(message);
                postProgressDlg.setProgress(progress);
                postProgressDlg.setCancelable(false);

                postProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Resets the stage to idle if the dialog is ever cancelled.
                        cancelSending();
                    }
                });
            }
            else
            {
                postProgressDlg.setProgress(progress);
                postProgressDlg.setMessage(message);
            }
            if (!postProgressDlg.isShowing())
                postProgressDlg.show();
        }
    }

    private void uploadData()
    {
        // Nothing is sent when there is no attachment path; a text-only share does not post.
        if (preparedShareData())
        {
            if (!postShare.attachmentPath.equals(""))
            {
                startPostMediaTask();
                // Called after startPostMediaTask, so the "sending" message replaces the one set
                // in uploadVideo. When the picker opens instead, the dialog shows "sending" until
                // the first progress broadcast.
                updateProgressUI(false, 0, R.string.sending);
            }
        }
    }

    /**
     * Fills postShare from the current UI and location. It always returns true.
     */
    private boolean preparedShareData()
    {
        {
            // The request time is taken in local time with a zone offset and converted to a UTC
            // string ending in a literal Z.
            String localTime = Times.nowTime("yyyy-MM-dd'T'HH:mm:ssZ");
            postShare.requestDate = Times.localToUTC(
                    localTime, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
        {
            // Every share uses the first entry of ShareType.SHARE_TYPE with an empty subtype.
            postShare.shareType.initShareType(ShareType.SHARE_TYPE[0].name, "");
        }
        {
            EditText editContent = (EditText) findViewById(R.id.editContent);
            // The text is trimmed, so input made only of spaces becomes empty and is later left
            // out of the request.
            postShare.content = editContent.getText().toString().trim();
        }
        {
            LocSearch location = getSetLocation(null, false);
            if  (location != null)
            {
                postShare.address._city      = location.cityName;
                postShare.address._country   = location.countryName;
                postShare.address._address   = location.formatAddress;
                // Coordinates are sent as whole millionths of a degree. Example: 25.5 becomes
                // "25500000". Math.floor rounds toward negative infinity, so -1.5 millionths
                // becomes -2.
                postShare.address._longitude = Integer.toString((int)Math.floor(location.coordinate.longitude * 1E6));
                postShare.address._latitude  = Integer.toString((int)Math.floor(location.coordinate.latitude * 1E6));
            }
            else
            {
                // Empty coordinate strings tell startNewShareTaskForYtbVideo to leave out all
                // address fields.
                postShare.address._longitude = "";
                postShare.address._latitude = "";
            }
        }
        return true;
    }

    private void setImageViewClick()
    {
        MTMediaView imageView = (MTMediaView) findViewById(R.id.imagePicture);
        imageView.setOnMediaClickListener(new MTMediaView.OnMediaClickListener()
        {
            @Override
            public void onMediaClick()
            {
                // Tapping the preview works only for codes 101 and 103 with a known URI and a
                // non-empty path. Device files open in PreviewActivity when they exist on disk,
                // and a toast is shown when they don't; any other file opens ytbReviewActivity
                // with the original URI.
                switch (requestCode)
                {
                    case 101:
                    case 103:

                        if (uriMedia != null && media != null && !TextUtils.isEmpty(media.path))
                        {
                            File file = new File(media.path);
                            if (isFileFromDevice(file))
                            {
                                if (file.exists())
                                {
                                    startActivity(new Intent(NewShareActivity.this, PreviewActivity.class).putExtra("name", file.getName()).putExtra("path_rtsp", Uri.fromFile(file).toString()));
                                }
                                else
                                {
                                    String strError = getString(R.string.error_invalid_local_file, uriMedia.getPath());
                                    Public.ToastLong(NewShareActivity.this, strError);
                                }
                            }
                            else
                            {
                                Intent intent = new Intent(NewShareActivity.this, ytbReviewActivity.class);
                                intent.setData(uriMedia);
                                startActivity(intent);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * A file counts as a device file only if its path contains "MiVue" and either the settings
     * hold a non-empty "file_<name>" entry or the name starts with FILE, EMER or PARK. Example:
     * ".../MiVue/EMER001.MP4" matches, but ".../Movies/EMER001.MP4" does not.
     */
    private boolean isFileFromDevice(File file){
        boolean isFromDevice = false;
        boolean isAnyWord = false;
        String fileName = file.getName();
        String path = file.getPath();
        if(path.contains("MiVue")){
            String deviceExchangeNumber = FNSet.settings.getString("file_"+file.getName(), "");
            isAnyWord = !TextUtils.isEmpty(deviceExchangeNumber)
                    || fileName.startsWith("FILE")
                    || fileName.startsWith("EMER")
                    || fileName.startsWith("PARK");
            isFromDevice = isAnyWord;
        }
        return isFromDevice;
    }

    private void setLocationSearch()
    {
        final Button buttonLocationSearch = (Button) findViewById(R.id.buttonSearchLocation);
        buttonLocationSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While the button still shows its placeholder label, the search starts empty
                // rather than with that label as the query.
                String searchStr = buttonLocationSearch.getText().toString();
                if (searchStr.equals(getString(R.string.action_name_search_location)))
                    searchStr = "";
                LocationActivity.startLocationActivity(NewShareActivity.this, searchStr);
            }
        });

        ImageButton buttonLocShowMap = (ImageButton) findViewById(R.id.buttonShowMap);
        buttonLocShowMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The map needs Google Play services; without them only a toast is shown.
                if (!Public.playServiceIsAvailable(NewShareActivity.this))
                    Public.ToastLong(NewShareActivity.this, getString(R.string.error_lost_google_play_service));
                else
                {
                    LocSearch location = getSetLocation(null, false);
                    if (location == null)
                    {
                        // When no location is picked and the GPS setting reads 0, the user is
                        // asked to turn on GPS.
                        if (Public.getDataMgr(NewShareActivity.this).loadGPSServiceSetting(0) == 0)
                        {
                            new AlertDialog.Builder(NewShareActivity.this)
                                    .setTitle(null)
                                    .setMessage(getString(R.string.string_open_gps_information))
                                    .setNegativeButton(null, null)
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                        else
                        {
                            // The last saved fix is read into this array. A fix with either
                            // coordinate exactly 0 counts as no position, and then a dialog offers
                            // the system location settings.
                            double[] latLong = new double[] { 0d, 0d };
                            Public.getMyLocMgr(NewShareActivity.this).getSetLastSaveLatLong(latLong, false);
                            if ((latLong[0] != 0d) && (latLong[1] != 0d))
                                LocMapActivity.startLocMapActivity(NewShareActivity.this, 1, 0d, 0d);
                            else
                            {
                                new AlertDialog.Builder(NewShareActivity.this)
                                        .setMessage(getString(R.string.failed_get_data_for_no_position))
                                        .setTitle(null)
                                        .setPositiveButton(getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                Public.loadSysLocSetting(NewShareActivity.this);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            { dialog.dismiss(); }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                    }
                    else
                        LocMapActivity.startLocMapActivity(NewShareActivity.this, 0, location.coordinate.latitude, location.coordinate.longitude);
                }
            }

        });
    }

    /**
     * Returns to idle and hides the progress dialog. The dialog object is kept for reuse.
     */
    private void cancelSending()
    {
        postStage = PostStage.psIdle;
        if (postProgressDlg != null)
            postProgressDlg.dismiss();
    }

    private void startPostMediaTask()
    {
        // The stage is set before the picker may open, so a failure broadcast during the upload is
        // reported as a media failure.
        postStage = PostStage.psPostMedia;
        switch (requestCode)
        {
            case 101:
            case 103:
                // Without a saved account the picker opens first, and its result calls uploadVideo
                // from onActivityResult.
                if ((mChosenAccountName == null) || mChosenAccountName.isEmpty())
                    chooseGoogleAccount();
                else
                    uploadVideo();
                break;
        }
    }

    /**
     * Sends the post once the video exists. It returns false, sending nothing, when the id is
     * null, empty or the literal text "null", and the receiver then shows an unknown-error dialog.
     * Otherwise it builds one PostParam of type 1600, and its result comes back as a
     * BC_HTTP_POST_FEEDBACK broadcast of that type.
     */
    private boolean startNewShareTaskForYtbVideo(String ytbVideoId, String ytbVideoThumbnail, PostShare share)
    {
        boolean result = true;

        if ((ytbVideoId != null) && !ytbVideoId.equals("") && !ytbVideoId.equals("null"))
        {
            String ytbVideoUrl = "https://www.youtube.com/embed/" + ytbVideoId;
            // The stage moves to content posting before the request runs, so its feedback is
            // treated as the final result.
            postStage = PostStage.psPostContent;
            PostData.PostParam[] params = new PostData.PostParam[1];
            {
                params[0] = new PostData.PostParam();

                params[0]._t = 1600;
                params[0].param = new HashMap<>();
                params[0].param.put("request_date", share.requestDate);
                params[0].param.put("type", share.shareType.getType());
                params[0].param.put("subtype", share.shareType.getSubType());
                // Content is added only when it is non-empty.
                if ((share.content != null) && !share.content.equals(""))
                    params[0].param.put("content", share.content);
                // The check reads postShare, while the values come from share; the only caller
                // passes postShare, so both are the same object. Address fields are sent only when
                // both coordinates are non-empty.
                if (!postShare.address._longitude.equals("") && !postShare.address._latitude.equals(""))
                {
                    params[0].param.put("longitude", share.address._longitude);
                    params[0].param.put("latitude", share.address._latitude);
                    params[0].param.put("address", share.address._address);
                    params[0].param.put("country", share.address._country);
                    params[0].param.put("city", share.address._city);
                }
                params[0].param.put("attach_type", "youtube");
                params[0].param.put("attach_url", ytbVideoUrl);
                params[0].param.put("attach_thumb_url", ytbVideoThumbnail);

                String nowTime;
                // The recorded time comes from the media when it has one, and from the current
                // local minute otherwise. Both are in "yyyy-MM-dd HH:mm" form and are converted to
                // UTC.
                if ((media != null) && (media.recordedTime != null) && !media.recordedTime.equals(""))
                    nowTime = media.recordedTime;
                else
                    nowTime = Times.nowTime("yyyy-MM-dd HH:mm");
                String recordedTime = Times.localToUTC(
                        nowTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss'Z'");

                params[0].param.put("attach_recorded", recordedTime);
            }
            PostData postData = new PostData();
            postData.setContext(getApplicationContext());
            // Runs the request on the application context, so it is not tied to this screen.
            postData.execute(params);
        }
        else
            result = false;
        return result;
    }

    /**
     * Does nothing without both an account and a media URI. The service gets the URI and account
     * name, and it reports back through BC_UPLOAD_VIDEO_PROGRESS and possibly
     * BC_REQUEST_GOOGLE_AUTH broadcasts.
     */
    private void uploadVideo()
    {
        if ((mChosenAccountName != null) && (uriMedia != null))
        {
            Intent intent = new Intent(NewShareActivity.this, UploadService.class);
            intent.setData(uriMedia);
            intent.putExtra("GOOGLE_ACCOUNT_KEY", mChosenAccountName);
            startService(intent);
            updateProgressUI(false, 0, R.string.post_video_started);
        }
    }

    /**
     * Weighted length: chars with codes 1 to 126 count half, and all others count one; the sum is
     * rounded half up. Example: "ab" gives 1, "abc" gives 1.5 and rounds to 2, and two CJK
     * characters give 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int)c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len ++;
            }
        }
        return Math.round(len);
    }

    private void setLeftCount() {
        long totalCount = 150;
        long inputCount = getInputCount();
        // Remaining count shown next to the box. Example: 10 ASCII characters weigh 5, so 145 is
        // shown.
        int remainCount = (int) (totalCount - inputCount);
        mTextView.setText(String.valueOf(remainCount));

    }

    private long getInputCount() {

        return calculateLength(mEditText.getText().toString());
    }

    /**
     * Idle means nothing is in progress. psPostMedia covers account picking, authorization and the
     * upload, and psPostContent covers the post request after the upload.
     */
    private enum PostStage
    {
        psIdle,
        psPostMedia, //including upload video in Youtube
        psPostContent
    }

    /**
     * Values of one share, filled by preparedShareData and read when the post request is built.
     * Its defaults are empty strings and empty objects rather than nulls.
     */
    public static class PostShare
    {
        public String requestDate = "";
        public ShareType shareType = new ShareType("", "");
        public String content = "";
        public MTLocation address = new MTLocation();
        ////////////////////// other params
        public String attachmentPath = "";
    }

    /**
     * Handles the four actions registered in onCreate on the activity's thread and moves postStage
     * through its stages.
     */
    public class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("BC_HTTP_POST_FEEDBACK"))
                {
                    Bundle bundle = intent.getExtras();
                    if ((bundle != null) && !bundle.isEmpty())
                    {
                        PostData.PostResult resultInfo = new PostData.PostResult(0, false, "");
                        resultInfo.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
                        resultInfo.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
                        resultInfo.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");
                        // Only post results of type 1600 are handled here; other types are
                        // ignored.
                        if (resultInfo.postType == 1600)
                        {
                            if (!resultInfo.returnResult)
                            {
                                String strError = "";
                                // The failure message depends on the stage; in idle it stays
                                // empty.
                                if (postStage == PostStage.psPostMedia)
                                    strError = getString(R.string.upload_media_failed);
                                else if (postStage == PostStage.psPostContent)
                                    strError = getString(R.string.post_failed);
                                updateProgressUI(true, 0, "");
                                cancelSending();
                                new AlertDialog.Builder(NewShareActivity.this)
                                        .setTitle(null)
                                        .setMessage(strError)
                                        .setNegativeButton(null, null)
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .show();
                            }
                            else if (postStage.equals(PostStage.psPostContent))
                            {
                                updateProgressUI(true, 0, "");
                                Public.ToastLong(NewShareActivity.this,
                                        getString(R.string.post_want_share_successfully));
                                postStage = PostStage.psIdle;
                                Public.broadcastOnlyAction(NewShareActivity.this, "BC_REQUEST_REFRESH_SHARE_DATA");
                                finish();
                            }
                        }
                    }
                }
                else if (action.equals("com.quanotra.mitube.mapselectedfeedback"))
                {
                    Bundle bundle = intent.getExtras();
                    if ((bundle != null) && !bundle.isEmpty())
                    {
                        boolean getLocationData = bundle.getBoolean("SECTION_HAVE_SELECTED_DATA");
                        // A failed selection is reported, and in both cases the button text is
                        // redrawn from the stored location.
                        if (!getLocationData)
                            Public.ToastLong(NewShareActivity.this, getString(R.string.error_http_de_geo_coding));
                        else
                        {
                            LocSearch plocation = new LocSearch();
                            {
                                plocation.countryName = bundle.getString("SECTION_SELECTED_COUNTRY");
                                plocation.cityName = bundle.getString("SECTION_SELECTED_CITY");
                                plocation.formatAddress = bundle.getString("SECTION_SELECTED_ADDRESS");
                                plocation.coordinate.latitude = bundle.getDouble("SECTION_SELECTED_LATITUDE");
                                plocation.coordinate.longitude = bundle.getDouble("SECTION_SELECTED_LONGITUDE");
                            }
                            getSetLocation(plocation, true);
                        }
                        updateLocSearchButton();
                    }
                }
                else if (action.equals("BC_UPLOAD_VIDEO_PROGRESS"))
                {
                    Bundle bundle = intent.getExtras();
                    // The status code defaults to a generic failure when it is missing or empty.
                    String statusCode = bundle.getString("UPLOAD_VIDEO_STATUS_CODE");
                    if ((statusCode == null) || statusCode.equals(""))
                        statusCode = "UVS_CODE_FAIL_OTHERS";
                    int uploadProgressValue = bundle.getInt("UPLOAD_VIDEO_PROGRESS");
                    // Progress is clamped to the range 0 to 100; for example, 130 becomes 100 and
                    // -5 becomes 0.
                    if (uploadProgressValue > 100)
                        uploadProgressValue = 100;
                    if (uploadProgressValue < 0)
                        uploadProgressValue = 0;
                    String ytbVideoId = bundle.getString("UPLOAD_VIDEO_ID");
                    String ytbVideoThumbnailUrl = bundle.getString("UPLOAD_VIDEO_THUMBNAIL");
                    String extra = bundle.getString("UPLOAD_VIDEO_EXTRA");
                    if (statusCode.equals("UVS_CODE_ONGOING"))
                        updateProgressUI(false, uploadProgressValue, extra);
                    else if (statusCode.equals("UVS_CODE_SUCCESSFUL"))
                    {
                        // After a successful upload the content post starts at once. If the id is
                        // unusable, posting stops with an error dialog; otherwise the dialog stays
                        // open until the post result arrives.
                        if (!startNewShareTaskForYtbVideo(
                                ytbVideoId, ytbVideoThumbnailUrl, postShare))
                        {
                            postStage = PostStage.psIdle;
                            updateProgressUI(true, 0, "");
                            PopupScreenUtility.showDialogWithOneButton(NewShareActivity.this, R.string.upload_media_unknown_error, -1, R.string.ok);
                        }
                        else
                        {
                            postStage = PostStage.psPostContent;
                            updateProgressUI(false, uploadProgressValue, R.string.upload_media_successful);
                        }
                    }
                    else
                    {
                        // Every other status ends the upload. The error dialog is skipped for the
                        // authentication status, and an account-unlink status gets its own
                        // message.
                        postStage = PostStage.psIdle;
                        updateProgressUI(true, 0, "");

                        if (!statusCode.equals("UVS_CODE_REQUEST_AUTHENTICATION"))
                        {
                            int descNumber = R.string.upload_media_failed;
                            if (statusCode.equals("UVS_CODE_FAIL_ACCOUNT_UNLINK"))
                                descNumber = R.string.upload_video_fail_for_unlink_account;
                            PopupScreenUtility.showDialogWithOneButton(NewShareActivity.this, descNumber, -1, R.string.ok);
                        }
                    }
                }
                else if (action.equals("BC_REQUEST_GOOGLE_AUTH"))
                {
                    // The authorization screen sent by the upload flow is launched;
                    // onActivityResult either retries the upload or reopens the account picker.
                    Intent theIntent = (Intent) intent.getParcelableExtra("BC_REQUEST_GOOGLE_AUTH_PARAM");
                    startActivityForResult(theIntent, REQUEST_AUTHORIZATION);
                }
            }
        }

    }
}
