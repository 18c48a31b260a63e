// Stand-in for Android's internal multipart FilePart: commons-httpclient 3.1's FilePart.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePart extends org.apache.commons.httpclient.methods.multipart.FilePart implements Part {

    public FilePart(String name, String fileName, File file) throws FileNotFoundException {
        super(name, fileName, file);
    }
}
