// Stand-in for Android's internal MultipartEntity: an httpclient 4 entity that writes its parts
// with commons-httpclient 3.1's multipart code.
package com.android.internal.http.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MultipartEntity extends AbstractHttpEntity {

    private final org.apache.commons.httpclient.methods.multipart.Part[] parts;
    private final byte[] boundary;

    public MultipartEntity(Part[] parts) {
        this.parts = new org.apache.commons.httpclient.methods.multipart.Part[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.parts[i] = (org.apache.commons.httpclient.methods.multipart.Part) parts[i];
        }
        String b = UUID.randomUUID().toString().replace("-", "");
        boundary = b.getBytes(StandardCharsets.US_ASCII);
        setContentType("multipart/form-data; boundary=" + b);
    }

    @Override
    public boolean isRepeatable() {
        for (org.apache.commons.httpclient.methods.multipart.Part part : parts) {
            if (!part.isRepeatable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public long getContentLength() {
        try {
            return org.apache.commons.httpclient.methods.multipart.Part.getLengthOfParts(parts, boundary);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        org.apache.commons.httpclient.methods.multipart.Part.sendParts(out, parts, boundary);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
