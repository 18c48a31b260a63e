package com.quanotra.mitube.data;

import android.content.Context;

import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.objects.QueryStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The lists of ids that the wants and shares managers show, one per list type, with the paging
 * state of each. A list that is not held yet is read from the list DataManager saved.
 */
public class AppDataBase {
	private Context context;
	private final Map<Integer, ArrayList<String>> lists = new HashMap<Integer, ArrayList<String>>();
	private final Map<Integer, QueryStatus> queryStatus = new HashMap<Integer, QueryStatus>();
	private boolean useSavedLists = true;

	public AppDataBase(Context context) {
		this.context = context;
	}

	public synchronized ArrayList<String> getList(int listType) {
		ArrayList<String> list = lists.get(listType);
		if (list == null) {
			if (!useSavedLists)
				list = new ArrayList<String>();
			else if (this instanceof AppDataShares)
				list = Public.getDataMgr(context).loadSharesList(listType);
			else
				list = Public.getDataMgr(context).loadWantsList(listType);
			lists.put(listType, list);
		}
		return list;
	}

	/**
	 * Drops the lists and paging states held; they are read again from the saved lists, or with
	 * clearSavedList start empty.
	 */
	public synchronized void initList(boolean clearSavedList) {
		lists.clear();
		queryStatus.clear();
		useSavedLists = !clearSavedList;
	}

	/**
	 * A list type with no paging state yet gets a new one.
	 */
	public synchronized QueryStatus getQueryStatus(int listType) {
		QueryStatus status = queryStatus.get(listType);
		if (status == null) {
			status = new QueryStatus();
			queryStatus.put(listType, status);
		}
		return status;
	}

	public synchronized void updateQueryStatus(int listType, QueryStatus status) {
		queryStatus.put(listType, status);
	}

	public synchronized void clearList(int listType) {
		lists.put(listType, new ArrayList<String>());
	}

	public synchronized void updateList(int listType, ArrayList<String> list) {
		lists.put(listType, new ArrayList<String>(list));
	}
}
