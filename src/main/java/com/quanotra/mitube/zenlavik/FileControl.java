/*
 * Resolves the phone-side storage folders, lists media files in them and asks the media scanner to
 * index new files. The constructor calls refreshFilePath, which gets a base path from
 * findMainPath, writes the event, video and photo paths into AllConfig's static fields and creates
 * those folders; findMainPath sets the cache path as a side effect. getFileListFromPhone filters a
 * folder's entries. scanNewFile hands a path to one shared scanner client, which connects on
 * demand and disconnects once that path's scan completes.
 */
package com.quanotra.mitube.zenlavik;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.quanotra.mitube.interfaces.StoragePathManager;

import java.io.File;
import java.io.FilenameFilter;

public class FileControl {

    private static final String TAG = "Zenlavik.FileControl";
    private static final String CLASS = "FileControl";

    public static final String FORMAT_VIDEO = "mp4";
    public static final String FORMAT_PHOTO = "jpg";

    private Context cont;

    private MyMediaScannerConnectionClient mMyMediaScannerConnectionClient = new MyMediaScannerConnectionClient();

    public FileControl(Context cont) {
        this.cont = cont;

        // Runs at construction so AllConfig's phone paths are set before anyone reads them; the
        // fields are static, so each new instance overwrites them.
        refreshFilePath();
    }

    public void refreshFilePath() {
        String mainPath = findMainPath();

        // For example, a base of /storage/emulated/0/DCIM gives
        // /storage/emulated/0/DCIM/MiVue/Event.
        AllConfig.PATH_PHONE_EVENT = mainPath + "/MiVue/Event";
        AllConfig.PATH_PHONE_VIDEO = mainPath + "/MiVue/ALBUM/Video";
        AllConfig.PATH_PHONE_PHOTO = mainPath + "/MiVue/ALBUM/Photo";
        // create folder

        File media_path = new File(AllConfig.PATH_PHONE_EVENT);
        // mkdirs also creates missing parent folders, and it returns false without throwing when
        // the folder already exists or cannot be made; the result is not checked.
        media_path.mkdirs();

        media_path = new File(AllConfig.PATH_PHONE_VIDEO);
        media_path.mkdirs();

        media_path = new File(AllConfig.PATH_PHONE_PHOTO);
        media_path.mkdirs();
    }

    private String findMainPath() {
        String mainPath = null;

        StoragePathManager storagePathManager = StoragePathManager.getInstance(cont);
        String defaultStoragePath = storagePathManager.getDefaultStoragePath();
        String storagePath = storagePathManager.getSavedPath();
        Log.d(TAG, "storagePath = " + storagePath);

        // search path
        if (storagePath.equals(defaultStoragePath)) {
            // When the saved path equals the default, media goes under the public DCIM folder and
            // the cache goes in the app's external cache folder. Otherwise both go under the saved
            // path, with the cache in its cache subfolder.
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            mainPath = dcimDir.getPath();

            File _path = cont.getApplicationContext().getExternalCacheDir();

            if (_path != null) {
                AllConfig.PATH_PHONE_CATCH = _path.getPath();
            } else {
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // app's cache path under Android/data is built by hand here.
                AllConfig.PATH_PHONE_CATCH = Environment.getExternalStorageDirectory().getPath() +
                        "/Android/data/" + cont.getPackageName() + "/cache";
            }

        } else {
            mainPath = storagePath;
            AllConfig.PATH_PHONE_CATCH = storagePath + "/cache";
        }

        return mainPath;
    }

    public File[] getFileListFromPhone(String path) {
        FilenameFilter mediafilefilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts any name that contains mp4 or jpg in any letter case at any position,
                // for example CLIP.MP4 or a.jpg.bak.
                if (filename.toLowerCase().contains("mp4")
                        || filename.toLowerCase().contains("jpg")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        File media_path = new File(path);
        File result[] = media_path.listFiles(mediafilefilter);

        // listFiles returns null when the path is not a readable directory, and the empty array
        // lets callers loop without a null check.
        if (result == null) {
            result = new File[0];
        }

        return result;
    }

    public void scanNewFile(Context context, String filename) {
        mMyMediaScannerConnectionClient.scan(context, filename);
    }

    private class MyMediaScannerConnectionClient
            implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * Only the latest requested path is kept, so a second scan before the connection is up
         * replaces the first.
         */
        private String filename; // path + name
        private MediaScannerConnection mediaScannerConnection;

        public void scan(Context context, String filename) {
            this.filename = filename;

            // The connection is created once and reused. connect is asynchronous, and
            // onMediaScannerConnected then scans the stored path.
            if (mediaScannerConnection == null) {
                mediaScannerConnection = new MediaScannerConnection(context, this);
            }

            if (mediaScannerConnection.isConnected()) {
                mediaScannerConnection.scanFile(filename, null);
            } else {
                mediaScannerConnection.connect();
            }
        }

        @Override
        public void onMediaScannerConnected() {
            if (mediaScannerConnection != null) {
                mediaScannerConnection.scanFile(this.filename, null);
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects only when the finished path equals the last requested one. The
            // connection object is kept, so a later scan reconnects through scan's else branch.
            if (mediaScannerConnection != null
                    && path.equals(this.filename)
                    ) {
                mediaScannerConnection.disconnect();
            }
        }
    }
}
