/*
 * Runs a batch of HTTP requests in the background and broadcasts each outcome on
 * "BC_HTTP_DOWNLOAD_FEEDBACK". Before execute, callers set a context, a tag and optionally a parse
 * listener; the tag picks the work. Want-list, reply, share, notification and search tags fetch
 * one JSON response from the first usable URL. That response goes to the matching manager or to
 * the listener, and the task then finishes. Any other tag downloads every URL of each HttpParam
 * into its named cache file and publishes progress between groups. Each broadcast carries the tag,
 * a success flag and the returned text.
 */
package com.quanotra.mitube.interfaces.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quanotra.mitube.interfaces.Public;

public class HttpAccess extends AsyncTask<HttpParam, HttpReturn, HttpReturn> {

    private Context context = null;

    /**
     * Stays -1 until setTag; an unset or unknown tag falls through to the file-download branch.
     */
    private int tag = -1;

    public  static final int _HTTP_T_GET_WANT_LIST_ = 1000;
    public  static final int _HTTP_T_GET_ONE_WANT = 1100;
    public  static final int _HTTP_T_GET_REPLY_LIST = 2000;
    public static final int _HTTP_T_SEARCH_LOCATION = 3000;
    public static final int _HTTP_T_SEARCH_COORDINATE = 4000;
    public static final int _HTTP_T_GET_SHARES_LIST = 5000;
    public static final int _HTTP_T_GET_ONE_SHARE = 5100;
    public static final int _HTTP_T_GET_NOTIFICATION_LIST = 6000;
    public static final int _HTTP_T_GET_SUB_REPLY_LIST = 7000;

    public static final String SECTION_HTTP_ACCESS_DATA = "SECTION_HTTP_ACCESS_DATA";
    public static final String SECTION_HTTP_ACCESS_TAG = "SECTION_HTTP_ACCESS_TAG";
    public static final String SECTION_HTTP_ACCESS_SUCCESSFUL = "SECTION_HTT_ACCESS_SUCCESSFUL";


    private OnParseJsonListener parseJsonListener = null;

    public interface OnParseJsonListener {
        void onParse(String data);
    }


    public HttpAccess() {
        super();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected HttpReturn doInBackground(HttpParam... params) {

        HttpUtil httpUtil = new HttpUtil(context);
        for (int i = 0; i < params.length; i++)
        {
            // A fresh result for each HttpParam; in the download branch it turns true once any
            // file downloads.
            HttpReturn httpReturn = new HttpReturn(false, "");

            int successCount = 0;

            // A null HttpParam or a null list skips this loop, leaving the group a failure.
            for (int j = 0; (params[i] != null && params[i].params != null && j < params[i].params.size()); j++)
            {
                HttpParam.HttpSubParam subParam = params[i].params.get(j);
                // Null entries and entries with an empty URL are skipped.
                if (subParam != null && (!subParam.url.equals("")))
                {
                    // Want list requests; the offset from 1000 selects the list
                    if (tag == 1010 || tag == 1020 || tag == 1021 || tag == 1030 || tag == 1090 || tag == 1040
                            || tag == 1050) {
                        // For example, tag 1021 fetches and parses into list 21.
                        Log.i("HttpReturn", "get return " + tag);
                        Log.i("HttpReturn", "get return cache " + subParam.cacheName);
                        Log.i("HttpReturn", "get return url " + subParam.url);

                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        // An empty body counts as failure; a body the manager cannot parse is also
                        // turned into failure below.
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            httpReturn.result = Public.getWantsMgr(context).getDataFromJson(tag - 1000, httpReturn.returnString);
                        }

                        if (!httpReturn.result) {
                            // After a fetch or parse failure, the same list index goes to
                            // loadWantList with both flags false.
                            Public.getWantsMgr(context).loadWantList(tag - 1000, false, false);
                        }

                        // Returns after the first usable URL, so later sub-params and HttpParams
                        // are not run for this tag.
                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_ONE_WANT) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            // The raw JSON goes to the parse listener; result reflects only the
                            // fetch, not the parse.
                            onParse(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_REPLY_LIST) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            httpReturn.result = Public.getReplies(context).getDataFromJson(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_SEARCH_LOCATION) {
                        // These two search tags pass false as getHttpJSON's second argument, where
                        // the other JSON tags pass true. Nothing parses the body here; it reaches
                        // receivers only as the broadcast data.
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, false);
                        httpReturn.result = !httpReturn.returnString.equals("");
                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_SEARCH_COORDINATE) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, false);
                        httpReturn.result = !httpReturn.returnString.equals("");
                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_SHARES_LIST) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            onParse(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_ONE_SHARE) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            onParse(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_NOTIFICATION_LIST) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            onParse(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else if (tag == _HTTP_T_GET_SUB_REPLY_LIST) {
                        httpReturn.returnString = httpUtil.getHttpJSON(subParam.url, true);
                        httpReturn.result = !httpReturn.returnString.equals("");

                        if (httpReturn.result) {
                            httpReturn.result = Public.getReplies(context).getSubReplyFromJson(httpReturn.returnString);
                        }

                        return httpReturn;
                    }
                    else
                    {
                        Public.LogI(subParam.url + " >>> " + subParam.cacheName);

                        // successCount counts saved files; with three URLs and one success, the
                        // group still reports success.
                        if (httpUtil.downFileToCache(subParam.url, subParam.cacheName))
                            successCount += 1;

                        try {
                            // A 100 ms pause between downloads. An interrupt restores the flag and
                            // ends the whole task with a failure.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return new HttpReturn(false, "");
                        }
                    }
                }
            }


