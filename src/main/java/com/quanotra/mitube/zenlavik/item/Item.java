/*
 * Represents one media file in the device or phone listing and drives what a tap on it does. In
 * selection mode a tap toggles flag_select and updates the shared FileListView count. Otherwise a
 * remote file opens a menu built by createPopMenuItems and dispatched by showPopMenu, while a
 * phone file opens straight into the video or photo player. Menu actions route to preview (a built
 * RTSP URL or FNSet.requestPreviewPath), download (a TransferItem queued in
 * FNSet.list_transferitem) or delete (FNSet.deleteFiles on a worker thread). Dialogs are held in
 * the shared FNSet.dialog slot, which callers dismiss before storing a new one.
 */
package com.quanotra.mitube.zenlavik.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.zenlavik.AllConfig;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.FileListView;
import com.quanotra.mitube.zenlavik.PhotoPlayView;
import com.quanotra.mitube.zenlavik.PreviewActivity;
import com.quanotra.mitube.zenlavik.VideoPlayView;
import com.quanotra.mitube.ui.MainListUtils;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class Item {
    // 多路錄影檔案子路徑鍵值常數
    public static final String KEY_FILEPATH_FRONT = "F";    // 前鏡頭
    public static final String KEY_FILEPATH_REAR = "R";     // 後鏡頭

    private Context cont;

    public String name;
    public String path;
    /**
     * Timestamp in epoch milliseconds. day and time are formatted from it once in the constructor
     * and do not follow later changes to date.
     */
    public long date;
    public String day;
    public String time;
    /**
     * size is the full file in bytes. small_size is the reduced-quality variant in bytes, and a
     * negative value hides the preview and low-quality menu entries.
     */
    public long size;
    public String duration;
    public boolean isbelowTitle;

    public String type;
    public long small_size;
    public String resolution;
    public Bitmap imgBitmap;
    // filePaths {"F":"", "R":""}
    public HashMap<String, String> filePaths = new HashMap<>();

    public boolean flag_select = false;
    public boolean canPlay = true;

    // Empty Constructor for cloning
    public Item() {
    }

    /**
     * Passes "-99" for resolution and "-1" for duration; the negative duration fails the >= 0 test
     * below and is stored unformatted.
     */
    public Item(Context cont, String name, String path, long date, long size, boolean isbelowTitle, long small_size) {
        this(cont, name, path, date, size, isbelowTitle, small_size, "-99", "-1");
    }

    /**
     * duration arrives as a numeric string of seconds, and a non-numeric string makes
     * Double.valueOf throw NumberFormatException.
     */
    public Item(Context cont, String name, String path, long date, long size, boolean isbelowTitle, long small_size,
                String resolution, String duration) {
        this.cont = cont;
        this.name = name;
        this.path = path;
        this.date = date;
        // SimpleDateFormat.format takes the long as a Number of milliseconds and uses the default
        // time zone, so the same date can show a different day on another device setting.
        this.day = new SimpleDateFormat("yyyy/MM/dd").format(date);
        this.time = new SimpleDateFormat("HH:mm").format(date);
        this.size = size;
        this.isbelowTitle = isbelowTitle;
        this.small_size = small_size;
        this.resolution = resolution;

        // Non-negative seconds are truncated and formatted as mm:ss, so "125.7" becomes 125 and
        // then "02:05". Negative values such as the "-1" default are kept as given.
        if (Double.valueOf(duration) >= 0) {
            this.duration = formatTime(Double.valueOf(duration).intValue());
        } else {
            this.duration = duration;
        }
    }

    // 複製一個新的Item物件
    public Item clone() {
        // The copy is shallow except for filePaths, whose HashMap is cloned so that key changes on
        // the copy leave the original alone. imgBitmap and cont are shared, and flag_select and
        // canPlay are not copied, so the copy starts unselected and playable.
        Item clone = new Item();

        clone.cont = cont;
        clone.name = name;
        clone.path = path;
        clone.date = date;
        clone.day = day;
        clone.time = time;
        clone.size = size;
        clone.isbelowTitle = isbelowTitle;
        clone.small_size = small_size;
        clone.type = type;
        clone.resolution = resolution;
        clone.duration = duration;
        clone.imgBitmap = imgBitmap;
        clone.filePaths = (HashMap<String, String>) filePaths.clone();

        return clone;
    }

    public void itemSelected() {
        // The first entry of FileListView.filelistview is treated as the active list; its
        // flag_select means selection mode, where a tap only toggles this item, adjusts
        // select_count and sends message 2.
        if (FileListView.filelistview.get(0).flag_select) {
            flag_select = !flag_select;
            // 計算選取個數
            if (flag_select) {
                FileListView.filelistview.get(0).select_count++;
            } else {
                FileListView.filelistview.get(0).select_count--;
            }
            FileListView.filelistview.get(0).sendHandlerMessage(2, null);
        } else {
            // 優先使用path判斷，再看filePaths是否為本地文件
            String pathForChecking = (path != null && !path.isEmpty()) ? path : filePaths.get(KEY_FILEPATH_FRONT);
            // A file whose checked path lacks the phone marker is treated as a device file and
            // gets the action menu. For phone files the name picks the player, with "mp4" tested
            // before "jpg" anywhere in the name, not just the extension, and other names are
            // ignored.
            if (!isPhonePath(pathForChecking)) {
                // 顯示下載選項
                String[] items = createPopMenuItems();

                // Empties the shared dialog slot so that showPopMenu can store the menu in it.
                if (FNSet.dialog != null) {
                    FNSet.dialog.dismiss();
                    FNSet.dialog = null;
                }
                showPopMenu(items);
            } else if (name.toLowerCase().contains("mp4")) {
                View layout_view = new VideoPlayView(cont, name, path, day, time).getView();
                // Each player view is recorded in layout_list with its tag before it replaces the
                // activity content.
                MainListUtils.layout_list.add(new Object[]{"VideoPlayView", layout_view});
                MainListActivity.wla.setContentView(layout_view);
            } else if (name.toLowerCase().contains("jpg")) {
                View layout_view = new PhotoPlayView(cont, name, path, day, time).getView();
                MainListUtils.layout_list.add(new Object[]{"PhotoPlayView", layout_view});
                MainListActivity.wla.setContentView(layout_view);
            }
        }
    }


    /**
     * Plain substring test on a fixed marker; a null argument throws NullPointerException.
     */
    private boolean isPhonePath(String path) {
        return path.contains("MiVue");
    }
    
    /**
     * 計算檔案大小格式化為含單位的字串
     * @param size_byte
     * @return
     */
    public String getSizeFormat(long size_byte) {
        String size_s = "";
        // Integer division truncates at each step. For example, 5,000,000 bytes gives 4882 KB,
        // which is at least 1024, so the result is "4 MB", while 500,000 bytes gives "488 KB".
        // Only -1024 bytes or lower yields the empty string, because -1023/1024 is 0.
        long size = size_byte / 1024;
        if (size < 0)
            size_s = "";
        else if (size < 1024)
            size_s = size + " KB";
        else
            size_s = String.format("%d MB", size / 1024);
        return size_s;
    }

    /**
     * 選單列表內容
     * @return
     */
    private String[] createPopMenuItems() {
        String[] items;
        // The labels double as commands, since showPopMenu matches the chosen text back to these
        // strings. That is why the download labels, which carry an appended "\n(N MB)", are
        // matched with contains. Sizes are whole megabytes, so 52,428,800 bytes shows "(50MB)".
        if (name.toLowerCase().contains("mp4")) {
            // A small_size of zero still shows preview and low-quality download, but
            // selectPreviewOption then takes its non-RTSP branch because it requires small_size
            // above zero.
            if (small_size >= 0) {
                items = new String[]{getString(R.string.string_file_preview), getString(R.string.string_file_download_h) + "\n(" + size/1024/1024 + "MB)",
                        getString(R.string.string_file_download_l) + "\n(" + small_size/1024/1024 + "MB)",
                        getString(R.string.string_delete), getString(R.string.cancel)};
            } else {
                items = new String[]{getString(R.string.string_file_download_h) + "\n(" + size/1024/1024 + "MB)",
                        getString(R.string.string_delete), getString(R.string.cancel)};
            }
        } else if (name.toLowerCase().contains("jpg")) {
            items = new String[]{getString(R.string.string_forward_copy), getString(R.string.string_delete), getString(R.string.cancel)};
        } else {
            // 使用path優先，再看filePaths是否包含雙路徑
            if (path != null && !path.isEmpty()) {
                items = new String[]{getString(R.string.string_forward_copy), getString(R.string.string_delete), getString(R.string.cancel)};
            } else {
                items = new String[]{getString(R.string.string_file_download_front), getString(R.string.string_file_download_rear), getString(R.string.string_delete), getString(R.string.cancel)};
            }
        }
        return items;
    }

    private void showPopMenu(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cont)
                .setTitle(name)
                .setAdapter(new ArrayAdapter(cont, R.layout.fn_adapter_textview, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String choose = items[i];

                        // Inserts FNSet.name_small before every dot in the name, so "clip.mp4"
                        // becomes "clip" + name_small + ".mp4". It is used only for the
                        // low-quality download, which keeps the folder of path.
                        String name_new = name.replace(".", FNSet.name_small + ".");
                        // Exact labels are compared with equals and the download labels with
                        // contains, in this order; the first branch that matches handles the
                        // choice.
                        if (choose.equals(getString(R.string.string_file_preview))) {
                            selectPreviewOption();
                        } else if (choose.equals(getString(R.string.string_forward_copy))) {
                            downloadFile(path);
                        } else if (choose.contains(getString(R.string.string_file_download_h))) {
                            downloadFile(path);
                        } else if (choose.contains(getString(R.string.string_file_download_l))) {
                            downloadFile(FilenameUtils.getFullPath(path) + name_new);
                        } else if (choose.equals(getString(R.string.string_delete))) {
                            deleteFile();
                        } else if (choose.equals(getString(R.string.string_file_preview_front))) {
                            previewVideoWithPathKey(KEY_FILEPATH_FRONT);
                        } else if (choose.equals(getString(R.string.string_file_preview_rear))) {
                            previewVideoWithPathKey(KEY_FILEPATH_REAR);
                        } else if (choose.equals(getString(R.string.string_file_download_front))) {
                            downloadVideoWithPathKey(KEY_FILEPATH_FRONT);
                        } else if (choose.equals(getString(R.string.string_file_download_rear))) {
                            downloadVideoWithPathKey(KEY_FILEPATH_REAR);
                        }

                    }
                });
        // The menu becomes the dialog held in FNSet.dialog for later dismissal.
        FNSet.dialog = builder.show();
    }

    private void selectPreviewOption() {
        // With a small variant, the RTSP URL is the Wi-Fi gateway IP followed by path, "/" and the
        // small-variant name, and it is handed to PreviewActivity together with the date text.
        if (small_size > 0) {
            String name_small = name.replace(".", FNSet.name_small + ".");
            String path_rtsp = "rtsp://" + FNSet.getWifiGatewayIP() + path + "/" + name_small;
            cont.startActivity(new Intent(cont, PreviewActivity.class)
                    .putExtra("path_rtsp", path_rtsp)
                    .putExtra("date", day + "　" + time));
        } else {
            // Without a small variant, a preview is requested only when FNSet reports the platform
            // string checked here; on any other platform, or when the platform is null, nothing
            // happens.
            if (FNSet.getDevicePlatform() != null && FNSet.getDevicePlatform().equals("ait")) {
                previewVideo(path);
            }
        }
    }

    private void deleteFile() {
        // Uses two dialogs in sequence: a yes/no confirmation, then, on yes, a non-cancelable
        // message that stays in FNSet.dialog while the deletion runs.
        if (FNSet.dialog != null) {
            FNSet.dialog.dismiss();
            FNSet.dialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cont)
                .setMessage(getString(R.string.string_delete_s_msg))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (FNSet.dialog != null) {
                            FNSet.dialog.dismiss();
                            FNSet.dialog = null;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(cont)
                                .setCancelable(false)
                                .setMessage(cont.getString(R.string.string_delete_msg));
                        FNSet.dialog = builder.show();
                        // Deletion runs off the UI thread and passes both path and filePaths, so
                        // single files and front/rear pairs go through one call. Message 1 goes to
                        // the list afterwards only if one is still registered.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FNSet.deleteFiles(path, filePaths);
                                if (FileListView.filelistview != null && FileListView.filelistview.get(0) != null) {
                                    FileListView.filelistview.get(0).sendHandlerMessage(1, null);
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        FNSet.dialog = builder.show();
    }

    /**
     * 使用指定的路徑鍵值預覽影片
     * @param pathKey 路徑鍵值 (F=前鏡頭, R=後鏡頭)
     */
    private void previewVideoWithPathKey(String pathKey) {
        if (pathKey != null && !pathKey.isEmpty()) {
            // A missing key makes filePaths.get return null, which is passed on to previewVideo
            // unchanged.
            String path = filePaths.get(pathKey);
            previewVideo(path);
        }
    }
    
    /**
     * 統一的影片預覽方法
     */
    private void previewVideo(String path) {
        // The result arrives through the listener. A null URL shows a toast on the main activity;
        // otherwise PreviewActivity gets the URL and the text day + full-width space + time.
        FNSet.requestPreviewPath(path, new FNSet.PreviewListener() {
            @Override
            public void onResult(String rtspUrl) {
                if (rtspUrl == null) {
                    PopupScreenUtility.showToastWithTextOnly(MainListActivity.wla, "Failed to get preview path");
                } else {
                    cont.startActivity(new Intent(cont, PreviewActivity.class)
                        .putExtra("path_rtsp", rtspUrl)
                        .putExtra("date", day + "　" + time));
                }
            }
        });
    }

    private void downloadFile(String path) {
        // Without storage permission nothing is queued, and permission is requested unless the
        // activity is finishing.
        if (!MainListActivity.hasStoragePermission) {
            if (!MainListActivity.wla.isFinishing()) {
                MainListActivity.wla.checkPermission(true);
            }
        } else {
            String path_phone = getPhonePath(path);

            // A null from getPhonePath (a path outside the known device folders) or a failed space
            // check against size, the full-quality byte count, skips the download without any
            // message.
            if (path_phone != null && FNSet.checkAvaiableSpace(size)) {
                String filename = FilenameUtils.getName(path);
                String transferingPath = path_phone + "/" + filename;
                // The queue is keyed by file name, so a second download with the same name
                // replaces the earlier TransferItem.
                FNSet.list_transferitem.put(filename, new TransferItem(cont, filename, date, path, transferingPath, 1, false, duration));

                // Only names ending in "mp4" wait for the recording check in
                // showStopRecordingDialog. Other files start at once through message 4 to the list
                // and message 2 to FNSet.
                if (filename.toLowerCase().endsWith("mp4")) {
                    showStopRecordingDialog();
                } else {
                    FileListView.filelistview.get(0).sendHandlerMessage(4, null);
                    FNSet.sendHandlerMessage(2);
                }
            }
        }
    }

    /**
     * 使用指定的路徑鍵值下載影片
     * @param pathKey 路徑鍵值 (F=前鏡頭, R=後鏡頭)
     */
    private void downloadVideoWithPathKey(String pathKey) {
        if (pathKey != null && !pathKey.isEmpty()) {
            String path = filePaths.get(pathKey);
            downloadFile(path);
        }
    }

    private void showStopRecordingDialog() {
        // The recording check runs on a new thread. While the camera is recording, message 5 goes
        // to the list instead of the messages that start the transfer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FileListView.filelistview != null) {
                    FileListView flv = FileListView.filelistview.get(0);
                    if (flv != null) {
                        if (!FNSet.isCameraRecording()) {
                            flv.sendHandlerMessage(4, null);
                            FNSet.sendHandlerMessage(2);
                        } else {
                            flv.sendHandlerMessage(5, null);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 根據裝置資料夾取得手機儲存路徑
     * @param path
     * @return
     */
    private String getPhonePath(String path) {
        // The first match wins, in this order. Parking files land in the phone video folder
        // alongside normal video, and any other path returns null, so downloadFile skips it.
        if (path.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.VIDEO)))       // 影片檔案
            return AllConfig.PATH_PHONE_VIDEO;
        else if (path.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.EVENT)))   // EVENT檔案
            return AllConfig.PATH_PHONE_EVENT;
        else if (path.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PARKING))) // 停車檔案
            return AllConfig.PATH_PHONE_VIDEO;
        else if (path.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PHOTO)))    // 照片
            return AllConfig.PATH_PHONE_PHOTO;
        else
            return null;
    }

    private String formatTime(int length) {
        // Minutes are not capped at 59, so 3725 seconds gives "62:05".
        int min = length / 60;
        int sec = length % 60;
        return String.format("%02d:%02d", min, sec);
    }
    
    private String getString(int resId) {
        // Resolves resources through the stored context, so an Item built with the empty
        // constructor and never given a context throws NullPointerException here.
        return cont.getString(resId);
    }
}
