/*
 * Connects the phone to a camera found at the Wi-Fi gateway and runs the transfer list of its
 * files. MainListActivity builds one instance, which must exist before any static method is
 * called, since they use its activity, main-thread handler, preferences and camera object.
 * Connection work runs on background threads, while view updates are sent through the handler's
 * messages 2, 5 and 7. Downloads are handed to the camera once each, tracked in a name-to-path
 * map, and finish in onFileDownload, which retries, records the file and queues its upload.
 * Uploads run one at a time in YoutubeUpload, which reports back by broadcast.
 */
package com.quanotra.mitube.zenlavik;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.ui.MainListUtils;
import com.quanotra.mitube.zenlavik.item.Item;
import com.quanotra.mitube.zenlavik.item.TransferFolder;
import com.quanotra.mitube.zenlavik.item.TransferItem;
import com.zenlavik.fncamera.FNConstants;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.FNRemoteCamera;
import com.zenlavik.fncamera.OnRemoteCameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

/**
 * The device browser's hub. MainListActivity builds one instance, which becomes the camera
 * listener; everything else is static. It connects to the camera at the Wi-Fi gateway, keeps the
 * transfer list (records in its preferences, one per name), hands downloads to the camera and
 * uploads to YoutubeUpload, and tells the menu and the views about the device state.
 */
public class FNSet implements OnRemoteCameraListener {

    private static final String TAG = "Zenlavik.FNSet";
    /**
     * Field separator of the records kept in the preferences: "file_<name>" holds name, phone
     * path, duration, device path, date and size, and "thm_<name>.cache" holds name, path, -1,
     * "video", date, "0" and resolution.
     */
    private static final String SEPARATOR = "\u3000";
    /**
     * A failed download goes back to waiting while retryCount is 0, 1 or 2, so it gets at most
     * three retries; the fourth failure marks it incomplete.
     */
    private static final int MAX_RETRY = 3;

    public static AlertDialog dialog;
    /**
     * The private preference file "FNSet", opened by the constructor; edit is its shared editor,
     * and each write commits at once.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor edit;
    /**
     * Keyed by file name, which is also the key of queued and of name_upload. It is read by the
     * handler, the receiver and the camera callbacks.
     */
    public static ConcurrentHashMap<String, TransferItem> list_transferitem = new ConcurrentHashMap<String, TransferItem>();
    /**
     * 1 while a camera is connected, 0 otherwise.
     */
    public static int state_now = 0;
    /**
     * Suffix of the camera's small copies ("FILE0001" + name_small + ".MP4"), from the connect
     * result.
     */
    public static String name_small;
    /**
     * Name of the item being uploaded, or null; startCheckTransfer starts an upload only while it
     * is null, and the receiver finds the progress item by it.
     */
    public static String name_upload;
    /**
     * Set from the connect result's "model" and passed to FolderListView when the device page
     * opens.
     */
    public static String model_name;
    public static FileControl fileControl;
    /**
     * Created by the constructor; the static methods that call it assume it exists.
     */
    public static FNRemoteCamera remoteCamera;
    /**
     * Cleared when message 7 reports the share id of the posted device video.
     */
    public static boolean flag_upload_mytube = false;
    /**
     * Set when recording was stopped for a download; recording starts again once no download is
     * left.
     */
    public static boolean flag_start_record = false;

    /**
     * Answered on the main thread by requestPreviewPath, with null when the camera gives no
     * stream.
     */
    public interface PreviewListener {
        void onResult(String rtspUrl);
    }

    private static MainListActivity main;
    private static Handler handler;
    private static BroadcastReceiver receiver;
    private static Timer checkTimer;
    private static String platform = "";
    /**
     * Gateway address the camera was connected at; null while disconnected. checkConnection and
     * the timer compare the current gateway with it.
     */
    private static String device_ip;
    /**
     * Set only inside the synchronized checkConnection and cleared by its thread, so a second
     * connect cannot start while one runs.
     */
    private static volatile boolean connecting = false;
    /**
     * Names already handed to the camera's download queue, with their phone paths.
     */
    private static HashMap<String, String> queued = new HashMap<String, String>();

