package com.quanotra.mitube.interfaces.media.util;

/**
 * Background task base: doInBackground off the main thread, onPostExecute back on it.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
