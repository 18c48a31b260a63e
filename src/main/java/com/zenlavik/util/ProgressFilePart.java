/*
 * Multipart file part that streams a file's bytes in 4 KB blocks and adds each block to the
 * uploading worker's bytesDone, so the progress monitor can report upload progress. When the
 * worker is cancelled, it stops sending and shuts down the HTTP client's connection manager to end
 * the request. The file stream is closed in every case.
 */
package com.zenlavik.util;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.FilePartSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.impl.client.DefaultHttpClient;

class ProgressFilePart extends FilePart {

    final ChunkWorker worker;

    final String fileName;

    final File file;

    final DefaultHttpClient client;

    /**
     * The super constructor receives name, fileName and file; the second file name and file are
     * kept for sendData, which reopens the file itself.
     */
    ProgressFilePart(ChunkWorker worker, String name, String fileName, File file, String fileName2, File file2, DefaultHttpClient client) throws FileNotFoundException {
        super(name, fileName, file);
        this.worker = worker;
        this.fileName = fileName2;
        this.file = file2;
        this.client = client;
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        FilePartSource src = new FilePartSource(this.fileName, this.file);
        byte[] tmp = new byte[4096];
        InputStream instream = src.createInputStream();
        try {
            while (true) {
                if (this.worker.cancelled) {
                    break;
                }
                int i;
                i = instream.read(tmp);
                if (i < 0) {
                    break;
                }
                out.write(tmp, 0, i);
                this.worker.bytesDone += i;
            }
            if (this.worker.cancelled) {
                client.getConnectionManager().shutdown();
            }
        } finally {
            instream.close();
        }
    }
}
