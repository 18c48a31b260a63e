/*
 * Keeps per-tab lists of want ids on top of AppDataBase and turns them into data for list views,
 * while the Want objects themselves are saved and loaded through Public.getDataMgr.
 * startWantListTask builds the server query for a tab from its QueryStatus, login state and
 * location, then starts an HttpAccess request tagged with the tab. getDataFromJson takes a list
 * response, saves each want, extends or replaces the tab's id list and moves the paging cursor.
 * getAdapterData then loads each id into a map of display values. Changes are announced through
 * broadcasts such as BC_REFRESH_WANT_ADAPTER.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.HttpAccess;
import com.quanotra.mitube.interfaces.http.HttpParam;
import com.quanotra.mitube.interfaces.json.MTJsonArray;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.FollowState;
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.QueryStatus;
import com.quanotra.mitube.objects.Want;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AppDataWants extends AppDataBase{
	
	/**
	 * Used for the data manager, location manager, broadcasts, toasts and string resources.
	 */
	private Context context = null;
	
	public AppDataWants(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Returns null when the tab has no list or itemPos is not below its size; otherwise loads the
	 * want for the id at that position.
	 */
	public Want data(int listType, int itemPos) {
		Want data = null;
		ArrayList<String> wantIds = getList(listType);
		if(null != wantIds && itemPos < wantIds.size()) {
			String wantId = wantIds.get(itemPos);
			data = this.data(wantId);
		}
		return data;
	}
	
	public Want data(String wantId) {
		return Public.getDataMgr(context).loadWant(wantId);
	}
	
	@Override
	public ArrayList<String> getList(int listType) {
		return super.getList(listType);
	}
	
	@Override
	public void initList(boolean bForceRefresh) {
		super.initList(bForceRefresh);
	}
	
	/**
	 * Returns 0 for a tab with no list.
	 */
	public int getWantsSize(int listType) {
		
		return getList(listType) == null ? 0 : getList(listType).size();
	}
	
	/**
	 * Reports more pages only when the query has not ended and the id count is a whole number of
	 * pages.
	 */
	public boolean hasMoreData(int listType) {
		
		boolean result = false;
		
		int numberOfAll = 0;
		
		List<String> temp = getList(listType);
		if(temp != null)
			numberOfAll = temp.size();
		
		QueryStatus status = getQueryStatus(listType);
		if( status != null ) {
			// With page size 20, 40 ids give true and 35 give false; an empty list (0 % 20 == 0)
			// also gives true while the query is open.
			result = !status.isQueryEnd() && 0 == numberOfAll % status.getPageSize();
		}
		
		
		return result;
	}

	/**
	 * Builds one map per id that still loads from the data manager; ids whose want is missing are
	 * skipped, so the result can be shorter than the id list.
	 */
	public ListMap getAdapterData(int listType) {
		ListMap adapter = new ListMap();
		ArrayList<String> temp;
		temp = getList(listType);
		
		adapter.clear();

		if(null != temp && 0 < temp.size()) {
			
			// user copy for entire array loop to avoid the list is updated during loop
			ArrayList<String> localarray = new ArrayList<String>(temp);
			
			for(String wantId : localarray) {
				
				Want aData = Public.getDataMgr(context).loadWant(wantId);
				
				if(null != aData) {
					Map<String, Object> map = new HashMap<String, Object>();
					//add items to the map
					map.put("_TAG_STATUS_FOLLOWING", aData._statusToMe._following);
					map.put("_TAG_STATUS_REPLY_LATER", aData._statusToMe._replyLater);
					map.put("_TAG_STATUS_REPORTING", aData._statusToMe._reporting);
					
					map.put("_TAG_WANT_ID", aData._id);
					String _userName = "";
					if(aData._actor != null)
						_userName =  aData._actor._name;	
					map.put("_TAG_USERNAME", _userName);
					
					String oldTimeStr = aData._createdTime;
					// Times in the ISO form with 'T' and a trailing 'Z' and times in the plain
					// form are both converted to a local "yyyy-MM-dd HH:mm:ss" string, which
					// calcTimeTillNow turns into the relative post time.
					if(oldTimeStr.contains("T") && oldTimeStr.endsWith("Z")) {
						oldTimeStr = Times.utcTimeToLocal(oldTimeStr, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
					} else {
						oldTimeStr = Times.utcTimeToLocal(oldTimeStr, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
					}
					
					String timeStr = Times.calcTimeTillNow(context, oldTimeStr);
					
					map.put("_TAG_POST_TIME", timeStr);
					
					String _createdTime = "";
					// An event time is shown only for types containing "general" that have an
					// occurred time; it uses a 12-hour or 24-hour pattern following the device
					// setting and is wrapped by string_event_time, otherwise the key holds an
					// empty string.
					if(aData._type != null && aData._type.contains("general")) {
						if(aData._occurredTime != null && !aData._occurredTime.isEmpty()) {
							String outputTimeFormat = "yyyy-MM-dd h:mm a";
							if(DateFormat.is24HourFormat(context) ) {
								outputTimeFormat = "yyyy-MM-dd HH:mm";
							}
							String strTime = "";
							if(aData._occurredTime.contains("T"))
								strTime = Times.utcTimeToLocal(aData._occurredTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", outputTimeFormat);
							else
								strTime = Times.utcTimeToLocal(aData._occurredTime, "yyyy-MM-dd HH:mm:ss", outputTimeFormat);
							_createdTime = context.getString(R.string.string_event_time, strTime);
						}
					}
					map.put("_TAG_OCCURRED_TIME", _createdTime);
					
					map.put("_TAG_WANT_CONTENT", aData._content);
					
					
					String _address = "";
					if(aData._address != null && null != aData._address._address)
						_address = aData._address._address;
					
					map.put("_TAG_ADDRESS", _address);
					
					// check if main picture is available
					
					Attachment mainPicture = null;		
					// The picture comes first from the want's own attachment thumbnail, then from
					// the address map image (used as both picture and link), and otherwise both
					// keys are empty strings.
					if(!aData._attachment._thumbUrl.equals(""))
						mainPicture = aData._attachment;
					else mainPicture = null;
					
	
					if(null != mainPicture) {
						map.put("_TAG_WANT_PICTURE", mainPicture._thumbUrl);
						map.put("_TAG_WANT_PICTURE_LINK", mainPicture._wholeUrl);
					}
					// check if there is a map picture
					else if(null != aData._address && null != aData._address._map && !aData._address._map.equals("") ) {
						map.put("_TAG_WANT_PICTURE", aData._address._map);
						map.put("_TAG_WANT_PICTURE_LINK", aData._address._map);
						
					} else {
						map.put("_TAG_WANT_PICTURE", "");
						map.put("_TAG_WANT_PICTURE_LINK", "");
					}
					
					String _avaterPath = "";
					if(aData._actor != null && null != aData._actor._photo)
						_avaterPath = aData._actor._photo;
					map.put("_TAG_ACTOR_PICTURE", _avaterPath);
					
					int badageid = 0;
	
					// A missing or non-numeric actor level becomes 0.
					int _intLevel = 0;
					try {
						if(null != aData._actor && null != aData._actor._level)
							_intLevel = Integer.valueOf(aData._actor._level);
						else
							_intLevel = 0;
						
					} catch (Exception e) {
						_intLevel = 0;
					}

					
					// Levels 1 to 5 pick the matching badge; any other value, including 0, falls
					// back to the level 1 badge.
					switch(_intLevel) {
					case 1:
						badageid = R.drawable.level_badge_1;
						break;
					case 2:
						badageid = R.drawable.level_badge_2;
						break;
					case 3:
						badageid = R.drawable.level_badge_3;
						break;
					case 4:
						badageid = R.drawable.level_badge_4;
						break;
					case 5:
						badageid = R.drawable.level_badge_5;
						break;
					default:
						badageid = R.drawable.level_badge_1;
						break;
						
					}
					
					map.put("_TAG_ACTOR_LEVEL", badageid);
					
					
					map.put("_TAG_FOLLOW_COUNT", aData._followCount);
					map.put("_TAG_REPLY_COUNT", aData._replyCount);
					map.put("_TAG_EDIT_COUNT", aData._editCount);
					
					// create arraylist for not null pictures
					
					ArrayList<String> arrayNotNull = new ArrayList<String>();
					ArrayList<String> arrayNotNullType = new ArrayList<String>();
					ArrayList<String> arrayNotNullLink = new ArrayList<String>();
					ArrayList<String> arrayNotNullReplyIds = new ArrayList<String>();
					
					arrayNotNull.clear();
					arrayNotNullType.clear();
					arrayNotNullLink.clear();
					arrayNotNullReplyIds.clear();
					
					// Collects reply attachments with a non-empty thumbnail into four parallel
					// lists that always grow together, so index k refers to the same reply in
					// each; a null thumbnail counts as empty and is skipped.
					for( int i=0;i< aData._replyArrayList.size() ; i++) {
	
						String strFile;
						String strMediaT;
						String link;
						String replyId;
						if( i >= aData._replyArrayList.size()) {
							strFile = "";
							strMediaT = "photo";
							link ="";
							replyId = "";
						}
						else {
							strFile = aData._replyArrayList.get(i)._attachment._thumbUrl;
							strMediaT = aData._replyArrayList.get(i)._attachment._media;
							link = aData._replyArrayList.get(i)._attachment._wholeUrl;
							if( null == strFile ) {
								strFile = "";
								strMediaT = "photo";
								link ="";
							}
							replyId = aData._replyArrayList.get(i)._attachment._id;
						}
						
						if(!strFile.equals("")) {
							arrayNotNull.add(strFile);
							arrayNotNullType.add(strMediaT);
							arrayNotNullLink.add(link);
							arrayNotNullReplyIds.add(replyId);
						}
	
					} // for loop
					// at most three reply attachments are shown on the view
					int index = 0;
					// The first three collected attachments go to numbered keys 1 to 3; index
					// counts how many slots were filled.
					for(int k=0;k<3 && k < arrayNotNull.size() && k < arrayNotNullType.size(); k++){
	
						map.put("_TAG_REPLY_ATTACHMENT_ID_" + Integer.toString(k+1), arrayNotNullReplyIds.get(k));
						map.put("_TAG_REPLY_IMAGE_" + Integer.toString(k+1), arrayNotNull.get(k));
						map.put("_TAG_REPLY_IMAGE_" + Integer.toString(k+1) + "_MEDIA", arrayNotNullType.get(k));
						map.put("_TAG_REPLY_MEDIA_LINK_" + Integer.toString(k+1), arrayNotNullLink.get(k));
	
						index++;
					}
					// Remaining slots get empty values and media "photo" so every map carries all
					// three slots; with two reply images, slots 1 and 2 are filled and slot 3 is
					// blank.
					for(int k=index; k<3; k++) {
						map.put("_TAG_REPLY_ATTACHMENT_ID_" + Integer.toString(k+1), "");
						map.put("_TAG_REPLY_IMAGE_" + Integer.toString(k+1), "");
						map.put("_TAG_REPLY_IMAGE_" + Integer.toString(k+1) + "_MEDIA", "photo");
						map.put("_TAG_REPLY_MEDIA_LINK_" + Integer.toString(k+1), "");
	
					}
					
					adapter.add(map);
				} // end of if(null != aData) {
				
				
				
			} // end of for(String wantId : localarray)
			
		} // end of if(null != temp && 0 < temp.size()) 
		
		
		return adapter;
	}
	
	/**
	 * Deletes by position; returns false when the list is missing, the position is out of range or
	 * the id is null or empty.
	 */
	public boolean deleteWant(int listType, int itemPos) {
		
		boolean result = false;
		
		ArrayList<String> wantIds = getList(listType);
		
		if(null != wantIds && 0 < wantIds.size() && itemPos < wantIds.size()){
			
			String wantId = wantIds.get(itemPos);
			
			if(null != wantId && !wantId.isEmpty()) {
				
				result = deleteWant(wantId);
			}

		}

		return result;
	}

	/**
	 * The adapter refresh is broadcast only when the data manager reports the delete succeeded.
	 */
	public boolean deleteWant(String wantId) {

		boolean result = false;
				
		if(!Public.getDataMgr(context).deleteWant(wantId)) {
			result = false;
		} else {
			broadcastRefreshAdapter(context);
			result = true;
		}

		return result;
	}


	/**
	 * True under the same condition that makes getAdapterData fall back to the map image: no own
	 * thumbnail but a non-empty address map.
	 */
	public boolean isCapturedMapPicture(String wantId) {
		boolean result = false;
		
		Want data = data(wantId);
		
		if(null != data
			&& data._attachment._thumbUrl.equals("")
			&& null != data._address
			&& null != data._address._map
			&& !data._address._map.equals("") ) {
			
				result = true;
		} else 
			result = false;
		
		return result;
	}
	
	/**
	 * Marks the tab's query state, then starts the request without a given position so the last
	 * saved location is used.
	 */
	public void refreshWantData(int listType, boolean bForceRefresh) {
		
		QueryStatus status = getQueryStatus(listType);
		status.setQueryState(bForceRefresh);
		
		startWantListTask(listType, bForceRefresh, null);
	}
	
	/**
	 * Same as the other overload but queries around the given position.
	 */
	public void refreshWantData(int listType, boolean bForceRefresh, LatLng pos) {
		
		QueryStatus status = getQueryStatus(listType);
		status.setQueryState(bForceRefresh);
		
		startWantListTask(listType, bForceRefresh, pos);
	}
	
	/**
	 * A non-forced request keeps the current list and, when a cursor is set, asks for the page
	 * after the last item.
	 */
	public void getNextWantData(int listType) {
		
		startWantListTask(listType, false, null);
	}
	
	/**
	 * Fetches one want by id with tag 1100; the listener parses the response, saves the want and
	 * broadcasts success, or broadcasts failure when the JSON is null, cannot be parsed or the
	 * save fails.
	 */
	public void startOneWantTask(String wantId) {
		
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		String url = "https://wants.example/mitubews/v1/wants/{want_id}";
		url = url.replace("{want_id}", wantId);
		param.url = url;
		param.cacheName = "";
		
		HttpParam[] params = { new HttpParam() };
		params[0].params.clear();
		params[0].params.add(param);

		
		HttpAccess ha = new HttpAccess();
		ha.setContext(context);
		ha.setTag(1100);
		ha.setOnParseJsonListener(new HttpAccess.OnParseJsonListener() {
			
			@Override
			public void onParse(String json) {
				Want wantData = null;
				
				if(null != json) {
					wantData = parseJsonForOneWant(json);
				} 
				
				if(null != wantData) {
					if(Public.getDataMgr(context).saveWant(wantData) ) {
						Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_WANT_SUCCESSFUL");
						
					} else {
						Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_WANT_FAILED");
					}
					
					
				} else {
					Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_WANT_FAILED");
				}
				
				
			}
		});
		ha.execute(params);
		
	}
	
	/**
	 * Start to get the data of the list by listType from the online server.
	 * 
	 * This is a utilities helper only and need to 
	 * consider the list type for different logic of
	 * getting right data.
	 * @param 	listType the value will be used to decide the list 
	 * 			stands for the selected tab from user.
	 * @param	pos the location used for the query; when null the
	 * 			last saved location is used.
	 */
	public void startWantListTask(int listType, boolean bForceRefresh, LatLng pos) {
		
		// Zero latitude or longitude is treated as "no position" below.
		QueryStatus status = getQueryStatus(listType);
		double[] myLatLong = new double[2];
		myLatLong[0] = 0;
		myLatLong[1] = 0;

		if( null != pos ) {
			
			myLatLong[0] = pos.latitude;
			myLatLong[1] = pos.longitude;
			
		} else {
			if (Public.getMyLocMgr(context) != null) {
				Public.getMyLocMgr(context).getSetLastSaveLatLong(myLatLong,false);
			}
		}
		
		// The nearby tab (30) needs a position, so without one a toast is shown and nothing is
		// cleared or requested.
		if(listType == 30 && (myLatLong[0] == 0 || myLatLong[1] == 0) ) {
			Public.ToastLong(context, context.getString(R.string.failed_get_data_for_no_position));
			return;
		}
		
		// A forced refresh empties the tab's list before the request, and the updated status is
		// stored so a later response is treated as a new query.
		if(bForceRefresh)
			clearList(listType);
		status.setQueryState(bForceRefresh);
		updateQueryStatus(listType, status);
		
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		String url = null;
		boolean isLocSvrEnabled = false;	
		
		// Logged-in users query the wants endpoint, others the public_wants endpoint; {filter} is
		// filled in by tab below.
		if(Public.getAccount(context).isLogin())
			url = "https://wants.example/mitubews/v1/wants?filter={filter}";
		else
			url = "https://wants.example/mitubews/v1/public_wants?filter={filter}";
		
		// The location service setting must equal 1 for coordinates to be sent.
		if( 1 == Public.getDataMgr(context).loadGPSServiceSetting(0))
			isLocSvrEnabled = true;
		
		String strReplaceGPS = "";
		// Coordinates are added only when both are non-zero and the setting is on.
		if(myLatLong[0] != 0 && myLatLong[1] != 0 && isLocSvrEnabled) {
			
			strReplaceGPS = "&longitude={longitude}&latitude={latitude}";
			
            // Degrees are sent as integer micro-degrees via floor; latitude 25.0339639 becomes
            // 25033963 and -121.5 becomes -121500000.
            String latitude = Integer.toString((int) Math.floor(myLatLong[0]*1e6));
            String longitude = Integer.toString((int) Math.floor(myLatLong[1]*1e6));
            strReplaceGPS = strReplaceGPS.replace("{longitude}", longitude).replace("{latitude}", latitude);
		}
		
		String strReplaceCount = "&count={count}";
		
		// Tabs 10 and 30 ask for one page without a count and are marked ended at once; 20, 40, 50
		// and 90 send the page size as count; 21 sends both location and count. Any other tab
		// returns without a request, after a forced refresh has already cleared its list.
		switch(listType) {
			case 10:
				url = url.replace("{filter}", "hot");
				url = url + strReplaceGPS;
				// for hot want, we only need one page
				status.setQueryState(true);
				status.setQueryEnd(true);
				updateQueryStatus(listType, status);
				break;
			case 20:
				url = url.replace("{filter}", "all");
				strReplaceCount = strReplaceCount.replace("{count}", Integer.toString(status.getPageSize()));
				url = url + strReplaceCount;
				break;
			case 21:
				url = url.replace("{filter}", "region");
				url = url + strReplaceGPS;
				strReplaceCount = strReplaceCount.replace("{count}", Integer.toString(status.getPageSize()));
				url = url + strReplaceCount;
				break;
			case 30:
				url = url.replace("{filter}", "nearby");
				url = url + strReplaceGPS;
				// for nearby want, we only need one page
				status.setQueryState(true);
				status.setQueryEnd(true);
				updateQueryStatus(listType, status);
				break;
			case 40:
				url = url.replace("{filter}", "following");
				strReplaceCount = strReplaceCount.replace("{count}", Integer.toString(status.getPageSize()));
				url = url + strReplaceCount;
				break;
			case 50:
				url = url.replace("{filter}", "reply_later");
				strReplaceCount = strReplaceCount.replace("{count}", Integer.toString(status.getPageSize()));
				url = url + strReplaceCount;
				break;
			case 90:
				url = url.replace("{filter}", "mine");
				strReplaceCount = strReplaceCount.replace("{count}", Integer.toString(status.getPageSize()));
				url = url + strReplaceCount;
				break;
			default:
				return;
		}
		
		// On a non-forced request with a stored cursor, max_id asks the server for items after the
		// last id already held.
		if(!bForceRefresh && !status.getLastItemId().isEmpty()) {
			
			Log.d("WantsMgr"," query next page from"+status.getLastItemId());
			
			url += "&max_id={item_id}".replace("{item_id}", status.getLastItemId());
		}
		
		Log.d("WantsMgr", "Query url is "+url);
		
		param.url = url;
		param.cacheName = "";
		
		HttpParam[] params = { new HttpParam() };
		params[0].params.clear();
		params[0].params.add(param);

		HttpAccess ha = new HttpAccess();
		ha.setContext(context);
		// The tag identifies the tab to the response handling, e.g. tab 20 uses 1020, apart from
		// the 1100 used for a single want.
		ha.setTag(listType + 1000);
		ha.execute(params);
		
	}
	
	/**
	 * Flips the local follow flag, adjusts the follow count by one in the same direction, saves
	 * and broadcasts; returns FOLLOWED when the want is missing or has an empty id.
	 */
	public FollowState updateStatusFollow(String wantId) {
		
		FollowState state = FollowState.FOLLOWED;
		Want wantData = data(wantId);
		
		if(wantData != null && !wantData._id.equals("") ) {
			
			// reverse the state
			wantData._statusToMe._following = !wantData._statusToMe._following;

			// and update follow count
			wantData._followCount = wantData._statusToMe._following ? wantData._followCount +1 : wantData._followCount -1;

			Public.getDataMgr(context).saveWant(wantData);

			broadcastRefreshAdapter(context);
			
			if(wantData._statusToMe._following)
				state = FollowState.FOLLOWED;
			else 
				state = FollowState.NOT_FOLLOW;
		}
		
		return state;

	}
	
	/**
	 * Reads only the first element of the "wants" array; returns null when the error flag is set,
	 * the array or its first object is missing, or a JSONException occurs.
	 */
	public synchronized Want parseJsonForOneWant(String json) {
		
		Want aWant = null;
		try {
			MTJsonObject jsonObject = new MTJsonObject(json);
			
			boolean error_status = jsonObject.getBoolean("error");
			if( error_status ) {				
				return null;
			}			
			
			MTJsonArray mtJSONArray = jsonObject.getJSONArray("wants");
			if (mtJSONArray == null) {
				return null;
			}
			
			MTJsonObject subObject;
			subObject = mtJSONArray.getJSONObject(0);
			
			if(subObject == null) {
				return null;
			}
			else {
				aWant = new Want();
				aWant.getDataFromJSONObject(subObject);
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return aWant;
	}
	
	/**
	 * Merges one page of a list response into the tab: a continuing query appends to the existing
	 * ids, a new query starts from an empty list. Ids are appended without checking for
	 * duplicates.
	 */
	public synchronized boolean getDataFromJson(int listType, String strUrlJason) {

		boolean result = false;

		try {
			
			ArrayList<String> array = new ArrayList<String>();
			array.clear();
			QueryStatus status = getQueryStatus(listType);
			// isNewQuery reflects the state set by startWantListTask or refreshWantData before the
			// request.
			if(!status.isNewQuery())
			{
				array.addAll(getList(listType));
			}
			
			MTJsonObject jsonObject = new MTJsonObject(strUrlJason);

			boolean error_status = jsonObject.getBoolean("error");
			if( error_status ) {
				
				return false;
			} else {
				
				MTJsonArray mtJSONArray = jsonObject.getJSONArray("wants");
				if (mtJSONArray == null) {
					Log.e("getDataFromJson", "Failed to get JSON array");
					return false;
				}

				for (int i = 0; i < mtJSONArray.length(); i++) {

					Want mAWant = new Want();

					MTJsonObject subObject;
					subObject = mtJSONArray.getJSONObject(i);
					
					if(subObject != null) {
						mAWant.getDataFromJSONObject(subObject);

						// Each want is saved before its id is listed, so every listed id can be
						// loaded by data().
						Public.getDataMgr(context).saveWant(mAWant);
						
						array.add(mAWant._id);
						
					} else 
						continue;


				} 

				// fewer items than a page means there are no more pages
				if(mtJSONArray.length() < status.getPageSize())
					status.setQueryEnd(true);
				
				// An ended query clears the cursor; otherwise the last id becomes max_id for the
				// next page. With page size 20, a 20-item response sets the cursor and a 12-item
				// one ends the query.
				if(status.isQueryEnd())
				{
					status.setLastItemId("");
				}
				else
				{
					int lastIndex = array.size();
					if(lastIndex >0)
					{
						status.setLastItemId(array.get(lastIndex-1));
					}
					
				}
				
				// Status is stored first, then the list, and the list read back through getList is
				// saved by the data manager.
				updateQueryStatus(listType, status);
				updateList(listType, array);
				Public.getDataMgr(context).saveWantsList(listType,getList(listType));
				
				
				result = true;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;

		}
		
		return result;
	}
	/**
	 * 1. get the current want list in ram,
	 * 2. if the list is empty, request a refresh of the online data.
	 * 3. broadcast "BC_REFRESH_WANT_ADAPTER" for list 
	 *    to update what ever it is empty or updated by DB.
	 * @param 	listType
	 * 			listType the value will be used to decide the list 
	 * 			stands for the selected tab from user.
	 * 			usually, the tab will be used. 
	 */
	public void loadWantList(int listType, boolean shouldCheckPosition, boolean bForceRefresh ) {

		
		// A missing status is replaced by a new one so the query state can be recorded.
		QueryStatus status = getQueryStatus(listType);
		if(status == null)
			status = new QueryStatus();
		
		status.setQueryState(true);
		updateQueryStatus(listType, status);
		
		
		// and check if there is data in the list
		ArrayList<String> temp = getList(listType);
		
		// Evaluated as (list has ids) || !bForceRefresh, so a non-forced load takes this branch
		// even with an empty list.
		if(null != temp && 0 < temp.size() || !bForceRefresh ) {
			// With position checking, the tab is redrawn from what it holds and a fresh online
			// request is asked for by broadcast.
			if(shouldCheckPosition) {

				// refresh the list and request the online data
				broadcastRefreshAdapter(context, listType);
				Public.broadcastOnlyAction(context, "BC_REQUEST_REFRESH_WANT_DATA");
			}
			else {
				// Without position checking and without network nothing is broadcast; with network
				// the query is marked ended so no further pages are requested, and the tab is
				// redrawn.
				if(!Utils.isNetworkConnected(context)) {
					Log.d("WantsMgr", "Network is not available");
				}
				else {
					
					status.setQueryEnd(true);
					updateQueryStatus(listType, status);
					
					broadcastRefreshAdapter(context, listType);
				}
			}
		}
		else {

			// if the list have no data
			// and we have network now , request refresh it
			if(Utils.isNetworkConnected(context)) {

				broadcastRefreshAdapter(context, listType);
				Public.broadcastOnlyAction(context, "BC_REQUEST_REFRESH_WANT_DATA");
			}
			else{
				Log.d("WantsMgr", "Network is not available");
			}
		}
		
	}

	/**
	 * Broadcast without extras, used after a delete or a follow change.
	 */
	public void broadcastRefreshAdapter(Context context) {
		Public.broadcastOnlyAction(context, "BC_REFRESH_WANT_ADAPTER");
	}
	
	/**
	 * Carries the tab number as WANT_TYPE so the receiver can tell which list changed.
	 */
	public void broadcastRefreshAdapter(Context context, int listType) {
		Bundle param = new Bundle();
		param.putInt("WANT_TYPE", listType);
		Public.broadcastWithExtra(context, "BC_REFRESH_WANT_ADAPTER", param);
	}
	
}
