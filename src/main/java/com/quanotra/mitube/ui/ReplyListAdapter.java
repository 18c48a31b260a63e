/*
 * Binds reply records, each a map keyed by the _TAG_ constants, to rows inflated from a layout the
 * caller supplies. The constructor and updateAdapterData load the records into the adapter's own
 * ListMap. getView reuses rows through a ViewHolder kept as the view's tag, then hands each widget
 * to helpers that fill text, reply time, the attachment and the sub-reply link. Taps on the
 * attachment, the address and the read-more control start other activities; the sub-reply tap
 * casts the context to Activity for startActivityForResult, so the adapter must be built with an
 * Activity.
 */
package com.quanotra.mitube.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.LocMapActivity;
import com.quanotra.mitube.MediaPlayActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.SubReplyListActivity;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.objects.ListMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import junit.framework.Assert;

public class ReplyListAdapter extends BaseAdapter {
	
	/**
	 * Request code for opening the sub-reply list with startActivityForResult; the hosting
	 * Activity can match it in onActivityResult.
	 */
	public static final int REQUEST_SUBREPLY_LIST = 1600;
	
	public static final int RESULT_HAS_DELETED_SUBREPLY = 1610;

	/**
	 * Keys into each reply map. LEVEL holds an Integer, HELPFUL a Boolean, EDIT_COUNT and
	 * SUB_REPLY_COUNT Integers, and the rest Strings, though updateTextView also renders Integer
	 * values.
	 */
	public static final String _TAG_REPLY_ID = "_TAG_REPLY_ID";
	public static final String _TAG_REPLY_MEDIA_TYPE = "_TAG_REPLY_MEDIA_TYPE";
	public static final String _TAG_REPLY_REPORTING = "_TAG_REPLY_REPORTING";
	public static final String _TAG_REPLY_HELPFUL = "_TAG_REPLY_HELPFUL";
	public static final String _TAG_REPLY_TIME = "_TAG_REPLY_TIME";
	public static final String _TAG_REPLY_EDIT_COUNT = "_TAG_REPLY_EDIT_COUNT";
	public static final String _TAG_REPLY_CONTENT = "_TAG_REPLY_CONTENT";
	public static final String _TAG_REPLY_THUMBNAIL = "_TAG_REPLY_THUMBNAIL";
	public static final String _TAG_REPLY_ADDRESS = "_TAG_REPLY_ADDRESS";
	public static final String _TAG_REPLY_LOCATION_LAT = "_TAG_REPLY_LOCATION_LAT";
	public static final String _TAG_REPLY_LOCATION_LON = "_TAG_REPLY_LOCATION_LON";
	public static final String _TAG_REPLY_RECORDED_TIME = "_TAG_REPLY_RECORDED_TIME";
	public static final String _TAG_REPLIER_PICTURE = "_TAG_REPLIER_PICTURE";
	public static final String _TAG_REPLIER_NAME = "_TAG_REPLIER_NAME";
	public static final String _TAG_REPLIER_ID = "_TAG_REPLIER_ID";
	public static final String _TAG_REPLIER_LEVEL = "_TAG_REPLIER_LEVEL";
	public static final String _TAG_SUB_REPLY_COUNT = "_TAG_SUB_REPLY_COUNT";

	public ImageLoader imageLoader; // Image Loading Engine

	/**
	 * Row layout inflated for each new row; it must hold every id that getView uses without a null
	 * check.
	 */
	private int layoutID;

	private ListMap listMap = new ListMap();
	private Context context;
	private LayoutInflater mInflater;

	/**
	 * The rows are added to the adapter's own list with addAll rather than by keeping listData as
	 * the backing list.
	 */
	public ReplyListAdapter(Context context, ListMap listData, int layoutID) {
		this.context = context;
		mInflater = LayoutInflater.from(context);

		listMap.addAll(listData);
		this.layoutID = layoutID;

		imageLoader = ImgLoaderMgr.getImageLoader(context); // Init ImageLoader
	}

