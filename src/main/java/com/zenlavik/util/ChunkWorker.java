/*
 * Runs one HTTP transfer and reports its outcome through a ChunkCallback. download sends a GET,
 * optionally with a Range header, and checks the status and content type. It then hands the open
 * response stream to a DownloadReader thread, which writes into the target file at the right
 * offset. upload builds a multipart POST whose file parts count the bytes they send, then hands
 * the reply to an UploadReader thread. The calling thread gets the parsed headers back while
 * reading goes on elsewhere, and bytesDone, state and cancelled are shared with those reader
 * threads, the progress monitor and stop().
 */
package com.zenlavik.util;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.zenlavik.util.FileTransfer.TransferState;

/**
 * Class representing a stream connection for an exact range of binary content
 */
public class ChunkWorker {

    /**
     * Receives each final result of a worker: partial tells whether the server answered with a
     * sub-range, response carries the upload reply text or null, and state is the outcome.
     */
    public interface ChunkCallback {
        void onChunkDone(ChunkWorker chunk, boolean partial, String response, TransferState state);
    }

    public static class ResponseInfo {
        public String contentType;
        public long contentLength = -1L;
        public long sizeAll = -1L;
        public long start = -1L;
        public long end = -1L;

        /**
         * For example, Content-Range "bytes 0-1/5000" gives start 0, end 1 and sizeAll 5000;
         * without Content-Range, sizeAll copies contentLength and start and end stay -1. A missing
         * Content-Length leaves -1, and a malformed number throws NumberFormatException, which
         * download catches.
         */
        public ResponseInfo(HttpResponse r) {
            // Get values from HttpResponse header fields
            Header ct = r.getFirstHeader("Content-Type");
            Header cl = r.getFirstHeader("Content-Length");
            Header cr = r.getFirstHeader("Content-Range");
            if (ct != null) {
                this.contentType = ct.getValue();
            }
            if (cl != null) {
                this.contentLength = Long.parseLong(cl.getValue());
            }
            if (cr != null) {
                String[] split = cr.getValue().split("/");
                String[] split2 = split[0].replace("bytes ", "").split("-");
                this.sizeAll = Long.parseLong(split[1]);

                this.start = Long.parseLong(split2[0]);
                this.end = Long.parseLong(split2[1]);
            } else {
                this.sizeAll = this.contentLength;
            }
        }

        @Override
        public String toString() {
            return "contentType: " + contentType + ", contentLength: " + contentLength + ", sizeAll: " + sizeAll + ", start: " + start + ", end: " + end;
        }
    }

    /**
     * -1 marks the first worker of a transfer, which either probes the server or performs the
     * whole upload; 0 and above index this chunk's slot in the RangeStore arrays and in the
     * monitor's saved progress array.
     */
    public int index;

    /**
     * Bytes handled so far, written by the reader or file-part thread and polled by
     * ProgressMonitor without locking; downloads start it at resumedBytes.
     */
    public long bytesDone;

    public TransferState state = TransferState.IDLE;

    ChunkCallback listener;

    URL url;          // To keep original arguments if re-connects needed

    File file;        // To keep original arguments if re-connects needed

    private long totalLength = -1;

    int timeout;       // To keep original arguments if re-connects needed

    long resumedBytes; // To keep original arguments if re-connects needed

    long rangeStart;   // To keep original arguments if re-connects needed

    long rangeEnd;     // To keep original arguments if re-connects needed

    /**
     * When non-null, a response with any other Content-Type is treated as a missing source.
     */
    String expectedType;

    /**
     * Set by cancel(); the read loops and ProgressFilePart check it between blocks, so a transfer
     * stops only at the next block boundary.
     */
    boolean cancelled = false;

    /**
     * True when the server returned fewer bytes than the full resource, that is, when it honoured
     * the Range request.
     */
    boolean partial = false;

    InputStream stream; // Hold input stream after connection, and reader can read from it

    private HttpGet req;

    RandomAccessFile output;

    public ChunkWorker(int index, ChunkCallback listener) {
        this.index = index;
        this.listener = listener;
    }

