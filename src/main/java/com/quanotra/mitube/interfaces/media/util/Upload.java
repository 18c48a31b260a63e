package com.quanotra.mitube.interfaces.media.util;

import com.quanotra.mitube.interfaces.media.Constants;

public class Upload {

    /**
     * The tag that marks an upload for a playlist: the default keyword followed by the playlist
     * id without its "PL" prefix and its non-word characters, cut to MAX_KEYWORD_LENGTH.
     */
    public static String generateKeywordFromPlaylistId(String playlistId) {
        String id = (playlistId == null) ? "" : playlistId;
        if (id.startsWith("PL"))
            id = id.substring(2);
        String keyword = Constants.DEFAULT_KEYWORD + id.replaceAll("\\W", "");
        return keyword.length() > Constants.MAX_KEYWORD_LENGTH
                ? keyword.substring(0, Constants.MAX_KEYWORD_LENGTH) : keyword;
    }
}
