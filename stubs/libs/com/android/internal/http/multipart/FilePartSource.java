// Stand-in for Android's internal multipart FilePartSource: commons-httpclient 3.1's FilePartSource.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePartSource extends org.apache.commons.httpclient.methods.multipart.FilePartSource {

    public FilePartSource(String fileName, File file) throws FileNotFoundException {
        super(fileName, file);
    }
}
