package com.quanotra.mitube.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.objects.SubReply;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of sub-replies. The list grows only through updateNextList and shrinks only
 * through deleteSubReply, and its reads and writes are guarded by mSubReplyListSynchronized.
 */
public class SubReplyListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = SubReplyListAdapter.class.getSimpleName();
	
	private Context mContext;
	private List<SubReply> mSubReplies;
	private ImageLoader mImageLoader;
	
	/** Lock guarding access to the sub-reply list. */
	private Object mSubReplyListSynchronized;

	/**
	 * Constructor.
	 * 
	 * @param context   A Context.
	 */
	public SubReplyListAdapter(Context context) {
		mContext = context;
		
		mSubReplies = new ArrayList<SubReply>();
		
		mImageLoader = ImgLoaderMgr.getImageLoader(context);
		
		mSubReplyListSynchronized = new Object();
	}

	/**
	 * Search the SubReply item which meets the specific position. 
	 * 
	 * @param position   The position of each selected sub-reply item in the replies list.
	 * 
	 * @return Return the SubReply item information.
	 */
	public SubReply findSubReply(int position) {
		SubReply subReplyItem = null;
		
		// For an empty list, size-1 is -1, so every position returns null; for a list of 3, only
		// positions 0 to 2 return an item.
		if ((position >= 0) && (position <= (mSubReplies.size() - 1))) {
			subReplyItem = mSubReplies.get(position);
		}
		
		return subReplyItem;
	}
	
	/**
	 * To update the next sub-reply list.
	 * 
	 * @param nextSubReplyList   The next sub-reply list.
	 */
	public void updateNextList(List<SubReply> nextSubReplyList) {
		// A null or empty list leaves the adapter unchanged and triggers no refresh.
		if (nextSubReplyList != null && !nextSubReplyList.isEmpty()) {
			synchronized (mSubReplyListSynchronized) {
				if (mSubReplies == null) {
					mSubReplies = new ArrayList<SubReply>();
				}
				
				for (int i = 0; i < nextSubReplyList.size(); i++) {
					SubReply subReply = nextSubReplyList.get(i);
					// Null entries are dropped here, so a batch of only nulls adds nothing but
					// still triggers a refresh.
					if (subReply != null)
						mSubReplies.add(subReply);
				}
			}

			notifyDataSetChanged();
		}
	}
	
	/**
	 * To update the sub-reply item parts content of the entire sub-reply list.
	 * 
	 * @param updatedSubReplyId   The sub-reply item ID.
	 * @param updatedItem         The updated types and values of the specific sub-reply item.
	 */
	public void updateSubReply(String updatedSubReplyId, SubReplyUpdatedItem updatedItem) {
		// A null or empty ID, or a null update, is ignored without a refresh.
		if (updatedSubReplyId == null || updatedSubReplyId.isEmpty() || updatedItem == null) {
			return;
		}
		
		synchronized (mSubReplyListSynchronized) {
			if (mSubReplies == null)
				return;
			
			for (int i = 0; i < mSubReplies.size(); i++) {
				SubReply subReply = mSubReplies.get(i);
				// Entries without an ID are skipped, so they can never be edited, marked or
				// deleted by ID.
				if (subReply == null || subReply._id == null)
					continue;
				
				if (subReply._id.equals(updatedSubReplyId)) {
					switch (updatedItem.getType()) {
						case EDIT:
							// The raised count is what makes getView append the edited label.
							subReply._editCount++;
							subReply._content = updatedItem.getItemText();
							break;
							
						case REPORT:
							subReply._statusToMe._reporting = updatedItem.getEnabled();
							break;

						case HELPFUL:
							subReply._helpful = updatedItem.getEnabled();
							break;

						case DELETE:
							// Removing at index i is only sound because the break below leaves the
							// loop at once, so no later index is read after the shift.
							mSubReplies.remove(i);
							break;
							
						default:
							break;
					}
					// Only the first sub-reply whose ID matches is updated; any later entry with
					// the same ID is left as it is.
					break;
				}
			}
		}
		
		// This runs outside the lock and also runs when no ID matched, so a call with an unknown
		// ID still refreshes the list.
		notifyDataSetChanged();
	}
	
	/**
	 * To update the sub-reply item parts content of the entire sub-reply list.
	 * 
	 * @param updatedSubReplyId      The sub-reply item ID.
	 * @param updatedSubReplyContent The updated sub-reply content text.
	 */
	public void updateSubReplyEdit(String updatedSubReplyId, String updatedSubReplyContent) {
		SubReplyUpdatedItem updatedItem = new SubReplyUpdatedItem();
		updatedItem.setEdited(updatedSubReplyContent);
		
		updateSubReply(updatedSubReplyId, updatedItem);
	}
	
	/**
	 * To update the sub-reply item parts content of the entire sub-reply list.
	 * 
	 * @param updatedSubReplyId   The sub-reply item ID.
	 * @param isReporting         Is this sub-reply item has reported by the current login user ?
	 */
	public void updateSubReplyReport(String updatedSubReplyId, boolean isReporting) {
		SubReplyUpdatedItem updatedItem = new SubReplyUpdatedItem();
		updatedItem.setReport(isReporting);
		
		updateSubReply(updatedSubReplyId, updatedItem);
	}
	
	/**
	 * To update the sub-reply item parts content of the entire sub-reply list.
	 * 
	 * @param updatedSubReplyId   The sub-reply item ID.
	 * @param isHelpful           Is this sub-reply item helpful?
	 */
	public void updateSubReplyHelpful(String updatedSubReplyId, boolean isHelpful) {
		SubReplyUpdatedItem updatedItem = new SubReplyUpdatedItem();
		updatedItem.setHelpful(isHelpful);

		updateSubReply(updatedSubReplyId, updatedItem);
	}

	/**
	 * To remove the sub-reply item from the sub-reply list.
	 * 
	 * @param updatedSubReplyId   The sub-reply item ID.
	 */
	public void deleteSubReply(String updatedSubReplyId) {
		SubReplyUpdatedItem updatedItem = new SubReplyUpdatedItem();
		updatedItem.setDelete();
		
		updateSubReply(updatedSubReplyId, updatedItem);
	}
	
	@Override
	public int getCount() {
		synchronized (mSubReplyListSynchronized) {
			return (mSubReplies != null) ? mSubReplies.size() : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (mSubReplyListSynchronized) {
			return ((mSubReplies != null) && (position >= 0 && 
					position <= (mSubReplies.size() - 1))) ? 
					mSubReplies.get(position) : null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubReply subReplyItem;
		// The item is read under the lock, and the view is bound after the lock is released, so
		// inflation and image loading never hold it.
		synchronized (mSubReplyListSynchronized) {
			// A position outside 0..size-1, for example a position equal to the count, yields the
			// loading view instead of throwing.
			if (mSubReplies == null || (position < 0 || position > (mSubReplies.size() - 1))) {
				return Public.getLoadingView(mContext);
			}

			subReplyItem = mSubReplies.get(position);
			if (subReplyItem == null) {
				return null;
			}
		}

		View itemView = convertView;
		ViewHolder holder;
		
		if (itemView == null) {
			// Render a new view.
			itemView = LayoutInflater.from(mContext).inflate(R.layout.adapter_want_reply, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		} else {
			// Reuse a old view.
			holder = (ViewHolder) itemView.getTag();
		}
		
		updateTextView(holder.textReplyId, subReplyItem._id);
		updateTextView(holder.textReplyUserId, subReplyItem._actor._id);
		
		// a. To show the replier name.
		updateTextView(holder.textReplierName, subReplyItem._actor._name);
		
		// b. Asynchronously load the replier picture.
		String replierPictureUrl = subReplyItem._actor._photo;
		if (replierPictureUrl == null || replierPictureUrl.isEmpty()) {
			replierPictureUrl = "drawable://2130837707";
		}
		// This is always called, so a recycled ImageView is bound to this row's picture and not
		// left with the previous row's.
		mImageLoader.displayImage(replierPictureUrl, holder.imgReplierPicture);

		// c. To show the replier level.
		holder.imgReplierLevel.setImageResource(Utils.getUserLevelImageId(subReplyItem._actor._level));
		
		// d. To show the sub-reply content.
		updateTextView(holder.textContent, subReplyItem._content);
		
		// e. To show the sub-reply created time.
		String subReplyCreatedTime = subReplyItem._createdTime;
		String replyTimeString = getUTCTimeTillNow(subReplyCreatedTime);

		// A sub-reply edited at least once gets the time text, then " - ", then the edited label
		// appended.
		if (subReplyItem._editCount > 0) {
			replyTimeString += " - " + mContext.getString(R.string.string_edited);
		}
		updateTextView(holder.textReplyTime, replyTimeString);
		
		// f. To show the helpful mark.
		if (holder.textHelpful != null) {
			// Visibility is set in both directions because a recycled row may carry the previous
			// row's helpful state.
			holder.textHelpful.setVisibility(subReplyItem._helpful ? View.VISIBLE : View.GONE);
		}
		
		return itemView;
	}

	/**
	 * To update the TextView's string.
	 * 
	 * @param targetTextView  The target TextView.
	 * @param context         The target new string context.
	 */
	private void updateTextView(TextView targetTextView, String context) {
		if (targetTextView != null) {
			targetTextView.setText(context);
		}
	}

	/**
	 * To get the time which is before now.
	 * 
	 * @param utcTimeString       The base UTC time string.
	 * 
	 * @return Return time which is before now.
	 */
	private String getUTCTimeTillNow(String utcTimeString) {
		String timeTillNowString = "";
		
		// Any parse or conversion failure leaves the time text empty instead of breaking the row.
		if (utcTimeString != null && !utcTimeString.isEmpty()) {
			try {
				String localTimeString = getUTCTime(utcTimeString);
				timeTillNowString = Times.calcTimeTillNow(mContext, localTimeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return timeTillNowString;
	}
	
	/**
	 * To get the converted local time from UTC time.
	 * 
	 * @param utcTimeString     The base UTC time string.
	 * 
	 * @return Return converted local time string.
	 */
	private String getUTCTime(String utcTimeString) {
		String newTimeString = "";
		
		if (utcTimeString != null && !utcTimeString.isEmpty()) {
			try {
				// A string with a 'T' that ends in 'Z' is read as "yyyy-MM-dd'T'HH:mm:ss'Z'", and
				// any other string is read as "yyyy-MM-dd HH:mm:ss"; both produce "yyyy-MM-dd
				// HH:mm:ss" local time.
				if (utcTimeString.contains("T") && utcTimeString.endsWith("Z")) {
					newTimeString = Times.utcTimeToLocal(
							utcTimeString, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
				} else {
					newTimeString = Times.utcTimeToLocal(
							utcTimeString, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return newTimeString;
	}
	
	/** The sub-reply item updated type.
	 */
	private enum UpdatedItemType {
		EDIT, REPORT, HELPFUL, DELETE
	}
	
	/** The sub-reply item updated value.
	 */
	private class SubReplyUpdatedItem {
		/**
		 * The defaults describe an edit with null text, so every public update method calls a
		 * setter before passing the item on.
		 */
		private UpdatedItemType mItemType = UpdatedItemType.EDIT;
		private boolean mEnabled = false;
		private String mItemText = null;
		
		public SubReplyUpdatedItem() {
			
		}
		
		/**
		 * To set up the edited string to the sub-reply item.
		 * 
		 * @param itemText   The edited new string to the sub-reply item.
		 */
		public void setEdited(String itemText) {
			mItemType = UpdatedItemType.EDIT;
			mEnabled = true;
			
			mItemText = itemText;
		}

		/**
		 * To set up the Report information to the sub-reply item.
		 * 
		 * @param isReporting  The Report status to the sub-reply item.
		 */
		public void setReport(boolean isReporting) {
			mItemType = UpdatedItemType.REPORT;
			mEnabled = isReporting;
		}

		/**
		 * To set up the Helpful information to the sub-reply item.
		 * 
		 * @param isHelpful  The Helpful status to the sub-reply item.
		 */
		public void setHelpful(boolean isHelpful) {
			mItemType = UpdatedItemType.HELPFUL;
			mEnabled = isHelpful;
		}

		/**
		 * To tell the sub-reply item has been deleted.
		 */
		public void setDelete() {
			mItemType = UpdatedItemType.DELETE;
			mEnabled = true;
		}
		
		public UpdatedItemType getType() {
			return mItemType;
		}
		
		public boolean getEnabled() {
			return mEnabled;
		}
		
		public String getItemText() {
			return mItemText;
		}
	}

	/** Holds the views of a sub-reply item.
	 */
	private class ViewHolder {
		public TextView textReplyId;
		public TextView textReplyUserId;
		public ImageView imgReplierPicture;
		public TextView textReplierName;
		public ImageView imgReplierLevel;
		public TextView textReplyTime;
		public TextView textContent;
		public ImageView imgReplyAddressIcon;
        public TextView textAddress;
        public MTMediaView mediaAttachment;
        public TextView textRecordedTime;
        public TextView textHelpful;
		
		public ViewHolder(View containerView) {
			// a. Get the reply information.
			textReplyId = (TextView) containerView.findViewById(R.id.textReplyId);
			textReplyUserId = (TextView) containerView.findViewById(R.id.textReplyUserId);
			imgReplierPicture = (ImageView) containerView.findViewById(R.id.imageReplierPicture);
			textReplierName = (TextView) containerView.findViewById(R.id.textReplierName);
			imgReplierLevel = (ImageView) containerView.findViewById(R.id.imageReplierLevel);
			textReplyTime = (TextView) containerView.findViewById(R.id.textPostTime);
			textContent = (TextView) containerView.findViewById(R.id.textReplyContent);
			imgReplyAddressIcon = (ImageView) containerView.findViewById(R.id.imageReplyAddressIcon);
			textAddress = (TextView) containerView.findViewById(R.id.textReplyAddress);
	        mediaAttachment = (MTMediaView) containerView.findViewById(R.id.imageReply);
	        textRecordedTime = (TextView) containerView.findViewById(R.id.textRecordedTime);
	        textHelpful = (TextView) containerView.findViewById(R.id.textHelpful);
	        
	        // b. Since the information is for sub-reply list, so hide the GUI items which are not need to be shown.
	        imgReplyAddressIcon.setVisibility(View.GONE);
	        textAddress.setVisibility(View.GONE);
	        mediaAttachment.setVisibility(View.GONE);
	        textRecordedTime.setVisibility(View.GONE);
		}
	}
}
