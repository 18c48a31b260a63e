/*
 * Turns a media Uri into a local file path and a MediaInfo holding size, duration and recorded
 * time. getMediaInfo(Context, Uri) resolves the path with getRealPath, reads the MediaStore video
 * table for that path, then fills any value still zero or null from MediaMetadataRetriever and
 * from the file itself. getRealPath picks a strategy by document authority or Uri scheme, and the
 * document helpers finish in queryRealPath, which reads the DATA column of the first matching row.
 */
package com.quanotra.mitube.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.objects.MediaInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for related media data processing.
 * e.g.
 * a. get path and metadata from file URI.
 * b. get metadata from local file URI.
 */
public class MediaDataUtil {
    private static final String TAG = "MediaDataUtil";

    // URI schemes
    private final static String CONTENT = "content";
    private final static String FILE = "file";

    //content type
    private final static String VIDEO = "video";
    private final static String IMAGE = "image";
    private final static String AUDIO = "audio";

    //flag for special treatments
    private final static String COLON = ":";
    private final static String PRIMARY = "primary";

    private final static String EXTERNAL_STORAGE_DOCUMENT = "com.android.externalstorage.documents";
    private final static String DOWNLOADS_DOCUMENT = "com.android.providers.downloads.documents";
    private final static String MEDIA_DOCUMENT = "com.android.providers.media.documents";

    private final static String DOWNLOAD_CONTENT_URI = "content://downloads/public_downloads";
    private final static String SELECTION_ID = "_id=?";


    /**
     * Returns null when the Uri can't be turned into a path; otherwise a MediaInfo with its path
     * set, though other values may still be zero or null.
     */
    public static MediaInfo getMediaInfo(Context context, Uri uri) {
        Log.d(TAG, "uri = " + uri);
        MediaInfo mediaInfo = null;
        String path = getRealPath(context, uri);
        Log.d(TAG, "RealPath = " + path);
        if (path != null) {
            mediaInfo = getMediaInfo(context, path);
            Log.d(TAG, ">>> " + mediaInfo);
            checkIfLackValue(context, uri, mediaInfo);
            Log.d(TAG, String.valueOf(mediaInfo));
        }
        return mediaInfo;
    }