	/**
	 * Clears before adding, so passing an empty list leaves the view with no rows.
	 */
	public void updateAdapterData(ListMap listData) {
		listMap.clear();
		listMap.addAll(listData);
		notifyDataSetChanged(); // 更新列表資料
	}

	@Override
	public int getCount() {
		return (listMap == null) ? 0 : listMap.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Caches a row's child views so a reused row skips the findViewById lookups; textHelpful is
	 * looked up again on every bind rather than at inflation.
	 */
	public static class ViewHolder {
		public TextView textReplyId;
		public ImageView imgReplierPicture;
		public TextView textReplierName;
		public TextView textReplyUserId;
		public ImageView imgReplierLevel;
		public TextView textReplyTime;
		public TextView textContent;
		public MTMediaView mediaAttachment;
		public ImageView imgReplyAddressIcon;
		public TextView textAddress;
		public TextView textRecordedTime;
		public TextView textHelpful;
		public View layoutReadMore; 
		public ImageView readMore;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// A position with no record, either past the end or a null entry, gets the placeholder
		// from Public.getLoadingView instead of a reply row.
		if ((listMap == null) || (position >= listMap.size()) || (listMap.get(position) == null)) {
			return Public.getLoadingView(context);
		}

		final Map<String, Object> map = listMap.get(position);
		
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(layoutID, null);
			holder.textReplyId = (TextView)convertView.findViewById(R.id.textReplyId);
			holder.textReplyUserId = (TextView)convertView.findViewById(R.id.textReplyUserId);
			holder.imgReplierPicture = (ImageView) convertView.findViewById(R.id.imageReplierPicture);
			holder.textReplierName =(TextView)convertView.findViewById(R.id.textReplierName);
			holder.imgReplierLevel = (ImageView)convertView.findViewById(R.id.imageReplierLevel); 
			holder.textReplyTime = (TextView)convertView.findViewById(R.id.textPostTime);
			holder.textContent = (TextView)convertView.findViewById(R.id.textReplyContent);
			holder.imgReplyAddressIcon = (ImageView)convertView.findViewById(R.id.imageReplyAddressIcon);
			holder.textAddress = (TextView)convertView.findViewById(R.id.textReplyAddress);
			holder.mediaAttachment = (MTMediaView)convertView.findViewById(R.id.imageReply);
			holder.textRecordedTime = (TextView)convertView.findViewById(R.id.textRecordedTime);
			holder.layoutReadMore = (View)convertView.findViewById(R.id.layoutReplyReadMore);
			holder.readMore = (ImageView)convertView.findViewById(R.id.readMore);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		updateTextView(holder.textReplyId, map, _TAG_REPLY_ID);
		
		String urlReplierPhoto = (String) map.get(_TAG_REPLIER_PICTURE);
		// A missing or empty photo URL falls back to a drawable URI, so displayImage still runs
		// and a reused row does not keep the previous replier's photo.
		if ((urlReplierPhoto == null) || (urlReplierPhoto.equals(""))) { // 沒回來, 就用預設值
			urlReplierPhoto = "drawable://2130837707";
		}
		imageLoader.displayImage(urlReplierPhoto, holder.imgReplierPicture);
		
		updateTextView(holder.textReplierName, map, _TAG_REPLIER_NAME);
		
		updateTextView(holder.textReplyUserId, map, _TAG_REPLIER_ID);
		
		// LEVEL is a drawable resource id, not a level number, and it is unboxed directly, so each
		// record needs it.
		holder.imgReplierLevel.setImageResource((Integer)map.get(_TAG_REPLIER_LEVEL));

		updateReplyTime(holder.textReplyTime, map);
		
		updateTextView(holder.textContent, map, _TAG_REPLY_CONTENT);

		updateTextView(holder.textAddress, map, _TAG_REPLY_ADDRESS);
		
		// Visibility is judged from the text just set, so a blank address such as "  " trims to ""
		// and hides both the pin icon and the text.
		Boolean visibility = holder.textAddress.getText().toString().trim().equals("") ? false
				: true;
		int iconVisibility = visibility ? View.VISIBLE : View.GONE;
		holder.imgReplyAddressIcon.setVisibility(iconVisibility);
		holder.textAddress.setVisibility(iconVisibility);
		
		updateAttachmentMedia(holder.mediaAttachment, map, _TAG_REPLY_THUMBNAIL);
		
		holder.textHelpful = (TextView) convertView.findViewById(R.id.textHelpful);
		Boolean isHelpful = (Boolean) map.get(_TAG_REPLY_HELPFUL);
		// The helpful label hides whenever Public.getReplies reports a non-empty share id; for
		// example, isHelpful true with share id "abc" gives GONE.
		String strID = Public.getReplies(context).getShareId();
		boolean hasID = !((strID == null) || strID.isEmpty());
		visibility = (isHelpful) && !hasID; // 有分享 ID 時不顯示
		holder.textHelpful.setVisibility(visibility ? View.VISIBLE : View.GONE);

		// recordedTime, shown only when the reply has an attachment
		String stRecorded = (String) map.get(_TAG_REPLY_THUMBNAIL);
		// Two stored formats are accepted. A value containing T and ending in Z is parsed as
		// yyyy-MM-dd'T'HH:mm:ss'Z', anything else as yyyy-MM-dd HH:mm:ss. Both are converted from
		// UTC to local time and printed as yyyy-MM-dd HH:mm:ss.
		if ( (stRecorded != null) && !stRecorded.equals("") ) {
	    	try {
				stRecorded = (String)map.get(_TAG_REPLY_RECORDED_TIME);
				if (stRecorded.contains("T") && stRecorded.endsWith("Z"))
				{
					stRecorded = Times.utcTimeToLocal(stRecorded, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
				}
				else
				{
					stRecorded = Times.utcTimeToLocal(stRecorded, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
				}
				  
				// A null or empty conversion result hides the label. Any exception from the lookup
				// or the parsing also hides it instead of failing the row.
				if ((stRecorded == null) || stRecorded.isEmpty()) {
					holder.textRecordedTime.setVisibility(View.GONE);
				}
				else {
					holder.textRecordedTime.setText(context.getString(R.string.media_recorded_time) + stRecorded);
					holder.textRecordedTime.setVisibility(View.VISIBLE);
				}

	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		holder.textRecordedTime.setVisibility(View.GONE);
	    	}
		}
		else {
			holder.textRecordedTime.setVisibility(View.GONE);
		}
		
		updateReadMore(holder, map, position);

		// The listener is attached on every bind, so a reused row opens the location of the record
		// it now shows.
		holder.textAddress.setOnTouchListener(buttonsTouchListener(map));

		return convertView;
	}
	
	/**
	 * Only Integer and String values are rendered. A missing key or any other type sets empty
	 * text, which also clears old text on a reused row.
	 */
	private void updateTextView(TextView textView, Map<String, Object> map, String valueTag) {
		String text = "";
		Object value = map.get(valueTag);
		if (value != null) {
			if (value instanceof Integer) {
				text = Integer.toString((Integer) value);
			} else if (value instanceof String) {
				text = (String) value;
			}
		}
		textView.setText(text);
	}
	
	/**
	 * Adds the edited label only when the edit count is positive; for example, time "10:30" with
	 * count 2 gives "10:30 - " plus string_edited, and count 0 gives "10:30".
	 */
	private void updateReplyTime(TextView textReplyTime, Map<String, Object> map) {
		String stTime = "";
		Object value;
		value = map.get(_TAG_REPLY_TIME);
		if (value != null && value instanceof String) {
			stTime += (String) value;
		}
		value = map.get(_TAG_REPLY_EDIT_COUNT);
		if (value != null && value instanceof Integer) {
			int count = (int) value;
			if(count > 0) {
				stTime += " - " + context.getString(R.string.string_edited);
			}
		}
		textReplyTime.setText(stTime);
	}
	
	private void updateAttachmentMedia(MTMediaView mediaAttachment, final Map<String, Object> map, String valueTag) {
		// A missing media type defaults to photo, and any value other than "photo" is treated as
		// video.
		String strType = (String) map.get(_TAG_REPLY_MEDIA_TYPE);
		if (strType == null) {
			strType = "photo";
		}
		MTMediaView.MediaType mediaType = strType.equals("photo") ? MTMediaView.MediaType.mtPhoto : MTMediaView.MediaType.mtVideo; 
		String attachmentUrl = (String) map.get(valueTag);
		if ((attachmentUrl != null) && !attachmentUrl.equals("")) // 如有圖片, 則開始載入
		{
			mediaAttachment.setVisibility(View.VISIBLE);
			// The view returned by setMediaType is what receives the thumbnail from the image
			// loader.
			imageLoader.displayImage(attachmentUrl, mediaAttachment.setMediaType(mediaType, true));
			mediaAttachment.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
				@Override
				public void onMediaClick() {
					final Intent intent = new Intent(context, MediaPlayActivity.class);
					intent.putExtra("INTENT_TAG_WANT_ID", "");
					// The reply id is sent under the attachment-index extra, with an empty want
					// id.
					String replyId = (String) map.get(_TAG_REPLY_ID);
					intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", replyId);
					context.startActivity(intent);
				}
			});
		}
		else {
			mediaAttachment.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only when the layout has both read-more views and the record has an Integer sub-reply
	 * count; a count above zero shows the link, and zero or less hides it.
	 */
	private void updateReadMore(final ViewHolder holder, Map<String, Object> map, final int position) {
		if(holder.layoutReadMore != null && holder.readMore != null && map != null) {
			Object obj = map.get(_TAG_SUB_REPLY_COUNT);
			if(obj != null && obj instanceof Integer) {
				int subReplyCount = (int) obj;
				if(subReplyCount > 0) {
					holder.layoutReadMore.setVisibility(View.VISIBLE);
					holder.readMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, SubReplyListActivity.class);
							// The reply id is read back from the row's TextView, and the list
							// position goes along as the reply index.
							intent.putExtra("INTENT_TAG_ATTACHMENT_INDEX", holder.textReplyId.getText().toString());
							intent.putExtra("INTENT_TAG_REPLY_INDEX", position);
							((Activity)context).startActivityForResult(intent, REQUEST_SUBREPLY_LIST);
						}
					});
				} else {
					holder.layoutReadMore.setVisibility(View.GONE);
				}
			}
		}
			
	}
	
	/**
	 * Acts only on ACTION_UP over the address view. It always returns false, so the touch is not
	 * consumed and normal touch handling continues.
	 */
	private View.OnTouchListener buttonsTouchListener(final Map<String, Object> map) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Assert.assertNotNull(v);
				Assert.assertNotNull(event);
				final int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_UP:
						switch (v.getId())
						{
							case R.id.textReplyAddress:
								// Without Google Play services, a toast is shown instead of
								// opening the map.
								if( !Public.playServiceIsAvailable(context) ) {
									String strMsg = context.getString(R.string.error_lost_google_play_service);
									Public.ToastLong(context, strMsg);
									return false;
								}
								String stLat = (String)map.get(_TAG_REPLY_LOCATION_LAT);
								String stLon = (String)map.get(_TAG_REPLY_LOCATION_LON);
								// Stored coordinates are integers scaled by one million; for
								// example, "25033000" becomes 25.033.
								Double lat = Double.parseDouble(stLat)/1000000.0;
								Double lon = Double.parseDouble(stLon)/1000000.0;
								LocMapActivity.startLocMapActivity(context, 2, lat, lon);
								break;
						}
						break;
				}
				return false;
			}
		};
	}
}
