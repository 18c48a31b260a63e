/*
 * Lets the user write a want of type general or instant and posts it to the server. A want has up
 * to 150 length units of text, a place picked on a separate screen, an optional photo, and either
 * an event time or a radius and duration; any other type hides the type-specific controls and
 * never passes validation. Each text edit and each location update calls isPostEnabled, which
 * calls preparedWantData. That method both validates the form and copies it into postWant, so the
 * post button always matches the form. Posting is a chain driven by postStage. With a photo, a
 * type 700 upload runs first and its JSON reply feeds the type 400 content post; without a photo,
 * the 400 post starts at once. MyReceiver handles both the HTTP feedback and the map selection
 * broadcasts, and the activity finishes only on a successful type 300 result.
 */
package com.quanotra.mitube;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.TitleButton;
import com.quanotra.mitube.interfaces.DateTimePickerUtil;
import com.quanotra.mitube.interfaces.Graphics;
import com.quanotra.mitube.interfaces.LocSearch;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.MTLocation;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class NewWantActivity extends BaseActivity
{
    /**
     * Plain holder for everything sent in the content post; the setup methods and preparedWantData
     * fill it and startNewWantTask reads it field by field. A locationRange or duration of 0 means
     * unset, which preparedWantData rejects for instant wants.
     */
    public static class PostWant
    {
        /**
         * Want type sent as the type parameter; the constructor replaces this default with the
         * type onCreate resolved.
         */
        public String _t = "general";
        public String content = "";
        /**
         * occurredTime keeps the zone-offset form that is later converted to UTC for the server,
         * while occurredShowTime is the shorter text shown on the time button; setDateTimePicker
         * sets both to now.
         */
        public String occurredTime = "";
        public String occurredShowTime= "";

        public MTLocation address = new MTLocation();
        /**
         * Local path of the compressed image to upload; an empty string means no photo, and
         * saveData uses that to decide whether to upload an image first.
         */
        public String attachmentPath = "";
        public int locationRange = 0;
        public int duration = 0;

        public PostWant(String _t)
        {
            this._t = _t;
        }
    }

    private EditText mEditText = null;           // 要測字的編輯欄位
    private TextView mTextView = null;           // 顯示剩餘輸入字數用

    private String wantType = "general";         // default is general
    /**
     * Spinner shown while posting; it is not cancelable, so only saveData and the receiver's
     * failure and success branches close it.
     */
    private ProgressDialog postWaitingDialog = null;
    /**
     * Which request of the chain was last started; the receiver uses it, not the post type, to
     * decide what a successful 400 or 700 result means.
     */
    private PostStage postStage = PostStage.psIdle;
    /**
     * Set once the not-enough-points dialog has appeared, so the validations repeated on every
     * keystroke do not show it again.
     */
    private boolean pointsWarningShown = false;
    private PostWant postWant;
    /**
     * Preview bitmap owned by this activity; it is recycled before a replacement is loaded and
     * again in onDestroy.
     */
    private Bitmap bitmap = null;

    MTActionBar actionBar;
    private MyReceiver myReceiver;

    /**
     * True only after the map selection broadcast reports a chosen place; until then
     * preparedWantData fails and posting stays disabled.
     */
    private boolean haveLocData = false;
    /**
     * Chosen place copied from the map selection broadcast; created lazily by
     * updateLocSearchButton or the receiver.
     */
    private LocSearch location = null;

    /**
     * psIdle means no post is in flight; psPostImage and psPostContent mark which request was last
     * started.
     */
    private static enum PostStage
    {
        psIdle,
        psPostImage,
        psPostContent
    }

    /**
     * Enforces the 150-unit limit after each edit by deleting characters just before the cursor
     * until calculateLength fits, then refreshes the remaining count and the post button.
     */
    private TextWatcher mTextWatcher = new TextWatcher()
    {
        private int editStart;
        private int editEnd;

        @Override
        public void afterTextChanged(Editable s)
        {
            // The cursor is captured before trimming so that deletion walks back from where the
            // user typed; pasting past the limit removes the tail of the pasted text, not the end
            // of the field.
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();
            // 先去掉監聽器，否則會出現堆棧錯誤
            mEditText.removeTextChangedListener(mTextWatcher);
            // Each pass removes the range ending at editEnd and shifts both indexes left; for a
            // collapsed cursor that is exactly the character before it.
            while (calculateLength(s.toString()) > 150)
            {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Re-attaching after the loop keeps the limit active for the next edit.
            mEditText.addTextChangedListener(mTextWatcher);
            setLeftCount();
            actionBar.setRightButton3Enable(isPostEnabled());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

    };

    /**
     * Counts characters with codes 1 to 126 as half a unit and all others as one, then rounds half
     * up. For example, "abc" is 1.5 and rounds to 2, and two CJK characters give 2. The 150 limit
     * in the watcher and in setLeftCount is in these units.
     */
    private long calculateLength(CharSequence c)
    {
        double len = 0;
        for (int i = 0; i < c.length(); i++)
        {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127)
            {
                len += 0.5;
            }
            else
            {
                len++;
            }
        }
        return Math.round(len);
    }

    /**
     * 設置剩餘輸入字數
     */
    private void setLeftCount()
    {
        int totalCount = 150;
        // Remaining units: 40 ASCII letters count as 20, which leaves 130.
        int remainCount = (int) (totalCount - getInputCount());
        mTextView.setText(String.valueOf(remainCount));
    }

    /**
     * 獲取用戶輸入法輸入的字數
     */
    private long getInputCount()
    {
        return calculateLength(mEditText.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_want);

        // The type comes from newWant; a missing or empty extra falls back to general, but any
        // other non-empty value is kept as given.
        String sTemp = getIntent().getStringExtra("WANT_TYPE");
        if ((sTemp != null) && !sTemp.equals(""))
            this.wantType = sTemp;
        else
            this.wantType = "general";

        // postWant takes the resolved type, which later becomes the type parameter of the content
        // post.
        postWant = new PostWant(this.wantType);

        actionBar = (MTActionBar) findViewById(R.id.actionBar);
        actionBar.setButtonsVisible(true, false, false, true);
        // Only general and instant have titles; any other type gets an empty title.
        String actionTitle = "";
        if (this.wantType.equals("general"))
            actionTitle = getString(R.string.action_name_new_general_want);
        else if (this.wantType.equals("instant"))
            actionTitle = getString(R.string.action_name_new_instant_want);

        // Closing goes through a confirmation instead of discarding the draft at once.
        actionBar.setLeftButton(R.drawable.actionbar_button_style_close, new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                confirmExit();
            }
        }, actionTitle);
        // set post button
        actionBar.setRightButton3Action(R.drawable.actionbar_button_style_post, new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Offline taps only show a toast; no validation or upload is attempted.
                if (Utils.isNetworkConnected(NewWantActivity.this) == false)
                {
                    PopupScreenUtility.showToastWithTextOnly(NewWantActivity.this, getString(R.string.string_no_network));
                }
                else
                {
                    saveData();
                }
            }
        });
        actionBar.setRightButton3Enable(isPostEnabled());        // default is "Disabled"
        actionBar.showLoading(false);

        // Clears the points text before the real values are known; a negative point count makes
        // updatePoints show nothing.
        updatePoints(-1, 0);

        // refresh the UI based on want type
        refreshUIBasedWantType();

        // The receiver must be registered before any post can start, because the upload chain
        // moves on only from feedback broadcasts.
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BC_HTTP_POST_FEEDBACK");
        filter.addAction("com.quanotra.mitube.mapselectedfeedback");

        // The registration is paired with the unregisterReceiver call in onDestroy.
        Public.registerAppReceiver(this, myReceiver, filter);

        // Setup event handler
        setLocRangeButton();
        // These setup calls write the default range, time and duration into postWant, so they must
        // follow its creation above.
        setDateTimePicker();
        setDurationButton();
        setInsertMediaButton();
        setLocationSearch();

        updateLocSearchButton();       // Update default display text on search button

        // Shows the account balance against the base cost of 5 points.
        updatePoints(Public.getAccount(this).getProperty().point, 5);

        // The watcher is attached only now; setSelection does not change the text, so it does not
        // fire before mTextView is assigned below.
        mEditText = (EditText) findViewById(R.id.editContent);
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setSelection(mEditText.length());
        // 實例化ABC 測試字數的控件
        mTextView = (TextView) findViewById(R.id.textABCCount);
        setLeftCount();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the same confirmation as the close button instead of leaving at once.
        confirmExit();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the preview pixels held since the last photo choice.
        if (this.bitmap != null)
        {
            this.bitmap.recycle();
            System.gc();
        }

        // Unregister broadcast receiver
        unregisterReceiver(myReceiver);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1300 triggers a location service refresh whatever the result code is.
        switch (requestCode)
        {
            case 1300:
                Public.requestRefreshLocationService(this);
                break;
        }
    }

    /**
     * Only Yes finishes the activity; No just lets the dialog close and keeps the draft.
     */
    private void confirmExit()
    {
        new AlertDialog.Builder(this).setTitle(null).setMessage(getString(R.string.string_confirm_cancel))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Do nothing
                    }
                }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                }).show();
    }

    /**
     * Entry point for other screens: the type given here becomes the WANT_TYPE extra read in
     * onCreate.
     */
    public static void newWant(Context context, String wantType)
    {
        Intent intent = new Intent(context, NewWantActivity.class);
        intent.putExtra("WANT_TYPE", wantType);
        context.startActivity(intent);
    }

    /**
     * A negative myPoints clears the text; otherwise the template gets the cost first and the
     * balance second, so (30, 10) shows a cost of 10 against 30 points.
     */
    private void updatePoints(int myPoints, int needPoints)
    {
        String strShow = "";
        TextView tv = (TextView) findViewById(R.id.textPoints);
        if (myPoints >= 0)
        {
            strShow = getString(R.string.how_much_points_to_use, needPoints, myPoints);
        }
        tv.setText(strShow);
    }

    // Set UI Components visibility based on want type
    private void refreshUIBasedWantType()
    {
        // Both start hidden, so a type other than general or instant hides the time, range and
        // duration buttons alike.
        int generalVisibility = View.GONE;
        int instantVisibility = View.GONE;
        if (this.wantType.equals("general"))
            generalVisibility = View.VISIBLE;
        if (this.wantType.equals("instant"))
            instantVisibility = View.VISIBLE;

        findViewById(R.id.btnSelLocRange).setVisibility(instantVisibility);
        findViewById(R.id.btnSelEventTime).setVisibility(generalVisibility);
        findViewById(R.id.btnSelDuration).setVisibility(instantVisibility);
    }

    // Save data to server
    private void saveData()
    {
        // preparedWantData both validates the form and copies it into postWant, so it must run
        // before either task reads postWant.
        if (preparedWantData() == false)
            return;

        // With a photo, only the upload starts here; the receiver starts the content post once the
        // upload succeeds.
        if (!this.postWant.attachmentPath.equals(""))
        {
            if (startPostImageTask() == false)
                return;
        }
        else if (startNewWantTask("", postWant) == false)
        {
            return;
        }

        // Any earlier spinner is closed so that only one is on screen.
        if (postWaitingDialog != null)
            postWaitingDialog.dismiss();

        postWaitingDialog = new ProgressDialog(this);
        postWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        postWaitingDialog.setMessage(getString(R.string.sending));
        postWaitingDialog.setProgress(0);
        postWaitingDialog.setCancelable(false);
        postWaitingDialog.show();
    }

    // Setup location search and map buttons
    private void setLocationSearch()
    {
        final Button buttonLocationSearch = (Button) findViewById(R.id.buttonSearchLocation);
        buttonLocationSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The placeholder text means no place is chosen yet, so the location screen gets
                // an empty query instead of the placeholder.
                String searchStr = buttonLocationSearch.getText().toString();
                if (searchStr.equals(getString(R.string.action_name_search_location)))
                    searchStr = "";

                LocationActivity.startLocationActivity(NewWantActivity.this, searchStr);
            }
        });

        final ImageButton buttonLocShowMap = (ImageButton) findViewById(R.id.buttonShowMap);
        buttonLocShowMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The map needs Google Play services; without them the button only shows a toast.
                if (Public.playServiceIsAvailable(NewWantActivity.this) == false)
                {
                    Public.ToastLong(NewWantActivity.this, getString(R.string.error_lost_google_play_service));
                    return;
                }

                if (haveLocData == false)
                {
                    // With no chosen place, a GPS setting of 0 only shows an information dialog;
                    // otherwise the last saved position decides whether the map can open.
                    if (Public.getDataMgr(NewWantActivity.this).loadGPSServiceSetting(0) == 0)
                    {
                        new AlertDialog.Builder(NewWantActivity.this)
                                .setTitle(null)
                                .setMessage(getString(R.string.string_open_gps_information))
                                .setNegativeButton(null, null)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                    }
                    else
                    {
                        // The array is passed to getSetLastSaveLatLong with false and read back
                        // afterwards; a position with either coordinate exactly 0.0 is treated as
                        // unavailable.
                        double[] latLong = new double[]{0.0, 0.0};
                        Public.getMyLocMgr(NewWantActivity.this).getSetLastSaveLatLong(latLong, false);
                        if ((latLong[0] != 0.0) && (latLong[1] != 0.0))
                        {
                            // Mode 1 is started with zero coordinates, unlike the mode 0 call
                            // below, which passes the chosen place.
                            LocMapActivity.startLocMapActivity(NewWantActivity.this, 1, 0.0d, 0.0d);
                        }
                        else
                        {
                            new AlertDialog.Builder(NewWantActivity.this)
                                    .setMessage(getString(R.string.failed_get_data_for_no_position))
                                    .setTitle(null)
                                    .setPositiveButton(getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.dismiss();
                                            Public.loadSysLocSetting(NewWantActivity.this);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                }
                else
                {
                    // haveLocData is true only after the receiver filled location, so its
                    // coordinate can be used here.
                    LocMapActivity.startLocMapActivity(NewWantActivity.this, 0, location.coordinate.latitude, location.coordinate.longitude);
                }
            }
        });
    }

    // Update media button's display
    private void updateMediaButton(String filename)
    {
        // Records filename as the attachment and switches between the insert button and the
        // preview with its clear button; an empty name means no photo.
        final Button button = (Button) findViewById(R.id.buttonInsertPicture);
        final ImageView imageView = (ImageView) findViewById(R.id.imagePicture);
        ImageButton buttonClearImage = (ImageButton) findViewById(R.id.buttonClearImage);

        this.postWant.attachmentPath = filename;

        if (this.postWant.attachmentPath.equals(""))
        {
            button.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            buttonClearImage.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
            buttonClearImage.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            // The old bitmap is recycled before the new file is loaded, so two previews are never
            // held at once.
            if (this.bitmap != null)
            {
                this.bitmap.recycle();
                System.gc();
            }
            this.bitmap = Graphics.readBitmapFromSD(this.postWant.attachmentPath);
            imageView.setImageBitmap(this.bitmap);
        }
    }

    // setup Insert Media button and default its display
    private void setInsertMediaButton()
    {
        // Starts with no photo so the preview and the clear button are hidden.
        updateMediaButton("");

        final Button button = (Button) findViewById(R.id.buttonInsertPicture);
        final ImageView imageView = (ImageView) findViewById(R.id.imagePicture);
        ImageButton buttonClearImage = (ImageButton) findViewById(R.id.buttonClearImage);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MediaSelectActivity.select(NewWantActivity.this, new MediaSelectActivity.OnSelectedListener()
                {
                    @Override
                    public void onSelected(int resultCode, Object data)
                    {
                        // Result 100 delivers a file path String and 102 a content Uri; any other
                        // code is ignored.
                        switch (resultCode)
                        {
                            case 100:
                                {
                                    String filename = (String) data;
                                    if (Public.isFileExist(filename) == true)
                                    {
                                        // An empty result from compressUploadImage leaves the
                                        // current attachment unchanged.
                                        String strNew = Graphics.compressUploadImage(filename);
                                        if (!strNew.equals(""))
                                        {
                                            updateMediaButton(strNew);
                                        }
                                    }
                                }
                                break;

                            case 102:
                                {
                                    Uri selectedImage = (Uri) data;
                                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                    // The Uri is resolved to a file path through the MediaStore
                                    // DATA column; a missing row or column leaves picturePath
                                    // null, which is reported as an invalid file.
                                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                    if (cursor != null)
                                    {
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                        String picturePath = null;
                                        if (cursor.moveToFirst() && columnIndex >= 0)
                                            picturePath = cursor.getString(columnIndex);
                                        cursor.close();

                                        if (picturePath == null || Public.isFileExist(picturePath) == false)
                                        {
                                            String strError = getString(R.string.error_invalid_local_file, picturePath);
                                            Public.ToastLong(NewWantActivity.this, strError);
                                        }
                                        else
                                        {
                                            String strNew = Graphics.compressUploadImage(picturePath);
                                            if (!strNew.equals(""))
                                            {
                                                updateMediaButton(strNew);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }, true, false, true, false, false);
            }
        });

        buttonClearImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new AlertDialog.Builder(NewWantActivity.this)
                        .setTitle(null)
                        .setMessage(getString(R.string.confirm_remove_photo))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clears only when a photo is set; updateMediaButton("") then
                                // brings back the insert button.
                                if (!postWant.attachmentPath.equals(""))
                                {
                                    updateMediaButton("");
                                    dialogInterface.dismiss();
                                }
                            }
                        })
                        .show();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The preview opens from the local path of the compressed file.
                Intent intent = new Intent(NewWantActivity.this, ShowImageActivity.class);
                intent.putExtra("INTENT_TAG_IMAGE_URL", postWant.attachmentPath);
                startActivity(intent);
            }
        });
    }

    // Setup location range
    private void setLocRangeButton()
    {
        final TitleButton button = (TitleButton) findViewById(R.id.btnSelLocRange);
        final String[] menus = getResources().getStringArray(R.array.new_want_menu_loc_range);

        // The default range of 500 matches menus[2]; the listener below reads indexes 0 to 4, so
        // the menu array needs at least five entries.
        this.postWant.locationRange = 500;
        button.setText(menus[2]);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Maps the stored range back to its menu index, so 1000 gives 3; 100 and any
                // unlisted value fall to index 0.
                int defaultIndex = 0;

                // get default selected item
                switch (postWant.locationRange)
                {
                    case 200:
                        defaultIndex = 1;
                        break;

                    case 500:
                        defaultIndex = 2;
                        break;

                    case 1000:
                        defaultIndex = 3;
                        break;

                    case 2000:
                        defaultIndex = 4;
                        break;
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Index i maps to 100, 200, 500, 1000 and 2000 in order; this table and
                        // the reverse lookup above must stay in step with the menu array.
                        switch (which)
                        {
                            case 0:
                                postWant.locationRange = 100;
                                button.setText(menus[which]);
                                break;

                            case 1:
                                postWant.locationRange = 200;
                                button.setText(menus[which]);
                                break;

                            case 2:
                                postWant.locationRange = 500;
                                button.setText(menus[which]);
                                break;

                            case 3:
                                postWant.locationRange = 1000;
                                button.setText(menus[which]);
                                break;

                            case 4:
                                postWant.locationRange = 2000;
                                button.setText(menus[which]);
                                break;
                        }
                        if (dialog != null)
                            dialog.dismiss();
                    }
                };

                Public.popupSingleChoiceDialog(NewWantActivity.this, null, menus, defaultIndex, listener);
            }
        });
    }

    // Setup Duration time
    private void setDurationButton()
    {
        final TitleButton button = (TitleButton) findViewById(R.id.btnSelDuration);

        // The default duration of 3600 matches menus[0].
        this.postWant.duration = 3600;

        final String[] menus = getResources().getStringArray(R.array.new_want_menu_duration);
        button.setText(menus[0]);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reverse lookup as for the range button: 604800 gives 4, and 3600 or any unlisted
                // value falls to 0.
                int defaultIndex = 0;

                // get default selected item
                switch (postWant.duration)
                {
                    case 7200:
                        defaultIndex = 1;
                        break;

                    case 10800:
                        defaultIndex = 2;
                        break;

                    case 86400:
                        defaultIndex = 3;
                        break;

                    case 604800:
                        defaultIndex = 4;
                        break;

                    case 1209600:
                        defaultIndex = 5;
                        break;
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Indexes 0 to 3 show a cost of 5 and indexes 4 and 5 a cost of 10. This
                        // matches preparedWantData, which charges 10 once duration is above 86400.
                        switch (which)
                        {
                            case 0:
                                postWant.duration = 3600;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 5);
                                break;

                            case 1:
                                postWant.duration = 7200;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 5);
                                break;

                            case 2:
                                postWant.duration = 10800;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 5);
                                break;

                            case 3:
                                postWant.duration = 86400;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 5);
                                break;

                            case 4:
                                postWant.duration = 604800;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 10);
                                break;

                            case 5:
                                postWant.duration = 1209600;
                                button.setText(menus[which]);
                                updatePoints(Public.getAccount(NewWantActivity.this).getProperty().point, 10);
                                break;
                        }
                        if (dialog != null)
                            dialog.dismiss();
                    }
                };

                Public.popupSingleChoiceDialog(NewWantActivity.this, null, menus, defaultIndex, listener);
            }
        });
    }

    // Setup date/time picker
    private void setDateTimePicker()
    {
        // The zone-offset form is what startNewWantTask later converts to UTC; the short form is
        // for display only.
        String nowTime = Times.nowTime("yyyy-MM-dd'T'HH:mm:ssZ");
        String nowTimeForShow = Times.nowTime("yyyy-MM-dd HH:mm");
        final DateTimePickerUtil dtPickerUtil = new DateTimePickerUtil(this, nowTime);

        this.postWant.occurredTime = nowTime;
        this.postWant.occurredShowTime = nowTimeForShow;

        final TitleButton buttonDTP = (TitleButton) findViewById(R.id.btnSelEventTime);
        buttonDTP.setText(this.postWant.occurredShowTime);
        buttonDTP.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog dialog = dtPickerUtil.dateTimePickerDialog();
                // The picked value is read when the dialog closes and copied only if the picker
                // reports OK, so cancelling keeps the previous time.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        if (dtPickerUtil.isOK())
                        {
                            postWant.occurredTime = dtPickerUtil.getPickerDate();
                            postWant.occurredShowTime = dtPickerUtil.getPickerDateForShow();

                            buttonDTP.setText(postWant.occurredShowTime);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the chosen address, or the placeholder when there is none, on the search button. It
     * then re-checks the post button, because the location affects validation.
     */
    private void updateLocSearchButton()
    {
        // Lazy creation lets the first call from onCreate run before any map selection has
        // arrived.
        if (this.location == null)
            this.location = new LocSearch();

        Button buttonSearch = (Button) findViewById(R.id.buttonSearchLocation);
        if (this.location.formatAddress.equals(""))
        {
            buttonSearch.setText(getString(R.string.action_name_search_location));
        }
        else
        {
            buttonSearch.setText(this.location.formatAddress);
        }

        actionBar.setRightButton3Enable(isPostEnabled());
    }

    // Validate the input and fill the want data to post
    private boolean preparedWantData()
    {
        // The base cost is 5 points, and instant wants lasting more than 86400 cost 10: 604800
        // needs 10, while 86400 still needs 5.
        int needPoints = 5;
        // General wants need a time, and instant wants need a positive range and duration; any
        // other type fails at once.
        if (this.wantType.equals("general"))
        {
            if (this.postWant.occurredShowTime.equals(""))
                return false;
        }
        else if (this.wantType.equals("instant"))
        {
            if (postWant.locationRange <= 0)
                return false;

            if (postWant.duration <= 0)
                return false;

            if (postWant.duration > 86400)
            {
                needPoints = 10;
            }
        }
        else
        {
            return false;
        }

        // Reads the field by id rather than through mEditText, because the call from
        // updateLocSearchButton in onCreate reaches this line before mEditText is assigned.
        EditText editText = (EditText) findViewById(R.id.editContent);
        // The content is trimmed, so text made only of whitespace counts as empty and is rejected.
        String strContent = editText.getText().toString().trim();
        if (strContent.equals(""))
            return false;

        this.postWant.content = strContent;

        if (this.haveLocData == false)
            return false;

        this.postWant.address._city = this.location.cityName;
        this.postWant.address._country = this.location.countryName;
        this.postWant.address._address = this.location.formatAddress;
        // Coordinates go out as whole micro-degrees, rounded down: 25.5 becomes 25500000, and
        // -0.0000015 becomes -2 rather than -1.
        this.postWant.address._longitude = Integer.toString((int) (Math.floor(this.location.coordinate.longitude * 1E6)));
        this.postWant.address._latitude = Integer.toString((int) (Math.floor(this.location.coordinate.latitude * 1E6)));

        try
        {
            // A balance below the cost fails validation, and the dialog appears only the first
            // time because this runs on every edit. If reading the balance throws, the exception
            // is printed and the check is skipped, so validation passes.
            int ProfilePoint = Public.getAccount(this).getProfilePoint();
            if (ProfilePoint < needPoints)
            {
                if (!pointsWarningShown)
                    PopupScreenUtility.showDialogWithOneButton(NewWantActivity.this, R.string.EM0152, -1, R.string.ok);
                pointsWarningShown = true;
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The do/while(false) block lets each check break out with Enable still false; the field
     * checks run on what preparedWantData has just copied into postWant.
     */
    private boolean isPostEnabled()
    {
        boolean Enable = false;

        do
        {
            if (!preparedWantData())
                break;

            if (postWant.address == null)
                break;

            if ((postWant.address._address == null) || postWant.address._address.equals(""))
                break;

            if ((postWant.address._longitude == null) || postWant.address._longitude.equals(""))
                break;

            if ((postWant.address._latitude == null) || postWant.address._latitude.equals(""))
                break;

            if ((postWant.content == null) || postWant.content.equals(""))
                break;

            Enable = true;
        } while (false);

        return Enable;
    }

    /**
     * Sets psPostImage before starting the request so that a successful result starts the content
     * post; it always returns true.
     */
    private synchronized boolean startPostImageTask()
    {
        // Send image to server
        this.postStage = PostStage.psPostImage;

        Map<Object, Object> params = new HashMap<>();
        params.clear();
        // The only parameter is the attachment path under IMAGE1, sent as post type 700.
        params.put("IMAGE1", this.postWant.attachmentPath);

        PostData.PostParam param[] = new PostData.PostParam[1];
        param[0] = new PostData.PostParam();
        param[0].param = params;
        param[0]._t = 700;

        PostData postData = new PostData();
        postData.setContext(getApplicationContext());
        postData.execute(param);

        return true;
    }

    /**
     * Builds and starts the type 400 content post. A non-empty sJson must be the reply to the
     * image upload: an error flag of true, or JSON that does not parse, returns false without
     * posting, and otherwise its attachment id is sent. An empty sJson posts with a null
     * attachment id.
     */
    private synchronized boolean startNewWantTask(String sJson, PostWant postWant)
    {
        Log.i("NewWantActivity", "===New Want task start");

        String sAttachId = null;
        if (!sJson.equals(""))
        {
            Attachment attachment = new Attachment("photo");
            try
            {
                MTJsonObject jsonObjImage = new MTJsonObject(sJson);
                boolean isError = jsonObjImage.getBoolean("error");
                if (isError == true)
                {
                    return false;
                }

                attachment.getDataFromJSONObject(jsonObjImage);
                sAttachId = attachment._id;
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
                return false;
            }
        }

        // The stage moves to psPostContent before the request starts, so its feedback is treated
        // as the content result.
        this.postStage = PostStage.psPostContent;
        PostData.PostParam param[] = new PostData.PostParam[1];
        param[0] = new PostData.PostParam();
        param[0]._t = 400;
        param[0].param = new HashMap<>();
        param[0].param.put("type", postWant._t);
        param[0].param.put("content", postWant.content);
        param[0].param.put("longitude", postWant.address._longitude);
        param[0].param.put("latitude", postWant.address._latitude);
        param[0].param.put("address", postWant.address._address);
        param[0].param.put("country", postWant.address._country);
        param[0].param.put("city", postWant.address._city);

        // General wants send a UTC occurred time with null due_time and radius; instant wants send
        // a null occurred time, with the duration and range as numbers.
        if (this.wantType.equals("general"))
        {
            String utcOccurredTime = Times.localToUTC(postWant.occurredTime, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'");
            param[0].param.put("occurred", utcOccurredTime);
            param[0].param.put("due_time", null);
            param[0].param.put("radius", null);
        }
        else if (this.wantType.equals("instant"))
        {
            param[0].param.put("occurred", null);
            param[0].param.put("due_time", postWant.duration);
            param[0].param.put("radius", postWant.locationRange);
        }

        // attach_media stays photo even when no image was uploaded and attach_id is null.
        param[0].param.put("attach_id", sAttachId);
        param[0].param.put("attach_media", "photo");
        param[0].param.put("attach_type", null);
        param[0].param.put("attach_url", null);
        param[0].param.put("attach_thumb_url", null);
        param[0].param.put("attach_recorded", null);

        PostData postData = new PostData();
        postData.setContext(getApplicationContext());
        postData.execute(param);

        return true;
    }

    /**
     * 該 BroadcastReceiver 負責接收 BroadcastReceiver 的廣播內容
     */
    public class MyReceiver extends BroadcastReceiver
    {
        public MyReceiver()
        {

        }

        /**
         * Handles two broadcasts: HTTP post feedback, which moves the post chain on or ends it,
         * and the map selection result, which fills location.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action!=null)
            {
                if (action.equals("BC_HTTP_POST_FEEDBACK"))
                {
                    Bundle data = intent.getExtras();
                    // Feedback without extras is ignored.
                    if (data != null && data.isEmpty() == false)
                    {
                        // The starting values are overwritten from the extras; a missing key gives
                        // 0, false or null, and a null reply string is handled in the failure
                        // branch.
                        PostData.PostResult postResult = new PostData.PostResult(0, false, "");
                        postResult.postType = data.getInt("SECTION_HTTP_POST_TYPE");              // 目前執行的 http post task 類別
                        postResult.returnResult = data.getBoolean("SECTION_HTTP_POST_RESULT");    // http post 是否成功
                        postResult.returnStr = data.getString("SECTION_HTTP_POST_DATA");          // http post 結果資料

                        // Only types 700, 400 and 300 are handled; feedback of any other type is
                        // dropped.
                        if ((postResult.postType == 700) || (postResult.postType == 400)
                                || (postResult.postType == 300))
                        {
                            switch (postResult.postType)
                            {
                                case 400:
                                case 700:
                                    // A failure of either request resets the stage to idle and
                                    // closes the spinner. The reply is upper-cased, so a code such
                                    // as em0152 still matches EM0152 and gets its own message.
                                    if (postResult.returnResult == false)
                                    {
                                        Public.LogE(postResult.returnStr);
                                        if (postWaitingDialog != null)
                                            postWaitingDialog.dismiss();

                                        postStage = PostStage.psIdle;
                                        if (postResult.returnStr == null)
                                            postResult.returnStr = "";

                                        postResult.returnStr = postResult.returnStr.toUpperCase();
                                        int resId = R.string.post_failed;
                                        if (postResult.returnStr.contains("EM0152"))
                                            resId = R.string.EM0152;

                                        PopupScreenUtility.showDialogWithOneButton(NewWantActivity.this, resId, -1, R.string.ok);
                                    }
                                    else if (postStage.equals(PostStage.psPostImage) == true)
                                    {
                                        // A successful image upload passes its JSON reply to
                                        // startNewWantTask, which takes the attachment id from it;
                                        // a false result ends the chain with a failure dialog.
                                        Public.LogI("Post image successful!");
                                        postWaitingDialog.setProgress(50);

                                        if (startNewWantTask(postResult.returnStr, postWant) == false)
                                        {
                                            postStage = PostStage.psIdle;
                                            if (postWaitingDialog != null)
                                                postWaitingDialog.dismiss();

                                            Public.LogE("Cannot parse image json string from server!");
                                            PopupScreenUtility.showDialogWithOneButton(NewWantActivity.this, R.string.post_failed, -1, R.string.ok);
                                        }
                                        else
                                        {
                                            postStage = PostStage.psPostContent;
                                        }
                                    }
                                    else if (postStage.equals(PostStage.psPostContent) == true)
                                    {
                                        // Success of the content post only requests the profile;
                                        // the spinner and the activity close in the type 300
                                        // branch.
                                        Public.LogI("Post want successful!");

                                        Public.getAccount(NewWantActivity.this).getMyProfile(getApplicationContext());
                                    }
                                    break;

                                case 300:
                                    // Success here ends the whole post: a
                                    // BC_REQUEST_REFRESH_WANT_DATA broadcast is sent, the reply
                                    // updates the account profile, and the activity finishes.
                                    if (postResult.returnResult)
                                    {
                                        Public.ToastLong(NewWantActivity.this, getString(R.string.post_want_share_successfully));
                                        postWaitingDialog.setProgress(100);

                                        if (postWaitingDialog != null)
                                            postWaitingDialog.dismiss();

                                        postStage = PostStage.psIdle;

                                        Public.broadcastOnlyAction(NewWantActivity.this, "BC_REQUEST_REFRESH_WANT_DATA");

                                        if (postResult.returnResult == true)
                                            Public.getAccount(NewWantActivity.this).parseProfile(postResult.returnStr);

                                        finish();
                                    }
                                    break;
                            }
                        }
                    }
                }
                else if (action.equals("com.quanotra.mitube.mapselectedfeedback"))
                {
                    Bundle data = intent.getExtras();
                    if (data != null && data.isEmpty() == false)
                    {
                        // A false flag clears every location field and shows a geocoding error, so
                        // a failed pick also undoes an earlier one.
                        haveLocData = data.getBoolean("SECTION_HAVE_SELECTED_DATA");
                        if (location == null)
                            location = new LocSearch();

                        if (haveLocData == false)
                        {
                            location.countryName = "";
                            location.cityName = "";
                            location.formatAddress = "";
                            location.coordinate.latitude = 0.0;
                            location.coordinate.longitude = 0.0;

                            Public.ToastLong(NewWantActivity.this, getString(R.string.error_http_de_geo_coding));
                        }
                        else
                        {
                            location.countryName = data.getString("SECTION_SELECTED_COUNTRY");
                            location.cityName = data.getString("SECTION_SELECTED_CITY");
                            location.formatAddress = data.getString("SECTION_SELECTED_ADDRESS");
                            location.coordinate.latitude = data.getDouble("SECTION_SELECTED_LATITUDE");
                            location.coordinate.longitude = data.getDouble("SECTION_SELECTED_LONGITUDE");
                        }

                        // Refreshes the button text and re-checks whether posting is allowed with
                        // the new place.
                        updateLocSearchButton();
                    }
                }
            }
        }
    }
}
