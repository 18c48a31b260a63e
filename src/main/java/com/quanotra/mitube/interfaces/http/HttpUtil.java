/*
 * Makes GET requests through HttpURLConnection. open sets timeouts and headers and hands back a
 * connection only when the answer is 200. getHttpJSON reads the body into text and downFileToCache
 * writes it to a file in the cache folder. Both disconnect in finally and turn failures into "" or
 * false.
 */
package com.quanotra.mitube.interfaces.http;

import android.content.Context;
import android.util.Log;

import com.quanotra.mitube.interfaces.Public;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests for HttpAccess, made the way PostData makes its posts.
 */
public class HttpUtil {

    /**
     * Supplies the language lookup, the account for the Authorization header, and the cache
     * folder.
     */
    private Context context;

    public HttpUtil(Context context) {
        this.context = context;
    }

    /**
     * With auth, a signed-in user's key goes along. Opens the URL with a 5 s timeout; null when
     * the answer is not 200.
     */
    private HttpURLConnection open(String urlString, boolean auth) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(5000);
        // A silent server fails the read after 5 s instead of blocking the calling thread.
        conn.setReadTimeout(5000);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");

        conn.setRequestProperty("Accept-Language", Public.getLocalURL(context, ""));
        // With auth set but no signed-in user, the request still goes out, only without the
        // Authorization header.
        if (auth && Public.getAccount(context).isLogin()) {
            conn.setRequestProperty("Authorization", Public.getAccount(context).getAuthStr());
        }

        // getResponseCode sends the request, so connect or read errors surface here as an
        // IOException.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // The caller gets null and cannot close this connection, so it is released here.
            conn.disconnect();
            return null;
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        // Reads in chunks of up to 4096 bytes until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /**
     * The body of the answer as UTF-8 text, or "" on any failure.
     */
    public String getHttpJSON(String url, boolean auth) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, auth);
            if (conn == null)
                return "";
            // The whole body is held in memory before it is decoded.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            copy(in, bos);
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            Log.e("HttpUtil", url + ": " + e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Saves the answer as the named file in the app's cache folder.
     */
    public boolean downFileToCache(String url, String name) {
        HttpURLConnection conn = null;
        // Built before the try so that the catch can delete a partly written file.
        File file = new File(context.getCacheDir(), name);
        try {
            conn = open(url, false);
            if (conn == null)
                return false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // The streams are closed even when the copy fails, and the IOException then reaches
            // the catch below.
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("HttpUtil", url + ": " + e);
            // Removes a partial download so that no truncated file is left in the cache.
            file.delete();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
