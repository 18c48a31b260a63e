// Stand-in for Android's internal multipart Part: marks the parts below, which are
// commons-httpclient 3.1 multipart parts (org.apache.commons.httpclient.methods.multipart).
package com.android.internal.http.multipart;

public interface Part {
}
