package com.quanotra.mitube.objects;

/**
 * A picked photo or video: its file path, recorded time ("yyyy-MM-dd HH:mm"), size in bytes and
 * duration in ms.
 */
public class MediaInfo {
	public String path = null;
	public String recordedTime = null;
	public int size = 0;
	public int duration = 0;
}
