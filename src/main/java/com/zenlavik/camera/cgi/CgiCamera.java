package com.zenlavik.camera.cgi;

import android.content.Context;
import android.net.Uri;

import com.zenlavik.camera.CameraBackend;
import com.zenlavik.camera.CameraControl;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.OnRemoteCameraListener;
import com.zenlavik.transfer.CommandQueue;
import com.zenlavik.transfer.CommandResult;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferQueue;
import com.zenlavik.util.CgiParam;
import com.zenlavik.util.CgiParser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

/**
 * Implements the backend on top of one command queue and two transfer queues, and receives their
 * progress as their QueueListener. Most public operations return the map built by sendCommand;
 * callers compare its errorCode entry with 0 to decide whether to go on, as the methods below do.
 */
public class CgiCamera extends CameraBackend implements TransferQueue.QueueListener {
    /**
     * Receives notifications and transfer progress; each use checks it for null first, so events
     * are dropped until setListener has been called.
     */
    private OnRemoteCameraListener listener;
    /**
     * Set by disconnect and cleared by connect; while true, sendRequest returns -26 without
     * reaching the camera, and it also replaces the reply of a request that was already running.
     */
    private boolean stopped = false;
    private String host;
    /**
     * Maps a setting name such as "wb" to the full camera property such as "Camera.Menu.AWB";
     * parseResponse keeps a non-raw key only if it is present here.
     */
    private HashMap<String, String> cameraKeyMap;
    /**
     * Keyed by "name,apiValue" (for example "ev,+0.33") and giving the camera's display spelling
     * ("EVP033"), which toRawValue sends back when a setting is written.
     */
    private HashMap<String, String> valueAliasMap;
    /**
     * Semicolon-separated list of API values each setting accepts, such as "50Hz;60Hz;", or an
     * empty string where no list is known.
     */
    private HashMap<String, String> optionMap;
    /**
     * Holds "settable", "readonly" or "setonly" per setting name; a missing entry means no
     * permission is reported and writes are not blocked.
     */
    private HashMap<String, String> permissionMap;
    /**
     * Stored at construction; nothing else in this class reads it.
     */
    private SessionState cameraCallback;
    /**
     * Runs each CGI request; its depth is also what isConnected reports on.
     */
    private CommandQueue requestClient;
    /**
     * Queue for full media files, fed by uploadFileWithFlag and cancelled by deleteFile and
     * disconnect.
     */
    private TransferQueue fileDownloader;
    /**
     * Queue for thumbnails, fed by uploadFile and cancelled by setRecordMode and disconnect.
     */
    private TransferQueue thumbDownloader;
    /**
     * True only after fetchDeviceSettings succeeded inside connect; notifyListener forwards events
     * only while it is set.
     */
    private boolean connected;
    /**
     * Chosen from the camera's Camera.Preview.RTSP.av value during connect; getStatus uses it to
     * pick the live stream URL, and resetCache puts it back to 0 (MJPEG).
     */
    private int streamMode;
    /**
     * Notification thread; startWorker creates it only while this is null, so a second connect
     * without a disconnect reuses the running thread.
     */
    Thread worker;
    /**
     * Cleared each time a new worker thread is created; the thread's own code is the only other
     * user.
     */
    String lastUrl;

    /**
     * Wraps a raw CommandResult and, when the transport call succeeded, holds its body parsed into
     * name/value items. The items list stays null for any non-zero code, so callers must check
     * code == 0 before iterating it.
     */
    private class CgiResponse extends CommandResult {
        public ArrayList<CgiParam> items;

        public CgiResponse(int code, Object... params) {
            super(code, params);
        }

        /**
         * The reply text is parsed only when the request itself succeeded; if CgiParser cannot
         * parse it, the code is changed to -6, so callers see a failure and never an empty list.
         */
        public CgiResponse(CommandResult result) {
            super(result);
            if (result.code == 0) {
                items = CgiParser.parse(result.toString());
                if (items == null) {
                    super.setResult(-6);
                }
            }
        }
    }

    /**
     * Creates the queues and empty caches only; no network work happens until connect sets the
     * host.
     */
    protected CgiCamera(Context context, SessionState cameraCallback) {
        this.cameraCallback = cameraCallback;
        requestClient = new CommandQueue();
        fileDownloader = new TransferQueue(context, this);
        thumbDownloader = new TransferQueue(context, this);
        cameraKeyMap = new HashMap<String, String>();
        valueAliasMap = new HashMap<String, String>();
        optionMap = new HashMap<String, String>();
        permissionMap = new HashMap<String, String>();
    }

