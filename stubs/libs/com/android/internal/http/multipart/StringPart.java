// Stand-in for Android's internal multipart StringPart: commons-httpclient 3.1's StringPart.
package com.android.internal.http.multipart;

public class StringPart extends org.apache.commons.httpclient.methods.multipart.StringPart implements Part {

    public StringPart(String name, String value) {
        super(name, value);
    }
}
