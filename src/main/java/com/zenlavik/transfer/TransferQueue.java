/*
 * Keeps a list of transfer tasks and runs one at a time, choosing the lowest priority number. Each
 * enqueue method builds a MediaItem and a TransferTask, deduplicates by TransferTask.equals and
 * then calls startNext, all under lock. As every task's listener, onStatusChanged drops the active
 * task on any status other than progress or cannot-stop, starts the next task and posts each
 * status to the main thread for the QueueListener. All socket tasks share the scheduler
 * SocketClient, which startNext disconnects once no task is left and its port is nonzero.
 */
package com.zenlavik.transfer;

import android.content.Context;

import com.zenlavik.camera.CameraControl;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.util.SocketClient;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class TransferQueue implements TransferTask.TaskListener {
    private Context context;
    private ArrayList<TransferTask> tasks;
    private TransferTask activeTask;
    private SocketClient scheduler;
    private final Object lock = new Object();
    QueueListener listener;

    public static interface QueueListener {
        void onTransferStatus(TransferQueue queue, MediaItem file, long bytesDownloaded, long totalSize, FNDataTransferStatus status);
    }

    public TransferQueue(Context context, QueueListener listener) {
        this.context = context;
        this.listener = listener;
        this.tasks = new ArrayList<TransferTask>();
        this.scheduler = new SocketClient();
    }

    public int size() {
        return tasks.size();
    }

    public void enqueueSocketDownload(MediaItem.MediaType mediaType, Object tag, File localFile, String remotePath, boolean bSkipThisTask, int priority,
                                      String pullUrl, int retryCount, boolean resumable, int flags, TransferTask.TaskCallbacks callbacks) {
        synchronized (lock) {
            MediaItem item = new MediaItem(mediaType, tag, localFile, remotePath);
            TransferTask task = new TransferTask(context, priority, this, callbacks).configureSocketDownload(item, scheduler, pullUrl, retryCount, resumable, flags);

            int pos = tasks.indexOf(task);
            // With bSkipThisTask set, an equal queued task is replaced by this one at index 0;
            // otherwise a duplicate is dropped and the queued task keeps its own priority and
            // callbacks. Index 0 only wins among equal priorities, because startNext compares
            // priority first.
            if (bSkipThisTask) {
                if (pos != -1) {
                    tasks.remove(pos);
                }
                tasks.add(0, task);
            } else if (pos == -1) {
                tasks.add(task);
            }

            startNext();
        }
    }

    public void enqueueSocketUpload(MediaItem.MediaType mediaType, Object tag, File localFile, String remotePath, boolean front, int priority, String pushUrl,
                                    int retryCount, int flags, TransferTask.TaskCallbacks callbacks) {
        synchronized (lock) {
            MediaItem item = new MediaItem(mediaType, tag, localFile, remotePath);
            TransferTask task = new TransferTask(context, priority, this, callbacks).configureSocketUpload(item, scheduler, pushUrl, retryCount, flags);

            int pos = tasks.indexOf(task);
            // Same placement rule as the socket download: front replaces an equal task at index 0,
            // otherwise a duplicate is ignored.
            if (front) {
                if (pos != -1) {
                    tasks.remove(pos);
                }
                tasks.add(0, task);
            } else if (pos == -1) {
                tasks.add(task);
            }

            startNext();
        }
    }

    public void enqueueHttpDownload(MediaItem.MediaType mediaType, Object tag, File localFile, String remotePath, boolean front, int priority, URL requestUrl,
                                    int retryCount, boolean resumable, int flags, TransferTask.TaskCallbacks callbacks) {
        synchronized (lock) {
            MediaItem item = new MediaItem(mediaType, tag, localFile, remotePath);
            TransferTask task = new TransferTask(context, priority, this, callbacks).configureHttpDownload(item, requestUrl, retryCount, resumable, flags);

            int pos = tasks.indexOf(task);
            // Same placement rule: front replaces an equal task at index 0, otherwise duplicates
            // are ignored.
            if (front) {
                if (pos != -1) {
                    tasks.remove(pos);
                }
                tasks.add(0, task);
            } else if (pos == -1) {
                tasks.add(task);
            }

            startNext();
        }
    }

    public void cancelTasks(TransferTask.TaskType taskType, MediaItem.MediaType mediaType, String fileName, boolean dispatch, boolean stop) {
        synchronized (lock) {
            ArrayList<TransferTask> cancelTasks = new ArrayList<TransferTask>();

            // A null criterion matches everything, and i only advances when nothing was removed at
            // that index.
            for (int i = 0; i < tasks.size(); ) {
                TransferTask task = tasks.get(i);
                if ((taskType == null || taskType == task.taskType) && (mediaType == null || mediaType == task.transferItem.mediaType)
                        && (fileName == null || task.transferItem.remotePath.equals(fileName))) {
                    cancelTasks.add(task);
                    tasks.remove(task);
                } else {
                    ++i;
                }
            }

            // Matched tasks leave the list even when stop is false, and are then dropped without
            // being told; a matched active task stays activeTask until its own terminal status
            // arrives.
            if (stop) {
                for (TransferTask task : cancelTasks) {
                    task.cancel(dispatch);
                }
            }
        }
    }

    private void startNext() {
        synchronized (lock) {
            // Nothing starts while a task is active. The strict < keeps the earliest of equal
            // priorities, so for priorities [5, 2, 2] the first 2 runs. The active task stays in
            // the list until onStatusChanged removes it.
            if (activeTask == null) {
                for (TransferTask task : tasks) {
                    if (activeTask == null || task.priority < activeTask.priority) {
                        activeTask = task;
                    }
                }
                if (activeTask != null) {
                    activeTask.run();
                } else {
                    if (scheduler != null && scheduler.getPort() != 0) {
                        scheduler.disconnect();
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(TransferTask task, MediaItem item, long bytesDownloaded, long totalSize, FNDataTransferStatus status) {
        // 恢復
        if (status == FNDataTransferStatus.DOWNLOAD_CANNOT_STOP || status == FNDataTransferStatus.UPLOAD_CANNOT_STOP) {
            synchronized (lock) {
                // Puts the task back at the front without clearing activeTask.
                tasks.add(0, task);
            }
        } else if (status != FNDataTransferStatus.DOWNLOADING && status != FNDataTransferStatus.UPLOADING) {
            synchronized (lock) {
                // A terminal status from a task that is not equal to the active one changes
                // nothing here, but it is still posted below.
                if (activeTask != null && activeTask.equals(task)) {
                    for (int i = tasks.size() - 1; i >= 0; --i) {
                        // Compares by identity from the end, removing every copy of the active
                        // instance, such as one re-added by a cannot-stop status.
                        if (tasks.get(i) == activeTask) {
                            tasks.remove(i);
                        }
                    }
                    activeTask = null;
                    startNext();
                }
            }
        }
        CameraControl.runOnMainThread(new TransferCallbackRunnable(this, item, bytesDownloaded, totalSize, status));
    }
}
