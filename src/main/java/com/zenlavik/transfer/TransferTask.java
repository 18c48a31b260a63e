/*
 * Wraps one transfer of a MediaItem, by HTTP download or by socket download or upload, and reports
 * its statuses to a TaskListener, which TransferQueue implements. A configure method must come
 * first, since run throws without a taskType; run then resets the state flags and posts a
 * TransferStartTask to the worker thread, and cancel posts a TransferPrepareTask at most once per
 * run. The three transfer-client callbacks map client states onto FNDataTransferStatus: progress
 * and failures go to notifyListener, while completion and upload stop are posted as worker tasks
 * carrying the byte counts. TaskCallbacks gives callers hooks around start, stop and completion.
 */
package com.zenlavik.transfer;

import android.content.Context;

import com.zenlavik.camera.CameraControl;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.util.FileTransfer;
import com.zenlavik.util.SocketClient;
import com.zenlavik.util.TransferTask2;

import java.net.URL;
import java.util.LinkedHashMap;

public class TransferTask implements com.zenlavik.util.TransferTask.TransferListener, FileTransfer.ProgressListener, TransferTask2.TransferListener, Runnable {

    public static enum TaskType {
        SOCKET_DOWNLOAD, SOCKET_UPLOAD, HTTP_DOWNLOAD, HTTP_UPLOAD, CUSTOM_DOWNLOAD;
    }

    /**
     * Receives every status that notifyListener lets through; TransferQueue implements it to
     * advance its queue.
     */
    public static interface TaskListener {
        void onStatusChanged(TransferTask task, MediaItem item, long bytesDownloaded, long totalSize, FNDataTransferStatus status);
    }

    /**
     * Each default hook calls result.succeed() at once and does nothing else.
     */
    public static class TaskCallbacks {
        public void onStop(MediaItem item, TransferResult result) {
            result.succeed();
        }

        public void onStart(MediaItem item, TransferResult result) {
            result.succeed();
        }

        public void onStopAt(MediaItem item, long downloadedBytes, TransferResult result) {
            result.succeed();
        }

        public void onComplete(MediaItem item, TransferResult result) {
            result.succeed();
        }
    }

    public TransferTask(Context context, int priority, TaskListener listener, TaskCallbacks callbacks) {
        this.context = context;
        this.priority = priority;
        this.listener = listener;
        // A null callbacks argument gets the default hooks, which succeed immediately.
        this.callbacks = callbacks != null ? callbacks : new TaskCallbacks();
    }

    /**
     * Only this configure sets url and retryCount; socket tasks leave them unset.
     */
    public TransferTask configureHttpDownload(MediaItem item, URL requestUrl, int retryCount, boolean resumable, int flags) {
        this.taskType = TaskType.HTTP_DOWNLOAD;
        this.transferItem = item;
        this.url = requestUrl;
        this.retryCount = retryCount;
        this.resumable = resumable;
        this.flags = flags;
        return this;
    }

    public TransferTask configureSocketDownload(MediaItem item, SocketClient scheduler, String pullUrl, int timeout, boolean resumable, int flags) {
        this.taskType = TaskType.SOCKET_DOWNLOAD;
        this.transferItem = item;
        this.buffer = scheduler;
        this.remoteTarget = pullUrl;
        // The timeout argument is stored as chunkSize.
        this.chunkSize = timeout;
        this.resumable = resumable;
        this.flags = flags;
        return this;
    }

    public TransferTask configureSocketUpload(MediaItem item, SocketClient scheduler, String pushUrl, int timeout, int flags) {
        this.taskType = TaskType.SOCKET_UPLOAD;
        this.transferItem = item;
        this.buffer = scheduler;
        this.remoteTarget = pushUrl;
        this.chunkSize = timeout;
        this.flags = flags;
        return this;
    }

    @Override
    public void run() {
        // Stops an unconfigured task from starting; taskType is set only by the configure methods.
        if (taskType == null) {
            throw new RuntimeException("please call init first");
        }
        // pending false lets cancel act once, and finishedNotified false lets notifyListener
        // deliver again after an earlier terminal status.
        running = false;
        pending = false;
        finishedNotified = false;
        // The start step runs on the worker thread, so run returns at once, even though
        // TransferQueue calls it while holding its lock.
        dispatchStart();
    }

    public void cancel(boolean triggerStop) {
        // Only the first cancel after each run posts a TransferPrepareTask, and triggerStop is
        // kept in cancelRequested for it. Before any run, pending is still true, so cancel does
        // nothing.
        if (!pending) {
            pending = true;
            cancelRequested = triggerStop;
            CameraControl.runOnWorkerThread(new TransferPrepareTask(this));
        }
    }

    private void dispatchStart() {
        CameraControl.runOnWorkerThread(new TransferStartTask(this));
    }

    final void dispatchUpdate() {
        CameraControl.runOnWorkerThread(new TransferResumeTask(this));
    }

    /**
     * Completion is reported through a TransferCompleteTask on the worker thread rather than
     * directly, carrying the final byte counts.
     */
    private void dispatchCompleted(long bytesDone, long bytesTotal) {
        CameraControl.runOnWorkerThread(new TransferCompleteTask(this, bytesDone, bytesTotal));
    }

    /**
     * Posts a TransferSeekTask with the byte counts; being package-private, it can be called from
     * the package as well as from the upload-stop callbacks.
     */
    final void dispatchStop(long bytesDone, long bytesTotal) {
        CameraControl.runOnWorkerThread(new TransferSeekTask(this, bytesDone, bytesTotal));
    }