            if (successCount > 0)
                httpReturn.result = true;

            // The download branch returns no text, only the success flag.
            httpReturn.returnString = "";

            // When a non-null HttpParam follows, this group's result goes out as a progress
            // broadcast and the loop moves on. Otherwise, including when the next entry is null,
            // this result is the final one and later entries are not run.
            if ((i + 1) < params.length && params[i+1] != null) {
                publishProgress(httpReturn);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return httpReturn;
            }
        }

        // Reached only when params is empty, because the last group always returns above.
        return new HttpReturn(false, "");
    }

    /**
     * Only values[0] is used, and nothing is sent when context is null.
     */
    @Override
    protected void onProgressUpdate(HttpReturn... values) {

        if (values!= null && values[0] != null && context != null) {

            Bundle bundle = new Bundle();
            bundle.putInt(SECTION_HTTP_ACCESS_TAG, tag);
            bundle.putBoolean(SECTION_HTTP_ACCESS_SUCCESSFUL, values[0].result);
            bundle.putString(SECTION_HTTP_ACCESS_DATA, values[0].returnString);

            Intent intent = new Intent("BC_HTTP_DOWNLOAD_FEEDBACK");
            intent.putExtras(bundle);

            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends the same three extras as onProgressUpdate for the final result, and nothing when the
     * result or context is null.
     */
    @Override
    protected void onPostExecute(HttpReturn results) {

        if (results != null && context != null) {

            Bundle bundle = new Bundle();
            bundle.putInt(SECTION_HTTP_ACCESS_TAG, tag);
            bundle.putBoolean(SECTION_HTTP_ACCESS_SUCCESSFUL, results.result);
            bundle.putString(SECTION_HTTP_ACCESS_DATA, results.returnString);

            Intent intent = new Intent("BC_HTTP_DOWNLOAD_FEEDBACK");
            intent.putExtras(bundle);

            context.sendBroadcast(intent);
        }

        super.onPostExecute(results);
    }


    public void setContext(Context contextIn) {
        context = contextIn;
    }

    public void setTag(int tagIn) {
        tag = tagIn;
    }

    public void setOnParseJsonListener(OnParseJsonListener listener) {
        parseJsonListener = listener;
    }

    /**
     * Forwards only non-blank text. doInBackground calls this, so the listener runs on the
     * background thread, not the UI thread.
     */
    private void onParse(String data) {
        if (data != null && (!data.trim().equals("")))
        {
            if (parseJsonListener != null) {
                parseJsonListener.onParse(data);
            }
        }
    }

}
