/*
 * Holds one string constant used as a tag for hot-share data.
 */
package com.quanotra.mitube.data;

public class AppDataTag {
	public static final String
		ADB_TAG_DATA_SHARES_HOT = "ADB_TAG_DATA_SHARES_HOT";
}
