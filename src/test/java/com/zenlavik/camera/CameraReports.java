/*
 * Collects what the camera library reports through OnRemoteCameraListener so tests can assert on
 * it. File and thumbnail download callbacks append records to transfers, notifications append
 * their tag and "param" value, and the disconnect and upload callbacks keep nothing. awaitTransfer
 * runs the Robolectric main looper so callbacks posted there reach these lists, then scans
 * transfers for the awaited record.
 */
package com.zenlavik.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.OnRemoteCameraListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The camera library's listener in its tests: keeps what the library reports on the main thread,
 * each transfer as {kind ("file" or "thumb"), complete, total, options, status}.
 */
public class CameraReports implements OnRemoteCameraListener {
    public final List<Object[]> transfers = new ArrayList<>();
    public final List<Integer> notices = new ArrayList<>();
    public final List<Object> noticeParams = new ArrayList<>();

    /** Runs the main thread until a transfer of this kind reports the status; fails on another end. */
    public Object[] awaitTransfer(String kind, FNDataTransferStatus status) throws InterruptedException {
        // Gives the wait a 20 second deadline; each pass idles the looper, scans, checks the
        // deadline and sleeps 10 ms, so background transfer threads get time between scans.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] t : transfers) {
                // A record matching both kind and status is returned before the failure check, so
                // the awaited status never trips it. Any earlier record of the same kind that
                // ended otherwise, such as a DOWNLOAD_STOP left over while DOWNLOADED is awaited,
                // fails the test, which is why tests clear transfers between runs.
                if (t[0].equals(kind) && t[4] == status) return t;
                assertFalse("transfer ended with " + t[4], t[0].equals(kind) && t[4] != FNDataTransferStatus.DOWNLOADING
                        && t[4] != FNDataTransferStatus.UPLOADING);
            }
            assertTrue("no " + status, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public void onDisconnected() {
    }

    public void onNotification(int tag, HashMap<String, Object> message) {
        // Tag and param go into parallel lists, so index i of both comes from the same
        // notification.
        notices.add(tag);
        noticeParams.add(message.get("param"));
    }

    public void onThumbDownload(Object tag, File target, String path, long complete, long total, HashMap<String, String> options, boolean reversed, FNDataTransferStatus status) {
        transfers.add(new Object[]{"thumb", complete, total, options, status});
    }

    public void onFileDownload(Object tag, File target, String path, long complete, long total, HashMap<String, String> options, FNDataTransferStatus status) {
        transfers.add(new Object[]{"file", complete, total, options, status});
    }

    public void onFileUpload(Object tag, File source, String path, long complete, long total, FNDataTransferStatus status) {
    }
}