    /**
     * Fills gaps left by the MediaStore query; a zero size or duration and a null recorded time
     * count as missing.
     */
    private static void checkIfLackValue(Context context, Uri uri, MediaInfo mediaInfo)
    {
        //when column value is null, etc.
        if(mediaInfo != null)
        {
            if(mediaInfo.duration == 0)
            {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                if(mediaMetadataRetriever != null)
                {
                    try
                    {
                        // The retriever reads from the original Uri, not the resolved path. A
                        // missing duration entry makes parseInt throw, which is caught and leaves
                        // duration at 0.
                        mediaMetadataRetriever.setDataSource(context, uri);
                        mediaInfo.duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }
                    catch(RuntimeException e)
                    {
                        Log.e(TAG, e.toString());
                    }
                    finally
                    {
                        try
                        {
                            // Released in finally so the retriever is freed even when reading
                            // fails.
                            mediaMetadataRetriever.release();
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
            if(mediaInfo.path != null)
            {
                if(mediaInfo.size ==  0)
                {
                    File mediaFile = new File(mediaInfo.path);
                    // File.length() is 0 for a file that doesn't exist, so size can stay 0.
                    mediaInfo.size = (int)mediaFile.length();
                }

                if(mediaInfo.recordedTime== null)
                {
                    File mediaFile = new File(mediaInfo.path);
                    //Get file last modified time and format
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Uses the file's last-modified time in the same yyyy-MM-dd HH:mm pattern as
                    // the MediaStore date; a missing file reports 0, which formats as the epoch in
                    // the local time zone.
                    mediaInfo.recordedTime = sdf.format(new Date(mediaFile.lastModified()));
                }
            }
        }
    }

    /**
     * Queries only the external video table, matching the DATA column exactly against path, and
     * reads the first row if any. Columns that aren't present are skipped and any exception is
     * logged, so the caller gets a MediaInfo with at least path set.
     */
    private static MediaInfo getMediaInfo(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        MediaInfo info = new MediaInfo();
        info.path = path;

        try {
            String[] columns = {
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_ADDED
            };
            String selection = MediaStore.MediaColumns.DATA + "=?";
            String[] selectionArgs = { path };

            c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, null);

            int sizeIndex = c.getColumnIndex(MediaStore.Video.Media.SIZE);
            int durationIndex = c.getColumnIndex(MediaStore.Video.Media.DURATION);
            int dateIndex = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

            if (c.moveToNext()) {
                if (sizeIndex != -1)
                    info.size = c.getInt(sizeIndex);
                if (durationIndex != -1)
                    info.duration = c.getInt(durationIndex);
                if (dateIndex != -1) {
                    // DATE_ADDED is read as a long and formatted by Times.parseUnixTime into the
                    // same pattern the file fallback uses.
                    info.recordedTime = Times.parseUnixTime(c.getLong(dateIndex), "yyyy-MM-dd HH:mm");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return info;
    }

    //for getRealPath APIs >= KITKAT
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getFromExternalStorageProvider(Context context, Uri uri)
    {
        // The document id has the form type:relative path and must contain a colon. For
        // primary:DCIM/clip.mp4 the result is the external storage directory plus /DCIM/clip.mp4;
        // any other volume falls back to querying the document Uri itself.
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(COLON);
        final String type = split[0];

        if (PRIMARY.equalsIgnoreCase(type))
            return Environment.getExternalStorageDirectory() + File.separator + split[1];
        else
            return queryRealPath(context, uri, null, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getFromDownloadsDocument(Context context, Uri uri)
    {
        final String id = DocumentsContract.getDocumentId(uri);
        // The downloads document id is parsed as a number. A non-numeric id gives null.
        final Uri contentUri;
        try
        {
            contentUri = ContentUris.withAppendedId(Uri.parse(DOWNLOAD_CONTENT_URI), Long.valueOf(id));
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, e.toString());
            return null;
        }
        // No selection is needed because the id is already part of contentUri.
        final String[] selectionArgs= null;

        return queryRealPath(context, contentUri, null, selectionArgs);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getFromMediaProvider(Context context, Uri uri)
    {
        // An id such as video:42 selects the video table and queries it with _id=? bound to 42. A
        // type other than image, video or audio leaves contentUri null before the query.
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(COLON);
        final String type = split[0];

        Uri contentUri = null;
        if (IMAGE.equals(type))
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (VIDEO.equals(type))
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else if (AUDIO.equals(type))
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        final String selection = SELECTION_ID;
        final String[] selectionArgs = new String[] { split[1] };

        return queryRealPath(context, contentUri, selection, selectionArgs);
    }


    /**
     * Document Uris are tried first, and only on KitKat and above; a document from an unlisted
     * authority gives null without trying the scheme checks. Other content Uris are queried
     * directly, file Uris return their path part, and any other scheme gives null.
     */
    public static String getRealPath(Context context, Uri uri)
    {
        String path = null;
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
        {
            if (isExternalStorageDocument(uri))
                path = getFromExternalStorageProvider(context, uri);
            else if (isDownloadsDocument(uri))
                path = getFromDownloadsDocument(context, uri);
            else if (isMediaDocument(uri))
                path = getFromMediaProvider(context, uri);
        }
        // MediaStore
        else if (CONTENT.equalsIgnoreCase(uri.getScheme()))
            path = queryRealPath(context, uri, null, null);
        // File
        else if (FILE.equalsIgnoreCase(uri.getScheme()))
            path = uri.getPath();

        return path;
    }

    /**
     * Reads the DATA column from the first row of the query. Returns null when the query gives no
     * cursor or no rows; getColumnIndexOrThrow throws if the column is absent, and that exception
     * reaches the caller, though the cursor is still closed in finally.
     */
    public static String queryRealPath(Context context, Uri contentUri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = MediaStore.Video.Media.DATA;
        final String[] projection = { column };
        String path = null;

        try
        {
            cursor = context.getContentResolver().query(contentUri, projection,
                    selection, selectionArgs, null);

            if(cursor != null && cursor.moveToFirst())
            {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return path;
    }


    /**
     * Each of these three checks compares only the Uri authority with a fixed provider name, so a
     * null authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return EXTERNAL_STORAGE_DOCUMENT.equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return DOWNLOADS_DOCUMENT.equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return MEDIA_DOCUMENT.equals(uri.getAuthority());
    }
}
