/*
 * Every method has an empty body, so calls here log nothing whatever the tag and message.
 */
package com.zenlavik.util;

public class FNLog
{
	public static void i(String tag, String message)
	{
	}
	
	public static void e(String tag, String message)
	{
	}

	public static void d(String tag, String message)
	{
	}
	
	public static void w(String tag, String message)
	{
	}
}
