package com.quanotra.mitube.objects;

/**
 * Paging state of one list: whether the running query starts over, whether the last page has
 * come, and the id of the last item held, which the next page request sends as max_id.
 */
public class QueryStatus {
	private static final int _PAGE_SIZE = 20;

	private boolean newQuery = true;
	private boolean queryEnd = false;
	private String lastItemId = "";

	public int getPageSize() {
		return _PAGE_SIZE;
	}

	/**
	 * A new query starts paging over: not at the end, and no last item.
	 */
	public void setQueryState(boolean isNewQuery) {
		newQuery = isNewQuery;
		if (isNewQuery) {
			queryEnd = false;
			lastItemId = "";
		}
	}

	public boolean isNewQuery() {
		return newQuery;
	}

	public void setQueryEnd(boolean isEnd) {
		queryEnd = isEnd;
	}

	public boolean isQueryEnd() {
		return queryEnd;
	}

	public String getLastItemId() {
		return lastItemId;
	}

	public void setLastItemId(String itemId) {
		lastItemId = itemId == null ? "" : itemId;
	}
}
