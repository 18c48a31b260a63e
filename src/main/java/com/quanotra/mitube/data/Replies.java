/*
 * Holds one paged list of replies for a want or a share, plus one page of sub replies for a reply,
 * and turns each reply into a key/value map for a list adapter. The start methods build a request
 * URL from the matching QueryStatus and hand it to HttpAccess. The JSON that comes back goes to
 * getDataFromJson or getSubReplyFromJson, which add the parsed items, mark the query end when a
 * page comes back short, and record the last id to send as max_id for the next page. Want and
 * share queries share one list and one QueryStatus, and edits or removals rebuild adapterData
 * afterwards.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.util.Log;

import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.http.HttpAccess;
import com.quanotra.mitube.interfaces.http.HttpParam;
import com.quanotra.mitube.interfaces.json.MTJsonArray;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.QueryStatus;
import com.quanotra.mitube.objects.Reply;
import com.quanotra.mitube.objects.SubReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class Replies {
	/**
	 * Replies in server order, the list of maps built from them for display, and the current page
	 * of sub replies.
	 */
	public ArrayList<Reply>		_replyDataArray = new ArrayList<Reply>();
	public ArrayList<SubReply>	_subReplyList = new ArrayList<SubReply>();
	public ListMap 				adapterData = new ListMap();
	
	/**
	 * Ids of the want or share the list belongs to; getDataFromJson sets them from the response,
	 * and the start and remove/update methods compare against them.
	 */
	public String				_wantId = "";
	public String				_shareId = "";
	public String				_replyId = "";//for sub reply query use only

	/**
	 * Paging state for the reply list and, separately, for sub replies, so paging one does not
	 * disturb the other.
	 */
	QueryStatus					_queryStatus;
	QueryStatus                 _subReplyQueryStatus;
	
	private Context 			context = null;
	
	public Replies(Context context) {
		this.context = context;
		_queryStatus = new QueryStatus();
		_subReplyQueryStatus = new QueryStatus();
	}

	/**
	 * Only lowers the sub reply count of the reply at position and rebuilds the maps, so the shown
	 * _TAG_SUB_REPLY_COUNT drops by one; position must be a valid index or get throws
	 * IndexOutOfBoundsException.
	 */
	public void deleteOneSubReply(int position) {
		Reply reply = _replyDataArray.get(position);
		--reply._subReplyCount;
		updateAdapterData();
	}

	public int getCount() {
		return _replyDataArray == null ? 0 : _replyDataArray.size();
	}

	public String getWantId() {
		return _wantId;
	}

	public String getShareId() {
		return _shareId;
	}

	/**
	 * A different want id starts a fresh query, while the same id asks for the page after the last
	 * item id.
	 */
	public void getNextReplyDataForWant(String wantId) {
		if (!_wantId.equals(wantId)) {
			startReplyListTaskForWant(wantId, true);
		} else {
			startReplyListTaskForWant(wantId, false);
		}
	}
	
	public void getNextReplyDataForShare(String shareId) {
		if (!_shareId.equals(shareId)) {
			startReplyListTaskForShare(shareId, true);
		} else {
			startReplyListTaskForShare(shareId, false);
		}
	}

	public void getNextSubReplies(String replyId) {
		if (!_replyId.equals(replyId)) {
			startSubReplyListTask(replyId, true);
		} else {
			startSubReplyListTask(replyId, false);
		}
		
	}
	
	/**
	 * Stays true until a short page marks the query end.
	 */
	public boolean hasMoreData() {
		return (!_queryStatus.isQueryEnd());
	}
	
	public boolean isSubReplyQuerying() {
		return (!_subReplyQueryStatus.isQueryEnd());
	}
	
	/**
	 * Comparing with _wantId forces a fresh query for another want, so a max_id taken from a
	 * different list is never sent.
	 */
	public void startReplyListTaskForWant(String wantId, boolean isNewQuery) {
		if (!wantId.equals(_wantId)) {
			isNewQuery = true;
		}
		
		//1.create url
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		
		// Logged-in users get the replies endpoint; others get public_replies.
		if ( Public.getAccount(context).isLogin() ) {//if local user has logined
			param.url = "https://service.example/mitubews/v1/wants/{want_id}/replies";
		}
		else {
			param.url = "https://service.example/mitubews/v1/wants/{want_id}/public_replies";
		}
		// For want w1, a page size of 20 and a continued query after reply r9, the URL ends in
		// /wants/w1/replies?count=20&max_id=r9; on a new query the max_id part is left off.
		param.url = param.url.replace("{want_id}", wantId);
		
		// add query params: count ,max_id last replyId
		
		param.url = param.url + "?count=" + Integer.toString(_queryStatus.getPageSize());

		//only continue from the last item when this is not a new query
		if ( !isNewQuery && !_queryStatus.getLastItemId().isEmpty() ){
			Log.d("WantsMgr", " query next page from" + _queryStatus.getLastItemId());
			param.url = param.url + "&max_id=" + _queryStatus.getLastItemId();
		}
		
		param.cacheName = "";

		Log.d("Replies", "Query url is " + param.url);
		
		// a new query drops the old data
		if (isNewQuery) {
			// A new query starts from an empty list so its first page is not appended to replies
			// from the last request.
			_replyDataArray.clear();
		}

		// Records whether this request is new; getDataFromJson reads this back through
		// isNewQuery() to decide whether to clear.
		_queryStatus.setQueryState(isNewQuery);

		HttpParam[] params = new HttpParam[1];
		params[0] = new HttpParam();

		params[0].params.clear();
		params[0].params.add(param);
		
		HttpAccess ha = new HttpAccess();
		ha.setContext( context );
		// Tag 2000 marks reply-list requests; sub reply requests use 7000.
		ha.setTag(2000);
		
		ha.execute(params);
	}
	
	/**
	 * Same steps as the want version, built on the shares paths and compared against _shareId.
	 */
	public void startReplyListTaskForShare(String shareId, boolean isNewQuery) {
		if (!shareId.equals(_shareId)) {
			isNewQuery = true;
		}
		
		//1.create url
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		
		if ( Public.getAccount(context).isLogin() ) {//if local user has logined
			param.url = "https://service.example/mitubews/v1/shares/{share_id}/replies";
		}
		else {
			param.url = "https://service.example/mitubews/v1/shares/{share_id}/public_replies";
		}
		param.url = param.url.replace("{share_id}", shareId);
		
		// add query params: count ,max_id last replyId
		
		param.url = param.url + "?count=" + Integer.toString(_queryStatus.getPageSize());

		//only continue from the last item when this is not a new query
		if ( !isNewQuery && !_queryStatus.getLastItemId().isEmpty() ){
			Log.d("SharesMgr", " query next page from" + _queryStatus.getLastItemId());
			param.url = param.url + "&max_id=" + _queryStatus.getLastItemId();
		}
		
		param.cacheName = "";

		Log.d("Replies", "Query url is " + param.url);
		
		// a new query drops the old data
		if (isNewQuery) {
			_replyDataArray.clear();
		}

		_queryStatus.setQueryState(isNewQuery);

		HttpParam[] params = new HttpParam[1];
		params[0] = new HttpParam();

		params[0].params.clear();
		params[0].params.add(param);
		
		HttpAccess ha = new HttpAccess();
		ha.setContext( context );
		ha.setTag(2000);
		
		ha.execute(params);
	}
	
	public void startSubReplyListTask(String replyId, boolean isNewQuery) {
		// A null or empty id returns without a request and leaves all state unchanged.
		if (replyId == null || replyId.isEmpty()) return ;
		
		// Stored before the request so a later getNextSubReplies with the same id continues paging
		// instead of restarting.
		_replyId = replyId;		 
		//1.create url
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		param.url = "https://service.example/mitubews/v1/replies/{reply_id}";
		param.url = param.url.replace("{reply_id}", replyId);
		// add query params: count ,max_id last reply id
		param.url = param.url + "?count=" + Integer.toString(_subReplyQueryStatus.getPageSize());
		// The sub reply max_id comes from its own status, so reply paging and sub reply paging do
		// not mix.
		if ( (!isNewQuery) && !_subReplyQueryStatus.getLastItemId().isEmpty() ){
			param.url = param.url + "&max_id=" + _subReplyQueryStatus.getLastItemId();
		}
		
		param.cacheName = "";
		
		Log.d("SubReplies", "Query url is " + param.url);
		
		if (isNewQuery) {
			_subReplyList.clear();
		}
		
		_subReplyQueryStatus.setQueryState(isNewQuery);

		HttpParam[] params = new HttpParam[1];
		params[0] = new HttpParam();
		
		params[0].params.clear();
		params[0].params.add(param);
		
		HttpAccess ha = new HttpAccess();
		ha.setContext(context);
		ha.setTag(7000);
		
		ha.execute(params);
	}
	
	// parses a reply list response: optional "want_id"/"share_id",
	// a "replies" array and an "error" flag
	public boolean getDataFromJson(String strJson) {
		boolean ret = true;

		// Clearing when the pending query was started as new makes the first page replace the
		// list; later pages append.
		if (_queryStatus.isNewQuery()) {
			_replyDataArray.clear();
		}
		
		try {
			MTJsonObject json = new MTJsonObject(strJson);

			// if failed, we don't care json object
			boolean isError = json.getBoolean("error");
			// An error response returns false without parsing any replies.
			if (isError) {
				ret = false;
			} else {
				String wantId = json.getStringDefault("want_id");
				// A response for another want marks the query new, adopts its id and drops the old
				// replies before the new ones are added; the share id check below does the same
				// for shares.
				if ( (wantId != null) && (!_wantId.equals(wantId))) {
					_queryStatus.setQueryState(true);
					_wantId = wantId;
					_replyDataArray.clear();
				}
				
				String shareId = json.getStringDefault("share_id");
				if ( (shareId != null) && (!_shareId.equals(shareId))) {
					_queryStatus.setQueryState(true);
					_shareId = shareId;
					_replyDataArray.clear();
				}
				
				MTJsonArray replies = json.getJSONArray("replies");
				// A missing replies array counts as failure and leaves the paging state and
				// adapter maps as they were.
				if (replies == null) {
					ret = false;
				} else {
					for (int i = 0; i < replies.length(); ++i) {
						Reply reply = new Reply();
						MTJsonObject replyJson = replies.getJSONObject(i);
						reply.getDataFromJSONObject(replyJson);

						_replyDataArray.add(reply);
					}
					
					// With a page size of 20, a page of 12 replies sets the query end, while a
					// full page of 20 leaves more to fetch.
					if (replies.length() < _queryStatus.getPageSize()) {
						_queryStatus.setQueryEnd(true);
					}

					if (_queryStatus.isQueryEnd()){
						_queryStatus.setLastItemId("");//don't keep last data, or won't stop in query end
					}
					else{
						// Otherwise the _id of the last reply appended becomes max_id for the next
						// request.
						int lastIdx = _replyDataArray.size();
						if ( lastIdx > 0 ){
							_queryStatus.setLastItemId(_replyDataArray.get(lastIdx-1)._id);
						}
					}
					updateAdapterData();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure returns false; replies added before the exception stay in the list.
			ret = false;
		}
		return ret;
	}
	
	// parses a sub reply list response: a "sub_replies" array and an "error" flag
	public boolean getSubReplyFromJson(String strJson) {
		boolean ret = true;
		
		// Null or empty input returns false before the list is touched.
		if (strJson == null || strJson.isEmpty()) return false;
		// Unlike the reply list, sub replies are always cleared first, so the list holds only the
		// page just parsed.
		if (_subReplyList != null) {
			_subReplyList.clear();
		} else {
			_subReplyList = new ArrayList<SubReply>();
		}

		try {
			MTJsonObject json = new MTJsonObject(strJson);
			
			// if failed, we don't care json object
			boolean isError = json.getBoolean("error");
			if (isError) {
				ret =  false;
			} else {
				MTJsonArray subReplies = json.getJSONArray("sub_replies");
				if (subReplies == null) {
					ret = false;
				} else {
					for (int i = 0; i < subReplies.length(); ++i) {
						SubReply subReply = new SubReply();
						MTJsonObject subReplyJson = subReplies.getJSONObject(i);
						subReply.getDataFromJSONObject(subReplyJson);
						
						_subReplyList.add(subReply);
					}
					
					// A page shorter than the page size ends the sub reply query and clears its
					// max_id below.
					if (subReplies.length() < _subReplyQueryStatus.getPageSize()) {
						_subReplyQueryStatus.setQueryEnd(true);
					}
					
					if (_subReplyQueryStatus.isQueryEnd()){
						_subReplyQueryStatus.setLastItemId("");//don't keep last data, or won't stop in query end 
					}
					else{
						int lastIdx = _subReplyList.size();
						if ( lastIdx > 0 ){
							_subReplyQueryStatus.setLastItemId(_subReplyList.get(lastIdx - 1)._id);
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Maps one reply to its adapter keys; _actor, _statusToMe, _address and _attachment are read
	 * directly, so each must be non-null.
	 */
	public Map<String, Object> generateAdapterMapData(Reply data) {
		Map<String, Object> map = new HashMap<String, Object>();
		// for uuid
		map.put("_TAG_REPLY_ID", data._id);
		
		// for replier's picture
		if (data._actor._photo == null || data._actor._photo.equals("")) {
			// A null or empty photo is stored as "", so the view always gets a non-null string.
			map.put("_TAG_REPLIER_PICTURE", "");
		} else {
			map.put("_TAG_REPLIER_PICTURE", data._actor._photo);
		}
		
		// for replier's uuid
		map.put("_TAG_REPLIER_ID", data._actor._id);

		// for reply's reporting flag
		map.put("_TAG_REPLY_REPORTING", data._statusToMe._reporting);
		
		// for reply's helpful data
		map.put("_TAG_REPLY_HELPFUL", data._helpful);

		// for replier's name
		map.put("_TAG_REPLIER_NAME", data._actor._name);
		
		int level = 0;
		if ( data._actor._level != null ){
			try{
				// A level that does not parse as an integer leaves level at 0.
				level = Integer.valueOf(data._actor._level);
			}catch(Exception e) {}
		}
		
		int badgeId = 0;
		// For example, level "3" gives level_badge_3, while 0, 6 or a level that did not parse
		// falls to the default and gets level_badge_1.
		switch ( level ){
			case 1:
				badgeId = R.drawable.level_badge_1;
				break;
			case 2:
				badgeId = R.drawable.level_badge_2;
				break;
			case 3:
				badgeId = R.drawable.level_badge_3;
				break;
			case 4:
				badgeId = R.drawable.level_badge_4;
				break;
			case 5:
				badgeId = R.drawable.level_badge_5;
				break;
			default:
				// unknown level falls back to the first badge
				badgeId = R.drawable.level_badge_1;
				break;
		}
		
		map.put("_TAG_REPLIER_LEVEL", badgeId);

		// for reply's created time
		try {
			String replyCreateTime = data._createdTime;

			// Times containing T and ending in Z are parsed with the ISO pattern, and others with
			// the space-separated pattern; both become local time, then a relative text from
			// calcTimeTillNow.
			if (replyCreateTime.contains("T") && replyCreateTime.endsWith("Z")) {
				replyCreateTime = Times.utcTimeToLocal(replyCreateTime,
						"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
			} else {
				replyCreateTime = Times.utcTimeToLocal(replyCreateTime,
						"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			}

			replyCreateTime = Times.calcTimeTillNow(context, replyCreateTime);
			
			map.put("_TAG_REPLY_TIME", replyCreateTime);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a null time or a format that does not match, stores an empty
			// time instead of failing the whole map.
			map.put("_TAG_REPLY_TIME", "");
		}
		
		// for reply's edit count
		map.put("_TAG_REPLY_EDIT_COUNT", data._editCount);

		// for reply's content
		map.put("_TAG_REPLY_CONTENT", data._content);

		// for reply's address
		String strAddress = data._address._address;
		if (strAddress == null) {
			strAddress = "";
		}
		map.put("_TAG_REPLY_ADDRESS", strAddress);

		// for reply's media type
		map.put("_TAG_REPLY_MEDIA_TYPE", data._attachment._media);

		// for reply's thumbnail
		Attachment attachment = null;
		// A thumbnail is used only when its URL is non-empty; otherwise "" is stored.
		if ( (data._attachment != null) && (!data._attachment._thumbUrl.equals("")) ) {
			attachment = data._attachment;
		}

		if (attachment != null) {
			map.put("_TAG_REPLY_THUMBNAIL", attachment._thumbUrl);
		} else {
			map.put("_TAG_REPLY_THUMBNAIL", "");
		}

		// for reply's recorded time
		map.put("_TAG_REPLY_RECORDED_TIME", data._attachment._recordedTime);

		// for reply's location
		map.put("_TAG_REPLY_LOCATION_LAT", data._address._latitude);
		map.put("_TAG_REPLY_LOCATION_LON", data._address._longitude);

		// for reply's sub replies count
		map.put("_TAG_SUB_REPLY_COUNT", data._subReplyCount);
		
		return map;
	}
	
	/**
	 * Rebuilds every map, one per reply in list order, from the list held by the object
	 * Public.getReplies(context) returns.
	 */
	private void updateAdapterData() {
		adapterData.clear();
		
		// update _listData
		ArrayList<Reply> data = Public.getReplies(context)._replyDataArray;
		for (int i = 0; i < Public.getReplies(context)._replyDataArray.size(); ++i) {
			Map<String, Object> map = generateAdapterMapData(data.get(i));
			adapterData.add(map);
		}
	}

	/**
	 * Returns false unless a want is loaded and its id matches. Otherwise it removes the first
	 * reply with the given id from the list of Public.getReplies(context), skipping replies with
	 * null ids, and rebuilds that object's maps.
	 */
	public boolean removeAWantReply( String wantId, String replyId ) {
		boolean ret = false;
		
		if ( _wantId == null || _wantId.isEmpty() ) return ret;
		
		if ( !_wantId.equals(wantId) ) return ret;
		
		for (Iterator<Reply> it = Public.getReplies(context)._replyDataArray.iterator(); it.hasNext(); ) {
			Reply r = it.next();
			if (r._id == null) continue;
			
			if ( r._id.equals(replyId) ) {
				it.remove();
				ret = true;				
				Public.getReplies(context).updateAdapterData();
				break;
			}			
		}
		
		return ret;		
	}
	
	/**
	 * Share version of the removal, working on this object's own list; a null or empty id on
	 * either side returns false.
	 */
	public boolean removeAShareReply( String shareId, String replyId ) {
		boolean ret = false;
		
		if ( _shareId == null || _shareId.isEmpty() ) return ret;
		if ( shareId == null || shareId.isEmpty() ) return ret;
		
		if ( !_shareId.equals(shareId) ) return ret;
		
		if ( _replyDataArray == null ) return ret;
		
		Iterator<Reply> it = _replyDataArray.iterator();
		if ( it == null ) return ret;
		
		for ( ; it.hasNext(); ) {
			Reply r = it.next();
			if (r == null || r._id == null) continue;
			
			if ( r._id.equals(replyId) ) {
				it.remove();
				ret = true;				
				updateAdapterData();
				break;
			}			
		}
		
		return ret;		
	}

	/**
	 * Replaces the first reply whose id matches with data, keeping its position, and rebuilds the
	 * maps; it returns false when the want does not match or no id matches.
	 */
	public boolean updateAWantReply( String wantId, String replyId, Reply data ) {
		boolean ret = false;
		
		if ( _wantId == null || _wantId.isEmpty() ) return ret;
		
		if ( !_wantId.equals(wantId) ) return ret;
		
		for ( int i = 0; i < Public.getReplies(context)._replyDataArray.size(); ++i ) {
			Reply r = Public.getReplies(context)._replyDataArray.get( i );
			if ( r._id.equals(replyId) ) {
				Public.getReplies(context)._replyDataArray.set( i, data );
				ret = true;
				Public.getReplies(context).updateAdapterData();
				break;
			}
		}
		
		return ret;		
	}
	
	/**
	 * Share version of the replacement on this object's list, skipping null replies and replies
	 * with null ids.
	 */
	public boolean updateAShareReply( String shareId, String replyId, Reply data ) {
		boolean ret = false;
		
		if ( _shareId == null || _shareId.isEmpty() ) return ret;
		if ( shareId == null || shareId.isEmpty() ) return ret;
		
		if ( !_shareId.equals(shareId) ) return ret;
		
		if ( _replyDataArray == null ) return ret;
		
		for ( int i = 0; i < _replyDataArray.size(); ++i ) {
			Reply r = _replyDataArray.get( i );
			if ( r == null || r._id == null ) continue;
			
			if ( r._id.equals(replyId) ) {
				_replyDataArray.set( i, data );
				ret = true;
				updateAdapterData();
				break;
			}
		}
		
		return ret;		
	}
	
	/**
	 * A linear search of the list returned by Public.getReplies(context); it returns the first
	 * reply with a matching id, or null.
	 */
	public Reply getAReply( String replyId ) {	
		Reply ret = null;
		
		for ( int i = 0; i < Public.getReplies(context)._replyDataArray.size(); ++i ) {
			Reply r = Public.getReplies(context)._replyDataArray.get( i );
			if ( r._id.equals(replyId) ) {
				ret = r;
				break;
			}
		}
		
		return ret;	
	}
}
