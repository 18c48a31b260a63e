/*
 * Tracks a download into a local File and reports progress to a TransferListener. init must run
 * first, since resume does nothing until it has. prepareFile creates the parent folder, resume
 * decides between finished and in progress, and stop ends the transfer. While downloading, a
 * ProgressPoller thread reports the file's length through notifyListener. The fields state,
 * stopped and worker are shared with that thread.
 */
package com.zenlavik.util;

import android.content.Context;

import com.zenlavik.camera.CameraControl;

import java.io.File;

public class TransferTask {
    public enum TransferState {
        IDLE,

        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_STOP,
        DOWNLOAD_FILE_CREATE_FAIL,
        DOWNLOAD_READ_WRITE_ERROR,
        DOWNLOAD_SOURCE_NOT_FOUND,
        DOWNLOAD_TIMEOUT,

        UPLOADING,
        UPLOADED,
        UPLOAD_STOP,
        UPLOAD_READ_WRITE_ERROR,
        UPLOAD_SOURCE_NOT_FOUND,
        UPLOAD_TIMEOUT
    }

    public interface TransferListener {
        void onTransferUpdate(TransferTask task, Object target, long completedLength, long expectedLength, TransferState state);
    }

    private final Object lock = new Object();
    TransferListener listener;
    private TransferTask started;

    int mode;   // 0: download, 1: upload
    Object target;
    File file;
    Thread worker;

    TransferState state = TransferState.IDLE;
    /**
     * Stays -1 until resume supplies a size. file.length() always meets a negative value, so
     * resume then reports DOWNLOADED at once.
     */
    long expectedLength = -1;
    boolean stopped = false;

    public TransferTask(Context context, TransferListener listener) {
        this.listener = listener;
    }

    public TransferTask init(final Object target, final File file) {
        this.started = this;
        this.mode = 0;
        this.target = target;
        this.file = file;

        return this;
    }

    /**
     * Returns true when the download folder exists or was just created. On failure it sets
     * DOWNLOAD_FILE_CREATE_FAIL and tells the listener. Outside download mode it returns false.
     */
    public boolean prepareFile() {
        boolean isValid = false;

        if (mode == 0) {
            // Create folder to store file
            File fileFolder = file.getParentFile();
            if (!fileFolder.exists()) {
                // Create the storage directory if it does not exist
                if (!fileFolder.mkdirs()) {
                    state = TransferState.DOWNLOAD_FILE_CREATE_FAIL;
                    notifyListener(0, -1, TransferState.DOWNLOAD_FILE_CREATE_FAIL);
                } else {
                    isValid = true;
                }
            } else {
                isValid = true;
            }
        } else if (mode == 1) {}

        return isValid;
    }

    /**
     * Once stopped, resume only reports DOWNLOAD_STOP. Otherwise a file holding at least
     * expectedLength bytes, e.g. 1000 of 1000, is reported DOWNLOADED, and a shorter one, e.g. 400
     * of 1000, moves to DOWNLOADING.
     */
    public void resume(long expectedLength) {
        if (started != null) {
            this.expectedLength = expectedLength;

            if (mode == 0) {
                // Start download
                if (stopped) {
                    notifyListener(0, -1, TransferState.DOWNLOAD_STOP);
                } else {
                    long completedLength = file.length();
                    if (completedLength >= this.expectedLength) {
                        state = TransferState.DOWNLOADED;
                        this.notifyListener(completedLength, this.expectedLength, TransferState.DOWNLOADED);
                    } else {
                        state = TransferState.DOWNLOADING;
                        startWorker();
                    }
                    // startWorker creates a thread only while worker is null, so no second poller
                    // starts. After DOWNLOADED the poller sees that state and exits at once.
                    startWorker();
                }
            } else if (mode == 1) {
                if (stopped) {
                    notifyListener(0, -1, TransferState.UPLOAD_STOP);
                }
            }
        }
    }

    public void stop(boolean deleteFile) {
        synchronized (lock) {
            stopped = true;
            if (mode == 0) {
                state = TransferState.DOWNLOAD_STOP;
                notifyListener(file.length(), expectedLength, state);
            } else if (mode == 1) {
            }
        }
        // Deletion happens outside the lock, after the stop update has been posted.
        if (deleteFile) file.delete();
    }

    private void startWorker() {
        if (worker == null) {
            worker = new Thread(new ProgressPoller(this));
            worker.start();
        }
    }

    /**
     * Nothing is posted when no listener is set. The values are copied into a ProgressNotifier, so
     * later changes to state do not alter this update.
     */
    final void notifyListener(long completedLength, long expectedLength, TransferState state) {
        if (listener != null) {
            CameraControl.runOnMainThread(new ProgressNotifier(this, completedLength, expectedLength, state));
        }
    }
}