    public FNSet(MainListActivity activity) {
        main = activity;
        settings = activity.getSharedPreferences("FNSet", Context.MODE_PRIVATE);
        edit = settings.edit();
        fileControl = new FileControl(activity);
        // Filled only when empty: checkConnection writes each path with set(i), which needs one
        // entry per key already in the list.
        if (AllConfig.DEVICE_FOLDER_PATHS.isEmpty()) {
            AllConfig.DEVICE_FOLDER_PATHS.addAll(Arrays.asList(AllConfig.DEFAULT_DEVICE_FOLDER_PATHS));
        }

        // Bound to the main looper, so messages sent from camera and timer threads touch the views
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: // start transfers; the folder list then shows its Transfers row
                        startCheckTransfer(main, false);
                        onStateChanged();
                        break;
                    case 5: // refresh the transfer counts and the device state
                        // Example: two waiting downloads, one downloading item and one uploading
                        // item give downloads 3 and count 4; finished or failed items count in
                        // neither.
                        int count = 0;
                        int downloads = 0;
                        for (TransferItem item : list_transferitem.values()) {
                            boolean download = item.state == TransferItem.STATE_WAITING_FOR_DOWNLOAD || item.state == TransferItem.STATE_DOWNLOADING;
                            if (download) {
                                downloads++;
                            }
                            if (download || item.state == TransferItem.STATE_WAITING_FOR_UPLOAD || item.state == TransferItem.STATE_UPLOADING) {
                                count++;
                            }
                        }
                        TransferFolder.count_download = downloads;
                        Bundle b = new Bundle();
                        b.putInt("count", count);
                        if (FolderListView.folderlistview.get(0) != null) {
                            FolderListView.folderlistview.get(0).sendHandlerMessage(FolderListView.HANDLER_FLASH_TRANSFER_HINT, b);
                        }
                        Bundle extras = new Bundle();
                        // The device line of the menu says connected only while state_now is 1.
                        extras.putString("DEVICE_STATE", main.getString(state_now == 1
                                ? R.string.string_device_connected : R.string.string_device_disconnected));
                        extras.putInt("TRANSFER_COUNT", count);
                        Public.broadcastWithExtra(main, "BC_REFRESH_DEVICE_CONNECTION", extras);
                        break;
                    case 7: // share id of the posted device video
                        Log.i(TAG, "share id " + msg.obj);
                        flag_upload_mytube = false;
                        break;
                }
            }
        };

        // The library is set up before the camera object is made, and the camera's events come
        // back to this instance.
        FNRemoteCamera.init(activity.getApplication());
        remoteCamera = new FNRemoteCamera();
        remoteCamera.setRemoteCameraListener(this);
    }

    public static void registerReceiver() {
        // Needs the constructor to have run, since it uses main and, through checkConnection, the
        // camera.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("BC_UPLOAD_VIDEO_PROGRESS".equals(intent.getAction())) {
                    TransferItem item = name_upload != null ? list_transferitem.get(name_upload) : null;
                    if (item != null) {
                        String code = intent.getStringExtra("UPLOAD_VIDEO_STATUS_CODE");
                        if ("UVS_CODE_ONGOING".equals(code)) {
                            item.progress = intent.getIntExtra("UPLOAD_VIDEO_PROGRESS", 0);
                            sendTransferViewMessage(TransferView.HANDLER_UPDATE_ITEM_PROGRESS, item.name);
                        } else {
                            // Any code other than ongoing ends the upload: successful marks it
                            // uploaded, anything else incomplete, and the transfers are then
                            // checked again.
                            item.setState("UVS_CODE_SUCCESSFUL".equals(code)
                                    ? TransferItem.STATE_UPLOADED : TransferItem.STATE_UPLOAD_INCOMPLETE);
                            startCheckTransfer(main, false);
                        }
                    }
                } else {
                    // The only other action in the filter is the Wi-Fi network state change, which
                    // may mean a camera network came or went.
                    checkConnection();
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("BC_UPLOAD_VIDEO_PROGRESS");
        Public.registerAppReceiver(main, receiver, filter);
    }

    public static void unregisterReceiver() {
        if (receiver != null) {
            main.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Shows the device browser's folder list as a new root screen.
     */
    public static void clickMediaFolder() {
        // the device page is menu index 1, which onResume and onKeyUp key their layout stack on
        main.currentMenuIndex = 1;
        // The view is pushed on MainListUtils' layout stack, so back can return from it.
        View layout_view = new FolderListView(main, model_name, false).getView();
        MainListUtils.layout_list.add(new Object[]{"FolderListView", layout_view});
        main.setContentView(layout_view);
    }

    public static void onResume() {
        checkConnection();
        // Refreshes the counts and device line even when no connect is started.
        sendHandlerMessage(5);
    }

    public static void DeviceDisconnect() {
        // The timer stops first so its ticks cannot start a reconnect while the camera is being
        // disconnected.
        stopCheckTimmer();
        if (remoteCamera != null) {
            remoteCamera.disconnect();
        }
        setDisconnected();
    }

    private static void setDisconnected() {
        state_now = 0;
        device_ip = null;
        synchronized (queued) {
            // Emptied so that the next connect hands every waiting download to the camera again.
            queued.clear();
        }
        onStateChanged();
    }

    private static void onStateChanged() {
        // The open folder list, if any, redraws for the new state before the counts refresh.
        if (FolderListView.folderlistview.get(0) != null) {
            FolderListView.folderlistview.get(0).sendHandlerMessage(FolderListView.HANDLER_FLASH_VIEW, null);
        }
        sendHandlerMessage(5);
    }

    /**
     * Connects to the camera at the Wi-Fi gateway when there is one and no camera is connected,
     * and drops the connection when the gateway has changed. The camera library refuses a connect
     * that fails its licence check, and state_now then stays 0.
     */
    private static synchronized void checkConnection() {
        // Nothing happens while a connect runs, before the constructor, when the camera is already
        // connected at this same gateway, or when it is not connected and there is no gateway.
        final String ip = getWifiGatewayIP();
        if (connecting || remoteCamera == null
                || (state_now == 1 && ip.equals(device_ip)) || (state_now != 1 && ip.equals("0.0.0.0"))) {
            return;
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A connection at an old gateway is dropped before connecting at the new one, all
                // on this background thread.
                if (state_now == 1) {
                    DeviceDisconnect();
                }
                if (!ip.equals("0.0.0.0")) {
                    HashMap<String, Object> result = remoteCamera.connect(ip, true);
                    Log.i(TAG, "connect " + ip + " => " + result.get("errorCode"));
                    // Only error code 0 counts as connected; on any other code state_now stays 0
                    // and the next Wi-Fi broadcast may try again.
                    if (result.get("errorCode").equals(0)) {
                        // Each path key either gives the camera's folder or falls back to the
                        // default at the same index.
                        for (int i = 0; i < AllConfig.DEVICE_FOLDER_PATH_KEYS.length; i++) {
                            Object path = result.get(AllConfig.DEVICE_FOLDER_PATH_KEYS[i]);
                            AllConfig.DEVICE_FOLDER_PATHS.set(i, path != null ? path.toString() : AllConfig.DEFAULT_DEVICE_FOLDER_PATHS[i]);
                        }
                        platform = result.get("platform") != null ? result.get("platform").toString() : "";
                        if (result.get("model") != null) {
                            model_name = result.get("model").toString();
                        }
                        // May be null when the result has no "sec_postfix".
                        name_small = (String) result.get("sec_postfix");
                        device_ip = ip;
                        state_now = 1;
                        // The timer and the transfer start run on the main thread; reset puts
                        // downloads cut off by the last connection back to waiting.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startCheckTimmer(1000);
                                startCheckTransfer(main, true);
                            }
                        });
                    }
                }
                // Cleared whether or not the connect worked, so a later broadcast or timer tick
                // can try again.
                connecting = false;
                onStateChanged();
            }
        }).start();
    }

    public static void sendHandlerMessage(int what) {
        sendHandlerMessage(what, null);
    }

    public static void sendHandlerMessage(int what, String data) {
        // Messages sent before the constructor has run are dropped.
        if (handler != null) {
            Message m = new Message();
            m.what = what;
            m.obj = data;
            handler.sendMessage(m);
        }
    }

    private static void sendTransferViewMessage(int what, String name) {
        // Only an open TransferView gets the update.
        if (TransferView.transferview.get(0) != null) {
            Bundle b = new Bundle();
            b.putString("name", name);
            TransferView.transferview.get(0).sendHandlerMessage(what, b);
        }
    }

    /**
     * "ambarella" or another platform name while connected, "" before the first connect.
     */
    public static String getDevicePlatform() {
        return platform;
    }

    /**
     * The camera's answer: "errorCode" and, on 0, "param" with one map per file (name, path,
     * date, size).
     */
    public static HashMap<String, Object> getFileListByFolder(String path) {
        // Runs the camera query on the calling thread.
        return remoteCamera.getFileList(path);
    }

    /**
     * One page of count files from offset, with "hasMore" telling whether more follow.
     */
    public static HashMap<String, Object> getFileListByLimit(String path, int count, int offset) {
        // Example with 45 files and count 20: offset 0 gives files 0 to 19 and hasMore true;
        // offset 40 gives files 40 to 44 and hasMore false; offset 60 gives an empty list, since
        // start is capped at end.
        HashMap<String, Object> map = getFileListByFolder(path);
        if (map != null && map.get("errorCode").equals(0) && map.get("param") instanceof ArrayList) {
            ArrayList<?> all = (ArrayList<?>) map.get("param");
            int end = Math.min(all.size(), offset + count);
            map.put("param", new ArrayList<Object>(all.subList(Math.min(offset, end), end)));
            map.put("hasMore", end < all.size());
        }
        return map;
    }

    public static boolean isCameraRecording() {
        // Without a connection the camera is not asked.
        if (state_now != 1) {
            return false;
        }
        HashMap<String, Object> result = remoteCamera.getSetting(FNConstants.TYPE_STATUS);
        return result.get("errorCode").equals(0) && "record".equals(result.get("param"));
    }

    /**
     * Stops recording for a download, then starts the transfers.
     */
    public static void stopRecord() {
        // The camera call runs off the main thread; message 2 then starts the transfers and
        // refreshes the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                remoteCamera.stopRecord();
                sendHandlerMessage(2);
            }
        }).start();
    }

    /**
     * Starts recording again when stopRecord stopped it and no download is left.
     */
    public static void checkStartRecord() {
        // Only a recording that stopRecord stopped is started again.
        if (!flag_start_record) {
            return;
        }
        // Any download still waiting or running keeps recording off; the flag stays set until the
        // last one ends.
        for (TransferItem item : list_transferitem.values()) {
            if (item.state == TransferItem.STATE_WAITING_FOR_DOWNLOAD || item.state == TransferItem.STATE_DOWNLOADING) {
                return;
            }
        }
        flag_start_record = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                remoteCamera.startRecord();
            }
        }).start();
    }

    public static void sendKeepAlive() {
        if (state_now == 1) {
            // Keeps the camera session open; it does nothing while disconnected.
            remoteCamera.sessionHolder();
        }
    }

    /**
     * Checks every period ms whether the Wi-Fi gateway of the connected camera is still there.
     */
    public static synchronized void startCheckTimmer(int period) {
        // Any running timer is cancelled first, so only one checks at a time; the new one is a
        // daemon.
        stopCheckTimmer();
        checkTimer = new Timer(true);
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; a changed or lost gateway sends it through
                // checkConnection, which drops and may reconnect.
                if (state_now == 1 && !getWifiGatewayIP().equals(device_ip)) {
                    checkConnection();
                }
            }
        }, period, period);
    }

    public static synchronized void stopCheckTimmer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * Cancels the thumbnail downloads still queued in the camera.
     */
    public static void clearDownloadThumbs() {
        // A null path stops all queued thumbnails.
        remoteCamera.stopDownloadThumb(null);
    }

    /**
     * Cancels a download; deleteLocal also deletes what it wrote to the phone.
     */
    public static void clearDownloadFile(String path_device, boolean deleteLocal) {
        String local;
        // The queued key is the file name, so the phone path is taken out before the camera stops
        // the download.
        synchronized (queued) {
            local = queued.remove(FilenameUtils.getName(path_device));
        }
        remoteCamera.stopDownloadFile(path_device, deleteLocal);
        if (deleteLocal && local != null) {
            deleteLocalFile(local);
        }
    }

    /**
     * The DownloadList setting without name's entry. Each entry ends with U+3000, so only the
     * whole entry goes; a name that merely ends another entry's name leaves that entry alone.
     */
    public static String downloadListWithout(String name) {
        return ("\u3000" + settings.getString("DownloadList", "")).replace("\u3000" + name + "\u3000", "\u3000").substring(1);
    }

    public static void clearDownloadList(boolean deleteLocal) {
        ArrayList<String> local;
        synchronized (queued) {
            // The paths are copied under the lock; the camera call and deletions run outside it.
            local = new ArrayList<String>(queued.values());
            queued.clear();
        }
        // A null path stops every download in the camera's queue.
        remoteCamera.stopDownloadFile(null, deleteLocal);
        if (deleteLocal) {
            for (String path : local) {
                deleteLocalFile(path);
            }
        }
    }

    /**
     * Hands every waiting download to the camera while it is connected, and starts the first
     * waiting upload when none runs. reset first puts downloads cut off by a lost connection back
     * to waiting.
     */
    public static synchronized void startCheckTransfer(Context cont, boolean reset) {
        TransferItem upload = null;
        // Only the connect path passes reset, after queued may hold names of downloads the old
        // connection lost.
        if (reset) {
            synchronized (queued) {
                queued.clear();
            }
        }
        for (TransferItem item : list_transferitem.values()) {
            if (reset && item.state == TransferItem.STATE_DOWNLOADING) {
                item.setState(TransferItem.STATE_WAITING_FOR_DOWNLOAD);
            }
            if (item.state == TransferItem.STATE_WAITING_FOR_DOWNLOAD && state_now == 1) {
                boolean added;
                synchronized (queued) {
                    // put returns null only for a name not yet queued, so repeated calls hand each
                    // download to the camera once.
                    added = queued.put(item.name, item.path_phone) == null;
                }
                if (added) {
                    remoteCamera.downloadFile(null, new File(item.path_phone), item.path_device, false,
                            item.type == TransferItem.TYPE_EVENT ? 3 : 4, true);
                }
            } else if (item.state == TransferItem.STATE_WAITING_FOR_UPLOAD && upload == null) {
                upload = item;
            }
        }

        // Only one upload runs at a time; an item without a Google account or sign-in becomes
        // NOT_LOGIN and is not tried again here.
        if (upload != null && name_upload == null) {
            String account = PreferenceManager.getDefaultSharedPreferences(cont).getString("GOOGLE_ACCOUNT_KEY", null);
            if (account == null || !checkAllLogin(false)) {
                upload.setState(TransferItem.STATE_NOT_LOGIN);
            } else {
                name_upload = upload.name;
                upload.setState(TransferItem.STATE_UPLOADING);
                cont.startService(new Intent(cont, YoutubeUpload.class)
                        .setData(Uri.fromFile(new File(upload.path_phone)))
                        .putExtra("GOOGLE_ACCOUNT_KEY", account));
            }
        }
    }

    /**
     * True when the phone's download folder has more than size bytes free.
     */
    public static boolean checkAvaiableSpace(long size) {
        File dir = new File(AllConfig.PATH_PHONE_VIDEO);
        // StatFs needs an existing path, so it climbs to the nearest folder that exists.
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        // Strictly more than size; equal space answers false.
        return new StatFs(dir.getPath()).getAvailableBytes() > size;
    }

    /**
     * Deletes a camera file, or both files of a front/rear pair when path is empty.
     */
    public static void deleteFiles(String path, HashMap<String, String> filePaths) {
        // A null or empty path means a front and rear pair, whose paths are all in filePaths.
        if (path != null && !path.isEmpty()) {
            deleteFile(path);
        } else {
            for (String p : filePaths.values()) {
                deleteFile(p);
            }
        }
    }

    public static boolean deleteFile(String path) {
        // True only for error code 0.
        return remoteCamera.deleteFile(path).get("errorCode").equals(0);
    }

    /**
     * Deletes a phone file and its "file_<name>" record.
     */
    public static boolean deleteLocalFile(String path) {
        File file = new File(path);
        boolean deleted = file.delete();
        // The record goes only when the file was deleted, so a failed delete keeps its record.
        if (deleted) {
            edit.remove("file_" + file.getName()).commit();
        }
        return deleted;
    }

    /**
     * Asks the camera for the stream of path and answers on the main thread, with null on failure.
     */
    public static void requestPreviewPath(final String path, final PreviewListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The camera is asked off the main thread, and the answer is posted back to it.
                HashMap<String, Object> result = remoteCamera.getStreamingPath(path, null);
                final String url = result.get("errorCode").equals(0) ? (String) result.get("param") : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(url);
                    }
                });
            }
        }).start();
    }

    /**
     * The gateway of the current Wi-Fi network, "0.0.0.0" without one.
     */
    public static String getWifiGatewayIP() {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifi != null ? wifi.getDhcpInfo() : null;
        int ip = info != null ? info.gateway : 0;
        // The top byte uses >>> so a gateway with its high bit set does not give a negative octet.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /**
     * The current SSID without quotes, "" without one.
     */
    public static String getWifiSSID() {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        String ssid = info != null ? info.getSSID() : null;
        // Android gives the SSID inside double quotes, which are removed.
        return ssid != null ? ssid.replace("\"", "") : "";
    }

    /**
     * Length of a video file in whole seconds, -1 when it cannot be read.
     */
    public static int getDurationOfVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds and is cut to whole seconds: 61999 gives 61.
            return duration != null ? (int) (Long.parseLong(duration) / 1000) : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                // Released in every case, including after a failed read.
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public static Bitmap getVideoThumbnail(String path, int width, int height) {
        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        // The mini thumbnail is cropped and scaled to the requested size.
        return bmp != null ? ThumbnailUtils.extractThumbnail(bmp, width, height) : null;
    }

    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the image size.
        BitmapFactory.decodeFile(path, options);
        // Example: a 4000x3000 image for a 200x200 thumbnail gives min(20, 15) = 15, which the
        // decoder rounds down to 8; an image smaller than the target gives 0, raised to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        return bmp != null ? ThumbnailUtils.extractThumbnail(bmp, width, height) : null;
    }

    public static boolean saveBitmapToFile(Bitmap bmp, File file) {
        if (bmp == null) {
            return false;
        }
        try {
            // Missing parent folders are created before writing.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90; the result is false when compression fails.
            boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return saved;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    public static Uri getFileUri(Context cont, String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Whether the user is signed in; hint shows the sign-in hint when not.
     */
    public static boolean checkAllLogin(boolean hint) {
        // With hint, the account also shows its sign-in hint when not signed in.
        return hint ? Public.getAccount(main).checkLoginAndHint(main) : Public.getAccount(main).isLogin();
    }

    @Override
    public void onDisconnected() {
        // The camera ended the connection; the timer stops and the state resets as in
        // DeviceDisconnect.
        stopCheckTimmer();
        setDisconnected();
    }

    @Override
    public void onNotification(int tag, HashMap<String, Object> message) {
        Log.i(TAG, "notification " + tag);
    }

    /**
     * A thumbnail asked for by FileListView: it is recorded as "thm_<name>.cache" and shown.
     */
    @Override
    public void onThumbDownload(Object tag, File target, String path, long complete, long total, HashMap<String, String> options, boolean reversed, FNDataTransferStatus status) {
        FileListView flv = FileListView.filelistview.get(0);
        // Only finished thumbnails are used, and only while a file list is open.
        if (status != FNDataTransferStatus.DOWNLOADED || flv == null) {
            return;
        }
        // The target is named "<name>.cache", so the file name comes from it.
        String name = target.getName().replace(".cache", "");
        Item item = flv.list_item.get(name);
        if (item == null) {
            return;
        }
        // On the "ait" platform the date is recorded as 0.
        long date = getDevicePlatform().equals("ait") ? 0 : item.date;
        edit.putString("thm_" + target.getName(), target.getName() + SEPARATOR + target.getPath() + SEPARATOR + "-1"
                + SEPARATOR + "video" + SEPARATOR + date + SEPARATOR + "0" + SEPARATOR + item.resolution).commit();
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putParcelable("bitmap", BitmapFactory.decodeFile(target.getPath()));
        b.putInt("duration", -1);
        b.putString("type", "video");
        b.putString("resolution", item.resolution);
        flv.sendHandlerMessage(FileListView.HANDLER_UPDATE_ITEM, b);
    }

    @Override
    public void onFileDownload(Object tag, File target, String path, long complete, long total, HashMap<String, String> options, FNDataTransferStatus status) {
        String name = FilenameUtils.getName(path);
        TransferItem item = list_transferitem.get(name);
        // Progress updates also put the name back in queued, since the camera may restart a
        // download on its own.
        if (status == FNDataTransferStatus.DOWNLOADING) {
            synchronized (queued) { // a retry hands its download to the camera itself
                queued.put(name, target.getPath());
            }
            if (item != null) {
                if (item.state != TransferItem.STATE_DOWNLOADING) {
                    item.setState(TransferItem.STATE_DOWNLOADING);
                }
                // complete and total are longs, so 30 of 120 bytes gives 25 without int overflow;
                // a total of 0 gives 0.
                item.progress = total > 0 ? (int) (complete * 100 / total) : 0;
                item.sizeNow = complete;
                sendTransferViewMessage(TransferView.HANDLER_UPDATE_ITEM_PROGRESS, name);
            }
            return;
        }
        // A download the camera cannot stop keeps its queued entry and state.
        if (status == FNDataTransferStatus.DOWNLOAD_CANNOT_STOP) {
            return;
        }
        synchronized (queued) {
            queued.remove(name);
        }
        // A finished download is recorded, scanned into the media store, and either waits for
        // upload or is done.
        if (item != null && status == FNDataTransferStatus.DOWNLOADED) {
            edit.putString("file_" + name, name + SEPARATOR + item.path_phone + SEPARATOR + getDurationOfVideo(item.path_phone)
                    + SEPARATOR + item.path_device + SEPARATOR + item.date + SEPARATOR + target.length()).commit();
            fileControl.scanNewFile(main, item.path_phone);
            item.setState(item.upload ? TransferItem.STATE_WAITING_FOR_UPLOAD : TransferItem.STATE_DOWNLOADED);
        } else if (item != null && status != FNDataTransferStatus.DOWNLOAD_STOP && item.retryCount < MAX_RETRY && state_now == 1) {
            item.retryCount++;
            item.setState(TransferItem.STATE_WAITING_FOR_DOWNLOAD);
        } else if (item != null) {
            item.setState(TransferItem.STATE_DOWNLOAD_INCOMPLETE);
        }
        // The transfers are checked first so a retried item is waiting again before
        // checkStartRecord looks for pending downloads.
        startCheckTransfer(main, false);
        checkStartRecord();
    }

    @Override
    public void onFileUpload(Object tag, File source, String path, long complete, long total, FNDataTransferStatus status) {
        // Uploads go through YoutubeUpload, so the camera's upload events are only logged.
        Log.i(TAG, "upload " + path + " " + status);
    }
}