    @Override
    protected void setListener(OnRemoteCameraListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isConnected() {
        // Reports true whenever the command queue has no pending requests, whatever the connected
        // flag holds.
        return (requestClient.getDepth() == 0);
    }

    @Override
    public HashMap<String, Object> connect(String url, boolean detectCommandPort) {
        HashMap<String, Object> result;
        if (SessionController.isBusy()) {
            connected = false;
            // stopped must be cleared before any request, or sendRequest would at once return -26
            // for every call made by fetchDeviceSettings.
            stopped = false;
            host = url;
            startWorker();
            result = fetchDeviceSettings();
            if (result.get("errorCode").equals(0)) {
                connected = true;
            } else {
                disconnect();
                result = sendCommand(-2);
            }
        } else {
            result = sendCommand(-7);
        }
        return result;
    }

    @Override
    public HashMap<String, Object> disconnect() {
        fileDownloader.cancelTasks(null, null, null, false, true);
        thumbDownloader.cancelTasks(null, null, null, false, true);
        stopped = true;
        requestClient.cancelAll();
        stopWorker();
        resetCache();
        return sendCommand(0);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> fetchDeviceSettings() {
        resetCache();
        HashMap<String, Object> result = sendCommand(0);
        result.put("platform", "ait");
        result.put("chip", "AIT");
        result.put("api_ver", "1.0.0");
        result.put("model", "AIT");
        result.put("brand", "AIT");
        result.put("root_path", "/DCIM/");
        result.put("sdk_ver", "v1.0.12.0100010");
        HashMap<String, Object> listResult = queryAllSettings(true);
        if (listResult.get("errorCode").equals(0)) {
            listResult.remove("errorCode");
            // The record time is a live counter read by getBattery, not a setting, so it is kept
            // out of the cache loop.
            listResult.remove("Camera.Preview.MJPEG.status.recordtime");
            Object main = listResult.get("Camera.Menu.FWversion");
            if (main != null) {
                result.put("fw_ver", main);
                listResult.remove("Camera.Menu.FWversion");
            }
            Object avFormat = listResult.get("Camera.Preview.RTSP.av");
            if (avFormat != null) {
                streamMode = Integer.parseInt(avFormat.toString());
                listResult.remove("Camera.Preview.RTSP.av");
            }
            // Settings that can only be written and are not reported by the camera
            final String clockCameraKey = "camera_clock";
            // The empty camera key makes toCameraKey return "" for these names; setParamChecked
            // handles both by name and never uses that key.
            cameraKeyMap.put(clockCameraKey, "");
            optionMap.put(clockCameraKey, "yyyy-MM-dd HH:mm:ss");
            permissionMap.put(clockCameraKey, "setonly");
            final String sdFormatCameraKey = "format";
            cameraKeyMap.put(sdFormatCameraKey, "");
            optionMap.put(sdFormatCameraKey, "");
            permissionMap.put(sdFormatCameraKey, "setonly");
            // Each raw camera key is stored under its setting name. Keys with no name of their own
            // (toSettingName returns them unchanged) map to themselves.
            for (Map.Entry<String, Object> entry : listResult.entrySet()) {
                String cameraKey = entry.getKey();
                String value = entry.getValue().toString();
                String key = toSettingName(cameraKey);
                cameraKeyMap.put(key, cameraKey);
                // The loop bounds match the numeric cases in translateValue; for "wb", index 3
                // gives the alias "Fluorescent1" and the API value "fluorescent(white)", so
                // options gets "fluorescent(white);" and the alias map gets
                // "wb,fluorescent(white)" -> "Fluorescent1".
                if (key.equals("wb")) {
                    String options = "";
                    for (int i = 0; i <= 6; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("ev")) {
                    String options = "";
                    // Thirteen steps from index 0 ("-2.0", alias "EVN200") to 12 ("+2.0", alias
                    // "EVP200"); the options string ends with a trailing semicolon, like every
                    // list built here.
                    for (int i = 0; i <= 12; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("light_frequency")) {
                    String options = "";
                    for (int i = 0; i <= 1; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("photo_resolution")) {
                    String options = "";
                    for (int i = 0; i <= 7; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("video_motion_det")) {
                    String options = "";
                    for (int i = 0; i <= 3; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("video_resolution")) {
                    String options = "";
                    for (int i = 0; i <= 3; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("parking_status")) {
                    String options = "";
                    for (int i = 0; i <= 1; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("video_audio")) {
                    String options = "";
                    for (int i = 0; i <= 1; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "settable");
                } else if (key.equals("status")) {
                    String options = "";
                    for (int i = 0; i <= 1; i++) {
                        String alias = translateValue(key, String.valueOf(i), true);
                        String aValue = translateValue(key, String.valueOf(i), false);
                        valueAliasMap.put(key + "," + aValue, alias);
                        options += aValue + ";";
                    }
                    optionMap.put(key, options);
                    permissionMap.put(key, "readonly");
                } else if (key.equals("wifi_password") || key.equals("wifi_ssid")) {
                    optionMap.put(key, "");
                    permissionMap.put(key, "settable");
                } else if (key.equals("wifi")) {
                    // The combined "wifi" entry takes a value written as ssid and password joined
                    // by "|", the form built by getSettings and split by setParamChecked.
                    optionMap.put(key, "ssid|password");
                    permissionMap.put(key, "settable");
                } else if (cameraKey.startsWith("Vendor.DeviceInfo.")) {
                    cameraKey = cameraKey.replace("Vendor.DeviceInfo.", "");
                    if (!cameraKey.equals("platform") && !cameraKey.equals("sdk_ver")) {
                        result.put(cameraKey, value);
                    }
                } else {
                    optionMap.put(key, "");
                }
            }
            // Second pass in translated form: keys are setting names and values are API values,
            // which only works now that cameraKeyMap is filled.
            listResult = queryAllSettings(false);
            if (listResult.get("errorCode").equals(0)) {
                listResult.remove("errorCode");
                ArrayList<HashMap<String, Object>> infos = new ArrayList<HashMap<String, Object>>();
                for (String key : listResult.keySet()) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("type", key);
                    item.put("param", listResult.get(key));
                    // A key missing from optionMap (for example a raw Vendor key) still gets an
                    // item, with null options.
                    item.put("options", optionMap.get(key));
                    String permission = permissionMap.get(key);
                    if (permission != null) {
                        item.put("permission", permission);
                    }
                    infos.add(item);
                }
                result.put("settinginfos", infos);
            } else {
                result = listResult;
            }
        } else {
            result = listResult;
        }
        return result;
    }

    /**
     * Clears all four caches and falls back to stream mode 0; called at the start of
     * fetchDeviceSettings so a reconnect does not keep mappings from an earlier camera.
     */
    private void resetCache() {
        cameraKeyMap.clear();
        valueAliasMap.clear();
        optionMap.clear();
        permissionMap.clear();
        streamMode = 0;
    }

    @Override
    protected HashMap<String, Object> queryParam(String type) {
        HashMap<String, Object> result;
        if (type == null) {
            result = sendCommand(-5);
        } else {
            CgiResponse response = sendRequest(type);
            result = response.toMap();
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getStatus() {
        HashMap<String, Object> result;
        switch (streamMode) {
        default:
        case 0:
            result = sendCommand(0, "param", String.format("http://%s/cgi-bin/liveMJPEG", host));
            break;
        case 1:
            result = sendCommand(0, "param", String.format("rtsp://%s/liveRTSP/av1", host));
            break;
        case 2:
            result = sendCommand(0, "param", String.format("rtsp://%s/liveRTSP/v1", host));
            break;
        case 3:
            result = sendCommand(0, "param", String.format("rtsp://%s/liveRTSP/av2", host));
            break;
        case 4:
            result = sendCommand(0, "param", String.format("rtsp://%s/liveRTSP/av4", host));
            break;
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getSdCardInfo() {
        HashMap<String, Object> result = getSettings("status");
        if (result.get("errorCode").equals(0)) {
            Object value = result.get("param");
            if (value != null && value.equals("idle")) {
                String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record");
                CgiResponse response = sendRequest(url);
                if (response.code == 0) {
                    String errorCode = null;
                    // Only the first FNCgiErrorCode item counts; if none is present,
                    // parseErrorCode gets null and the result is -6.
                    for (CgiParam param : response.items) {
                        if (param.name.equals("FNCgiErrorCode")) {
                            errorCode = param.value;
                            break;
                        }
                    }
                    int error = parseErrorCode(errorCode);
                    result = sendCommand(error);
                } else {
                    result = response.toMap();
                }
            } else {
                result = sendCommand(0);
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getLiveView() {
        HashMap<String, Object> result = getSettings("status");
        if (result.get("errorCode").equals(0)) {
            Object value = result.get("param");
            if (value != null && value.equals("idle")) {
                result = sendCommand(0);
            } else {
                String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record");
                CgiResponse response = sendRequest(url);
                try {
                    // The pause happens even when the request failed, so every non-idle call takes
                    // at least one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (response.code == 0) {
                    String errorCode = null;
                    for (CgiParam param : response.items) {
                        if (param.name.equals("FNCgiErrorCode")) {
                            errorCode = param.value;
                            break;
                        }
                    }
                    int error = parseErrorCode(errorCode);
                    result = sendCommand(error);
                } else {
                    result = response.toMap();
                }
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getBattery() {
        HashMap<String, Object> result;
        String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.MJPEG.status.recordtime");
        CgiResponse response = sendRequest(url);
        if (response.code == 0) {
            for (CgiParam param : response.items) {
                if (param.name.equals("FNCgiErrorCode")) {
                    int error = parseErrorCode(param.value);
                    if (error != 0) {
                        return sendCommand(error);
                    }
                } else if (param.name.equalsIgnoreCase("Camera.Preview.MJPEG.status.recordtime")) {
                    // A counter that is not a plain integer makes Long.parseLong throw out of this
                    // method.
                    long value = Long.parseLong(param.value);
                    return sendCommand(0, "param", String.valueOf(value / 1000));
                }
            }
            result = sendCommand(-6);
        } else {
            result = response.toMap();
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getMode() {
        HashMap<String, Object> result;
        String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "capture");
        CgiResponse response = sendRequest(url);
        if (response.code == 0) {
            String errorCode = null;
            for (CgiParam param : response.items) {
                if (param.name.equals("FNCgiErrorCode")) {
                    errorCode = param.value;
                    break;
                }
            }
            int error = parseErrorCode(errorCode);
            result = sendCommand(error);
        } else {
            result = response.toMap();
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getCapabilities() {
        return sendCommand(-2);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getFileInfo(String param) {
        HashMap<String, Object> result;
        if (param != null) {
            ArrayList<String> uidList = new ArrayList<String>();
            ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
            String action = "dir";
            String dir = param;
            if (param.contains("|")) {
                String[] args = param.split("\\|");
                if (args.length == 2) {
                    action = args[0];
                    dir = args[1];
                }
            }
            if (dir.startsWith("/")) {
                dir = dir.substring(1, dir.length());
            }
            if (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
            // The camera lists at most this many files per request
            final int SD_MAX_ITEM = 16;
            // from counts the files already consumed and is sent as the paging offset; count
            // counts the files completed in the current page.
            int from = 0;
            int count;
            do {
                String url = String.format(Locale.US, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&format=%s&count=%d&from=%d", host, action, dir,
                        "all", SD_MAX_ITEM, from);
                CgiResponse response = sendRequest(url);
                if (response.code == 0) {
                    String filePath = null;
                    String fileName = null;
                    String fileFormat = null;
                    String fileSize = null;
                    String fileAttr = null;
                    String resolution = null;
                    String fps = null;
                    String duration = null;
                    count = 0;
                    // Each file arrives as several items ending in .file.name, .file.format,
                    // .file.size, .file.attr and .file.time. Fields build up until the .time item
                    // closes the entry, so that item must come last for each file.
                    for (CgiParam cgiParam : response.items) {
                        String name = cgiParam.name.toLowerCase();
                        if (cgiParam.name.equals("FNCgiErrorCode")) {
                            int error = parseErrorCode(cgiParam.value);
                            if (error != 0) {
                                return sendCommand(error);
                            }
                        } else if (name.endsWith(".file.name")) {
                            filePath = cgiParam.value;
                            String[] names = filePath.split("/");
                            // The name is the last path segment, so "/SD/Normal/a.mp4" yields
                            // "a.mp4".
                            fileName = names[names.length - 1];
                        } else if (name.endsWith(".file.format")) {
                            fileFormat = cgiParam.value;
                            // Resolution, frame rate and duration come from attributes of the
                            // format item, not from items of their own.
                            resolution = cgiParam.attributes.get("size");
                            fps = cgiParam.attributes.get("fps");
                            duration = cgiParam.attributes.get("time");
                        } else if (name.endsWith(".file.size")) {
                            fileSize = cgiParam.value;
                        } else if (name.endsWith(".file.attr")) {
                            fileAttr = cgiParam.value;
                        } else if (name.endsWith(".file.time")) {
                            String date = cgiParam.value;
                            // A path already listed is skipped with continue, before the fields
                            // are reset and before from and count advance.
                            if (filePath != null && uidList.contains(filePath)) {
                                continue;
                            }
                            if (filePath != null && fileName != null && fileFormat != null && fileSize != null && fileAttr != null) {
                                uidList.add(filePath);
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("name", fileName);
                                item.put("path", filePath);
                                item.put("date", date);
                                item.put("size", fileSize);
                                // Only an attribute of exactly "R" marks the file readonly; any
                                // other value leaves permission out.
                                if (fileAttr.equals("R")) {
                                    item.put("permission", "readonly");
                                }
                                if (resolution != null) {
                                    item.put("resolution", resolution);
                                }
                                if (fps != null) {
                                    item.put("fps", fps);
                                }
                                if (duration != null) {
                                    // Fractional seconds are cut off by the int cast, so "12.8" is
                                    // stored as "12".
                                    int durationValue = (int) (Float.parseFloat(duration));
                                    item.put("duration", String.valueOf(durationValue));
                                }
                                files.add(item);
                            }
                            filePath = null;
                            fileName = null;
                            fileFormat = null;
                            fileSize = null;
                            fileAttr = null;
                            resolution = null;
                            fps = null;
                            duration = null;
                            // Each closed entry moves the offset on by one even if it lacked a
                            // field and was not added, keeping the offset in step with the
                            // camera's numbering.
                            from++;
                            count++;
                        }
                    }
                } else {
                    return response.toMap();
                }
            } while (count == SD_MAX_ITEM);
            result = sendCommand(0, "param", files);
        } else {
            result = sendCommand(-5);
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getFirmwareInfo() {
        return sendCommand(-2);
    }

    @Override
    protected HashMap<String, Object> getStorageInfo() {
        return queryAllSettings(false);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> queryAllSettings(boolean rawValue) {
        HashMap<String, Object> result = sendCommand(0);
        HashMap<String, Object> listResult = null;
        CgiResponse response;
        if (rawValue) {
            String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Vendor.DeviceInfo.*");
            response = sendRequest(url);
            if (response.code == 0) {
                // A device-info reply carrying an error code is left out of the merge and does not
                // stop the query.
                listResult = parseResponse(response.items, true, "Vendor.DeviceInfo.");
                if (listResult.get("errorCode").equals(0)) {
                    result.putAll(listResult);
                }
            } else {
                return response.toMap();
            }
        }
        String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.*");
        response = sendRequest(url);
        if (response.code == 0) {
            if (rawValue) {
                // Only status and RTSP format keys are kept from the preview group; the record
                // time key already starts with the first prefix, so listing it as well changes
                // nothing.
                listResult = parseResponse(response.items, true, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av",
                        "Camera.Preview.MJPEG.status.recordtime");
                if (!listResult.get("errorCode").equals(0)) {
                    return listResult;
                }
            }
            if (!rawValue) {
                listResult = parseResponse(response.items, false, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av");
                if (!listResult.get("errorCode").equals(0)) {
                    return listResult;
                }
            }
            result.putAll(listResult);
        } else {
            return response.toMap();
        }
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Menu.*");
        response = sendRequest(url);
        if (response.code == 0) {
            if (rawValue) {
                // The raw pass also matches the firmware key, which fetchDeviceSettings moves into
                // fw_ver.
                listResult = parseResponse(response.items, true, "Camera.Menu.", "Camera.Menu.FWversion");
                if (!listResult.get("errorCode").equals(0)) {
                    return listResult;
                }
            }
            if (!rawValue) {
                listResult = parseResponse(response.items, false, "Camera.Menu.");
                if (!listResult.get("errorCode").equals(0)) {
                    return listResult;
                }
            }
            result.putAll(listResult);
        } else {
            return response.toMap();
        }
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Net.WIFI_AP.*");
        response = sendRequest(url);
        if (response.code == 0) {
            // Only the access point name and key are kept from the WiFi group, in whichever form
            // rawValue selects.
            listResult = parseResponse(response.items, rawValue, "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey");
            if (listResult.get("errorCode").equals(0)) {
                result.putAll(listResult);
                Object ssid = result.get(rawValue ? "Net.WIFI_AP.SSID" : "wifi_ssid");
                Object password = result.get(rawValue ? "Net.WIFI_AP.CryptoKey" : "wifi_password");
                if (ssid != null && password != null) {
                    // Both values are also joined as "ssid|password" under "wifi", so in raw mode
                    // this key sits beside the raw camera keys.
                    result.put("wifi", ssid + "|" + password);
                }
                if (!rawValue) {
                    // The write-only settings are added with empty values so that they appear in
                    // the listing built by fetchDeviceSettings.
                    final String clockCameraKey = "camera_clock";
                    result.put(clockCameraKey, "");
                    final String sdFormatCameraKey = "format";
                    result.put(sdFormatCameraKey, "");
                }
            } else {
                return listResult;
            }
        } else {
            return response.toMap();
        }
        return result;
    }

    /**
     * Filters parsed items by key prefix. The first non-zero FNCgiErrorCode replaces the whole
     * result with that error and stops the scan, dropping any values already collected. In
     * translated mode a key is kept only if its setting name is in cameraKeyMap, and its value
     * goes through toApiValue.
     */
    private HashMap<String, Object> parseResponse(ArrayList<CgiParam> params, boolean rawValue, String... prefixes) {
        HashMap<String, Object> result = sendCommand(0);
        for (CgiParam param : params) {
            if (param.name.equals("FNCgiErrorCode")) {
                int error = parseErrorCode(param.value);
                if (error != 0) {
                    result = sendCommand(error);
                    break;
                }
            } else {
                String cameraKey = param.name;
                String value = param.value;
                for (String prefix : prefixes) {
                    if (cameraKey.startsWith(prefix)) {
                        if (rawValue) {
                            result.put(cameraKey, value);
                        } else {
                            String key = toSettingName(cameraKey);
                            if (cameraKeyMap.containsKey(key)) {
                                result.put(key, toApiValue(key, value));
                            }
                        }
                        // A key is stored once, under the first prefix it matches.
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getSettings(String type) {
        HashMap<String, Object> result;
        if (type == null) {
            result = sendCommand(-5);
        } else {
            String permission = permissionMap.get(type);
            if (permission != null && permission.equals("setonly")) {
                result = sendCommand(0, "type", type, "param", "");
            } else if (type.equals("wifi")) {
                result = getSettings("wifi_ssid");
                if (result.get("errorCode").equals(0)) {
                    Object ssidParam = result.get("param");
                    result = getSettings("wifi_password");
                    if (result.get("errorCode").equals(0)) {
                        Object passwordParam = result.get("param");
                        result = sendCommand(0, "type", type, "param", ssidParam + "|" + passwordParam);
                    }
                }
            } else {
                String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", toCameraKey(type));
                CgiResponse response = sendRequest(url);
                if (response.code == 0) {
                    result = null;
                    // The first item that is not an error code is taken as the value, whatever its
                    // name; a reply with no such item gives -6.
                    for (CgiParam param : response.items) {
                        if (param.name.equals("FNCgiErrorCode")) {
                            int error = parseErrorCode(param.value);
                            if (error != 0) {
                                result = sendCommand(error);
                                break;
                            }
                        } else {
                            String value = toApiValue(type, param.value);
                            result = sendCommand(0, "type", type, "param", value);
                            break;
                        }
                    }
                    if (result == null) {
                        result = sendCommand(-6);
                    }
                } else {
                    result = response.toMap();
                }
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> getThumbnailList(String path) {
        HashMap<String, Object> result;
        if (path == null) {
            result = sendCommand(-5);
        } else {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = path.replace("/", "$");
            String url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "del", Uri.encode(path));
            CgiResponse response = sendRequest(url);
            if (response.code == 0) {
                String errorCode = null;
                for (CgiParam param : response.items) {
                    if (param.name.equals("FNCgiErrorCode")) {
                        errorCode = param.value;
                        break;
                    }
                }
                int error = parseErrorCode(errorCode);
                result = sendCommand(error);
            } else {
                result = response.toMap();
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> removeFile(String type) {
        HashMap<String, Object> result;
        if (type == null) {
            result = sendCommand(-5);
        } else {
            Object options = optionMap.get(type);
            Object permission = permissionMap.get(type);
            if (options != null) {
                if (permission != null) {
                    result = sendCommand(0, "type", type, "param", options, "permission", permission);
                } else {
                    result = sendCommand(0, "type", type, "param", options);
                }
            } else {
                result = sendCommand(-2);
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> sendKeyValue(String key, String value) {
        HashMap<String, Object> result;
        if (key == null) {
            result = sendCommand(-5);
        } else {
            result = sendCommand(0, "param", String.format("http://%s%s", host, key));
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> setParam(String type, String param) {
        return setParamChecked(type, param, true);
    }

    @Override
    protected HashMap<String, Object> setParamChecked(String type, String param, boolean checkRedundant) {
        HashMap<String, Object> result;
        if (type == null) {
            result = sendCommand(-5);
        } else {
            String permission = permissionMap.get(type);
            if (permission != null && permission.equals("readonly")) {
                result = sendCommand(-2);
            } else {
                String url;
                if (type.equals("camera_clock")) {
                    if (param == null) {
                        result = sendCommand(-5);
                        return result;
                    }
                    try {
                        // The clock value must match yyyy-MM-dd HH:mm:ss and is resent with every
                        // separator replaced by "$"; text that does not parse gives -5 and no
                        // request.
                        Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(param);
                        String timeFormat = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.US).format(time);
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "TimeSettings",
                                timeFormat);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        result = sendCommand(-5);
                        return result;
                    }
                } else if (type.equals("wifi")) {
                    if (param == null) {
                        result = sendCommand(-5);
                        return result;
                    }
                    // Exactly one "|" is required, so a password that itself contains "|" splits
                    // into three parts and is rejected with -5.
                    String[] args = param.split("\\|");
                    if (args.length != 2) {
                        result = sendCommand(-5);
                        return result;
                    }
                    String ssid = args[0];
                    String password = args[1];
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", host, "set",
                            "Net.WIFI_AP.SSID", Uri.encode(ssid), "Net.WIFI_AP.CryptoKey", Uri.encode(password));
                } else if (type.equals("format")) {
                    // Formatting takes no value; param is not checked for this type.
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "SD1", "format");
                } else {
                    if (param == null) {
                        result = sendCommand(-5);
                        return result;
                    }
                    String cameraKey = toCameraKey(type);
                    // The API value is turned back into the camera's spelling through the alias
                    // map, for example "wb" with "daylight" becomes "Daylight"; values with no
                    // alias are sent as given.
                    String rawValue = toRawValue(type, param);
                    String[] words = cameraKey.split("\\.");
                    String attribute = null;
                    if (words.length > 0) {
                        // The last dot-separated part of the key, for example "AWB" from
                        // "Camera.Menu.AWB".
                        attribute = words[words.length - 1];
                    } else {
                        attribute = cameraKey;
                    }
                    // Status settings are changed through property Video with the short name as
                    // value, for example parking_status gives value=PMP. Because such a request is
                    // not given the target state, the current value is compared first and an equal
                    // one, ignoring case, returns success without a request.
                    if (cameraKey.startsWith("Camera.Preview.MJPEG.status.")) {
                        HashMap<String, Object> oldParam = getSettings(type);
                        if (oldParam.get("errorCode").equals(0)) {
                            if (oldParam.get("param").toString().equalsIgnoreCase(param)) {
                                result = sendCommand(0, "type", type);
                                return result;
                            } else {
                                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video",
                                        attribute);
                            }
                        } else {
                            result = oldParam;
                            return result;
                        }
                    } else if (cameraKey.startsWith("Camera.Menu.")) {
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", attribute,
                                Uri.encode(rawValue));
                    } else {
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", cameraKey,
                                Uri.encode(rawValue));
                    }
                }
                CgiResponse response = sendRequest(url);
                if (response.code == 0) {
                    String errorCode = null;
                    for (CgiParam cgiParam : response.items) {
                        if (cgiParam.name.equals("FNCgiErrorCode")) {
                            errorCode = cgiParam.value;
                            break;
                        }
                    }
                    // The type is passed on so that code 709 becomes -30 for a format request and
                    // -1 otherwise.
                    int error = parseError(type, errorCode);
                    if (error == 0) {
                        if (type.equals("camera_reset")) {
                            result = sendCommand(0, "type", type, "param", "reset_immediate");
                        } else if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password") || type.equals("wifi_station")
                                || type.equals("wifi_station_ssid") || type.equals("wifi_station_password") || type.equals("wifi_station_timeout")) {
                            result = sendCommand(0, "type", type, "param", "reset_after_camera_wifi_restart");
                        } else {
                            result = sendCommand(0, "type", type);
                        }
                    } else {
                        result = sendCommand(error);
                    }
                } else {
                    result = response.toMap();
                }
            }
        }
        return result;
    }

    @Override
    protected void setTimeLapse(String param) {
    }

    /**
     * Maps the eleven camera properties listed here to their API setting names; any other key is
     * returned unchanged, so it serves as its own name.
     */
    private String toSettingName(String cameraKey) {
        if (cameraKey.equals("Camera.Menu.AWB")) {
            cameraKey = "wb";
        } else if (cameraKey.equals("Camera.Menu.EV")) {
            cameraKey = "ev";
        } else if (cameraKey.equals("Camera.Menu.Flicker")) {
            cameraKey = "light_frequency";
        } else if (cameraKey.equals("Camera.Menu.ImageRes")) {
            cameraKey = "photo_resolution";
        } else if (cameraKey.equals("Camera.Menu.MTD")) {
            cameraKey = "video_motion_det";
        } else if (cameraKey.equals("Camera.Menu.VideoRes")) {
            cameraKey = "video_resolution";
        } else if (cameraKey.equals("Camera.Preview.MJPEG.status.PMP")) {
            cameraKey = "parking_status";
        } else if (cameraKey.equals("Camera.Preview.MJPEG.status.mute")) {
            cameraKey = "video_audio";
        } else if (cameraKey.equals("Camera.Preview.MJPEG.status.record")) {
            cameraKey = "status";
        } else if (cameraKey.equals("Net.WIFI_AP.CryptoKey")) {
            cameraKey = "wifi_password";
        } else if (cameraKey.equals("Net.WIFI_AP.SSID")) {
            cameraKey = "wifi_ssid";
        }
        return cameraKey;
    }

    /**
     * API form of a camera value, for example "ev" with "6" or "EV0" gives "0.0".
     */
    private String toApiValue(String key, String value) {
        return translateValue(key, value, false);
    }

    /**
     * Translates a value of one setting from either the camera's numeric index or its display
     * name, matched case-insensitively. display true gives the camera display spelling, false
     * gives the API value. For example "video_resolution" with "2" gives "720P60" or "1280x720
     * 60P". Unmatched values and unknown keys come back unchanged, and "status" yields "idle" or
     * "record" in both modes.
     */
    private String translateValue(String key, String value, boolean display) {
        if (key.equals("wb")) {
            if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                if (display) {
                    value = "Auto";
                } else {
                    value = "auto";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("daylight")) {
                if (display) {
                    value = "Daylight";
                } else {
                    value = "daylight";
                }
            } else if (value.equals("2") || value.equalsIgnoreCase("cloudy")) {
                if (display) {
                    value = "Cloudy";
                } else {
                    value = "cloudy";
                }
            } else if (value.equals("3") || value.equalsIgnoreCase("fluorescent1")) {
                if (display) {
                    value = "Fluorescent1";
                } else {
                    value = "fluorescent(white)";
                }
            } else if (value.equals("4") || value.equalsIgnoreCase("fluorescent2")) {
                if (display) {
                    value = "Fluorescent2";
                } else {
                    value = "fluorescent(natural)";
                }
            } else if (value.equals("5") || value.equalsIgnoreCase("fluorescent3")) {
                if (display) {
                    value = "Fluorescent3";
                } else {
                    value = "fluorescent(daylight)";
                }
            } else if (value.equals("6") || value.equalsIgnoreCase("incandescent")) {
                if (display) {
                    value = "Incandescent";
                } else {
                    value = "incandescent";
                }
            }
        } else if (key.equals("ev")) {
            if (value.equals("0") || value.equalsIgnoreCase("evn200")) {
                if (display) {
                    value = "EVN200";
                } else {
                    value = "-2.0";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("evn167")) {
                if (display) {
                    value = "EVN167";
                } else {
                    value = "-1.67";
                }
            } else if (value.equals("2") || value.equalsIgnoreCase("evn133")) {
                if (display) {
                    value = "EVN133";
                } else {
                    value = "-1.33";
                }
            } else if (value.equals("3") || value.equalsIgnoreCase("evn100")) {
                if (display) {
                    value = "EVN100";
                } else {
                    value = "-1.0";
                }
            } else if (value.equals("4") || value.equalsIgnoreCase("evn067")) {
                if (display) {
                    value = "EVN067";
                } else {
                    value = "-0.67";
                }
            } else if (value.equals("5") || value.equalsIgnoreCase("evn033")) {
                if (display) {
                    value = "EVN033";
                } else {
                    value = "-0.33";
                }
            } else if (value.equals("6") || value.equalsIgnoreCase("ev0")) {
                if (display) {
                    value = "EV0";
                } else {
                    value = "0.0";
                }
            } else if (value.equals("7") || value.equalsIgnoreCase("evp033")) {
                if (display) {
                    value = "EVP033";
                } else {
                    value = "+0.33";
                }
            } else if (value.equals("8") || value.equalsIgnoreCase("evp067")) {
                if (display) {
                    value = "EVP067";
                } else {
                    value = "+0.67";
                }
            } else if (value.equals("9") || value.equalsIgnoreCase("evp100")) {
                if (display) {
                    value = "EVP100";
                } else {
                    value = "+1.0";
                }
            } else if (value.equals("10") || value.equalsIgnoreCase("evp133")) {
                if (display) {
                    value = "EVP133";
                } else {
                    value = "+1.33";
                }
            } else if (value.equals("11") || value.equalsIgnoreCase("evp167")) {
                if (display) {
                    value = "EVP167";
                } else {
                    value = "+1.67";
                }
            } else if (value.equals("12") || value.equalsIgnoreCase("evp200")) {
                if (display) {
                    value = "EVP200";
                } else {
                    value = "+2.0";
                }
            }
        } else if (key.equals("light_frequency")) {
            if (value.equals("0") || value.equalsIgnoreCase("50hz")) {
                if (display) {
                    value = "50Hz";
                } else {
                    value = "50Hz";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("60hz")) {
                if (display) {
                    value = "60Hz";
                } else {
                    value = "60Hz";
                }
            }
        } else if (key.equals("photo_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("14M")) {
                if (display) {
                    value = "14M";
                } else {
                    value = "4254x3264 14M";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("12M")) {
                if (display) {
                    value = "12M";
                } else {
                    value = "4032x3024 12M";
                }
            } else if (value.equals("2") || value.equalsIgnoreCase("8M")) {
                if (display) {
                    value = "8M";
                } else {
                    value = "3264x2448 8M";
                }
            } else if (value.equals("3") || value.equalsIgnoreCase("5M")) {
                if (display) {
                    value = "5M";
                } else {
                    value = "2592x1944 5M";
                }
            } else if (value.equals("4") || value.equalsIgnoreCase("3M")) {
                if (display) {
                    value = "3M";
                } else {
                    value = "2048x1536 3M";
                }
            } else if (value.equals("5") || value.equalsIgnoreCase("2M")) {
                if (display) {
                    value = "2M";
                } else {
                    value = "1920x1080 2M";
                }
            } else if (value.equals("6") || value.equalsIgnoreCase("1.2M")) {
                if (display) {
                    value = "1.2M";
                } else {
                    value = "1280x960 1.2M";
                }
            } else if (value.equals("7") || value.equalsIgnoreCase("VGA")) {
                if (display) {
                    value = "VGA";
                } else {
                    value = "640x480 VGA";
                }
            }
        } else if (key.equals("video_motion_det")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                if (display) {
                    value = "Off";
                } else {
                    value = "off";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("low")) {
                if (display) {
                    value = "Low";
                } else {
                    value = "low";
                }
            } else if (value.equals("2") || value.equalsIgnoreCase("middle")) {
                if (display) {
                    value = "Middle";
                } else {
                    value = "medium";
                }
            } else if (value.equals("3") || value.equalsIgnoreCase("high")) {
                if (display) {
                    value = "High";
                } else {
                    value = "high";
                }
            }
        } else if (key.equals("video_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("1080P30")) {
                if (display) {
                    value = "1080P30";
                } else {
                    value = "1920x1080 30P";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("720P30")) {
                if (display) {
                    value = "720P30";
                } else {
                    value = "1280x720 30P";
                }
            } else if (value.equals("2") || value.equalsIgnoreCase("720P60")) {
                if (display) {
                    value = "720P60";
                } else {
                    value = "1280x720 60P";
                }
            } else if (value.equals("3") || value.equalsIgnoreCase("VGA")) {
                if (display) {
                    value = "VGA";
                } else {
                    value = "640x480 30P";
                }
            }
        } else if (key.equals("parking_status")) {
            if (value.equals("0") || value.equalsIgnoreCase("driving")) {
                if (display) {
                    value = "Driving";
                } else {
                    value = "driving";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("parking")) {
                if (display) {
                    value = "Parking";
                } else {
                    value = "parking";
                }
            }
        } else if (key.equals("video_audio")) {
            // Index 0 or "on" gives the API value "off", and index 1 or "off" gives "on", in the
            // same way for every read and write of this setting.
            if (value.equals("0") || value.equalsIgnoreCase("on")) {
                if (display) {
                    value = "ON";
                } else {
                    value = "off";
                }
            } else if (value.equals("1") || value.equalsIgnoreCase("off")) {
                if (display) {
                    value = "OFF";
                } else {
                    value = "on";
                }
            }
        } else if (key.equals("status")) {
            if (value.equals("0") || value.equalsIgnoreCase("standby")) {
                value = "idle";
            } else if (value.equals("1") || value.equalsIgnoreCase("recording")) {
                value = "record";
            }
        }
        return value;
    }

    /**
     * Returns the cached camera property for a setting name, or the name itself when none is
     * cached, so full camera keys can also be passed directly.
     */
    private String toCameraKey(String key) {
        String cameraKey = cameraKeyMap.get(key);
        return (cameraKey != null) ? cameraKey : key;
    }

    /**
     * Looks up the "name,value" alias; a value with no entry is sent to the camera unchanged.
     */
    private String toRawValue(String key, String value) {
        String rawValue = valueAliasMap.get(key + "," + value);
        return (rawValue != null) ? rawValue : value;
    }

    private int parseErrorCode(String errorCode) {
        return parseError(null, errorCode);
    }

    /**
     * Maps the camera's FNCgiErrorCode text to a result code: null gives -6, "0" gives 0, "709"
     * gives -30 for format and -1 otherwise, and any other number or text that is not a number
     * gives -1.
     */
    private int parseError(String type, String errorCode) {
        int errorCodeValue;
        if (errorCode != null) {
            try {
                switch (Integer.parseInt(errorCode)) {
                case 0:
                    errorCodeValue = 0;
                    break;
                case 709:
                    if (type != null && type.equals("format")) {
                        errorCodeValue = -30;
                    } else {
                        errorCodeValue = -1;
                    }
                    break;
                default:
                    errorCodeValue = -1;
                    break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                errorCodeValue = -1;
            }
        } else {
            errorCodeValue = -6;
        }
        return errorCodeValue;
    }

    @Override
    protected void uploadFile(Object userInfo, File uploadFile, String remoteFile, boolean checkExist, int thumbIndex) {
        String url = String.format("http://%s/thumb%s", host, remoteFile.replaceAll("/SD/", "/"));
        URL uploadUrl = null;
        try {
            uploadUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (uploadUrl != null && uploadFile != null && remoteFile != null) {
            thumbDownloader.enqueueHttpDownload(MediaItem.MediaType.MEDIA_TYPE_THUMB, userInfo, uploadFile, remoteFile, checkExist, thumbIndex, uploadUrl,
                    1, false, 10000, new FileDownloadCallback(this));
        } else {
            CameraControl.runOnMainThread(new ThumbDownloadRunnable(this, userInfo, uploadFile, remoteFile));
        }
    }

    @Override
    protected void uploadFileWithFlag(Object userInfo, File uploadFile, String remoteFile, boolean checkExist, int thumbIndex, boolean pauseOnSDBusy) {
        String url = String.format("http://%s%s", host, remoteFile);
        URL uploadUrl = null;
        try {
            uploadUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (uploadUrl != null && uploadFile != null && remoteFile != null) {
            fileDownloader.enqueueHttpDownload(MediaItem.MediaType.MEDIA_TYPE_FILE, userInfo, uploadFile, remoteFile, checkExist, thumbIndex, uploadUrl,
                    1, pauseOnSDBusy, 10000, null);
        } else {
            CameraControl.runOnMainThread(new FileDownloadRunnable(this, userInfo, uploadFile, remoteFile));
        }
    }

    @Override
    protected void downloadFile(Object userInfo, File downloadFile, String remoteFile, boolean checkExist, int thumbIndex) {
        CameraControl.runOnMainThread(new UploadRunnable(this, userInfo, downloadFile, remoteFile));
    }

    @Override
    protected void deleteFile(String remoteFile, boolean deleteExist) {
        if (remoteFile != null) {
            fileDownloader.cancelTasks(null, null, remoteFile, deleteExist, true);
        } else {
            fileDownloader.cancelTasks(null, null, null, deleteExist, true);
        }
    }

    @Override
    protected void setRecordMode(String remoteFile) {
        if (remoteFile != null) {
            thumbDownloader.cancelTasks(null, null, remoteFile, true, false);
        } else {
            thumbDownloader.cancelTasks(null, null, null, true, false);
        }
    }

    /**
     * Forwards a text event to the listener with event code 0, only while connected and a listener
     * is set; anything sent outside that window is dropped.
     */
    final void notifyListener(String param) {
        HashMap<String, Object> notification = new HashMap<String, Object>();
        notification.put("param", param);
        if (connected && listener != null) {
            listener.onNotification(0, notification);
        }
    }

    /**
     * Single gateway for all CGI calls. The stopped flag is checked before the request and again
     * after it, since disconnect can run while execute is blocked; either case gives -26. 10000 is
     * passed to the queue as the timeout.
     */
    private CgiResponse sendRequest(String url) {
        CgiResponse result;
        if (stopped) {
            result = new CgiResponse(-26);
        } else {
            CommandResult response = requestClient.execute(new CommandResult(url), 10000);
            // The session may have been closed while the request was running
            if (stopped) {
                result = new CgiResponse(-26);
            } else {
                result = new CgiResponse(response);
            }
        }
        return result;
    }

    /**
     * Starts at most one notification thread at a time, each given this camera to call back into.
     */
    private void startWorker() {
        if (worker == null) {
            lastUrl = null;
            worker = new Thread(new NotificationListener(this));
            worker.start();
        }
    }

    private void stopWorker() {
        // Only the field is cleared, so the next startWorker creates a new thread; nothing here
        // interrupts or joins the running one.
        worker = null;
    }

    @Override
    public void onTransferStatus(TransferQueue queue, MediaItem item, long currentBytes, long totalBytes, FNDataTransferStatus status) {
        if (listener != null) {
            if (item.mediaType == MediaItem.MediaType.MEDIA_TYPE_FILE) {
                listener.onFileDownload(item.userInfo, item.localFile, item.remotePath, currentBytes, totalBytes, item.fileInfo, status);
            } else if (item.mediaType == MediaItem.MediaType.MEDIA_TYPE_THUMB) {
                listener.onThumbDownload(item.userInfo, item.localFile, item.remotePath, currentBytes, totalBytes, item.fileInfo,
                        item.paused, status);
            }
        }
    }
}
