package com.quanotra.mitube.zenlavik;

import com.quanotra.mitube.interfaces.media.UploadService;

/**
 * Uploads one downloaded device video to YouTube the way UploadService does (data = the file's
 * Uri, extra GOOGLE_ACCOUNT_KEY). FNSet starts it for the transfer item named by
 * FNSet.name_upload and follows its BC_UPLOAD_VIDEO_PROGRESS broadcasts; stopping it cancels the
 * device upload alone.
 */
public class YoutubeUpload extends UploadService {
}
