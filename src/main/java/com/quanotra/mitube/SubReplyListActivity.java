/*
 * Shows one reply, taken from the shared replies store by the id in the launching intent, as the
 * header of a list, with its sub-replies below. onCreate checks that id, builds the header, footer
 * and list listeners, registers a receiver for "BC_HTTP_DOWNLOAD_FEEDBACK", and asks the store for
 * the first page of sub-replies. Each page arrives as a broadcast that handleDownloadFeedback
 * handles: it re-adds the footer while the store still reports more to query, then copies the
 * store's sub-reply list into the adapter. mFootViewState and mIsLoadingNext are shared by the
 * touch, scroll and click listeners and by the receiver, which together drive the load-more
 * footer. Per-item actions go through a popup menu that calls back into mPopScreenUtilityListener,
 * and the report and edit round trips come back through onActivityResult.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.SubReply;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.quanotra.mitube.ui.SubReplyListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SubReplyListActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell a report result from an edit result; the two
     * values only need to differ.
     */
    private static final int REQUEST_CODE_REPORT_SUB_REPLY = 100;
    private static final int REQUEST_CODE_EDIT_SUB_REPLY = 200;

    private MTActionBar mActionBar;
    private ImageLoader mImageLoader;

    private View mFooterView;
    private ImageView mArrowImageView;
    private TextView mTipsTextView;
    private RotateAnimation mFlipAnimation;
    /**
     * The footer starts in DONE, which is the only state from which a touch-move at the list
     * bottom can arm it to RELEASE_To_REFRESH.
     */
    private FootViewState mFootViewState = FootViewState.DONE;
    /**
     * Set when a next-page query is sent and cleared by the download broadcast on success or
     * failure, so a second query cannot start while one is in flight.
     */
    private boolean mIsLoadingNext = false;
    private MyReceiver mMyReceiver;
    private SubReplyListAdapter mSubReplyListAdapter;
    private String mReplyId;
    /**
     * Author of the parent reply, passed to the popup menu with each sub-reply.
     */
    private String mReplyActorId;

    /**
     * Callbacks invoked by the menu opened in onSubReplyItemClicked; each one ignores a null or
     * empty id and does nothing until the adapter exists.
     */
    private PopScreenUtilityListener mPopScreenUtilityListener = new PopScreenUtilityListener() {
        @Override
        public void onDelete(String subReplyId) {
            if (subReplyId != null && !subReplyId.isEmpty()) {
                if (mSubReplyListAdapter != null) {
                    mSubReplyListAdapter.deleteSubReply(subReplyId);
                    // The parent reply's position in the shared store, taken from the launching
                    // intent; -1 means it was not given, so only the on-screen list is changed.
                    int replyIndex = getIntent().getIntExtra("INTENT_TAG_REPLY_INDEX", -1);
                    if (replyIndex != -1) {
                        Public.getReplies(getApplicationContext()).deleteOneSubReply(replyIndex);
                        // The result code 1610 lets the launching activity's own onActivityResult
                        // see that the stored reply lost a sub-reply.
                        setResult(1610);
                    }
                }
            }
        }

        @Override
        public void onUpdateHelpfulStatus(String subReplyId, boolean helpful) {
            if (subReplyId != null && !subReplyId.isEmpty()) {
                if (mSubReplyListAdapter != null) {
                    // Only the local adapter row is changed here; no request is made from this
                    // screen.
                    mSubReplyListAdapter.updateSubReplyHelpful(subReplyId, helpful);
                }
            }
        }

        @Override
        public void onStartReportSubReply(String subReplyId) {
            startReportSubReply(subReplyId);
        }

        @Override
        public void onCancelReportSubReply(String subReplyId) {
            if (subReplyId != null && !subReplyId.isEmpty()) {
                if (mSubReplyListAdapter != null) {
                    // Cancelling clears the report flag locally; the flag is set only after
                    // WantReportActivity returns RESULT_OK in onActivityResult.
                    mSubReplyListAdapter.updateSubReplyReport(subReplyId, false);
                }
            }
        }

        @Override
        public void onStartEditSubReply(String subReplyId, String givenText) {
            startEditSubReply(subReplyId, givenText);
        }
    };

    /**
     * The sub-reply id goes out under "INTENT_TAG_ATTACHMENT_INDEX" and is read back from the
     * result under the same key to mark the row as reported.
     */
    private void startReportSubReply(String subReplyId) {
        if (subReplyId != null && !subReplyId.isEmpty()) {
            Intent intent = new Intent(SubReplyListActivity.this, WantReportActivity.class);
            intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", subReplyId);
            startActivityForResult(intent, REQUEST_CODE_REPORT_SUB_REPLY);
        }
    }

    private void startEditSubReply(String subReplyId, String originalText) {
        if (subReplyId != null && !subReplyId.isEmpty()) {
            Intent intent = new Intent(SubReplyListActivity.this, EditTextActivity.class);
            // The edit type is sent as an enum ordinal, so reordering EditTextActivity.TextType
            // changes what the receiver reads; the result returns the id and the new text.
            intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.EDIT.ordinal());
            intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", subReplyId);
            intent.putExtra("INTENT_TAG_CONTENT", originalText);
            startActivityForResult(intent, REQUEST_CODE_EDIT_SUB_REPLY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sub_reply_list);

        mActionBar = (MTActionBar) findViewById(R.id.actionBar);
        // Only the left button is shown, and it closes the screen.
        mActionBar.setButtonsVisible(true, false, false, false);
        mActionBar.setLeftButton(R.drawable.actionbar_button_style_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        mActionBar.setCenterTitleAsText(getString(R.string.string_sub_reply));

        mImageLoader = ImgLoaderMgr.getImageLoader(this);

        // The parent reply id is required; without it the activity finishes before any receiver is
        // registered, so onDestroy finds mMyReceiver null and skips unregistering.
        String replyId = getIntent().getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
        if (replyId == null || replyId.isEmpty()) {
            finish();
            return;
        }
        mReplyId = replyId;

        // The parent reply must already be in the shared store, because this screen never
        // downloads it.
        Reply reply = Public.getReplies(SubReplyListActivity.this).getAReply(replyId);
        if (reply == null) {
            finish();
            return;
        }

        // Turns the arrow from -180 to 0 degrees around its centre in 250 ms, and fill-after keeps
        // the final angle; it is played when the footer enters RELEASE_To_REFRESH.
        mFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReplyActorId = reply._actor._id;

        mSubReplyListAdapter = new SubReplyListAdapter(this);
        ListView listReplies = (ListView) findViewById(R.id.listReplies);
        listReplies.setAdapter(mSubReplyListAdapter);
        // The header sits at list position 0, which is why onItemClick skips position 0 and
        // subtracts one to get an adapter index.
        initListHeader(listReplies, reply);
        // Here the footer is only inflated; it is added to the list after the first successful
        // download, and only while the store reports more to fetch.
        initListFooter(listReplies);
        initClickListeners(listReplies);

        IntentFilter filter = new IntentFilter();
        filter.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
        mMyReceiver = new MyReceiver();
        // The receiver is registered before the first query starts, so the result broadcast cannot
        // arrive before anything is listening.
        Public.registerAppReceiver(this, mMyReceiver, filter);

        // When offline, no query is sent, so the list stays empty and the footer is never
        // attached.
        if (!Utils.isNetworkConnected(this)) {
            PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_no_network));
            mActionBar.showLoading(false);
        } else {
            // The answer comes back later as a broadcast tagged 7000 and is handled in
            // handleDownloadFeedback.
            Public.getReplies(SubReplyListActivity.this).startSubReplyListTask(mReplyId, true);
        }
    }

    private void initListHeader(ListView listView, Reply reply) {
        if (listView == null || reply == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header uses the adapter_want_reply row layout, and updateReply fills it in.
        View headerView = inflater.inflate(R.layout.adapter_want_reply, null);
        listView.addHeaderView(headerView);
        updateReply(reply);
    }

    /**
     * A null reply only shows a toast; each view lookup is null-checked, so a view missing from
     * the layout is skipped.
     */
    private void updateReply(Reply reply) {
        if (reply == null) {
            Public.ToastLong(this, getString(R.string.error_http_refresh_data));
        } else {
            TextView textReplyId = (TextView) findViewById(R.id.textReplyId);
            if (textReplyId != null) {
                textReplyId.setText(reply._id);
            }

            TextView textReplyUserId = (TextView) findViewById(R.id.textReplyUserId);
            if (textReplyUserId != null) {
                textReplyUserId.setText(reply._actor._id);
            }

            TextView textReplierName = (TextView) findViewById(R.id.textReplierName);
            if (textReplierName != null) {
                textReplierName.setText(reply._actor._name);
            }

            ImageView imageReplierPicture = (ImageView) findViewById(R.id.imageReplierPicture);
            if (imageReplierPicture != null) {
                String replierPictureUrl = reply._actor._photo;
                // A missing or empty photo URL is replaced by a drawable URI that the image loader
                // resolves locally.
                if (replierPictureUrl == null || replierPictureUrl.isEmpty()) {
                    replierPictureUrl = "drawable://2130837707";
                }
                mImageLoader.displayImage(replierPictureUrl, imageReplierPicture);
            }

            ImageView imageReplierLevel = (ImageView) findViewById(R.id.imageReplierLevel);
            if (imageReplierLevel != null) {
                imageReplierLevel.setImageResource(Utils.getUserLevelImageId(reply._actor._level));
            }

            TextView textPostTime = (TextView) findViewById(R.id.textPostTime);
            if (textPostTime != null) {
                String replyTime = getUTCTimeTillNow(reply._createdTime);
                // Any edit adds a suffix, e.g. with _editCount 2 the label becomes the relative
                // time followed by " - " and the edited string.
                if (reply._editCount > 0) {
                    replyTime += " - " + getString(R.string.string_edited);
                }
                textPostTime.setText(replyTime);
            }

            TextView textReplyContent = (TextView) findViewById(R.id.textReplyContent);
            if (textReplyContent != null) {
                textReplyContent.setText(reply._content);
            }

            updateAddress(reply);
            updateAttachment(reply);

            TextView textHelpful = (TextView) findViewById(R.id.textHelpful);
            if (textHelpful != null) {
                textHelpful.setVisibility(reply._helpful ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Converts the value to local time with getUTCTime, then formats it relative to now; an empty
     * input or any exception leaves "", so the label is blank.
     */
    private String getUTCTimeTillNow(final String UTCTime) {
        String ret = "";
        if (UTCTime != null && !UTCTime.isEmpty()) {
            try {
                final String oldTimeStr = getUTCTime(UTCTime);
                ret = Times.calcTimeTillNow(SubReplyListActivity.this, oldTimeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * A value that contains "T" and ends with "Z" is parsed with the ISO pattern; any other value
     * is parsed as "yyyy-MM-dd HH:mm:ss". Both are converted to local time in that same
     * space-separated form, and a parse failure returns "".
     */
    private String getUTCTime(final String UTCTime) {
        String ret = "";
        if (UTCTime != null && !UTCTime.isEmpty()) {
            String oldTimeStr = UTCTime;
            try {
                if (oldTimeStr.contains("T") && oldTimeStr.endsWith("Z")) {
                    oldTimeStr = Times.utcTimeToLocal(oldTimeStr, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
                } else {
                    oldTimeStr = Times.utcTimeToLocal(oldTimeStr, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                }
                ret = oldTimeStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    private void updateAttachment(Reply reply) {
        final MTMediaView imageReply = (MTMediaView) findViewById(R.id.imageReply);
        if (imageReply != null) {
            TextView textRecordedTime = (TextView) findViewById(R.id.textRecordedTime);
            // When the layout has no recorded-time label, the media view is hidden whatever the
            // attachment holds.
            if (textRecordedTime == null) {
                imageReply.setVisibility(View.GONE);
            } else {
                // A missing attachment or an empty thumbnail URL hides both the media view and the
                // recorded-time label.
                if (reply == null || reply._attachment == null || reply._attachment._thumbUrl == null || reply._attachment._thumbUrl.isEmpty()) {
                    imageReply.setVisibility(View.GONE);
                    textRecordedTime.setVisibility(View.GONE);
                } else {
                    imageReply.setVisibility(View.VISIBLE);

                    MTMediaView.MediaType mediaType = MTMediaView.MediaType.mtPhoto;
                    String attachmentType = reply._attachment._media;
                    // A null media type counts as a photo; any value other than "photo" counts as
                    // a video.
                    if (attachmentType != null && !attachmentType.equals("photo")) {
                        mediaType = MTMediaView.MediaType.mtVideo;
                    }
                    // The view returned by setMediaType is the target the image loader draws the
                    // thumbnail into.
                    mImageLoader.displayImage(reply._attachment._thumbUrl, imageReply.setMediaType(mediaType, true));
                    imageReply.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
                        @Override
                        public void onMediaClick() {
                            startMediaPlayActivity();
                        }
                    });

                    // The recorded time is shown only when getUTCTime can parse it; its "" result
                    // on failure hides the label.
                    final String recordedTime = getUTCTime(reply._attachment._recordedTime);
                    if (recordedTime == null || recordedTime.isEmpty()) {
                        textRecordedTime.setVisibility(View.GONE);
                    } else {
                        textRecordedTime.setText(getString(R.string.media_recorded_time) + recordedTime);
                        textRecordedTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void startMediaPlayActivity() {
        // The player gets the parent reply id, not a sub-reply id, along with an empty want id.
        Intent intent = new Intent(SubReplyListActivity.this, MediaPlayActivity.class);
        intent.putExtra("INTENT_TAG_WANT_ID", "");
        intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", mReplyId);
        startActivity(intent);
    }

    private void updateAddress(final Reply reply) {
        TextView textReplyAddress = (TextView) findViewById(R.id.textReplyAddress);
        if (textReplyAddress != null) {
            // reply._address is read without a check, so the reply must carry an address object
            // even when it has no address text.
            final String address = reply._address._address;
            ImageView imageReplyAddressIcon = (ImageView) findViewById(R.id.imageReplyAddressIcon);

            boolean hasAddress = true;
            if (address == null || address.isEmpty()) {
                hasAddress = false;
            } else {
                textReplyAddress.setText(address);
                // Returning false lets the touch go on to normal handling; only an ACTION_UP on
                // this view opens the map.
                textReplyAddress.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v != null && event != null) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP: {
                                    switch (v.getId()) {
                                        case R.id.textReplyAddress: {
                                            replyAddressActionUp(reply);
                                        }
                                        break;

                                        default: {

                                        }
                                        break;
                                    }
                                }
                                break;

                                default: {

                                }
                                break;
                            }
                        }
                        return false;
                    }

                });
            }
            // The address text and its icon always share one visibility.
            textReplyAddress.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

            if (imageReplyAddressIcon != null) {
                imageReplyAddressIcon.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void replyAddressActionUp(final Reply reply) {
        // When the play service is unavailable, a toast is shown instead of opening the map.
        if (!Public.playServiceIsAvailable(SubReplyListActivity.this)) {
            Public.ToastLong(SubReplyListActivity.this, getString(R.string.error_lost_google_play_service));
        } else {
            // Coordinates are stored as millionths of a degree
            String strLat = reply._address._latitude;
            String strLon = reply._address._longitude;
            // Both strings must be numeric: for example "25033000" / 1E6 gives 25.033 degrees.
            Double lat = (Double.parseDouble(strLat) / (double) 1E6);
            Double lng = (Double.parseDouble(strLon) / (double) 1E6);

            LocMapActivity
                    .startLocMapActivity(SubReplyListActivity.this, 2, lat, lng);
        }
    }

    private void initListFooter(ListView listView) {
        if (listView == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The footer reuses the pull-to-refresh header layout; the arrow stays hidden until the
        // footer is armed.
        mFooterView = inflater.inflate(R.layout.mtlistview_header, null);

        mArrowImageView = (ImageView) mFooterView.findViewById(R.id.head_arrowImageView);
        mArrowImageView.setMinimumWidth(70);
        mArrowImageView.setMinimumHeight(50);
        mArrowImageView.setVisibility(View.GONE);

        mTipsTextView = (TextView) mFooterView.findViewById(R.id.head_tipsTextView);
        mTipsTextView.setVisibility(View.VISIBLE);
        mTipsTextView.setText(getString(R.string.string_more));

        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is redrawn only when queryNextSubReplies returns true, meaning it
                // took the offline path or sent a query. A false result means a load is already
                // running, so nothing changes.
                if (queryNextSubReplies()) {
                    changeFootViewByState();
                }
            }
        });
    }

    private void initClickListeners(ListView listView) {
        if (listView == null) {
            return;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header. Sub-reply rows start at 1, so position 3 maps to
                // adapter index 2 in onSubReplyItemClicked.
                if (position > 0) {
                    onSubReplyItemClicked(position);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The pull gesture completes when scrolling stops while the footer is armed: the
                // state moves to LOADING and the next page is requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && mFootViewState.equals(FootViewState.RELEASE_To_REFRESH)) {
                    mFootViewState = FootViewState.LOADING;
                    queryNextSubReplies();
                    changeFootViewByState();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Arming needs all of these: an idle footer, no load running, at least one
                // sub-reply, and the store reporting that sub-replies are still being queried.
                if (mFootViewState.equals(FootViewState.DONE) && !mIsLoadingNext && mSubReplyListAdapter.getCount() > 0
                        && Public.getReplies(SubReplyListActivity.this).isSubReplyQuerying()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE: {
                            if (mFootViewState.equals(FootViewState.DONE)) {
                                // getCount includes the header and footer, so this is true when
                                // the last row, the footer, is visible during a move.
                                if ((listView.getLastVisiblePosition() == (listView.getCount() - 1))) {
                                    mFootViewState = FootViewState.RELEASE_To_REFRESH;
                                    changeFootViewByState();
                                }
                            }
                        }
                        break;

                        default: {

                        }
                        break;
                    }
                }
                // Returning false keeps the list's own scrolling working.
                return false;
            }
        });
    }

    private void onSubReplyItemClicked(int position) {
        if (mSubReplyListAdapter != null) {
            // Adapter indexes exclude the header, hence position - 1.
            SubReply subReply = mSubReplyListAdapter.findSubReply(position - 1);
            PopupScreenUtility.showMoreMenuForSubReply(SubReplyListActivity.this, mReplyId, mReplyActorId, subReply, mPopScreenUtilityListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned data is read only on RESULT_OK; any other result leaves the list unchanged.
        switch (requestCode) {
            case REQUEST_CODE_REPORT_SUB_REPLY: {
                if (resultCode == RESULT_OK) {
                    String subReplyId = data.getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
                    if (subReplyId != null && !subReplyId.isEmpty()) {
                        if (mSubReplyListAdapter != null) {
                            mSubReplyListAdapter.updateSubReplyReport(subReplyId, true);
                        }
                    }
                }
            }
            break;

            case REQUEST_CODE_EDIT_SUB_REPLY: {
                if (resultCode == RESULT_OK) {
                    String subReplyId = data.getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
                    String content = data.getStringExtra("INTENT_TAG_CONTENT");
                    if (subReplyId != null && !subReplyId.isEmpty()) {
                        if (mSubReplyListAdapter != null) {
                            mSubReplyListAdapter.updateSubReplyEdit(subReplyId, content);
                        }
                    }
                }
            }
            break;

            default: {

            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // mMyReceiver is null when onCreate finished early, so unregistering is skipped in that
        // case.
        if (mMyReceiver != null) {
            unregisterReceiver(mMyReceiver);
        }
        super.onDestroy();
    }

    /**
     * Returns false only while a load is already running. When offline it resets the footer to
     * DONE, hides the spinner and returns true so the caller redraws the footer.
     */
    private boolean queryNextSubReplies() {
        boolean ret = false;
        if (!mIsLoadingNext) {
            if (!Utils.isNetworkConnected(this)) {
                PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_no_network));
                mFootViewState = FootViewState.DONE;
                mActionBar.showLoading(false);
                ret = true;
            } else {
                // The flag is set before the request so that touch, scroll or click cannot send a
                // duplicate; handleDownloadFeedback clears it.
                mIsLoadingNext = true;
                if (!mFootViewState.equals(FootViewState.LOADING)) {
                    mFootViewState = FootViewState.LOADING;
                }
                mActionBar.showLoading(true);
                // The page arrives as a tag 7000 broadcast; the store accumulates the sub-replies
                // in _subReplyList.
                Public.getReplies(SubReplyListActivity.this).getNextSubReplies(mReplyId);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Draws the footer for the current state. PULL_To_REFRESH draws nothing, and REFRESHING has no
     * case, so in those states the footer keeps its previous look.
     */
    private void changeFootViewByState() {
        switch (mFootViewState) {
            case RELEASE_To_REFRESH: {
                mArrowImageView.setVisibility(View.VISIBLE);
                mTipsTextView.setVisibility(View.VISIBLE);

                mArrowImageView.clearAnimation();
                // clearAnimation is called first so the flip restarts from -180 degrees even if a
                // previous flip is still showing.
                mArrowImageView.startAnimation(mFlipAnimation);
                mTipsTextView.setText(getResources().getString(R.string.release_to_refresh));
            }
            break;
            case PULL_To_REFRESH: {

            }
            break;
            case LOADING: {
                mArrowImageView.clearAnimation();
                mArrowImageView.setVisibility(View.GONE);
                mTipsTextView.setText(getResources().getString(R.string.loading));
            }
            break;
            case DONE: {
                mArrowImageView.clearAnimation();
                // DONE restores the arrow image, hides it and sets the "more" text, ready for the
                // next pull.
                mArrowImageView.setImageResource(R.drawable.refresh_down);
                mArrowImageView.setVisibility(View.GONE);
                mTipsTextView.setText(getResources().getString(R.string.string_more));
            }
            break;
        }
    }

    /**
     * In this class only RELEASE_To_REFRESH, LOADING and DONE are ever assigned to mFootViewState.
     */
    private enum FootViewState {
        RELEASE_To_REFRESH,
        PULL_To_REFRESH,
        REFRESHING,
        DONE,
        LOADING;
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "BC_HTTP_DOWNLOAD_FEEDBACK" action is handled, and its extras are passed to
            // handleDownloadFeedback.
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("BC_HTTP_DOWNLOAD_FEEDBACK")) {
                    handleDownloadFeedback(intent.getExtras());
                }
            }
        }
    }

    private void handleDownloadFeedback(final Bundle data) {
        // The spinner is hidden on every feedback broadcast, whatever its tag and even when it has
        // no extras.
        mActionBar.showLoading(false);

        if (data != null && !data.isEmpty()) {
            int tag = data.getInt("SECTION_HTTP_ACCESS_TAG");
            HttpReturn result = new HttpReturn(false, "");
            // The success flag and response body come from the broadcast extras under these exact
            // keys, which must match those of the sender.
            result.result = data.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
            result.returnString = data.getString("SECTION_HTTP_ACCESS_DATA");

            // 7000: sub-reply list download
            switch (tag) {
                case 7000: {
                    switch (tag) {
                        case 7000: {
                            // On failure a toast is shown and the footer state and loading flag
                            // are reset, so a later tap or pull can retry.
                            if (!result.result) {
                                Public.ToastLong(SubReplyListActivity.this, getString(R.string.error_http_refresh_data));
                                mFootViewState = FootViewState.DONE;
                                mIsLoadingNext = false;
                                changeFootViewByState();
                            } else {
                                switch (tag) {
                                    case 7000: {
                                        ListView listView = ((ListView) findViewById(R.id.listReplies));
                                        if (mFooterView != null && listView != null) {
                                            // The footer is removed first and re-added only while
                                            // the store still reports more to query. This keeps it
                                            // at the end and never adds it twice, and it
                                            // disappears once everything is loaded.
                                            listView.removeFooterView(mFooterView);
                                            TextView moreByFooter = (TextView) mFooterView.findViewById(R.id.textViewMore);
                                            if (moreByFooter != null) {
                                                moreByFooter.setText(getString(R.string.string_more));
                                            }

                                            if (Public.getReplies(SubReplyListActivity.this).isSubReplyQuerying()) {
                                                listView.addFooterView(mFooterView);
                                            }

                                            mFootViewState = FootViewState.DONE;
                                            mIsLoadingNext = false;
                                            changeFootViewByState();
                                        }

                                        // The adapter is refreshed even when the footer or list
                                        // view could not be found.
                                        refreshSubReplyList();
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                        default: {

                        }
                        break;
                    }
                }
                break;

                default: {

                }
                break;
            }
        }
    }

    /**
     * Hands the store's whole accumulated _subReplyList to the adapter through updateNextList.
     */
    private void refreshSubReplyList() {
        if (mSubReplyListAdapter != null) {
            mSubReplyListAdapter.updateNextList(Public.getReplies(SubReplyListActivity.this)._subReplyList);
        }
    }

    /**
     * Implemented by mPopScreenUtilityListener; although the parameters are named replyId, every
     * call shown here passes a sub-reply id.
     */
    public static interface PopScreenUtilityListener {
        public void onDelete(String replyId);

        public void onUpdateHelpfulStatus(String replyId, boolean helpful);

        public void onStartReportSubReply(String replyId);

        public void onCancelReportSubReply(String replyId);

        public void onStartEditSubReply(String replyId, String text);
    }

}
