/*
 * Callback contract that FNRemoteCamera passes unchanged to CameraControl.setListener; it covers
 * loss of connection, int-tagged notifications with a map payload, and progress for thumbnail,
 * file download and file upload transfers.
 */
package com.zenlavik.fncamera;

import java.io.File;
import java.util.HashMap;

public interface OnRemoteCameraListener {
    void onDisconnected();

    void onNotification(int tag, final HashMap<String, Object> message);

    /**
     * Only the thumbnail callback carries the reversed flag; all three transfer callbacks report
     * complete and total counts with an FNDataTransferStatus.
     */
    void onThumbDownload(final Object tag, final File target, final String path, final long complete, final long total, final HashMap<String, String> options, final boolean reversed, final FNDataTransferStatus status);

    void onFileDownload(final Object tag, final File target, final String path, final long complete, final long total, final HashMap<String, String> options, final FNDataTransferStatus status);

    void onFileUpload(final Object tag, final File source, final String path, final long complete, final long total, final FNDataTransferStatus status);
}
