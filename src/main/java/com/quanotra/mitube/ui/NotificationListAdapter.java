/*
 * Backs a notification list view whose rows are maps in a ListMap, keyed by the _TAG constants
 * below. The constructor loads a starting set of rows, and updateAdapterData replaces them with
 * the notification manager's current data and asks the list to redraw. getView binds one map to a
 * recycled row through a ViewHolder and attaches a click listener. Clicking a row routes to a
 * want, share or generic detail screen, depending on the row's post type.
 */
package com.quanotra.mitube.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanotra.mitube.NotificationDetailActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.ShareDetailActivity;
import com.quanotra.mitube.WantDetailActivity;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.ListMap;

import java.util.Map;

public class NotificationListAdapter extends BaseAdapter 
{
	private Context context;
	private int layoutID;
	private LayoutInflater mInflater;
	/**
	 * One map per row; getCount and getView read only this list.
	 */
	private ListMap listMap=new ListMap();

	public static final String _TAG_NOTIFY_ID="_TAG_NOTIFY_ID";
	public static final String _TAG_NOTIFY_TIME="_TAG_NOTIFY_TIME";
	public static final String _TAG_TITLE="_TAG_TITLE";
	
	public static final String _TAG_SOURCE_POST_ID="_TAG_SOURCE_POST_ID";
	public static final String _TAG_SOURCE_POST_CONTENT="_TAG_SOURCE_POST_CONTENT";
	/**
	 * Read only when a row is clicked, to pick the screen to open; no row field shows it.
	 */
	public static final String _TAG_SOURCE_POST_TYPE="_TAG_SOURCE_POST_TYPE";
	public static final String _TAG_SOURCE_POST_REPLY_ID="_TAG_SOURCE_POST_REPLY_ID";
	
	public NotificationListAdapter(Context mContext,ListMap mListMap,int mLayoutID) {
		this.context=mContext;
    	this.mInflater=LayoutInflater.from(this.context) ;
		listMap.addAll(mListMap);
    	this.layoutID=mLayoutID;
	}
	
	/**
	 * Clears before adding, so the rows match only the manager's current data and nothing is
	 * duplicated; notifyDataSetChanged makes the list call getCount and getView again.
	 */
	public void updateAdapterData() {
		listMap.clear();
		listMap.addAll(Public.getNotificationMgr(context).getAdapterData());
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int cnt=(listMap==null)?0:listMap.size();
		return cnt;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end, or null maps, get a loading view instead of a bound row.
		if(listMap!=null && position<listMap.size() && listMap.get(position)!=null){
			final Map<String,Object> map=listMap.get(position);
			ViewHolder holder =null;
	            // A new row is inflated once and its five TextViews are cached in a ViewHolder
	            // stored as the view's tag, so recycled rows skip findViewById.
	            if (convertView == null) {
	                holder=new ViewHolder(); 
	                convertView = mInflater.inflate(layoutID, null);
	                holder.textId=(TextView)convertView.findViewById(R.id.notificationId);
	                holder.textWantId=(TextView)convertView.findViewById(R.id.wantId);
	                holder.textTitle=(TextView)convertView.findViewById(R.id.textTitle);
	                holder.textWantContent=(TextView)convertView.findViewById(R.id.textWantContent);
	                holder.textNotifyTime=(TextView)convertView.findViewById(R.id.textNotifyTime);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder)convertView.getTag();
	            }
	        updateTextView(holder.textId, map,_TAG_NOTIFY_ID);
	        updateTextView(holder.textWantId, map,_TAG_SOURCE_POST_ID);
	        updateTextView(holder.textTitle, map,_TAG_TITLE);
	        updateTextView(holder.textWantContent, map,_TAG_SOURCE_POST_CONTENT);
	        updateTextView(holder.textNotifyTime, map,_TAG_NOTIFY_TIME);
	      //set item click event
	        convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickNotificationItem(map);
				}
			});        
		}
		else {
		 convertView = Public.getLoadingView(context);
		}
		return convertView;
	}

    /**
     * Integers are shown in decimal (42 becomes "42") and Strings as they are; a missing key or
     * any other type shows "". Writing "" matters, since a recycled row would otherwise keep the
     * previous row's text.
     */
    private void updateTextView(TextView textObject,Map<String,Object> map,String dataTag){
   	 String showStr="";
   	 Object objGet=map.get(dataTag);
   	 if(objGet!=null)
   	 {
   		 if(objGet instanceof Integer){
    		 showStr=Integer.toString((Integer)objGet);
    	 }
   		 else if(objGet instanceof String){
   			 showStr=(String)objGet;
    	 }
   	 }
   	 textObject.setText(showStr);
    }
    
    public static class ViewHolder{
    	public TextView textId;
        public TextView textWantId;
        public TextView textTitle;
        public TextView textWantContent;
        public TextView textNotifyTime;
    }
    
    /**
     * Returns null for a missing key or a non-String value, so an Integer post id gives null here.
     */
    private String getStringFromMap(Map<String,Object> map,String tag) {
    	Object objValue=map.get(tag);
    	String result=null;
    	if(objValue!=null && objValue instanceof String) {
    		result=(String)objValue;
    	}
    	return result;
    }
    
    private void clickNotificationItem(Map<String,Object> map) {
    	String idValue=getStringFromMap(map,_TAG_SOURCE_POST_ID);
    	String typeValue=getStringFromMap(map,_TAG_SOURCE_POST_TYPE);
    	// "WANT".equals also copes with a null type; any type other than WANT or SHARE, including
    	// a missing one, falls through to the content screen.
    	if("WANT".equals(typeValue)) {
    		startWantDetail(idValue);
    	}
    	else if("SHARE".equals(typeValue)) {
    		startShareDetail(idValue);
    	}
    	else {
        	String contentValue=getStringFromMap(map,_TAG_SOURCE_POST_CONTENT);
        	startNotificationDetail(contentValue);
    	}
    }
    
    private void startWantDetail(String idValue) {
        
        Intent mIntent = new Intent(context,WantDetailActivity.class);
		mIntent.putExtra("INTENT_TAG_WANT_ID",idValue);
		// SINGLE_TOP reuses the detail activity if it is already on top of the task instead of
		// stacking a second copy; startNotificationDetail does not set this flag.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(mIntent);
    }
	
    private void startShareDetail(String idValue) {
        Intent mIntent = new Intent(context,ShareDetailActivity.class);
		mIntent.putExtra("INTENT_TAG_SHARE_ID",idValue);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(mIntent);
    }
    
    private void startNotificationDetail(String contentValue) {
        Intent mIntent = new Intent(context,NotificationDetailActivity.class);
		mIntent.putExtra("INTENT_TAG_CONTENT",contentValue);
		context.startActivity(mIntent);
    }
}
