package com.quanotra.mitube.interfaces.media;

import com.google.api.services.youtube.YouTubeScopes;

/**
 * The OAuth scopes of the YouTube account that uploads and then looks up the video.
 */
public class Auth {
    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE};
}