    @Override
    public void onStatus(TransferTask2 client, Object tag, long bytesDone, long bytesTotal, TransferTask2.TransferStatus status) {
        // READ_WRITE_ERROR and TIMEOUT both become the FAIL status. Failures, missing sources,
        // file creation failure and download stop are forced, so they end further notifications.
        // Thumbnail download progress is never reported. DOWNLOADED, UPLOADED and UPLOAD_STOP go
        // through worker tasks instead of notifying here, while DOWNLOAD_STOP notifies at once.
        switch (status) {
        case DOWNLOADING:
            if (transferItem.mediaType != MediaItem.MediaType.MEDIA_TYPE_THUMB) {
                notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOADING);
            }
            break;

        case DOWNLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case DOWNLOAD_STOP:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_STOP);
            break;

        case DOWNLOAD_READ_WRITE_ERROR:
        case DOWNLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FAIL);
            break;

        case DOWNLOAD_FILE_CREATE_FAIL:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
            break;

        case DOWNLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOADING:
            notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.UPLOADING);
            break;

        case UPLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_FAIL);
            break;

        case UPLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOAD_STOP:
            dispatchStop(bytesDone, bytesTotal);
            break;

        default:
            break;
        }
    }

    @Override
    public void onProgress(FileTransfer client, Object tag, long bytesDone, long bytesTotal, FileTransfer.TransferState status) {
        // Same mapping as onStatus, applied to FileTransfer states.
        switch (status) {
        case DOWNLOADING:
            if (transferItem.mediaType != MediaItem.MediaType.MEDIA_TYPE_THUMB) {
                notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOADING);
            }
            break;

        case DOWNLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case DOWNLOAD_STOP:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_STOP);
            break;

        case DOWNLOAD_READ_WRITE_ERROR:
        case DOWNLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FAIL);
            break;

        case DOWNLOAD_FILE_CREATE_FAIL:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
            break;

        case DOWNLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOADING:
            notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.UPLOADING);
            break;

        case UPLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_FAIL);
            break;

        case UPLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOAD_STOP:
            dispatchStop(bytesDone, bytesTotal);
            break;

        default:
            break;
        }
    }

    @Override
    public void onTransferUpdate(com.zenlavik.util.TransferTask client, Object tag, long bytesDone, long bytesTotal,
            com.zenlavik.util.TransferTask.TransferState state) {
        // Same mapping again, for the states of com.zenlavik.util.TransferTask clients.
        switch (state) {
        case DOWNLOADING:
            if (transferItem.mediaType != MediaItem.MediaType.MEDIA_TYPE_THUMB) {
                notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOADING);
            }
            break;

        case DOWNLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case DOWNLOAD_STOP:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_STOP);
            break;

        case DOWNLOAD_READ_WRITE_ERROR:
        case DOWNLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FAIL);
            break;

        case DOWNLOAD_FILE_CREATE_FAIL:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_FILE_CREATE_FAIL);
            break;

        case DOWNLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOADING:
            notifyListener(false, bytesDone, bytesTotal, FNDataTransferStatus.UPLOADING);
            break;

        case UPLOADED:
            dispatchCompleted(bytesDone, bytesTotal);
            break;

        case UPLOAD_READ_WRITE_ERROR:
        case UPLOAD_TIMEOUT:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_FAIL);
            break;

        case UPLOAD_SOURCE_NOT_FOUND:
            notifyListener(true, bytesDone, bytesTotal, FNDataTransferStatus.UPLOAD_SOURCE_NOT_FOUND);
            break;

        case UPLOAD_STOP:
            dispatchStop(bytesDone, bytesTotal);
            break;

        default:
            break;
        }
    }

    final void notifyListener(boolean forceUpdate, long bytesDone, long bytesTotal, FNDataTransferStatus status) {
        // The first forced status is delivered and then blocks every later one, progress included,
        // until run resets finishedNotified.
        // Only the check and set are locked. The listener takes the queue's lock, which is held
        // while a cancel runs here inline, so it is called outside any lock.
        synchronized (notifyLock) {
            if (finishedNotified) {
                return;
            }
            finishedNotified = forceUpdate;
        }
        // The flag is updated even when there is no listener, so a forced status without a
        // listener still blocks later ones.
        if (listener != null) {
            listener.onStatusChanged(this, transferItem, bytesDone, bytesTotal, status);
        }
    }

    @Override
    public String toString() {
        return "taskType: " + taskType + ", priority: " + priority + ", transferItem: " + transferItem;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof TransferTask) {
            TransferTask task = (TransferTask) obj;
            // Priority and callbacks are ignored, so an equal task with a different priority
            // counts as a duplicate when TransferQueue enqueues it.
            if (task.taskType == taskType && task.transferItem.equals(transferItem)) {
                result = true;
            }
        }
        return result;
    }

    public MediaItem transferItem;
    public TaskType taskType;
    /**
     * Lower numbers run first in TransferQueue.startNext.
     */
    public int priority;

    final Object lock = new Object();
    final Object notifyLock = new Object();
    boolean running = false;
    private TaskListener listener;
    TaskCallbacks callbacks;

    Context context;
    URL url;
    int retryCount;
    FileTransfer httpClient;

    SocketClient buffer;
    String remoteTarget;
    String header;
    LinkedHashMap<String, Object> params;

    FileTransfer.ResponseCallback progressCallback;
    com.zenlavik.util.TransferTask socket;
    TransferTask2 transfer;

    int flags;
    int chunkSize;
    boolean resumable;
    /**
     * Records cancel's triggerStop argument for the posted prepare step.
     */
    boolean cancelRequested = false;
    /**
     * Starts true, so cancel is ignored until run clears it.
     */
    boolean pending = true;
    /**
     * Starts true, so notifyListener drops every status until run clears it.
     */
    volatile boolean finishedNotified = true;
}
