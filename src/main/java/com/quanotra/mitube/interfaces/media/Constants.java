/*
 * Static constants shared across the app: its name, a keyword length cap, and default upload tag
 * values.
 */
package com.quanotra.mitube.interfaces.media;

public class Constants {

    public static final String APP_NAME = "MiTube";

    public static final int MAX_KEYWORD_LENGTH = 30;
    public static final String DEFAULT_KEYWORD = "mitube-android";
    public static final String UPLOAD_PLAYLIST = "PL_MITUBE";
}
