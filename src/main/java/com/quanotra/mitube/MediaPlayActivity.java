/*
 * Shows the media attachments of one want's replies as swipeable pages, and opens a player or
 * image viewer when a page is tapped. onCreate reads the want id and the starting reply from the
 * intent. updateViewPages then fills three parallel lists (page views, replier ids, reply ids),
 * which the pager adapter and the more-menu handler both index by pager position. A registered
 * broadcast receiver listens for HTTP post feedback and leaves the screen when a post of type 1000
 * succeeds.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.Want;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayActivity extends BaseActivity {
	private ImageLoader imageLoader;

	private MyReceiver myReceiver;

	MTActionBar actionBar;
	private ViewPager viewPager;
	private MyPagerAdapter pageAdapter;

	/**
	 * Pages served by the adapter; entry i here matches entry i in mReplierIdList and
	 * mReplyIdList, so all three are cleared and appended together.
	 */
	private List<View> mListViews = new ArrayList<View>();
	private List<String> mReplierIdList = new ArrayList<String>();
	private List<String> mReplyIdList = new ArrayList<String>();
	
	/**
	 * When null or empty, the want id is taken from the shared replies store instead.
	 */
	private String wantId = "";

	/**
	 * replyId names the reply whose page opens first; replyIndex is that page's position, with -1
	 * meaning it is still to be found by matching replyId while pages are built.
	 */
	private String replyId = "";
	private int replyIndex = -1;

	public MediaPlayActivity() {
		super();
		// Created in the constructor so it exists before onCreate attaches it to the pager; it
		// reads mListViews directly.
		pageAdapter = new MyPagerAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_play);

		Intent intent = getIntent();
		wantId = intent.getStringExtra("INTENT_TAG_WANT_ID");
		// The reply id arrives under the attachment-index key, and the explicit page index is read
		// only when no reply id is given. With no reply id and an index extra of 2, replyIndex
		// becomes 2; with a reply id, replyIndex stays -1.
		replyId = intent.getStringExtra("INTENT_TAG_ATTACHMENT_INDEX");
		replyIndex = -1;
		if (replyId == null || replyId.equals("")) {
			replyIndex = intent.getIntExtra("INTENT_TAG_REPLY_MEDIA_INDEX",
					0);
		}

		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onBackPressed();
					}
				}, getString(R.string.action_name_reply));
		actionBar.setRightButton3Action(R.drawable.more_w,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMoreButtonClicked();
					}
				});
		
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		viewPager.setAdapter(pageAdapter);

		// Must be set before updateViewPages, which loads every page's thumbnail through it.
		imageLoader = ImgLoaderMgr.getImageLoader(this);

		actionBar.setRightButton3Visible(true);

		updateViewPages();

		myReceiver = new MyReceiver();
		IntentFilter mIntentFilter = new IntentFilter();

		mIntentFilter.addAction("BC_HTTP_POST_FEEDBACK");

		// Registered once the pages exist and unregistered in onDestroy.
		Public.registerAppReceiver(this, myReceiver, mIntentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);

		super.onDestroy();
	}
	
	/**
	 * Opens the more menu for the reply on the current page, resolving the want the same way
	 * updateViewPages does; each failed lookup logs and shows the invalid-info toast.
	 */
	private void onMoreButtonClicked() {
		String curWantId = wantId;
		if (wantId == null || wantId.isEmpty())
		{
			curWantId = Public.getReplies(this).getWantId();
		}
		if (curWantId == null || curWantId.isEmpty()) {
			Log.e("MediaPlayActivity", "Failed to get want Data with id "
					+ wantId);
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
			return;
		}
		Want wantData = Public.getWantsMgr(this).data(curWantId);
		if (wantData == null) {
			Log.e("MediaPlayActivity", "Failed to get want Data with id "
					+ curWantId);
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
			return;
		}
		String wantActorId = wantData._actor._id;
		if (wantActorId == null || wantActorId.equals("")) {
			Public.LogE("Failed to get want actor id");
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
			return;
		}
		if (viewPager != null) {
			int nCurrentSel = viewPager.getCurrentItem();
			// The position is checked against both id lists before get(), since those lists can be
			// shorter than the pager position when pages were not built.
			if ( nCurrentSel < 0 )
			{
				Log.e("MediaPlayActivity", "Invalid index " + nCurrentSel);
				PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
				return;
			}
			else if ( mReplierIdList.size() <= nCurrentSel || mReplyIdList.size() <= nCurrentSel )
			{
				Log.e("MediaPlayActivity", "Index is overflow " + nCurrentSel);
				PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
				return;				
			}
			String currentReplierID = mReplierIdList.get(nCurrentSel);
			String currentReplyID = mReplyIdList.get(nCurrentSel);
			
			if ( currentReplierID == null || currentReplierID.isEmpty() || currentReplyID == null || currentReplyID.isEmpty())
			{
				Log.e("MediaPlayActivity", "Invalid replier id or reply id!");
				return;
			}
			// Prefers the reply held by the shared replies store and otherwise scans the want's
			// own reply list; if neither has it, null is passed to the menu.
			Reply replyData = Public.getReplies(this).getAReply(currentReplyID);
			if ( replyData == null )
			{
				for (int i = 0; i < wantData._replyArrayList.size(); i++) {
					if (wantData._replyArrayList.get(i)._id
							.equals(currentReplyID)) {
						replyData = wantData._replyArrayList.get(i);
					}
				}
			}

			PopupScreenUtility.showMoreMenuForWantReply(this, curWantId,
					wantActorId, replyData);
		}		
	}

	/**
	 * Rebuilds every page from the want's replies. Replies missing a full URL, an id or a
	 * thumbnail URL get no page, so page positions can differ from positions in the reply list.
	 */
	private void updateViewPages() {		
		mListViews.clear();
		mReplierIdList.clear();
		mReplyIdList.clear();		

		String curWantId = wantId;
		if (wantId == null || wantId.isEmpty())
		{
			curWantId = Public.getReplies(this).getWantId();
		}
		if (curWantId == null || curWantId.isEmpty()) {
			Log.e("MediaPlayActivity", "Failed to get want Data with id "
					+ wantId);
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
			return;
		}
		Want wantData = Public.getWantsMgr(this).data(curWantId);
		if (wantData == null) {
			Log.e("MediaPlayActivity", "Failed to get want Data with id "
					+ curWantId);
			PopupScreenUtility.showToastWithTextOnly(this, getString(R.string.string_invalid_user_info));
			return;
		}	
		
		ArrayList<Reply> replyArray = wantData._replyArrayList;

		LayoutInflater mInflater = getLayoutInflater();

		for (int i = 0; i < replyArray.size(); i++) {
			final Reply replyData = replyArray.get(i);

			if (replyData._attachment._wholeUrl == null
					|| replyData._attachment._wholeUrl.equals(""))
				continue;
			if (replyData._id == null || replyData._id.equals(""))
				continue;

			if (replyData._attachment._thumbUrl == null
					|| replyData._attachment._thumbUrl.equals(""))
				continue;

			View view = mInflater
					.inflate(R.layout.activity_media_play_sub, null);

			MTMediaView mtMedia = (MTMediaView) view
					.findViewById(R.id.mtMediaView);

			mInflater.inflate(R.layout.activity_media_play_sub, null);

			MTMediaView.MediaType mt;
			String tagType;
			// Any media value other than "video" is shown as a photo.
			if (replyData._attachment._media.equals("video")) {
				tagType = replyData._attachment._media;
				mtMedia.setMediaType(MTMediaView.MediaType.mtVideo, false);
			} else {
				tagType = "photo";
				mtMedia.setMediaType(MTMediaView.MediaType.mtPhoto, false);
			}

			if (tagType.equals("video")) {
				mt = MTMediaView.MediaType.mtVideo;
				
				// A video page opens ytbPlayActivity with the id derived from the full URL, adding
				// the attachment id only when it is present.
				final String youtubeId = Public
						.getYoutubeID(replyData._attachment._wholeUrl);
				
				mtMedia.setOnMediaClickListener(new MTMediaView.OnMediaClickListener()
				{

					@Override
					public void onMediaClick() 
					{
						Intent intent = new Intent(MediaPlayActivity.this, ytbPlayActivity.class);
						intent.putExtra("INTENT_TAG_YOUTUBE_ID", youtubeId);
						if ( replyData._attachment._id != null && !replyData._attachment._id.equals("") )
						{
							intent.putExtra("INTENT_TAG_ATTACHMENT_ID", replyData._attachment._id);
						}
						startActivity(intent);				
					}
					
				});
			} else {
				mt = MTMediaView.MediaType.mtPhoto;	
				
				final String imageUrl = replyData._attachment._wholeUrl;
				mtMedia.setOnMediaClickListener(new MTMediaView.OnMediaClickListener()
				{

					@Override
					public void onMediaClick() 
					{
						Intent intent = new Intent(MediaPlayActivity.this, ShowImageActivity.class);
						intent.putExtra("INTENT_TAG_IMAGE_URL", imageUrl);
						startActivity(intent);						
					}
					
				});
			}

			// The thumbnail, not the full URL, is loaded into the view that setMediaType returns.
			imageLoader.displayImage(replyData._attachment._thumbUrl,
					mtMedia.setMediaType(mt, false));
			
			// The first kept reply whose id equals replyId fixes the starting page, measured
			// before its view is added; if two earlier replies were kept, the match gets page 2.
			if ( replyIndex < 0 && replyId.equals(replyData._id) )
			{
				replyIndex = mListViews.size();
			}
			
			mListViews.add(view);
			mReplierIdList.add(replyData._actor._id);
			mReplyIdList.add(replyData._id);
		}	
		
		if (pageAdapter != null)
		{
			pageAdapter.notifyDataSetChanged();
		}

		// A starting index outside the built pages falls back to the first page; with no pages, no
		// page is selected.
		int count = mListViews.size();
		if (count > 0) {
			if ( replyIndex >= 0 && replyIndex < count )
			{
				viewPager.setCurrentItem(replyIndex, false);
			} else {
				viewPager.setCurrentItem(0, false);
			}
		}
	}

	/**
	 * Serves the prebuilt views, using each view itself as its page key, which is why
	 * isViewFromObject compares identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the same view that was added, as the page key.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		/**
		 * Returning null keeps no adapter state when the pager saves its state.
		 */
		public Parcelable saveState() {
			return null;
		}
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Feedback for HTTP posted data.

			if (action != null) {
				// Only post type 1000 is acted on: a successful result leaves the screen through
				// onBackPressed.
				if (action.equals("BC_HTTP_POST_FEEDBACK")) {
					Bundle mBundle = intent.getExtras();
					if (mBundle != null) {
						if (!mBundle.isEmpty()) {
							// Parsing the returned data.
							PostData.PostResult feedback = new PostData.PostResult(
									0, false, "");
							feedback.postType = mBundle
									.getInt("SECTION_HTTP_POST_TYPE");
							feedback.returnResult = mBundle
									.getBoolean("SECTION_HTTP_POST_RESULT");
							feedback.returnStr = mBundle
									.getString("SECTION_HTTP_POST_DATA");

							// Handling for the result.
							switch (feedback.postType) {
							case 1000:
								if (feedback.returnResult) {
									MediaPlayActivity.this.onBackPressed();
								}
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}
	}
}