    /**
     * Returns the parsed headers once reading has been handed to a background thread. It returns
     * null only after the callback has already been told of the failure, so callers need not
     * notify again.
     */
    public ResponseInfo download(URL url, File file, int timeout, long resumedBytes, long rangeStart, long rangeEnd, String expectedType) {
        // Resumed bytes count as done, so progress for a restarted chunk does not begin at zero.
        this.bytesDone = resumedBytes;
        this.state = TransferState.DOWNLOADING;
        this.url = url;
        this.file = file;
        this.timeout = timeout;
        this.resumedBytes = resumedBytes;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.expectedType = expectedType;
        try {
            // Mode rw creates the file if it is absent and keeps existing bytes, which resuming
            // chunks depend on.
            this.output = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams();
            this.listener.onChunkDone(this, false, null, TransferState.DOWNLOAD_FILE_CREATE_FAIL);
            return null;
        }
        try {
            this.req = new HttpGet(url.toURI());
            // Set range header
            if (rangeEnd != -1L) {
                BasicHeader rangeHeader = new BasicHeader("Range", "bytes=" + (rangeStart + resumedBytes) + "-" + rangeEnd);
                this.req.addHeader(rangeHeader);
            }

            // Set connection/read timeout
            HttpParams httpParameters = new BasicHttpParams();
            // The same timeout value, in milliseconds, bounds both connecting and each socket
            // read.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // HTTP/GET request
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse res = httpclient.execute(this.req);
            this.stream = res.getEntity().getContent();
            ResponseInfo info;
            // A 404, or a Content-Type differing from a non-null expectedType, skips reading; the
            // streams are closed and the outcome is reported below as DOWNLOAD_SOURCE_NOT_FOUND.
            if ((res.getStatusLine().getStatusCode() != 404) && (info = new ResponseInfo(res)) != null && (expectedType == null || expectedType.equals(info.contentType))) {
                this.totalLength = info.contentLength;
                // A Content-Length smaller than the total means a ranged reply, which is written
                // at the range's own file offset. Equal lengths mean the whole body arrived, so
                // progress resets and writing starts at byte 0 whatever range was asked for.
                if (info.contentLength != info.sizeAll) {
                    this.partial = true;
                    readFrom(rangeStart + resumedBytes);
                } else {
                    this.bytesDone = 0L;
                    this.partial = false;
                    readFrom(0L);
                }
                return info;
            }
            closeStreams();
        } catch (IOException | URISyntaxException | NumberFormatException e) {
            e.printStackTrace();
            closeStreams();
            // Only connect timeouts map to DOWNLOAD_TIMEOUT; other I/O, URI and header-parse
            // failures fall through to DOWNLOAD_SOURCE_NOT_FOUND.
            if (e instanceof ConnectTimeoutException) {
                this.listener.onChunkDone(this, false, null, TransferState.DOWNLOAD_TIMEOUT);
                return null;
            }
        }
        this.listener.onChunkDone(this, false, null, TransferState.DOWNLOAD_SOURCE_NOT_FOUND);
        return null;
    }

    /**
     * Sends a multipart POST of the File and string entries in params; a non-null fileName
     * replaces the name sent for every file part. Like download, it returns the headers after
     * handing the reply to a reader thread, or null once a failure has been reported.
     */
    public ResponseInfo upload(URL url, String fileName, LinkedHashMap<String, Object> params, int timeout) {
        this.bytesDone = 0L;
        this.state = TransferState.UPLOADING;
        this.url = url;
        this.timeout = timeout;
        try {
            HttpPost post = new HttpPost(url.toURI());

            // Set connection/read timeout
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

            // multipart
            List<Part> parts = new ArrayList<>();
            if (params != null) {
                this.totalLength = 0;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String k = entry.getKey();
                    Object v = entry.getValue();

                    // files are placed on top of parts
                    // string parts are placed at bottom of parts
                    if (v instanceof File) {
                        File f = (File) v;
                        if (f.exists()) {
                            String reqFileName;
                            if (fileName != null) {
                                reqFileName = fileName;
                            } else {
                                reqFileName = f.getName();
                            }
                            this.totalLength += f.length();
                            ProgressFilePart part = new ProgressFilePart(this, k, reqFileName, f, reqFileName, f, httpclient);
                            // Inserting at index 0 also reverses the order of several files
                            // relative to params: files A then B become parts B, A.
                            parts.add(0, part);
                        } else {
                            // Any missing file ends the whole upload before a request is sent.
                            closeStreams();
                            this.listener.onChunkDone(this, false, null, TransferState.UPLOAD_SOURCE_NOT_FOUND);
                            return null;
                        }
                    } else {
                        StringPart part2 = new StringPart(k, v.toString());
                        parts.add(part2);
                    }
                }
            }

            post.setEntity(new MultipartEntity(parts.toArray(new Part[0])));
            // HTTP/POST request
            HttpResponse res = httpclient.execute(post);
            this.stream = res.getEntity().getContent();
            ResponseInfo info;
            // Only a 404 is treated as a failure here; any other status still has its body read
            // and reported as UPLOADED.
            if ((res.getStatusLine().getStatusCode() != 404) && (info = new ResponseInfo(res)) != null) {
                this.totalLength = info.contentLength;
                this.partial = false;
                readResponse();
                return info;
            }
            closeStreams();
        } catch (IllegalStateException e) {
            closeStreams();
            this.listener.onChunkDone(this, false, null, TransferState.UPLOAD_STOP);
            return null;
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
            closeStreams();
            // Only connect timeouts map to UPLOAD_TIMEOUT; other failures, including a 404, end as
            // UPLOAD_READ_WRITE_ERROR.
            if (e instanceof ConnectTimeoutException) {
                this.listener.onChunkDone(this, false, null, TransferState.UPLOAD_TIMEOUT);
                return null;
            }
        }
        this.listener.onChunkDone(this, false, null, TransferState.UPLOAD_READ_WRITE_ERROR);
        return null;
    }


    /**
     * Restarts a download on a new thread with the arguments stored by the last download call,
     * including its original resumedBytes rather than the current bytesDone; RetryStarter does
     * nothing unless the state is still DOWNLOAD_SOURCE_NOT_FOUND.
     */
    public void retry() {
        Thread t = new Thread(new RetryStarter(this));
        t.start();
    }


    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Aborting the request before closing the entity stream lets a blocked read end. Each close
     * failure is only printed, so the remaining resources are still closed. The null checks let
     * this run before the request exists, as on the file-open failure path.
     */
    final void closeStreams() {
        // Close streams if still opened
        if (this.req != null) {
            this.req.abort();
        }
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reading runs on its own thread so that download can return the header info to its caller at
     * once.
     */
    private void readFrom(final long offset) {
        Thread t = new Thread(new DownloadReader(this, offset));
        t.start();
    }

    private void readResponse() {
        Thread t = new Thread(new UploadReader(this));
        t.start();
    }
}
