/*
 * Coordinates a multi-threaded ranged download or a multipart upload and reports progress to a
 * ProgressListener on the main thread. Callers configure it with startDownload or startUpload, may
 * call prepare, then call start. A download first runs one probe worker to learn the total size;
 * onChunkStateChanged then splits the file into ranges kept in SharedPreferences and runs one
 * ChunkWorker per range. ProgressMonitor polls the shared workers list every 100 ms, saving ranges
 * and reporting progress. That list is also the lock that start, stop, the monitor and the state
 * handler share.
 */
package com.zenlavik.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavik.camera.CameraControl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FileTransfer {

    // Helper class for showing result of download/upload action
    public enum TransferState {
        IDLE, // default status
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
        UPLOAD_SOURCE_NOT_FOUND, // Upload source file not found
        UPLOAD_TIMEOUT;
    }

    // Callback for download/upload progress
    public interface ProgressListener {

        /**
         * current and total are byte counts, with total -1 when unknown; tag is the object passed
         * to startDownload or startUpload.
         */
        void onProgress(FileTransfer owner, Object tag, long current, long total, TransferState state);
    }

    // Callback for getting server response after upload
    public interface ResponseCallback {

        void onResponse(String response);
    }

    /**
     * Holds per-chunk byte progress and inclusive ranges, persisted under a key built from the
     * URL, the absolute file path and the total size, so a different total size never reuses old
     * ranges.
     */
    class RangeStore {

        public long[] downloaded;

        public long[] starts;

        public long[] ends;

        private String key;

        /**
         * All three arrays are sized to threads and indexed by ChunkWorker.index.
         */
        public RangeStore(URL url, File file, int threads, long total, boolean addNew) {
            this.downloaded = new long[threads];
            this.starts = new long[threads];
            this.ends = new long[threads];
            this.key = url.toString() + file.getAbsolutePath() + total;
            SharedPreferences sp = FileTransfer.this.prefs;
            String value = sp.getString(key, "");
            String[] split = value.split(",");
            // Saved ranges are restored only when the file exists, resuming is allowed and the
            // saved entry holds exactly threads triples of downloaded,start,end. The trailing
            // comma adds no element, so two chunks give six fields and 6/3 = 2.
            if (file.exists() && addNew && split.length / 3 == threads) {
                for (int i = 0; i < threads; i++) {
                    this.downloaded[i] = Long.parseLong(split[i * 3]);
                    this.starts[i] = Long.parseLong(split[i * 3 + 1]);
                    this.ends[i] = Long.parseLong(split[i * 3 + 2]);
                }
            } else {
                clearRanges();
                if (file.exists()) {
                    file.delete();
                }
                // A fresh split uses equal parts with the remainder in the last: a total of 1000
                // over 3 threads gives c 333 and ranges 0-332, 333-665 and 666-999.
                long c = total / threads;
                for (int i = 0; i < threads; i++) {
                    this.downloaded[i] = 0L;
                    this.starts[i] = i * c;
                    this.ends[i] = (i == threads - 1 ? total - 1L : (i + 1) * c - 1L);
                }
            }
        }

        /**
         * An array of another length is ignored. Each save keeps the passed array and rewrites the
         * whole entry as downloaded,start,end triples, and apply writes it asynchronously.
         */
        public void saveRanges(long[] downloaded) {
            if (this.downloaded.length != downloaded.length)
                return;
            this.downloaded = downloaded;
            String value = "";
            for (int i = 0; i < this.downloaded.length; i++) {
                value += this.downloaded[i] + "," + this.starts[i] + "," + this.ends[i] + ",";
            }
            SharedPreferences sp = FileTransfer.this.prefs;
            sp.edit().putString(this.key, value).apply();
        }

        public void clearRanges() {
            FileTransfer.this.prefs.edit().remove(this.key).apply();
        }
    }

    /**
     * Preferences file that holds the saved ranges of every download.
     */
    private SharedPreferences prefs;

    // Worker list
    final ArrayList<ChunkWorker> workers = new ArrayList<>();

    // Total size
    long totalSize = -1;

    // Callback listener
    ProgressListener listener;

    // Thread counter (for downlading range)
    int threadCount;

    // Download/Upload target URL
    URL url;

    // Mark stopped state
    boolean stopped = false;

    // Mode 0 = download, Mode 1 = upload
    int mode;

    // Thread for monitoring all workers' progress
    Thread monitorThread;

    // Persisted download ranges of each worker
    RangeStore rangeStore;

    // File to download
    File file;

    // User-defined obj parameter (will pass directlt to ProgressListener.onProgress())
    Object tag;

    // Name of file to upload; the file's own name is used when null
    String fileName;

    // Files and string parameters to put into the multipart HTTPPost
    LinkedHashMap<String, Object> params;

    /**
     * Set by stop; read when the chunks settle on DOWNLOAD_STOP to decide whether to delete the
     * file and its saved ranges.
     */
    private boolean deleteOnStop = false;

    /**
     * Milliseconds, passed to every worker for both the connect and the read timeout.
     */
    int timeout;

    /**
     * Content type taken from the probe response; when non-null, each chunk worker requires
     * exactly this type.
     */
    String contentType;

    // Set once a download or upload has been configured
    private FileTransfer configured;

    // Whether to use range-resume
    boolean resume;

    // Callback to be invoked when getting server response after upload
    ResponseCallback responseCallback;

    private ChunkWorker.ChunkCallback chunkListener = new TransferChunkListener(this);


    public FileTransfer(Context ctx, ProgressListener l) {
        this.listener = l;
        this.prefs = ctx.getSharedPreferences("downloadCache", 0);
    }

    // Configure download requirement
    public FileTransfer startDownload(int threadCount, URL url, Object tag, File file, boolean resume, int timeout) {
        configured = this;
        mode = 0;
        this.threadCount = threadCount;
        this.url = url;
        this.tag = tag;
        this.file = file;
        this.resume = resume;
        this.timeout = timeout;
        return this;
    }

    // Configure upload requirement
    public FileTransfer startUpload(URL url, Object tag, String fileName, LinkedHashMap<String, Object> params, int timeout, ResponseCallback cb) {
        configured = this;
        mode = 1;
        this.url = url;
        this.tag = tag;
        this.fileName = fileName;
        this.params = params;
        this.timeout = timeout;
        this.responseCallback = cb;
        return this;
    }

    /**
     * Download mode creates the parent directory and, without resume, deletes an existing file.
     * Upload mode needs at least one existing File among params. Failures are reported to the
     * listener and return false, and any other mode returns false.
     */
    public boolean prepare() {
        if (mode == 0) {
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                notifyState(0, -1, TransferState.DOWNLOAD_FILE_CREATE_FAIL);
                return false;
            }
            if (!resume && file.exists()) {
                file.delete();
            }
            return true;
        }
        if (mode == 1) {
            if (params != null) {
                for (Object f : params.values()) {
                    if (f instanceof File) {
                        if (((File) f).exists()) return true;
                    }
                }
            }
            notifyState(0, -1, TransferState.UPLOAD_SOURCE_NOT_FOUND);
            return false;
        }
        return false;
    }

    // Start working threads
    public void start() {
        // Does nothing until startDownload or startUpload has run. The first worker has index -1:
        // in download mode it probes the size through DownloadStarter, and in upload mode it
        // performs the whole upload.
        if (configured != null) {
            synchronized (workers) {
                // Put download/upload chunk info into first ChunkWorker, and invoke Connection first
                ChunkWorker firstWorker = new ChunkWorker(-1, chunkListener);
                workers.add(firstWorker);

                if (mode == 0) {
                    // A stop issued before start leaves the new worker idle and reports the stop
                    // at once.
                    if (stopped) {
                        notifyState(0, -1, TransferState.DOWNLOAD_STOP);
                        return;
                    }
                    // download mode
                    new Thread(new DownloadStarter(this, firstWorker)).start();
                } else if (mode == 1) {
                    if (stopped) {
                        notifyState(0, -1, TransferState.UPLOAD_STOP);
                        return;
                    }
                    // upload mode
                    if (params != null) {
                        // The upload total is the sum of the file lengths, the same bytes that
                        // ProgressFilePart counts as sent.
                        totalSize = 0;
                        for (Object f : params.values()) {
                            if (f instanceof File) {
                                totalSize += ((File) f).length();
                            }
                        }
                    }
                    new Thread(new UploadStarter(this, firstWorker)).start();
                    // Upload monitoring starts at once, while download monitoring waits for the
                    // probe or the chunk start.
                    startMonitor();
                }
            }
        }
    }


    /**
     * Cancellation takes effect at each worker's next block. For chunk downloads, the final state
     * is reported by onChunkStateChanged once no worker is still idle or downloading.
     */
    public void stop(boolean deleteFile) {
        this.deleteOnStop = deleteFile;
        synchronized (workers) {
            stopped = true;
            for (int i = 0; i < workers.size(); i++) {
                workers.get(i).cancel();
            }
        }
    }

    // Called when a worker reports a state change
    final void onChunkStateChanged(ChunkWorker worker, TransferState state) {
        long total = 0;

        // Chunk workers arrive here, and so does the probe worker when its reply was partial;
        // TransferChunkListener handles the other index -1 results itself.
        switch (worker.index) {

            case -1: // FirstWorker of each mode
                // A finished probe means totalSize is known, so the probe is removed and chunk
                // workers take its place.
                if (state == TransferState.DOWNLOADED) {
                    synchronized (workers) {
                        if (stopped) {
                            notifyState(0, -1, TransferState.DOWNLOAD_STOP);
                            return;
                        }

                        // Now we get total chunk size info from downloading the first chunk
                        // Start remain chunks for download
                        workers.remove(0);
                        int chunk_count = threadCount;
                        // Below 524288 bytes a single chunk is used regardless of threadCount.
                        if (totalSize < 512 * 1024) {
                            // Force single thread if total size is smaller than 512K
                            chunk_count = 1;
                        }
                        // resume decides whether saved ranges may be reused; fresh ranges delete
                        // any existing file.
                        rangeStore = new RangeStore(url, file, chunk_count, totalSize, resume);

                        for (int i = 0; i < chunk_count; i++) {
                            workers.add(new ChunkWorker(i, chunkListener));
                        }

                        // Each chunk starts on its own thread with its saved progress, so a
                        // resumed chunk requests only its remaining bytes.
                        for (int i = 0; i < workers.size(); i++) {
                            final ChunkWorker w = workers.get(i);
                            long downloaded = rangeStore.downloaded[i];
                            long starts = rangeStore.starts[i];
                            long ends = rangeStore.ends[i];
                            new Thread(new ChunkDownloadStarter(this, w, downloaded, starts, ends)).start();
                        }
                    }

                    startMonitor();
                } else {
                    // A failed or stopped probe is forwarded directly as the state of the whole
                    // transfer.
                    long current = worker.bytesDone;
                    long total2 = totalSize;
                    worker.state = state;
                    notifyState(current, total2, state);
                }
                break;
            default:
                synchronized (workers) {
                    worker.state = state;
                    // Only the last chunk to finish reports DOWNLOADED. Scanning in list order,
                    // the first worker still in DOWNLOAD_SOURCE_NOT_FOUND is retried, and any
                    // other unfinished worker ends the scan. When all are done, total sums each
                    // chunk's bytesDone and the saved ranges are dropped.
                    if (state == TransferState.DOWNLOADED) {
                        for (ChunkWorker w : workers) {
                            if (w.state == TransferState.DOWNLOAD_SOURCE_NOT_FOUND) {
                                w.retry();
                                return;
                            }
                            if (w.state != TransferState.DOWNLOADED)
                                return;
                            total += w.bytesDone; // add up total from all workers
                        }
                        rangeStore.clearRanges();
                    } else {
                        // Any other outcome waits until no worker is idle or downloading, then
                        // reports this state with the summed bytes. A stop with deleteOnStop
                        // instead deletes the file and its ranges and reports 0 bytes.
                        long sum = 0;
                        for (ChunkWorker w : workers) {
                            if (w.state == TransferState.IDLE || w.state == TransferState.DOWNLOADING)
                                return;
                            sum += w.bytesDone; // add up total from all workers
                        }
                        if (state == TransferState.DOWNLOAD_STOP && deleteOnStop) {
                            file.delete();
                            if (rangeStore != null)
                                rangeStore.clearRanges();
                        } else {
                            total = sum;
                        }
                    }

                    notifyState(total, totalSize, state);
                }

        }
    }


    /**
     * Starts at most one monitor; the monitor clears monitorThread when it exits, which allows a
     * later start.
     */
    final void startMonitor() {
        if (monitorThread == null) {
            monitorThread = new Thread(new ProgressMonitor(this));
            monitorThread.start();
        }
    }


    /**
     * Posts a snapshot to the main thread through CameraControl; with no listener nothing is
     * posted.
     */
    final void notifyState(long current, long total, TransferState state) {
        if (listener != null) {
            Runnable r = new StateNotifier(this, current, total, state);
            CameraControl.runOnMainThread(r);
        }
    }
}
