/*
 * Keeps a list of share ids for each share type, using list and query-status storage inherited
 * from the base class, and fetches shares page by page over HTTP. loadSharesList, refreshShareData
 * and getNextSharePage all lead to startShareListTask. That method builds a URL from login state,
 * location and share type, records the QueryStatus, and runs an HttpAccess request. Its callback
 * parseJson saves each share through the data manager, adds the ids to the list, updates the last
 * item id and the query-end flag, and persists the list. A refresh broadcast follows.
 * getAdapterData turns the stored ids back into row maps. startOneShareTask refreshes a single
 * share and reports the result by broadcast.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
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
import com.quanotra.mitube.objects.ListMap;
import com.quanotra.mitube.objects.QueryStatus;
import com.quanotra.mitube.objects.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AppDataShares extends AppDataBase {
	/**
	 * Set once in the constructor to the same context given to the base class. Used for every
	 * Public lookup, for resource strings and for broadcasts.
	 */
	private Context context; //caller context to provide appropriate context like application context
	
	public AppDataShares(Context application_context){
		super(application_context);
		context = application_context;
	}

	//Get the Share at particular index
	public Share data(int share_type, int share_index){
		// Stays null when the type has no list or the index is at or past its end. For example,
		// with 3 ids, index 3 gives null.
		Share share = null;

        ArrayList<String> share_ids = getList(share_type);
        if (share_ids != null) {
            if ((share_index < share_ids.size())) {
                String share_id = share_ids.get(share_index);
                share = data(share_id);
            }
        }
		return share;
	}

    public Share data(String share_id){
        return Public.getDataMgr(context).loadShare(share_id);
    }

	@Override
	public ArrayList<String> getList(int list_type) {
		return super.getList(list_type);
	}

	@Override
	public void initList(boolean clearsavedlist) {
		super.initList(clearsavedlist);
	}

	public int getSharesSize(int list_type) {
        // A missing list counts as 0 rather than throwing.
        return getList(list_type) == null ? 0: getList(list_type).size();
	}

	public boolean deleteShare(int share_type, int index) {
        // Returns false when the list is missing or empty, the index is out of range, or the
        // stored id is null or empty. Otherwise the result comes from the id-based overload.
        boolean isDeleted = false;
        ArrayList<String> share_ids = getList(share_type);
        if ((share_ids != null) && (share_ids.size() > 0)) {
           if (index < share_ids.size()) {
               String shareid = share_ids.get(index);
               if ((shareid != null)  && !shareid.isEmpty()) {
                   isDeleted = deleteShare(shareid);
		       }
           }
        }
        return isDeleted;
	}

	public boolean deleteShare(String shareid) {
        boolean isDeleted = true;
        // Broadcasts only when the data manager reports the deletion. The broadcast carries no
        // SHARE_TYPE extra.
        if (Public.getDataMgr(context).deleteShare(shareid) == false) {
            isDeleted = false;
        } else {
            broadcastRefreshAdapter(context);
        }
		return isDeleted;
	}

    /**
     * Builds one row per id whose Share loads. Ids that fail to load are skipped, so a row
     * position can differ from the list index used by data(int, int).
     */
    public ListMap getAdapterData(int share_type) {
        // creates a adapter to display Share = author + content
        ListMap map = new ListMap();
        ArrayList<String> share_ids = getList(share_type);

        map.clear();
        if (share_ids != null && share_ids.size() > 0) {
            for (String shareid : share_ids) {
                Share share = Public.getDataMgr(context).loadShare(shareid);
                if (share != null) {
                    Map<String, Object> item = new HashMap<String, Object>();

                    item.put("_TAG_STATUS_REPORTING", share._statusToMe._reporting);
                    item.put("_TAG_SHARE_ID", share._id);
                    item.put("_TAG_ACTOR_NAME", share._actor._name);
                    item.put("_TAG_ACTOR_PICTURE", share._actor._photo);
                    // Stays 0 when the actor or its level is missing, and also when parsing fails,
                    // because the exception is swallowed.
                    int actorlevel = 0;
                    try {
                        if (share._actor != null && share._actor._level != null) {
                            // The level is text, so a non-numeric value such as "gold" throws here
                            // and leaves the level at 0.
                            actorlevel = Integer.valueOf(share._actor._level);
                        } else {
                            actorlevel = 0;
                        }
                    } catch (Exception e) {

                    }

                    int levelId;
                    // Levels 2 to 5 pick their own badge. 0, 1 and any other value fall back to
                    // badge 1, so "7" gives level_badge_1 and "3" gives level_badge_3.
                    switch (actorlevel) {
                        case 0:
                            levelId = R.drawable.level_badge_1;
                            break;
                        case 1:
                            levelId = R.drawable.level_badge_1;
                            break;
                        case 2:
                            levelId = R.drawable.level_badge_2;
                            break;
                        case 3:
                            levelId = R.drawable.level_badge_3;
                            break;
                        case 4:
                            levelId = R.drawable.level_badge_4;
                            break;
                        case 5:
                            levelId = R.drawable.level_badge_5;
                            break;
                        default:
                            levelId = R.drawable.level_badge_1;
                            break;
                    }
                    item.put("_TAG_ACTOR_LEVEL", levelId);

                    //condition1 = UTC time such as yyyy-MM-dd'T'HH:mm:ss'Z'
                    //condition2 = yyyy-MM-dd HH:mm:ss
                    String tmptimestr = share._createdTime;
                    // A value containing 'T' and ending in 'Z' is read with the ISO pattern, and
                    // anything else with the space-separated pattern. Both are converted to a
                    // local time in the space-separated form that calcTimeTillNow expects.
                    if (tmptimestr.contains("T") && tmptimestr.endsWith("Z")) {
                        // condition1
                        tmptimestr = Times.utcTimeToLocal(tmptimestr, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
                    } else {
                        // condistion2
                        tmptimestr = Times.utcTimeToLocal(tmptimestr, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                    }
                    String timestr = Times.calcTimeTillNow(context, tmptimestr);
                    item.put("_TAG_POST_TIME", timestr);

                    // Inserts the attachment's total view count into the localized summary string.
                    String strPlayCounter = context.getString(R.string.string_summary_views, share._attachment._totalViews);
                    item.put("_TAG_PLAY_COUNT", strPlayCounter);

                    item.put("_TAG_SHARE_CONTENT", share._content);
                    item.put("_TAG_SHARE_REPLY_COUNT", share._replyCount);
                    item.put("_TAG_ADDRESS",share._address._address);

                    item.put("_TAG_SHARE_MEDIA_TYPE", share._attachment._media);
                    item.put("_TAG_SHARE_MEDIA_THUMBNAIL", share._attachment._thumbUrl);
                    item.put("_TAG_SHARE_MEDIA_URL", share._attachment._wholeUrl);
                    item.put("_TAG_SHARE_MEDIA_ID", share._attachment._id);

                    item.put("_TAG_SHARE_EDIT_COUNT", share._editCount);

                    map.add(item);
                }
            }
        }
        return map;
    }

    public void loadSharesList(int share_type, boolean force_reload, boolean no_data_reload) {
        // A null location makes startShareListTask use the current or last saved position.
        loadSharesList(share_type, force_reload, no_data_reload, null);
    }

    public void loadSharesList(int share_type, boolean force_reload, boolean no_data_reload, LatLng specified_location) {
        // The status is marked as a new query and stored before any branch. This happens even on
        // paths that send no request.
        QueryStatus queryStatus = getQueryStatus(share_type);
        if (queryStatus == null) {
            queryStatus = new QueryStatus();
        }
        queryStatus.setQueryState(true);
        updateQueryStatus(share_type, queryStatus);

        if (force_reload) {
            startShareListTask(share_type, true, specified_location);
        } else { // not force reloaded
            //check list is empty or not
            ArrayList<String> share_ids = getList(share_type);
            // An empty or missing list is fetched only when no_data_reload is set. When offline,
            // the code only logs, and the query state stays as a new query with no request sent.
            if ((share_ids == null || (share_ids != null && share_ids.size() <= 0)) && no_data_reload) {
                //if list is null, and no_data_reload = true, then reload data.
                if (Utils.isNetworkConnected(context) == false) {
                    Log.d("Shares Mgr", "Network is not available");
                } else {
                    startShareListTask(share_type, true, specified_location);
                }
            } else {
                //if list is not emply, then broadcast refresh adapter
                if (Utils.isNetworkConnected(context) == false) {
                    Log.d("Shares mgr", "Network is not available");
                    return;
                }
                queryStatus.setQueryEnd(true);
                updateQueryStatus(share_type, queryStatus);
                broadcastRefreshAdapter(context, share_type);
            }
        }
    }

    public boolean hasMoreData(int share_type) {
        QueryStatus queryStatus = getQueryStatus(share_type);
        // A missing status counts as no more data.
        if (queryStatus == null || queryStatus.isQueryEnd()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false and leaves the stored id list unchanged when the payload reports an error,
     * when "error" is absent (it defaults to true), when "shares" is missing, when any share fails
     * to save, or when JSON parsing fails. Shares saved before a failure stay saved.
     */
    private boolean parseJson(int share_type, String json) {
        ArrayList<String> queryIds = new ArrayList<>();
        queryIds.clear();
        QueryStatus queryStatus = getQueryStatus(share_type);
        // A follow-up page starts from the existing ids so the new page is appended. A new query
        // starts empty.
        if (queryStatus.isNewQuery() == false) {
            queryIds.addAll(getList(share_type));
        }
        //parse JSON
        try {
            MTJsonObject jsonObj = new MTJsonObject(json);
            //first parse error
            boolean error = jsonObj.getBooleanDefault("error", true);
            if (error) {
                return false;
            }
            MTJsonArray shares = jsonObj.getJSONArray("shares");
            if (shares == null) {
                queryStatus.setQueryEnd(true);
                queryStatus.setLastItemId("");
                updateQueryStatus(share_type,queryStatus);
                return false;
            }
            for (int i = 0; i < shares.length(); i++) {
                MTJsonObject share = shares.getJSONObject(i);
                Share shareitem = parseJsonForOneShare(share);
                if (shareitem == null) {
                    return false;
                }
                queryIds.add(shareitem._id);
            }

            // A short page ends paging. For example, with a page size of 20, a reply of 12 items
            // sets query end.
            if (shares.length() < queryStatus.getPageSize()) {
                queryStatus.setQueryEnd(true);
            }
            //get last item id for nex query
            if (queryStatus.isQueryEnd()) {
                queryStatus.setLastItemId("");
            } else {
                // The last accumulated id becomes the max_id for the next page request.
                int num_of_items = queryIds.size();
                if (num_of_items > 0) {
                    queryStatus.setLastItemId(queryIds.get(num_of_items-1));
                }
            }
            updateQueryStatus(share_type,queryStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The list changes only after the whole page parsed and saved. It is then persisted
        // through the data manager.
        updateList(share_type, queryIds);
        Public.getDataMgr(context).saveSharesList(share_type, getList(share_type));

        return true;
    }

    private Share parseJsonForOneShare(MTJsonObject json_obj){
        Share share = new Share();
        share.getDataFromJSONObject(json_obj);

        //save share to file
        boolean is_ok = Public.getDataMgr(context).saveShare(share);
        // A failed save turns into null, which makes parseJson abandon the page.
        if (is_ok == false) {
            share = null;
        }
        return share;
    }

    public void refreshShareData(int share_type, boolean is_new_query) {
        QueryStatus queryStatus = getQueryStatus(share_type);
        // startShareListTask sets this same state again before sending.
        queryStatus.setQueryState(is_new_query);
        startShareListTask(share_type, is_new_query, null);
    }

    public void getNextSharePage(int share_type) {
        // Not a new query, so the list is kept and max_id comes from the stored last item id.
        startShareListTask(share_type, false, null);
    }

    //This fun will use relevant share_type to generate different restful url
    public void startShareListTask(int share_type, boolean is_new_query, LatLng specified_location){
        //get current location first
        Location myLocation = null;
        LatLng tmpSavedLatLng = null;

        // A given location is used only when both coordinates are nonzero. Otherwise the code uses
        // the last known location, and if that is absent, the saved latitude and longitude. The
        // saved pair stays 0,0 when there is no location manager.
        if (specified_location == null || specified_location.latitude == 0 || specified_location.longitude == 0) {
            if (Public.getMyLocMgr(context) != null) {
                myLocation = Public.getMyLocMgr(context).optLastLocation(null, false);
            }
            if (myLocation == null) {
                double[] tmpLocation = new double[2];
                if (Public.getMyLocMgr(context) != null) {
                    Public.getMyLocMgr(context).getSetLastSaveLatLong(tmpLocation, false);
                }
                tmpSavedLatLng = new LatLng(tmpLocation[0], tmpLocation[1]);
            }

            // Type 130 cannot run without a position. It shows a toast and stops when there is no
            // live location and a saved coordinate is zero.
            if (share_type == 130) {
                if ((myLocation == null) && ((tmpSavedLatLng.latitude == 0) || (tmpSavedLatLng.longitude == 0))) {
                    Public.ToastLong(context, context.getString(R.string.failed_get_data_for_no_position));
                    return;
                }
            }
        } else {
            tmpSavedLatLng = specified_location;
        }

        //set and get load next page status based on share type
        QueryStatus queryStatus = getQueryStatus(share_type);
        // The list is cleared before the request, so old ids are gone even if the request later
        // fails.
        if (is_new_query) {
            clearList(share_type);
        }
        queryStatus.setQueryState(is_new_query);
        updateQueryStatus(share_type, queryStatus);

        HttpParam.HttpSubParam param1 = new HttpParam.HttpSubParam();
        String bmsbody_url = "";
        String fullurl = "";
        // Login state chooses between the private and the public shares endpoint.
        if (Public.getAccount(context).isLogin()) {
            bmsbody_url = "https://service.example/mitubews/v1/shares?filter={filter}";
        } else {
            bmsbody_url = "https://service.example/mitubews/v1/public_shares?filter={filter}";
        }

        String location_url = "";
        if (myLocation != null) {
            location_url = "&longitude={longitude}&latitude={latitude}";
            // Coordinates are sent as whole microdegrees using floor. For example, 12.5 becomes
            // 12500000 and -1.25 becomes -1250000.
            String latitude_str = Integer.toString((int) Math.floor(myLocation.getLatitude() * 1E6));
            String longitude_str = Integer.toString((int) Math.floor(myLocation.getLongitude() * 1E6));

            location_url = location_url.replace("{longitude}", longitude_str);
            location_url = location_url.replace("{latitude}", latitude_str);

        } else if (tmpSavedLatLng != null) {
            location_url = "&longitude={longitude}&latitude={latitude}";
            String latitude_str = Integer.toString((int) Math.floor(tmpSavedLatLng.latitude * 1E6));
            String longitude_str = Integer.toString((int) Math.floor(tmpSavedLatLng.longitude * 1E6));

            location_url = location_url.replace("{longitude}", longitude_str);
            location_url = location_url.replace("{latitude}", latitude_str);

        }
        // Each type sets its own filter. Types 120, 121 and 190 add a page-size count. Any other
        // type returns here with no request, after the list may already have been cleared and the
        // status stored.
        switch (share_type) {
            case 130:
                if (Public.getAccount(context).isLogin()) {
                    bmsbody_url = bmsbody_url.replace("{filter}", "nearby");
                } else {
                    bmsbody_url = bmsbody_url.replace("{filter}", "all");
                }

                fullurl = bmsbody_url + location_url;

                //start query
                queryStatus.setQueryState(true);
                // Marking the query ended before the reply makes this type a single page.
                // hasMoreData reports false, and parseJson clears the last item id.
                queryStatus.setQueryEnd(true);
                updateQueryStatus(share_type, queryStatus);
                break;

            case 120:
                bmsbody_url = bmsbody_url.replace("{filter}", "all");

                fullurl = bmsbody_url + "&count=" + Integer.toString(queryStatus.getPageSize());

                break;

            case 110:
                bmsbody_url = bmsbody_url.replace("{filter}", "hot");

                fullurl = bmsbody_url + location_url;

                //start query
                queryStatus.setQueryState(true);
                queryStatus.setQueryEnd(true);
                updateQueryStatus(share_type, queryStatus);
                break;

            case 121:
                bmsbody_url = bmsbody_url.replace("{filter}", "region");
                fullurl = bmsbody_url + location_url;
                fullurl += "&count=" + Integer.toString(queryStatus.getPageSize());
                break;

            case 190:
                bmsbody_url = bmsbody_url.replace("{filter}", "mine");
                fullurl = bmsbody_url + "&count=" + Integer.toString(queryStatus.getPageSize());
                break;

            default:
                return;
        }
        // max_id is added only for follow-up pages that have a recorded last item id.
        if (is_new_query == false && queryStatus.getLastItemId().isEmpty() == false) {
            Log.d("AppDataShares", " query next page from" + queryStatus.getLastItemId());
            fullurl += "&max_id=" + queryStatus.getLastItemId();
        }

        Log.d("AppDataShare", "Query url is " + fullurl);

        param1.url = fullurl;
        param1.cacheName = "";

        HttpParam[] params = new HttpParam[] {
                new HttpParam(),
        };

        params[0].params.clear();
        params[0].params.add(param1);

        HttpAccess ha = new HttpAccess();
        ha.setContext(context);
        ha.setTag(5000);

        ha.setOnParseJsonListener(new HttpAccess.OnParseJsonListener() {
            @Override
            public void onParse(String json) {
                // The refresh broadcast is sent whether or not parsing succeeded, so listeners
                // also redraw after a failed reply.
                parseJson(share_type, json);
                broadcastRefreshAdapter(context, share_type);
            }
        });
        ha.execute(params);
    }



    public void startOneShareTask(String share_id) {
        HttpParam.HttpSubParam param1 = new HttpParam.HttpSubParam();
        String bmsbody_url = "https://service.example/mitubews/v1/shares/{share_id}";
        // The id is inserted into the URL path unencoded.
        bmsbody_url = bmsbody_url.replace("{share_id}", share_id);

        String fullurl = bmsbody_url;
        param1.url = fullurl;
        param1.cacheName = "";

        HttpParam[] params = new HttpParam[] {
                new HttpParam(),
        };

        params[0].params.clear();
        params[0].params.add(param1);

        HttpAccess ha = new HttpAccess();
        ha.setContext(context);
        ha.setTag(5100);

        ha.setOnParseJsonListener(new HttpAccess.OnParseJsonListener() {
            @Override
            public void onParse(String json) {
                // A null reply or a failed parse reports failure. A parsed share must also save
                // successfully before success is broadcast.
                Share share = null;
                if (json != null) {
                    share = parseJsonForOneShare(json);
                }
                if (share != null) {
                    if (Public.getDataMgr(context).saveShare(share)) {
                        Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_SHARE_SUCCESSFUL");
                    } else {
                        Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_SHARE_FAILED");
                    }
                } else {
                    Public.broadcastOnlyAction(context, "BC_REFRESH_ONE_SHARE_FAILED");
                }
            }
        });
        ha.execute(params);
    }


    /**
     * Reads only the first element of "shares". Unlike the private overload, it does not save the
     * share. Any JSONException, for example from reading "error" without a default, yields null.
     */
    public synchronized Share parseJsonForOneShare(String jsonresult) {
        Share share = null;

        MTJsonObject json_obj = null;

        //parse JSON
        try {
            json_obj = new MTJsonObject(jsonresult);

            //first parse error
            boolean iserror = json_obj.getBoolean("error");
            if (iserror) {
                share = null;
            } else {
                MTJsonArray shares = json_obj.getJSONArray("shares");
                if (shares == null) {
                    share = null;
                } else {
                    MTJsonObject share1 = shares.getJSONObject(0);
                    if (share1 == null) {
                        share = null;
                    } else {
                        share = new Share();
                        share.getDataFromJSONObject(share1);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            share = null;
        }

        return share;
    }



    //Broadcasting

    public void broadcastRefreshAdapter(Context context) {
        // Same action as the overload below, but with no SHARE_TYPE extra, so receivers can tell
        // the two cases apart by whether the extra is present.
        Public.broadcastOnlyAction(context, "BC_REFRESH_SHARE_ADAPTER");
    }

    public void broadcastRefreshAdapter(Context context, int share_type) {
        Bundle extras = new Bundle();
        // Receivers read this extra to know which share list changed.
        extras.putInt("SHARE_TYPE", share_type);
        Public.broadcastWithExtra(context, "BC_REFRESH_SHARE_ADAPTER", extras);
    }


}
