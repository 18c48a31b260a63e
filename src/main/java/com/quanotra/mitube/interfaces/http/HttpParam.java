/*
 * One request batch: a list of URL and cache-file-name pairs for HttpAccess.
 */
package com.quanotra.mitube.interfaces.http;

import java.util.ArrayList;

public class HttpParam
{
    public static class HttpSubParam {
        public String url = "";
        public String cacheName = "";
    }

    public ArrayList<HttpSubParam> params = new ArrayList<HttpSubParam>();
}
