/*
 * Shows one share, identified by the ID in the launch intent, together with its paged reply list.
 * onCreate checks the extras and builds the list with a share header and a footer that loads more
 * replies on a tap or a pull. It then either draws the cached share and starts a reply fetch, or
 * first asks the shares manager to fetch the share. Results arrive only as broadcasts, which
 * MyReceiver routes to methods that redraw the header views and the reply adapter. The footer's
 * progress is kept in _mPullState and _isLoadingNext: the touch, scroll and tap handlers advance
 * it, and handleDownloadFeedback resets it.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.quanotra.mitube.components.ListImageButton;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.objects.FacebookUtils;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.quanotra.mitube.ui.ReplyListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShareDetailActivity extends BaseActivity {

	/**
	 * Set once in onCreate from the intent; every lookup in the shares manager and the reply store
	 * is keyed by it.
	 */
	private String shareId;
	private ImageLoader imageLoader;

	private MTActionBar actionBar;

	private MyReceiver myReceiver;

	private ReplyListAdapter replyListAdapter;
	/**
	 * Taken from the tapped row's textReplyId view and used to look up the Reply passed to the
	 * reply menu.
	 */
	private String replyId = "";
	/**
	 * Filled by showShareInfo from the share's actor. It stays empty until a share has been drawn,
	 * and that empty value is what the reply menu receives.
	 */
	private String shareActorId = "";

	private View viewFooter;

	/**
	 * True from the moment queryNextReplies starts a page request until tag-2000 download feedback
	 * arrives; while true, further page requests are refused.
	 */
	private boolean _isLoadingNext = false;
	/**
	 * Footer state machine: DONE is idle, RELEASE_To_REFRESH is armed by a drag at the list end,
	 * and LOADING lasts while a page is being fetched.
	 */
	private FootViewState _mPullState = FootViewState.DONE;
	private ImageView _arrowImageView;
	private TextView _tipsTextView;
	/**
	 * Turns the footer arrow from -180 to 0 degrees about its centre over 250 ms, and fillAfter
	 * keeps it at the end angle.
	 */
	private RotateAnimation _mFlipAnimation;

	// preparation for Facebook
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share_detail);

		// get share ID
		Bundle bundle = getIntent().getExtras();
		// Without extras or a share ID the activity closes before the receiver is registered, so
		// myReceiver stays null.
		if (bundle == null) {
			finish();
			return;
		}
		shareId = bundle.getString("INTENT_TAG_SHARE_ID");
		boolean isNewQuery = bundle.getBoolean(
				"INTENT_TAG_NEW_QUERY", false);
		if (shareId == null || shareId.equals("")) {
			finish();
			return;
		}

		/** Create rotation animation for listview refreshing */
		_mFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		_mFlipAnimation.setInterpolator(new LinearInterpolator());
		_mFlipAnimation.setDuration(250);
		_mFlipAnimation.setFillAfter(true);

		// ActionBar
		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		// Only the left (back) action bar button is shown.
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, null);
		actionBar.setCenterTitleAsText(getString(R.string.title_activity_share_detail));

		imageLoader = ImgLoaderMgr.getImageLoader(this);

		// clear cached replies
		Public.getReplies(this)._replyDataArray.clear();
		// Both caches belong to the app-wide reply store, which may still hold another share's
		// replies. They are emptied before the adapter is bound to adapterData, so that list
		// starts empty.
		Public.getReplies(this).adapterData.clear();
		initReplyListAdapter();

		// register broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
		intentFilter
				.addAction("BC_REFRESH_SHARE_ADAPTER");
		intentFilter.addAction("BC_HTTP_POST_FEEDBACK");
		intentFilter
				.addAction("BC_REFRESH_REPLIES");
		intentFilter
				.addAction("BC_REFRESH_ONE_SHARE_SUCCESSFUL");
		intentFilter
		.addAction("BC_REFRESH_ONE_SHARE_FAILED");
		myReceiver = new MyReceiver();
		Public.registerAppReceiver(this, myReceiver, intentFilter);
		
		// A new query skips the cached share; the header is drawn only when
		// BC_REFRESH_ONE_SHARE_SUCCESSFUL arrives.
		if(isNewQuery)
		{
			//don't show old object, just show loading, fetch a new object
			Public.getSharesMgr(this).startOneShareTask(shareId);
		}
		else
		{
			// showShareInfo returns false when the manager has no cached share; the one-share
			// fetch then takes over, and its success broadcast starts the reply fetch.
			if(showShareInfo())
			{
				Public.getReplies(this).startReplyListTaskForShare(shareId, true);
			}
			else
			{
				Public.getSharesMgr(this).startOneShareTask(shareId);
			}
		}

		// set up button click listeners
		initOnClickListener();

		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Each handler re-reads the share from the manager at click time, so it sees the latest
	 * refreshed copy rather than the one drawn at creation.
	 */
	private void initOnClickListener() {
		ListImageButton buttonReplyNow = (ListImageButton) findViewById(R.id.buttonReplyNow);
		ListImageButton buttonShareToFacebook = (ListImageButton) findViewById(R.id.buttonShareToFacebook);
		ListImageButton buttonMore = (ListImageButton) findViewById(R.id.buttonMore);
		TextView textAddress = (TextView) findViewById(R.id.textAddress);

		buttonReplyNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReplyNowButtonClicked();
			}
		});

		buttonShareToFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareToFacebookButtonClicked();
			}
		});

		buttonMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Share share = Public.getSharesMgr(ShareDetailActivity.this).data(
						shareId);
				if (share == null) {
					PopupScreenUtility
							.showToastWithTextOnly(
									ShareDetailActivity.this,
									getString(R.string.string_invalid_user_info));
				} else {
					// The more-menu opens only when checkLoginAndHint returns true.
					if (Public.getAccount(ShareDetailActivity.this)
							.checkLoginAndHint(ShareDetailActivity.this)) {
						PopupScreenUtility.showMoreMenuForShare(ShareDetailActivity.this,
								share);
					}
				}
			}
		});

		textAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check Google Play Service
				if (!Public.playServiceIsAvailable(ShareDetailActivity.this)) {
					Public.ToastLong(
							ShareDetailActivity.this,
							getString(R.string.error_lost_google_play_service));
				} else {
					Share share = Public.getSharesMgr(ShareDetailActivity.this).data(
							shareId);
					if (share == null) {
						Log.d("Share detail", "Failed to get share data");
					} else {
						// Coordinates are stored as strings scaled by one million; "25033000"
						// becomes 25.033. A null or non-numeric string makes parseDouble throw.
						Double lat = Double.parseDouble(share._address._latitude) / 1e6;
						Double lng = Double.parseDouble(share._address._longitude) / 1e6;
						LocMapActivity.startLocMapActivity(
								ShareDetailActivity.this, 2, lat, lng);
					}
				}
			}
		});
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
		// 1500 is the request code used by onReplyNowButtonClicked. On RESULT_OK the whole share
		// is fetched again, so the header's reply count updates as well as the list.
		if (requestCode == 1500
				&& resultCode == RESULT_OK) {
			// refresh share
			Public.getSharesMgr(this).startOneShareTask(shareId);
		} else if (requestCode == 1600 && resultCode == 1610) {
			// refresh reply list
			refreshReplyList();
		}
		// Every result, including the ones matched above, is also handed to the Facebook
		// CallbackManager.
		super.onActivityResult(requestCode, resultCode, data);
		// forward the result to the Facebook SDK
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Null only when onCreate returned early and no receiver was registered.
		if (myReceiver != null) {
			this.unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The adapter shares the store's adapterData list. Later refreshes re-bind that same list
	 * through refreshReplyList and do not create a new adapter.
	 */
	private void initReplyListAdapter() {
		ListView listReplies = (ListView) findViewById(R.id.listReplies);
		replyListAdapter = new ReplyListAdapter(this,
				Public.getReplies(this).adapterData, R.layout.adapter_want_reply);
		listReplies.setAdapter(replyListAdapter);

		// add header
		LayoutInflater lInflaterHeader = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewReplyHeader = lInflaterHeader.inflate(
				R.layout.activity_share_reply_header, null);
		listReplies.addHeaderView(viewReplyHeader);

		// add a 'more' button as footer
		viewFooter = lInflaterHeader.inflate(R.layout.mtlistview_header, null);
		_arrowImageView = (ImageView) viewFooter
				.findViewById(R.id.head_arrowImageView);
		_arrowImageView.setMinimumWidth(70);
		_arrowImageView.setMinimumHeight(50);
		_tipsTextView = (TextView) viewFooter.findViewById(R.id.head_tipsTextView);

		// queryNextReplies returns true both when a request starts and when there is no network,
		// so the footer is redrawn as LOADING or DONE; it returns false only while a load is
		// already running.
		viewFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("MainListUtils", "Click footer bar");
				if(queryNextReplies())
				{
					changeFootViewByState();
				}
			}
		});

		// Idle footer look: no arrow, only the "more" text.
		_arrowImageView.setVisibility(View.GONE);
		_tipsTextView.setVisibility(View.VISIBLE);
		_tipsTextView.setText(getString(R.string.string_more));

		// list item clicked
		listReplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onReplyItemClicked(view);
			}
		});

		listReplies.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A pull armed by the touch listener fires only once scrolling comes to rest.
				// State moves to LOADING before the query, and queryNextReplies drops it back to
				// DONE when offline.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (_mPullState.equals(FootViewState.RELEASE_To_REFRESH)) {
						_mPullState = FootViewState.LOADING;
						queryNextReplies();
						changeFootViewByState();
						Log.i("onScrollStateChanged", "state changed to LOADING");
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listReplies.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Arming needs an idle footer, at least one reply, no page load running, and a
				// store that reports more data.
				if (_mPullState.equals(FootViewState.DONE)
						&& Public.getReplies(ShareDetailActivity.this).adapterData.size() > 0
						&& !_isLoadingNext
						&& Public.getReplies(ShareDetailActivity.this)
								.hasMoreData()) {
					int y;
					y = (int) event.getRawY();

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						// Arms when the last adapter position is visible during a drag. For
						// example, a header, 10 replies and a footer give a count of 12, so
						// position 11 must be on screen.
						if (_mPullState.equals(FootViewState.DONE)
								&& (listReplies.getLastVisiblePosition() == listReplies
										.getCount() - 1)) {
							_mPullState = FootViewState.RELEASE_To_REFRESH;
							changeFootViewByState();
							Log.i("onTouch",
									"state changed to RELEASE_To_REFRESH");
						}
						break;
					}
				}
				// Returning false leaves the event to the ListView, so normal scrolling and item
				// clicks still work.
				return false;
			}
		});
	}
	
	/**
	 * The reply store fetches the next page itself; this method only guards against overlap and
	 * sets the footer state and the action bar spinner.
	 */
	private boolean queryNextReplies()
	{
		boolean result = false;
		
		if(!_isLoadingNext)
		{
			// With no network the state returns to DONE and _isLoadingNext stays false, so a later
			// tap or pull can retry.
			if (!Utils.isNetworkConnected(this)) {
				PopupScreenUtility.showToastWithTextOnly(this, 
						getString(R.string.string_no_network));
				_mPullState = FootViewState.DONE;
				actionBar.showLoading(false);
				result = true;
			} else {
				_isLoadingNext = true;
				if (!_mPullState.equals(FootViewState.LOADING)) {
					_mPullState = FootViewState.LOADING;
				}
				actionBar.showLoading(true);
				Public.getReplies(this).getNextReplyDataForShare(shareId);
				result = true;
			}
		}
		return result;
	}

	private void onReplyItemClicked(View view) {
		// The reply ID is read from a view inside the row, not from the position argument; a row
		// without that view only logs.
		TextView textReplyId = (TextView) view.findViewById(R.id.textReplyId);
		if (textReplyId == null) {
			Log.e("ShareDetailActivity", "Failed to get reply ID!");
		} else {
			replyId = textReplyId.getText().toString().trim();
			Reply replyData = Public.getReplies(ShareDetailActivity.this)
					.getAReply(replyId);

			PopupScreenUtility.showMoreMenuForShareReply(this, shareId,
					shareActorId, replyData);
		}
	}

	/**
	 * changeFootViewByState draws RELEASE_To_REFRESH, LOADING and DONE; other values leave the
	 * footer as it is.
	 */
	private enum FootViewState {
		RELEASE_To_REFRESH, PULL_To_REFRESH, REFRESHING, DONE, LOADING
	}

	private void changeFootViewByState() {
		switch (_mPullState) {
		case RELEASE_To_REFRESH:
			_arrowImageView.setVisibility(View.VISIBLE);
			_tipsTextView.setVisibility(View.VISIBLE);
			_arrowImageView.clearAnimation();
			// The arrow's animation is cleared first so the flip replays from -180 degrees each
			// time the pull is armed.
			_arrowImageView.startAnimation(_mFlipAnimation);

			_tipsTextView.setText(getResources().getString(
					R.string.release_to_refresh));
			break;
		case LOADING:
			_arrowImageView.clearAnimation();
			_arrowImageView.setVisibility(View.GONE);
			_tipsTextView.setText(getResources()
					.getString(R.string.loading));
			break;
		case DONE:
			_arrowImageView.clearAnimation();
			_arrowImageView
					.setImageResource(R.drawable.refresh_down);
			_arrowImageView.setVisibility(View.GONE);
			_tipsTextView.setText(getResources().getString(
					R.string.string_more));
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false and touches no views when the share is not cached. Otherwise it fills every
	 * header field and records the actor ID used by the reply menu.
	 */
	private boolean showShareInfo() {
		boolean result = true;
		Share share = Public.getSharesMgr(this).data(shareId);
		if (share == null) {
			result = false;
		} else {
			ImageView imageActorPicture = (ImageView) findViewById(R.id.imageActorPicture);
			TextView textActorName = (TextView) findViewById(R.id.textActorName);
			ImageView imageActorLevel = (ImageView) findViewById(R.id.imageActorLevel);
			TextView textPostTime = (TextView) findViewById(R.id.textPostTime);
			TextView textPlayCount = (TextView) findViewById(R.id.textPlayCount);
			TextView textContent = (TextView) findViewById(R.id.textContent);
			TextView textAddress = (TextView) findViewById(R.id.textAddress);
			MTMediaView imageAttachment = (MTMediaView) findViewById(R.id.imageAttachment);

			shareActorId = share._actor._id;

			updateTextView(textActorName, share._actor._name);

			// set default user photo
			String url = share._actor._photo;
			// A missing photo URL falls back to a bundled drawable URI so the image loader always
			// gets a source.
			if (url == null || url.equals("")) {
				url = "drawable://2130837707";
			}

			imageLoader.displayImage(url, imageActorPicture);

			// A null or non-numeric level becomes 0. Any level outside 1..5 keeps the default
			// badge, so "3" shows level_badge_3 while "7" or "x" shows level_badge_1.
			int level = 0;
			try {
				if (share._actor == null || share._actor._level == null) {
					level = 0;
				} else {
					level = Integer.valueOf(share._actor._level);
				}
			} catch (Exception e) {
				level = 0;
			}
			// set level badge
			int iSrc = R.drawable.level_badge_1;
			switch (level) {
			case 1:
				iSrc = R.drawable.level_badge_1;
				break;

			case 2:
				iSrc = R.drawable.level_badge_2;
				break;

			case 3:
				iSrc = R.drawable.level_badge_3;
				break;

			case 4:
				iSrc = R.drawable.level_badge_4;
				break;

			case 5:
				iSrc = R.drawable.level_badge_5;
				break;

			default:
				break;
			}
			imageActorLevel.setImageResource(iSrc);

			// deal with "1 minute ago"
			String oldTimeStr = share._createdTime;
			// Times in ISO form with a T and a trailing Z are parsed with that pattern; any other
			// text is read as "yyyy-MM-dd HH:mm:ss". Both are converted from UTC to local time
			// before the relative age is computed.
			if (oldTimeStr.contains("T") && oldTimeStr.endsWith("Z")) {
				oldTimeStr = Times.utcTimeToLocal(oldTimeStr,
						"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
			} else {
				oldTimeStr = Times.utcTimeToLocal(oldTimeStr,
						"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			}
			String timeStr = Times.calcTimeTillNow(this, oldTimeStr);
			// An edit marker is added to the relative time once the share has been edited at least
			// once.
			if (share._editCount > 0) {
				timeStr += " - " + getString(R.string.string_edited);
			}
			updateTextView(textPostTime, timeStr);

			// set player counter
			String replyCountStr = getString(
					share._replyCount > 1 ? R.string.string_summary_replies
							: R.string.string_summary_replier,
					share._replyCount);
			// The plural reply string is used only for counts above 1, so 0 and 1 both take the
			// singular resource. The reply and view strings are joined with no separator added
			// here.
			String playerCounterStr = getString(R.string.string_summary_views,
					share._attachment._totalViews);
			updateTextView(textPlayCount, replyCountStr + playerCounterStr);
			updateTextView(textContent, share._content);
			updateTextView(textAddress, share._address._address);
			updateAttachmentMedia(imageAttachment, share);
		}

		return result;
	}

	/**
	 * Null or empty values hide the view so the layout collapses around it instead of showing a
	 * blank line.
	 */
	private void updateTextView(TextView text, String value) {
		if (value == null || value.isEmpty()) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(value);
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With no attachment the media view is left exactly as it was. A null media type counts as a
	 * photo, and any value other than "photo" is shown as a video.
	 */
	private void updateAttachmentMedia(MTMediaView media, Share share) {
		if (share._attachment != null) {
			String mediaType = share._attachment._media;
			if (mediaType == null)
				mediaType = "photo";

			MTMediaView.MediaType type;

			if (mediaType.equals("photo"))
				type = MTMediaView.MediaType.mtPhoto;
			else
				type = MTMediaView.MediaType.mtVideo;

			String thumbUrl = share._attachment._thumbUrl;
			String wholeUrl = share._attachment._wholeUrl;
			// Without a thumbnail the view is hidden and its click listener removed, so a stale
			// listener from an earlier draw cannot fire.
			if (thumbUrl == null || thumbUrl.equals("")) {
				media.setOnMediaClickListener(null);
				media.setVisibility(View.GONE);
				return;
			}

			// The YouTube ID is taken from the full URL once, at draw time, and captured by the
			// listener. A null or empty ID makes a click do nothing.
			final String youtubeId = Public.getYoutubeID(wholeUrl);
			media.setVisibility(View.VISIBLE);
			imageLoader.displayImage(thumbUrl, media.setMediaType(type, true));

			// click to play video
			media.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
				@Override
				public void onMediaClick() {
					if (youtubeId == null || youtubeId.equals("")) {
						// something wrong with youtube ID
						return;
					}
					Intent i = new Intent(ShareDetailActivity.this,
							ytbPlayActivity.class);
					i.putExtra("INTENT_TAG_YOUTUBE_ID",
							youtubeId);
					// pass attachment ID to the player
					if (share._attachment._id != null
							&& !share._attachment._id.equals("")) {
						i.putExtra(
								"INTENT_TAG_ATTACHMENT_ID",
								share._attachment._id);
					}
					startActivity(i);

				}
			});

		}
	}

	/**
	 * Request code 1500 ties this launch to the share refresh in onActivityResult.
	 */
	private void onReplyNowButtonClicked() {

		if (Public.getAccount(this).checkLoginAndHint(ShareDetailActivity.this)) {
			Intent i = new Intent(ShareDetailActivity.this,
					EditTextActivity.class);
			i.putExtra("INTENT_TAG_EDIT_TEXT_TYPE",
					EditTextActivity.TextType.REPLY.ordinal());
			i.putExtra("INTENT_TAG_SHARE_ID", shareId);
			startActivityForResult(i, 1500);
		}
	}

	// share to Facebook
	private void onShareToFacebookButtonClicked() {
		// Shares the share's own URL through the Facebook dialog helper; a missing share only
		// shows a toast.
		if (Public.getAccount(this).checkLoginAndHint(this)) {
			Share share = Public.getSharesMgr(this).data(shareId);
			if (share == null) {
				PopupScreenUtility.showToastWithTextOnly(this,
						getString(R.string.string_invalid_user_info));
			} else {
				String url = share._url;
				FacebookUtils.sendMessageWithDialog(this, url);
			}
		}
	}

	/**
	 * Only tag-2000 feedback is acted on. A missing success flag reads as false and is treated as
	 * a failure, which shows a toast and returns the footer to idle.
	 */
	private void handleDownloadFeedback(Bundle bundle) {
		if (bundle != null && !bundle.isEmpty()) {
			// get access tag
			int iTag = bundle
					.getInt("SECTION_HTTP_ACCESS_TAG");
			HttpReturn hr = new HttpReturn(false, "");
			// get result
			hr.result = bundle
					.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
			// get result string
			hr.returnString = bundle
					.getString("SECTION_HTTP_ACCESS_DATA");

			// Only tag 2000 feedback is handled here. The footer is rebuilt only on success; a
			// failure returns it to its idle state.
			if (iTag == 2000) {
				actionBar.showLoading(false);
				if (!hr.result) {
					Public.ToastLong(this, getString(R.string.error_http_refresh_data));
					_mPullState = FootViewState.DONE;
					_isLoadingNext = false;
					changeFootViewByState();
				} else {
					switch (iTag) {
					case 2000:
						ListView listReplies = (ListView)findViewById(R.id.listReplies);
						
						if(viewFooter!=null && listReplies!=null)
						{
							// Removing the footer before re-adding it avoids a duplicate footer,
							// and it stays removed once the store reports no more data.
							listReplies.removeFooterView(viewFooter);
							// Guarded because the footer layout may not contain this view.
							TextView textViewMore = (TextView)viewFooter.findViewById(R.id.textViewMore);
							if(textViewMore!=null)
							{
								textViewMore.setText(getString(R.string.string_more));
							}
							if (Public.getReplies(this).hasMoreData()) {
								listReplies.addFooterView(viewFooter);
							}

							_mPullState = FootViewState.DONE;
							_isLoadingNext = false;
							changeFootViewByState();
						}
						// The list is re-bound even when the footer or the list could not be
						// found.
						refreshReplyList();
					}
				}
			}
		}
	}

	/**
	 * Pushes the store's current adapterData into the adapter without any network fetch.
	 */
	private void refreshReplyList() {
		if (replyListAdapter != null) {
			replyListAdapter.updateAdapterData(Public.getReplies(this).adapterData);
		}
	}

	/**
	 * A bundle without a post type reads as 0, which matches no case. Successes for 1000 and 1100
	 * redraw the header and list from cached data only; a 1800 success closes the activity.
	 */
	private void handlePostFeedback(Bundle bundle) {
		if (bundle != null && !bundle.isEmpty()) {
			PostData.PostResult result = new PostData.PostResult(0, false, "");
			// get post type
			result.postType = bundle
					.getInt("SECTION_HTTP_POST_TYPE");
			result.returnResult = bundle
					.getBoolean("SECTION_HTTP_POST_RESULT");
			result.returnStr = bundle
					.getString("SECTION_HTTP_POST_DATA");

			switch (result.postType) {
			case 1800:
				if (result.returnResult) {
					finish();
				} else {
					Log.e("ShareDetailActivity", "Failed to delete a share");
				}
				break;

			case 1000:
				if (result.returnResult) {
					showShareInfo();
					refreshReplyList();
				} else {
					Log.e("ShareDetailActivity", "Failed to delete a reply!");
				}
				break;
			case 1100:
				if (result.returnResult) {
					showShareInfo();
					refreshReplyList();
				} else {
					Log.e("ShareDetailActivity",
							"Failed to set a reply as helpful!");
				}
				break;

			case 1200:
				if (result.returnResult) {
					PopupScreenUtility.showToastWithTextOnly(this,
							getString(R.string.string_add_reply_later_successfully));
				} else {
					Log.e("ShareDetailActivity",
							"Failed to add to reply later list!");
				}
				break;
			// Success here is silent; only a failure is logged.
			case 1300:
				if (!result.returnResult) {
					Log.e("ShareDetailActivity",
							"Failed to delete from reply later list!");
				}
				break;
			}
		}
	}

	////////////////////////////////////////// Inner class definition
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action
						.equals("BC_REFRESH_SHARE_ADAPTER")) {
					showShareInfo();
				} else if (action
						.equals("BC_HTTP_DOWNLOAD_FEEDBACK")) {
					handleDownloadFeedback(intent.getExtras());
				} else if (action
						.equals("BC_HTTP_POST_FEEDBACK")) {
					handlePostFeedback(intent.getExtras());
				} else if (action
						.equals("BC_REFRESH_REPLIES")) {
					// Restarts the reply fetch for this share with true, as onCreate does after
					// drawing the share.
					Public.getReplies(ShareDetailActivity.this).startReplyListTaskForShare(
							shareId, true);
				} else if (action.equals("BC_REFRESH_ONE_SHARE_FAILED")) {
					//show loading failed
					Public.ToastLong(ShareDetailActivity.this, 
							getString(R.string.error_http_refresh_data));
				} else if (action.equals("BC_REFRESH_ONE_SHARE_SUCCESSFUL")) {
					// The fetch reported success but the share is still not in the manager's
					// cache, so the user gets the same failure toast as a failed fetch.
					if(showShareInfo())
					{
						Public.getReplies(ShareDetailActivity.this).startReplyListTaskForShare(
								shareId, true);
					}
					else
					{
						//don't show result page, show loading failed message
						Public.ToastLong(ShareDetailActivity.this, 
								getString(R.string.error_http_refresh_data));
					}
				}
			}
		}
	}
}
