/*
 * Formats and converts time texts with SimpleDateFormat. convert parses a text in one zone and
 * prints the instant in another, and the public helpers choose the zones; of these only convert
 * and calcTimeTillNow catch errors and give "".
 */
package com.quanotra.mitube.interfaces;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time texts. Conversions return "" for a missing or unreadable time.
 */
public class Times {

	/**
	 * Each call builds its own formatter, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	private static SimpleDateFormat format(String pattern, TimeZone zone) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(zone);
		return sdf;
	}

	private static String convert(String time, String inFormat, TimeZone inZone, String outFormat, TimeZone outZone) {
		try {
			// A Date holds an instant with no zone, so with "HH:mm" on both sides, "12:00" read in
			// UTC+2 prints as "10:00" in UTC.
			return format(outFormat, outZone).format(format(inFormat, inZone).parse(time));
		} catch (Exception e) {
			// A null time, an unparsable text or a bad pattern all end here as "".
			return "";
		}
	}

	public static String nowTime(String outFormat) {
		return format(outFormat, TimeZone.getDefault()).format(new Date());
	}

	public static String localToUTC(String time, String inFormat, String outFormat) {
		return convert(time, inFormat, TimeZone.getDefault(), outFormat, TimeZone.getTimeZone("UTC"));
	}

	public static String utcTimeToLocal(String time, String inFormat, String outFormat) {
		return convert(time, inFormat, TimeZone.getTimeZone("UTC"), outFormat, TimeZone.getDefault());
	}

	/**
	 * How long ago a local "yyyy-MM-dd HH:mm:ss" time was, e.g. "5 minutes ago".
	 */
	public static String calcTimeTillNow(Context context, String localTime) {
		try {
			long time = format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()).parse(localTime).getTime();
			// With MINUTE_IN_MILLIS as the resolution, the smallest unit shown is minutes.
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String parseUnixTime(long seconds, String outFormat) {
		// The multiplication is done in long, so large second counts do not overflow an int.
		return format(outFormat, TimeZone.getDefault()).format(new Date(seconds * 1000L));
	}

	public static String getFileModifyDate(String path, String outFormat) {
		// File.lastModified gives 0 for a missing file, which prints as the epoch in the local
		// zone.
		return format(outFormat, TimeZone.getDefault()).format(new Date(new File(path).lastModified()));
	}
}
