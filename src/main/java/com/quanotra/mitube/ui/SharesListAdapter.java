/*
 * Feeds a list view with one row per share, where each row is a Map in a ListMap keyed by the
 * _TAG_ constants below. The rows come from the constructor's data and are later replaced through
 * updateAdapterData from the shares manager. getView inflates a row or reuses a recycled one
 * through ViewHolder, fills its fields through the update helpers, and attaches click listeners.
 * Those listeners open the share detail, reply editor, more menu, Facebook dialog, location map or
 * YouTube player. Most button handlers look up the current Share by id from the shares manager at
 * click time instead of reading the row map.
 */
package com.quanotra.mitube.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.EditTextActivity;
import com.quanotra.mitube.LocMapActivity;
import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.ShareDetailActivity;
import com.quanotra.mitube.components.ListImageButton;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.FacebookUtils;
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.ytbPlayActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class SharesListAdapter extends BaseAdapter {
	/**
	 * Keys of each row map. getView expects a Boolean under the status key and an Integer drawable
	 * id under the actor level key, and the helpers read reply and edit counts as Integer and play
	 * count as String.
	 */
	public static final String _TAG_STATUS_REPORTING = "_TAG_STATUS_REPORTING";
	public static final String _TAG_ACTOR_LEVEL = "_TAG_ACTOR_LEVEL";
	public static final String _TAG_ACTOR_PICTURE = "_TAG_ACTOR_PICTURE";
	public static final String _TAG_POST_TIME = "_TAG_POST_TIME";
	public static final String _TAG_PLAY_COUNT = "_TAG_PLAY_COUNT";
	public static final String _TAG_SHARE_ID = "_TAG_SHARE_ID";
	public static final String _TAG_SHARE_EDIT_COUNT = "_TAG_SHARE_EDIT_COUNT";	
	public static final String _TAG_SHARE_REPLY_COUNT = "_TAG_SHARE_REPLY_COUNT";	
	public static final String _TAG_SHARE_CONTENT = "_TAG_SHARE_CONTENT";
	public static final String _TAG_ADDRESS = "_TAG_ADDRESS";
	public static final String _TAG_SHARE_MEDIA_TYPE = "_TAG_SHARE_MEDIA_TYPE";
	public static final String _TAG_SHARE_MEDIA_THUMBNAIL = "_TAG_SHARE_MEDIA_THUMBNAIL";

	public static final String _TAG_SHARE_MEDIA_ID = "_TAG_SHARE_MEDIA_ID";

	public static final String _TAG_ACTOR_NAME = "_TAG_ACTOR_NAME";
	public static final String _TAG_SHARE_MEDIA_URL = "_TAG_SHARE_MEDIA_URL";
	/**
	 * Rows currently shown; getCount, getView and both update paths all read or rebuild this same
	 * list.
	 */
	private ListMap listMap = new ListMap();
	private LayoutInflater mInflater;
	private Activity activity;
	/**
	 * Layout inflated for each new row; it must contain every view id that getView looks up, or
	 * the holder fields end up null.
	 */
	private int layoutID = 0;
	public String clickedShareId = "";
	public ImageLoader imageLoader;
	public SharesListAdapter(Activity activity, ListMap sharesData, int layoutId) {
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		listMap.addAll( sharesData );
		layoutID = layoutId;
		imageLoader = ImgLoaderMgr.getImageLoader(activity);
	}
	
    /**
     * Clears before refilling so the new data replaces the old rows rather than appending to them;
     * notifyDataSetChanged then makes the list view call getView again.
     */
    public void updateAdapterData(int index) {
		listMap.clear();
		listMap.addAll( Public.getSharesMgr(activity).getAdapterData(index));
		notifyDataSetChanged();
	}
    
	@Override
	public int getCount() {
		return listMap == null ? 0 : listMap.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id changes when rows are inserted or removed before
		// it.
		return position;
	}

	/**
	 * Caches the views of one inflated row so findViewById runs only once per row; the plain
	 * fields hold values of whichever share the row currently shows.
	 */
	public static class ViewHolder {
		public TextView textShareId;
		public ImageView imgActorPicture;
		public TextView textActorName;
		public ImageView imgActorLevel;
		public TextView textPostTime;
		public TextView textPlayCount;
		public TextView textContent;
		public TextView textAddress;
		public ListImageButton btnReplyNow;
		public ListImageButton btnMore;
		public ListImageButton btnShareToFacebook;
		public MTMediaView imgAttachment;
		
		public boolean statusReporting;
		public String url;
		public String mediaType;
		public String videoId;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any position outside the list, or a null map at that position, falls through to the
		// loading view in the else branch.
		if (listMap != null && position < listMap.size() && listMap.get(position) != null) {
			final Map<String, Object> map = listMap.get(position);
			ViewHolder holder = null;		

			// A null convertView means the list has no recycled row to offer, so a new one is
			// inflated and its holder stored as the tag; otherwise the tag from the earlier
			// inflation is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(layoutID, null);
				
				holder.textShareId = (TextView) convertView.findViewById(R.id.textShareId);
				holder.imgActorPicture = (ImageView) convertView.findViewById(R.id.imageActorPicture);
				holder.textActorName = (TextView) convertView.findViewById(R.id.textActorName);
				holder.imgActorLevel = (ImageView) convertView.findViewById(R.id.imageActorLevel);
				holder.textPostTime = (TextView) convertView.findViewById(R.id.textPostTime);
				holder.textPlayCount = (TextView) convertView.findViewById(R.id.textPlayCount);				
				holder.textContent = (TextView) convertView.findViewById(R.id.textContent);				
				holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);		
				holder.imgAttachment = (MTMediaView) convertView.findViewById(R.id.imageAttachment);
				holder.btnReplyNow = (ListImageButton) convertView.findViewById(R.id.buttonReplyNow);
				holder.btnMore = (ListImageButton) convertView.findViewById(R.id.buttonMore);
				holder.btnShareToFacebook = (ListImageButton) convertView.findViewById(R.id.buttonShareToFacebook);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//update values...
			holder.statusReporting = (Boolean) map.get(_TAG_STATUS_REPORTING);
			holder.mediaType = (String) map.get(_TAG_SHARE_MEDIA_TYPE);
			holder.url = (String) map.get(_TAG_SHARE_MEDIA_URL);
			holder.videoId = (String) map.get(_TAG_SHARE_MEDIA_ID);
			updateTextView(holder.textShareId,map,_TAG_SHARE_ID);
			String url = (String)map.get(_TAG_ACTOR_PICTURE);
			if(url == null || url.equals("")) {
				int resId = R.drawable.ic_user_default;
				url = "drawable://"+resId;
			}
			imageLoader.displayImage(url, holder.imgActorPicture);
			
			updateTextView(holder.textActorName,map,_TAG_ACTOR_NAME);
			holder.imgActorLevel.setImageResource((Integer) map.get(_TAG_ACTOR_LEVEL));
			updatePostTimeText(holder.textPostTime,map);
			updateCountText(holder.textPlayCount,map);
			updateTextView(holder.textContent,map,_TAG_SHARE_CONTENT);
			// Listeners are set again on every bind because rows are recycled; each one closes
			// over this position's map or share id, not the one the view showed before.
			holder.textContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String shareId = (String)map.get(_TAG_SHARE_ID);
					Intent intent = new Intent(activity,ShareDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("INTENT_TAG_SHARE_ID", shareId);
					activity.startActivity(intent);
				}
			});
			updateTextView(holder.textAddress,map,_TAG_ADDRESS);
			updateAttachmentMedia(holder.imgAttachment,map);

			// Captured by the anonymous listeners below, which is why it is read into a local that
			// is never reassigned.
			String shareId = (String) map.get(_TAG_SHARE_ID);

			holder.btnReplyNow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onReplyNowButtonClicked(shareId);
				}
			});
			holder.btnMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onMoreButtonClicked(shareId);
					
				}
			});
			//FACEBOOK SHARE
			holder.btnShareToFacebook.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Login is checked before the share lookup here, the reverse of
					// onMoreButtonClicked, so a logged-out user sees the login hint even for a
					// missing share.
					if(Public.getAccount(activity).checkLoginAndHint(activity)){						
						Share want = Public.getSharesMgr(activity).data(shareId);
						if(want == null){
							PopupScreenUtility.showToastWithTextOnly(activity, activity.getString(R.string.string_invalid_user_info));
						}else{	
							
							String httpImgUrl = want._url;
							FacebookUtils.sendMessageWithDialog(MainListActivity.wla, httpImgUrl);
						}					
					}	
				}				
			});
			
			holder.textAddress.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // The map screen is only opened when Google Play services is available;
					 // otherwise a long toast explains why.
					 if (!Public.playServiceIsAvailable(activity)) {						
							Public.ToastLong(activity, activity.getString(R.string.error_lost_google_play_service));
					 } else {
						Share want = Public.getSharesMgr(activity).data(shareId);
						if(want == null){
							Log.d("Share list adapter","Failed to get want data"); 
						}else{
							// stored coordinates are scaled by 1e6
							Double drag_latitude = Double.parseDouble(want._address._latitude)/1e6;
							// For example a stored latitude string "25033964" becomes 25.033964
							// degrees; Double.parseDouble throws on a null or non-numeric string.
							Double drag_longitude = Double.parseDouble(want._address._longitude)/1e6;
							LocMapActivity.startLocMapActivity(activity, 2, drag_latitude, drag_longitude);
						}
					}

				 }
			});
			
			Log.d("Share list adapter", "share id "+map.get(_TAG_SHARE_ID)+ ", content is "+map.get(_TAG_SHARE_CONTENT));
		} else {
			// The loading view replaces any recycled convertView, so that row is shown in place of
			// share content.
			Log.d("SharesListAdapter", " position is "+position +", size is "+listMap.size());
			convertView = Public.getLoadingView(activity);
		}

		return convertView;
	}
	
	/**
	 * Integer values are shown in decimal, String values as they are, and null or any other type
	 * as empty text. Only the content and address views are hidden when the text is blank after
	 * trimming, so "  " hides them while other views simply show it.
	 */
	private void updateTextView(TextView textView, Map<String, Object> map, String key) {
		String text = "";
		Object object = map.get(key);
		if (object != null) {
			if (object instanceof Integer)
				text = Integer.toString((Integer) object);
			else if (object instanceof String)
				text = ((String) object);
		}
		textView.setText(text);
		boolean isEmpty = text == null || text.trim().equals("");
		switch (textView.getId()) {
		case R.id.textContent:
		case R.id.textAddress:
			textView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the time line: the post time string, then " - " and the edited label when the edit
	 * count is above zero. A time of "3h" with edit count 2 gives "3h - " followed by the edited
	 * string; an edit count of 0 or one that is not an Integer adds nothing.
	 */
	private void updatePostTimeText(TextView textView, Map<String, Object> map) {
		String text = "";
		Object object = map.get(_TAG_POST_TIME);
		if (object != null && object instanceof String)
			text += (String) object;
		object = map.get(_TAG_SHARE_EDIT_COUNT);
		if (object != null && object instanceof Integer) {
			int count = (Integer) object;
			if (count > 0)
				text = text + " - " + activity.getString(R.string.string_edited);
		}
		textView.setText(text);
	}

	/**
	 * Picks the plural reply summary only when the count exceeds 1, so 0 and 1 both use the
	 * singular resource with the count formatted in. The play count string is appended right after
	 * it with no separator.
	 */
	private void updateCountText(TextView textView, Map<String, Object> map) {
		String text = "";
		Object object = map.get(_TAG_SHARE_REPLY_COUNT);
		if (object != null && object instanceof Integer) {
			int count = (Integer) object;
			int summaryResId = count > 1 ? R.string.string_summary_replies : R.string.string_summary_replier;
			text += activity.getString(summaryResId, count);
		}
		object = map.get(_TAG_PLAY_COUNT);
		if (object != null && object instanceof String) {
			String play_count = (String)object;
			text += play_count;
		}
		textView.setText(text);
	}
	
    private void updateImage(ImageView imageView, Map<String, Object> map, String key) {
    	String url = (String) map.get(key);
        boolean isEmpty = url == null || url.equals("");
        imageView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if(isEmpty == false)
    		imageLoader.displayImage(url, imageView);
    }
    
    /**
     * A missing media type counts as a photo, and any value other than "photo" is treated as a
     * video.
     */
    private void updateAttachmentMedia(MTMediaView mediaView, Map<String, Object> map) {
    	String string = (String) map.get(_TAG_SHARE_MEDIA_TYPE);
        if(string == null)
        	string = "photo";
        MTMediaView.MediaType mediaType = string.equals("photo") ? MTMediaView.MediaType.mtPhoto : MTMediaView.MediaType.mtVideo;
    	String url = (String) map.get(_TAG_SHARE_MEDIA_THUMBNAIL);
        boolean isEmpty = url == null || url.equals("");
        // With no thumbnail the view is hidden and its click listener cleared, so a recycled row
        // cannot start the previous share's video.
        if(isEmpty == false) {
        	String tmpUrl = (String) map.get(_TAG_SHARE_MEDIA_URL);
			// The YouTube id comes from the media URL, not the media id; a click only starts the
			// player when that id is non-empty, and the media id is attached as an extra only when
			// present.
			final String youtubeId = Public.getYoutubeID(tmpUrl);
			final String mediaId = (String) map.get(_TAG_SHARE_MEDIA_ID);
        	mediaView.setVisibility(View.VISIBLE);
    		// The thumbnail loads into whatever view setMediaType returns for the chosen type.
    		imageLoader.displayImage(url,mediaView.setMediaType(mediaType, true));
        	mediaView.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
        		@Override
        		public void onMediaClick() {
        			if (youtubeId != null && !youtubeId.equals("")) {
        				Intent intent = new Intent(activity, ytbPlayActivity.class);
        				intent.putExtra("INTENT_TAG_YOUTUBE_ID", youtubeId);
        				if(mediaId != null && !mediaId.equals("")) {
        					intent.putExtra("INTENT_TAG_ATTACHMENT_ID", mediaId);
        				}
        				activity.startActivity(intent);
        			}
        		}
        	});
    	}
    	else {
    		mediaView.setOnMediaClickListener(null);
    		mediaView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * The share is looked up before login is checked: a missing share gives the invalid-info
     * toast, and the menu opens only after the login check passes.
     */
    private void onMoreButtonClicked(String shareId) {
    	Share want = Public.getSharesMgr(activity).data(shareId);
    	if(want == null){
    		PopupScreenUtility.showToastWithTextOnly(activity, activity.getString(R.string.string_invalid_user_info));
    	}else if(Public.getAccount(activity).checkLoginAndHint(activity)) {
    		PopupScreenUtility.showMoreMenuForShare(activity,want);
    	}
	}
    
    /**
     * Starts the editor in reply mode, passing the enum's ordinal as the type extra. Request code
     * 1500 means the result comes back to the hosting activity's onActivityResult, not to this
     * adapter.
     */
    private void onReplyNowButtonClicked(String shareId) {
		if(Public.getAccount(activity).checkLoginAndHint(activity)) {
			Intent intent = new Intent(activity, EditTextActivity.class);
			intent.putExtra("INTENT_TAG_EDIT_TEXT_TYPE", EditTextActivity.TextType.REPLY.ordinal());
			intent.putExtra("INTENT_TAG_SHARE_ID", shareId);
			activity.startActivityForResult(intent, 1500);
		}
	}

}
