/*
 * Shows one want in a list header (actor, times, address, image and counts) and lists the want's
 * replies below it, with a footer that loads further pages. onCreate clears the shared reply list,
 * then reads the want from local storage when logged out or starts a fetch when logged in. Success
 * and failure arrive as broadcasts to HttpDownloadReceiver, which redraws the header through
 * updateWantData and starts reply loading. Reply pages go into the adapter data held by
 * Public.getReplies. _mPullState and _isLoadingNext allow only one next-page request at a time.
 * Button actions report their post results back through the same receiver.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.quanotra.mitube.components.ListImageButton;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.objects.FacebookUtils;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Want;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.quanotra.mitube.ui.ReplyListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WantDetailActivity extends BaseActivity {

    /**
     * Footer load-more states stored in _mPullState. Here DONE means idle, RELEASE_To_REFRESH is
     * set when a drag reaches the last row, and LOADING lasts while the next page is requested.
     */
    private static final int RELEASE_To_REFRESH = 0;
    private static final int PULL_To_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;
    private static final int LOADING = 4;
    private View viewFooter = null;
    MTActionBar actionBar;
    private ReplyListAdapter replyListAdapter;
    private ImageLoader imageLoader;
    /**
     * Want currently displayed. It stays null until it is loaded locally or a refresh broadcast
     * fills it, and the more, share and follow handlers test it before use.
     */
    private Want wantData = null;
    private String wantId = "";
    /**
     * Id of the reply row last tapped, read from that row's hidden id view.
     */
    private String replyId = "";
    private String replierUserId = "";
    /**
     * Actor id of the want, set only when a successful one-want refresh carries a non-empty id; it
     * is handed to the reply menu with each tapped reply.
     */
    private String wantActorId = "";
    private HttpDownloadReceiver downloadReceiver;
    /**
     * True from the start of a next-page request until download feedback resets it. While set,
     * queryNextReplies and the touch listener start nothing new.
     */
    private boolean _isLoadingNext = false;
    /**
     * Starts idle. Typical cycle: DONE on a drag to the last row becomes RELEASE_To_REFRESH,
     * scroll idle turns it into LOADING, and the download feedback sets DONE again.
     */
    private int _mPullState = DONE;
    private int _mLastMotionY;
    private ImageView _arrowImageView;
    private TextView _tipsTextView;
    /**
     * Arrow flip shown when the footer enters RELEASE_To_REFRESH: a 250 ms rotation from -180 to 0
     * degrees about the arrow's centre, kept after it ends.
     */
    private RotateAnimation _mFlipAnimation;

    // Facebook share support
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_want_detail);

        downloadReceiver = new HttpDownloadReceiver();

        // Every action listed here is handled by a branch of HttpDownloadReceiver; an action added
        // here without a branch there is ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
        intentFilter.addAction("BC_REQUEST_REFRESH_WANT_DATA");
        intentFilter.addAction("BC_REFRESH_WANT_ADAPTER");
        intentFilter.addAction("BC_HTTP_POST_FEEDBACK");
        intentFilter.addAction("BC_REFRESH_ONE_WANT_SUCCESSFUL");
        intentFilter.addAction("BC_REFRESH_ONE_WANT_FAILED");
        intentFilter.addAction("BC_REFRESH_REPLIES");
        Public.registerAppReceiver(this, downloadReceiver, intentFilter);

        actionBar = (MTActionBar) findViewById(R.id.actionBar);
        actionBar.setButtonsVisible(true, false, false, false);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                }, null);
        actionBar.setCenterTitleAsText(
                getString(R.string.title_activity_want_detail));
        actionBar.showLoading(true);

        imageLoader = ImgLoaderMgr.getImageLoader(this);

        // The reply header is added before any adapter is set on the list, which older ListView
        // versions require for addHeaderView.
        addReplyListHeader();
        wantId = getIntent().getStringExtra("INTENT_TAG_WANT_ID");
        // A missing or empty id leaves nothing to show, so the screen is closed.
        if (wantId == null || wantId.equals("")) {
            finish();
        }

		/*
         * The following initialization is used for the pull to refresh feature
		 */
        _mFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        _mFlipAnimation.setInterpolator(new LinearInterpolator());
        _mFlipAnimation.setDuration(250);
        _mFlipAnimation.setFillAfter(true);

        // The reply list is shared application data, so it is emptied first to keep another want's
        // replies from appearing before this want's first page arrives.
        Public.getReplies(this).adapterData.clear();
        // Logged out, the want comes from the local data manager, and the outcome is broadcast to
        // this activity so the same receiver branches handle it as when a fetch is started.
        if (!Public.getAccount(this).isLogin()) {
            wantData = Public.getDataMgr(this).loadWant(wantId);
            if (wantData != null) {
                updateWantData(wantData);
                Public.broadcastOnlyAction(this,
                        "BC_REFRESH_ONE_WANT_SUCCESSFUL");
            } else {
                Public.broadcastOnlyAction(this,
                        "BC_REFRESH_ONE_WANT_FAILED");
            }
        } else {
            Public.getWantsMgr(this).startOneWantTask(wantId);
        }

        // The row tap reads the reply id from the row view itself rather than from the position,
        // because the header row shifts positions by one.
        ListView listReplies = (ListView) findViewById(R.id.listReplies);
        listReplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView textReplyId = (TextView) view
                        .findViewById(R.id.textReplyId);
                // Rows without a textReplyId view, such as the header or footer, only log an
                // error.
                if (textReplyId == null) {
                    Log.e("WantDetailActivity", "Failed to get reply ID!");
                } else {
                    replyId = textReplyId.getText().toString().trim();
                    Reply replyData = Public.getReplies(WantDetailActivity.this)
                            .getAReply(replyId);

                    // The reply menu gets the want id and its actor id with the reply, so
                    // wantActorId must already be set by a successful refresh.
                    PopupScreenUtility.showMoreMenuForWantReply(
                            WantDetailActivity.this, wantId, wantActorId,
                            replyData);
                }
            }
        });

        listReplies.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView,
                                             int scrollState) {
                // A next page is requested only once scrolling has stopped and a drag has already
                // armed the footer in RELEASE_To_REFRESH.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (_mPullState == RELEASE_To_REFRESH) {
                        // Resetting the recorded drag position and moving to LOADING before the
                        // query, so the footer text shows loading right away.
                        _mLastMotionY = 0;
                        _mPullState = LOADING;
                        queryNextReplies();
                        changeFootViewByState();
                        Log.i("onScrollStateChanged", "state changed to LOADING");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1,
                                 int i2) {
            }
        });

        listReplies.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Always returns false so the ListView still receives every touch and scrolls
                // normally; this listener only watches.
                boolean ret = false;
                // The footer can arm only when idle, replies exist, no page is loading and the
                // reply source reports more data. An empty list or the last page never arms it.
                if (_mPullState == DONE && Public.getReplies(WantDetailActivity.this).adapterData.size() > 0 && !_isLoadingNext && Public.getReplies(WantDetailActivity.this).hasMoreData()) {
                    int action = motionEvent.getAction();
                    int y = (int) motionEvent.getRawY();
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            if (_mPullState == DONE) {
                                // Arms when the last visible position equals the final index: with
                                // 10 header, reply and footer rows, position 9 visible arms it.
                                if (listReplies
                                        .getLastVisiblePosition() == listReplies
                                        .getCount() - 1) {
                                    _mLastMotionY = y;
                                    _mPullState = RELEASE_To_REFRESH;
                                    changeFootViewByState();
                                    Log.i("onTouch", "state changed to RELEASE_To_REFRESH");
                                }
                            }
                            break;
                    }
                }
                return ret;
            }
        });

        setupButtonsClick();

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Redraws the footer arrow and text for the current _mPullState. PULL_To_REFRESH and
     * REFRESHING leave the footer unchanged.
     */
    private void changeFootViewByState() {
        switch (_mPullState) {
            case RELEASE_To_REFRESH:
                _arrowImageView.setVisibility(View.VISIBLE);
                _tipsTextView.setVisibility(View.VISIBLE);

                _arrowImageView.clearAnimation();
                // Clearing first lets the flip restart from -180 degrees each time the footer
                // re-arms.
                _arrowImageView.startAnimation(_mFlipAnimation);
                _tipsTextView.setText(
                        getResources().getString(R.string.release_to_refresh));
                break;

            case PULL_To_REFRESH:
                break;

            case REFRESHING:
                break;

            // Idle footer: the arrow is reset to its down image and hidden, and the text offers
            // more.
            case DONE:
                _arrowImageView.clearAnimation();
                _arrowImageView.setImageResource(R.drawable.refresh_down);
                _arrowImageView.setVisibility(View.GONE);
                _tipsTextView.setText(getResources().getString(R.string.string_more));
                break;

            case LOADING:
                _arrowImageView.clearAnimation();
                _arrowImageView.setVisibility(View.GONE);
                _tipsTextView.setText(getResources().getString(R.string.loading));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager must see every activity result so share dialog outcomes
        // reach the SDK.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Only result 1610 for request 1600 triggers a redraw of the reply list from the shared
        // data.
        if (requestCode == 1600 && resultCode == 1610) {
            refreshReplyList(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed before the activity goes away.
        unregisterReceiver(downloadReceiver);

        ListView listReplies = (ListView) findViewById(R.id.listReplies);
        if (listReplies != null) {
            // Detaching the adapter drops the list's link to the shared reply data when the screen
            // is destroyed.
            listReplies.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void back() {
        finish();
    }

    /**
     * Builds the want header row and the load-more footer view. The footer is only inflated here;
     * it is attached to the list when a page arrives and more data remains.
     */
    private void addReplyListHeader() {
        ListView listReplies = (ListView) findViewById(R.id.listReplies);
        LayoutInflater lInflaterHeader = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View viewReplyHeader = lInflaterHeader
                .inflate(R.layout.activity_want_reply_header, null);

        listReplies.addHeaderView(viewReplyHeader);

        // The footer reuses the list header layout, and its arrow and tips views drive the
        // load-more display.
        viewFooter = lInflaterHeader
                .inflate(R.layout.mtlistview_header, null);
        _arrowImageView = (ImageView) viewFooter.findViewById(R.id.head_arrowImageView);
        _arrowImageView.setMinimumWidth(70);
        _arrowImageView.setMinimumHeight(50);
        _tipsTextView = (TextView) viewFooter.findViewById(R.id.head_tipsTextView);

        viewFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MainListUtils", "Click footer bar");
                // A click starts the same next-page query as a drag. The footer is redrawn only
                // when the query reports it ran.
                if (queryNextReplies()) {
                    changeFootViewByState();
                }
            }
        });
        _arrowImageView.setVisibility(View.GONE);
        _tipsTextView.setVisibility(View.VISIBLE);
        _tipsTextView.setText(getString(R.string.string_more));
    }

    /**
     * Starts loading the next reply page unless one is already loading. Returns true when it
     * acted: either it started a request (LOADING) or it found no network and fell back to DONE.
     * It returns false only while a request is in flight.
     */
    private boolean queryNextReplies() {
        boolean ret = false;

        if (!_isLoadingNext) {
            // The network check and the toast use the activity held in MainListActivity.wla, not
            // this activity.
            if (!Utils.isNetworkConnected(MainListActivity.wla)) {
                PopupScreenUtility.showToastWithTextOnly(MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network));
                _mPullState = DONE;
                actionBar.showLoading(false);
                // Returning true here lets the footer click redraw the footer as DONE.
                ret = true;
            } else {
                _isLoadingNext = true;

                if (_mPullState != LOADING) {
                    _mPullState = LOADING;
                }
                actionBar.showLoading(true);
                // The page result comes back as a BC_HTTP_DOWNLOAD_FEEDBACK broadcast with tag
                // 2000, which clears _isLoadingNext.
                Public.getReplies(this).getNextReplyDataForWant(wantId);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Wires the reply, follow, more, share and address controls. When logged in, wantData is
     * usually still null here, so the follow state is set later by updateWantData and the refresh
     * broadcast.
     */
    private void setupButtonsClick() {
        ListImageButton buttonReplyNow = (ListImageButton) findViewById(
                R.id.buttonReplyNow);
        ListImageButton buttonFollow = (ListImageButton) findViewById(
                R.id.buttonFollow);
        ListImageButton buttonMore = (ListImageButton) findViewById(
                R.id.buttonMore);
        ListImageButton buttonShareFacebook = (ListImageButton) findViewById(R.id.buttonShareToFacebook);
        final TextView textAddress = (TextView) findViewById(R.id.textWantAddress);

        buttonReplyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Public.getAccount(WantDetailActivity.this).checkLoginAndHint(WantDetailActivity.this)) {
                    // Media type codes chosen in the picker map to reply kinds. Type 100 carries a
                    // String and types 101 to 103 carry a Uri. Type 104 passes a null Uri, and
                    // other codes do nothing.
                    MediaSelectActivity.select(WantDetailActivity.this, new MediaSelectActivity.OnSelectedListener() {
                        @Override
                        public void onSelected(int type, Object object) {
                            switch (type) {
                                case 100:
                                    WantReplyActivity.wantReply(WantDetailActivity.this, wantId, 100, (String) object);
                                    break;

                                case 101:
                                case 102:
                                case 103: {
                                    WantReplyActivity.wantReply(WantDetailActivity.this, wantId, type, (Uri) object);
                                    break;
                                }

                                case 104: {
                                    WantReplyActivity.wantReply(WantDetailActivity.this, wantId, 104, (Uri) null);
                                    break;
                                }
                            }
                        }
                    }, true, true, true, true, true);
                }
            }
        });

        if (wantData != null && wantData._statusToMe != null) {
            buttonFollow.setChecked(wantData._statusToMe._following);
        }
        buttonFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Public.getAccount(WantDetailActivity.this).checkLoginAndHint(WantDetailActivity.this)) {
                    // The follow result returns asynchronously; the button's checked state is
                    // refreshed from wantData when the want is reloaded.
                    HttpDataExchangeLite.sendFollowRequestToServer(
                            WantDetailActivity.this, wantId);
                }
            }
        });

        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreButtonClicked();
            }
        });

        buttonShareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onShareToFacebookButtonClicked();
            }
        });

        textAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map needs Google Play services, so the address opens a map only when they
                // are available, otherwise a toast is shown.
                if (!Public.playServiceIsAvailable(WantDetailActivity.this)) {
                    Public.ToastLong(WantDetailActivity.this, getString(R.string.error_lost_google_play_service));
                } else {
                    // Reads the want from the wants manager rather than wantData, so a want loaded
                    // only from local storage while logged out may be missing here and only
                    // logged.
                    Want want = Public.getWantsMgr(WantDetailActivity.this).data(wantId);

                    if (want == null) {
                        Log.d("WantsListAdapter", "Failed to get want data");
                    } else {
                        // Stored coordinates are integers scaled by 1,000,000, so "25033000"
                        // becomes 25.033 and "-121565000" becomes -121.565.
                        Double lat = Double.parseDouble(want._address._latitude) / 1000000;
                        Double lng = Double.parseDouble(want._address._longitude) / 1000000;

                        LocMapActivity.startLocMapActivity(WantDetailActivity.this, 2, lat, lng);
                    }
                }
            }
        });
    }

    /**
     * Opens the want's more menu only when a want is loaded and the login check passes.
     */
    private void onMoreButtonClicked() {
        if (wantData != null && Public.getAccount(WantDetailActivity.this).checkLoginAndHint(WantDetailActivity.this)) {
            PopupScreenUtility.showMoreMenuForWant(WantDetailActivity.this, wantData);
        }
    }

    /**
     * Shares the want's follow URL through the Facebook dialog; the result comes back through
     * onActivityResult and callbackManager.
     */
    private void onShareToFacebookButtonClicked() {
        if (wantData != null && Public.getAccount(WantDetailActivity.this).checkLoginAndHint(WantDetailActivity.this)) {
            String url = wantData._followUrl;
            FacebookUtils.sendMessageWithDialog(WantDetailActivity.this, url);
        }
    }

    /**
     * Fills every header view from the given want, then makes sure the reply adapter exists. Null
     * input does nothing. The method reads wantData for follow state and counts, so callers set
     * wantData to the same want first.
     */
    private void updateWantData(final Want want) {
        if (want != null) {
            ImageView imageActorPicture = (ImageView) findViewById(
                    R.id.imageActorPicture);
            imageActorPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String urlActorPic = "";
            if (want._actor != null && want._actor._photo != null) {
                urlActorPic = want._actor._photo;
            }
            // Without an actor photo, a drawable URI is passed to the image loader as the fallback
            // picture.
            if (urlActorPic == null || urlActorPic.equals("")) {
                urlActorPic = "drawable://2130837707";
            }
            imageLoader.displayImage(urlActorPic, imageActorPicture);

            TextView textActorName = (TextView) findViewById(R.id.textActorName);
            String strActorName = want._actor._name;
            if (strActorName == null) {
                strActorName = "";
            }
            textActorName.setText(strActorName);

            ImageView imageActorLevel = (ImageView) findViewById(
                    R.id.imageActorLevel);
            // Levels 1 to 5 pick matching badges. Anything else, including a level string that
            // fails to parse and leaves 0, shows badge 1.
            int level = 0;
            try {
                level = Integer.valueOf(want._actor._level);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int resId = R.drawable.level_badge_1;
            switch (level) {
                case 1:
                    resId = R.drawable.level_badge_1;
                    break;

                case 2:
                    resId = R.drawable.level_badge_2;
                    break;

                case 3:
                    resId = R.drawable.level_badge_3;
                    break;

                case 4:
                    resId = R.drawable.level_badge_4;
                    break;

                case 5:
                    resId = R.drawable.level_badge_5;
                    break;

                default:
                    resId = R.drawable.level_badge_1;
                    break;
            }
            imageActorLevel.setImageResource(resId);

            TextView textPostTime = (TextView) findViewById(R.id.textPostTime);
            String oldTimeStr = want._createdTime;
            // Creation times come either in the form with T and a trailing Z or in the
            // space-separated form. Each is converted from UTC to local time in the
            // space-separated format before the relative age is computed.
            if (oldTimeStr.contains("T") && oldTimeStr.endsWith("Z")) {
                oldTimeStr = Times.utcTimeToLocal(oldTimeStr,
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
            } else {
                oldTimeStr = Times.utcTimeToLocal(oldTimeStr,
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            }
            // The relative age gets an edited marker whenever the want's edit count is above zero.
            String timeStr = Times.calcTimeTillNow(this, oldTimeStr);
            if (want._editCount > 0) {
                timeStr = timeStr + " - " + getString(R.string.string_edited);
            }
            textPostTime.setText(timeStr);

            TextView textContent = (TextView) findViewById(R.id.textWantTitle);
            textContent.setText(want._content);

            TextView textOccurredTime = (TextView) findViewById(R.id.textOccurredTime);
            String strOccurredTime = "";
            // Event time is shown only for want types containing "general" that have a non-empty
            // occurred time; otherwise the line is hidden.
            if (want._type != null && want._type.contains("general") && want._occurredTime != null && !want._occurredTime.isEmpty()) {
                String outputTimeFormat = "yyyy-MM-dd h:mm a";
                // Follows the device clock setting: 24-hour gives "yyyy-MM-dd HH:mm", otherwise
                // "yyyy-MM-dd h:mm a" with AM/PM.
                if (DateFormat.is24HourFormat(this)) {
                    outputTimeFormat = "yyyy-MM-dd HH:mm";
                }

                String strTime;
                if (want._occurredTime.contains("T")) {
                    strTime = Times.utcTimeToLocal(want._occurredTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", outputTimeFormat);
                } else {
                    strTime = Times.utcTimeToLocal(want._occurredTime, "yyyy-MM-dd HH:mm:ss", outputTimeFormat);
                }

                strOccurredTime = getString(R.string.string_event_time, strTime);
            }
            if (strOccurredTime != null && !strOccurredTime.isEmpty()) {
                textOccurredTime.setText(strOccurredTime);
                textOccurredTime.setVisibility(View.VISIBLE);
            } else {
                textOccurredTime.setVisibility(View.GONE);
            }

            TextView textAddress = (TextView) findViewById(R.id.textWantAddress);
            String address = want._address._address;
            if (address == null) {
                address = "";
            }
            textAddress.setText(address);
            ImageView imageWantPicture = (ImageView) findViewById(
                    R.id.imageWantPicture);
            RelativeLayout layoutWantImage = (RelativeLayout) findViewById(
                    R.id.layoutWantImage);

            // The picture area shows the attachment thumbnail, or the address map image when there
            // is no thumbnail. The area is hidden when neither exists.
            String urlWantPic = want._attachment._thumbUrl;
            if (urlWantPic == null || urlWantPic.equals("")) {
                urlWantPic = want._address._map;
            }

            boolean haveImage = !(urlWantPic == null || urlWantPic.equals(""));
            layoutWantImage.setVisibility(haveImage ? View.VISIBLE : View.GONE);
            if (haveImage) {
                imageLoader.displayImage(urlWantPic, imageWantPicture);
                imageWantPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the picture opens the full image when one exists. A map-only
                        // picture opens the location map instead, and with neither image the tap
                        // does nothing.
                        String imageUrl = want._attachment._wholeUrl;
                        if (imageUrl == null || imageUrl.equals("")) {
                            if (want._address == null || want._address._map == null || want._address._map.equals("")) {
                                return;
                            }

                            // Only a map image is shown, so open the location on the map
                            if (!Public.playServiceIsAvailable(WantDetailActivity.this)) {
                                Public.ToastLong(WantDetailActivity.this, getString(R.string.error_lost_google_play_service));
                            } else {
                                // This local want shadows the captured parameter and is re-read
                                // from the wants manager, so a null result only logs.
                                Want want = Public.getWantsMgr(WantDetailActivity.this).data(wantId);

                                if (want == null) {
                                    Log.d("WantsListAdapter", "Failed to get want data");
                                } else {
                                    Double lat = Double.parseDouble(want._address._latitude) / 1000000;
                                    Double lng = Double.parseDouble(want._address._longitude) / 1000000;

                                    LocMapActivity.startLocMapActivity(WantDetailActivity.this, 2, lat, lng);
                                }
                            }
                        } else {
                            // ShowImageActivity receives the full image URL under
                            // INTENT_TAG_IMAGE_URL.
                            Intent intent = new Intent(WantDetailActivity.this,
                                    ShowImageActivity.class);
                            intent.putExtra("INTENT_TAG_IMAGE_URL", imageUrl);
                            startActivity(intent);
                        }
                    }
                });
            }

            ListImageButton buttonFollow = (ListImageButton) findViewById(
                    R.id.buttonFollow);
            buttonFollow.setChecked(wantData._statusToMe._following);

            TextView textSummary = (TextView) findViewById(
                    R.id.textReplyCount);
            if (textSummary != null) {
                // Count text picks the plural resource only above one, so 0 and 1 replies both use
                // the singular string while 2 uses the plural; follows work the same way.
                String strSummary = getString(wantData._replyCount > 1 ?
                        R.string.string_summary_replies :
                        R.string.string_summary_replier,
                        wantData._replyCount);
                strSummary += getString(wantData._followCount > 1 ?
                        R.string.string_summary_follows :
                        R.string.string_summary_follow,
                        wantData._followCount);
                textSummary.setText(strSummary);
            }

            // Creating the adapter here means replies are shown only after a want has been
            // rendered at least once.
            setListViewAdapter();
        }
    }

    /**
     * Creates the reply adapter once, bound to the shared reply data; later calls leave it as it
     * is.
     */
    private void setListViewAdapter() {
        if (replyListAdapter == null) {
            ListView listReplies = (ListView) findViewById(R.id.listReplies);
            replyListAdapter = new ReplyListAdapter(this,
                    Public.getReplies(this).adapterData,
                    R.layout.adapter_want_reply);
            listReplies.setAdapter(replyListAdapter);
        }
    }

    /**
     * Pushes the shared reply data into the adapter. Before updateWantData has created the
     * adapter, this does nothing.
     */
    private void refreshReplyList(Context context) {
        if (replyListAdapter != null) {
            replyListAdapter.updateAdapterData(Public.getReplies(context).adapterData);
        }
    }

    /**
     * Handles every action registered in onCreate: page feedback, want refresh results, post
     * results and reply reload requests. The branches change the same fields the touch and footer
     * handlers use.
     */
    public class HttpDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("BC_HTTP_DOWNLOAD_FEEDBACK")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        // Download feedback carries an access tag, a success flag and a returned
                        // string; only tag 2000 is handled here.
                        int tag = bundle.getInt("SECTION_HTTP_ACCESS_TAG");
                        HttpReturn result = new HttpReturn(false, "");
                        result.result = bundle.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
                        result.returnString = bundle.getString("SECTION_HTTP_ACCESS_DATA");

                        if (tag == 2000) {
                            WantDetailActivity.this.actionBar.showLoading(false);
                            // A failed page load shows a toast and resets the footer to idle, so
                            // the user can try again.
                            if (!result.result) {
                                Public.ToastLong(WantDetailActivity.this, getString(R.string.error_http_refresh_data));
                                _mPullState = DONE;
                                _isLoadingNext = false;
                                changeFootViewByState();
                            } else {
                                switch (tag) {
                                    case 2000:
                                        ListView listReplies = (ListView) findViewById(R.id.listReplies);

                                        if (viewFooter != null && listReplies != null) {
                                            // The footer is removed and re-added only while more
                                            // replies remain, so it always sits last and
                                            // disappears after the final page.
                                            listReplies.removeFooterView(viewFooter);

                                            TextView moreByFooter = (TextView) viewFooter.findViewById(R.id.textViewMore);
                                            if (moreByFooter != null) {
                                                moreByFooter.setText(getString(R.string.string_more));
                                            }

                                            if (Public.getReplies(WantDetailActivity.this).hasMoreData()) {
                                                listReplies.addFooterView(viewFooter);
                                            }

                                            // Clearing both flags here ends the request that
                                            // queryNextReplies started.
                                            _mPullState = DONE;
                                            _isLoadingNext = false;
                                            changeFootViewByState();
                                        }

                                        // Runs even if the footer or list view is missing, so the
                                        // new page is still displayed.
                                        refreshReplyList(WantDetailActivity.this);
                                        break;
                                }
                            }
                        }
                    }
                } else if (action.equals("BC_REQUEST_REFRESH_WANT_DATA")) {
                    // A reload of the first reply page for this want is started, with the loading
                    // indicator on.
                    actionBar.showLoading(true);
                    Public.getReplies(WantDetailActivity.this).startReplyListTaskForWant(wantId, true);
                } else if (action.equals("BC_REFRESH_WANT_ADAPTER")) {
                    // Re-reads the want from the wants manager and redraws the header with it.
                    wantData = Public.getWantsMgr(WantDetailActivity.this).data(wantId);
                    updateWantData(wantData);
                } else if (action.equals("BC_REFRESH_ONE_WANT_SUCCESSFUL")) {
                    // A successful one-want refresh only counts once the wants manager returns the
                    // want; a null want gets an error toast.
                    wantData = Public.getWantsMgr(WantDetailActivity.this).data(wantId);
                    if (wantData == null) {
                        Public.ToastLong(WantDetailActivity.this, getString(R.string.error_http_refresh_data));
                    } else {
                        wantActorId = wantData._actor._id;
                        // An empty actor id is treated as a failed refresh, since the reply menu
                        // needs wantActorId.
                        if (wantActorId == null || wantActorId.equals("")) {
                            Public.LogE("Failed to get want actor id");

                            Public.ToastLong(WantDetailActivity.this, getString(R.string.error_http_refresh_data));
                        } else {
                            updateWantData(wantData);

                            ListImageButton buttonFollow = (ListImageButton) findViewById(R.id.buttonFollow);
                            buttonFollow.setChecked(wantData._statusToMe._following);

                            // Reply loading for this want starts only after the header is filled,
                            // so the adapter exists to receive the page.
                            Public.getReplies(WantDetailActivity.this).startReplyListTaskForWant(wantId, true);
                        }
                    }
                } else if (action.equals("BC_REFRESH_ONE_WANT_FAILED")) {
                    Public.ToastLong(WantDetailActivity.this, getString(R.string.error_http_refresh_data));
                } else if (action.equals("BC_HTTP_POST_FEEDBACK")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        // Post feedback carries a post type, a result flag and a returned string.
                        // Types not listed below are ignored.
                        PostData.PostResult result = new PostData.PostResult(0, false, "");
                        result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
                        result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
                        result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");

                        switch (result.postType) {
                            // Log messages mark 1000 as reply deletion and 1100 as marking a reply
                            // helpful. On success, both redraw the header counts and the reply
                            // list.
                            case 1000:
                                if (result.returnResult) {
                                    updateWantData(wantData);

                                    refreshReplyList(WantDetailActivity.this);
                                } else {
                                    Log.e("WantDetailActivity", "Failed to delete a reply!");
                                }
                                break;

                            case 1100:
                                if (result.returnResult) {
                                    updateWantData(wantData);

                                    refreshReplyList(WantDetailActivity.this);
                                } else {
                                    Log.e("WantDetailActivity", "Failed to set a reply as helpful!");
                                }
                                break;

                            // Type 1200 toasts on success; type 1300 only logs when it fails.
                            case 1200:
                                if (result.returnResult) {
                                    PopupScreenUtility.showToastWithTextOnly(WantDetailActivity.this, getString(R.string.string_add_reply_later_successfully));
                                } else {
                                    Log.e("WantDetailActivity", "Failed to add to reply later list!");
                                }
                                break;

                            case 1300:
                                if (!result.returnResult) {
                                    Log.e("WantDetailActivity", "Failed to delete from reply later list!");
                                }
                                break;

                            // A successful type 1500 post closes this screen.
                            case 1500:
                                if (result.returnResult) {
                                    back();
                                }
                                break;
                        }
                    }
                } else if (action.equals("BC_REFRESH_REPLIES")) {
                    // Reloads the first page of replies for this want on request from elsewhere.
                    Public.getReplies(WantDetailActivity.this).startReplyListTaskForWant(wantId, true);
                }
            }
        }
    }
}
