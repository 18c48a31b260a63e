/*
 * Drives a camera whose platform is reported as "ambarella": JSON commands go over a socket on
 * port 7878, and files move through a second port, 8787. buildCommand turns key/value pairs into a
 * JSON request. sendCommandWithTimeout adds the session token, sends the request through the
 * CommandQueue and waits for the reply. onJsonMessage routes each incoming message by msg_id:
 * replies carrying rval wake the waiting sender, and the rest go to handleNotification. connect
 * must run first, because initCameraSettings fills the remoteKeys and localValues maps that later
 * getters and setters use to translate setting names and values. Transfer progress comes back
 * through onTransferStatus, which also unblocks the wifi.conf rewrite in applyConfigPairs.
 */
package com.zenlavik.camera.control;

import android.content.Context;

import com.zenlavik.camera.CameraBackend;
import com.zenlavik.camera.CameraControl;
import com.zenlavik.fncamera.FNDataTransferStatus;
import com.zenlavik.fncamera.OnRemoteCameraListener;
import com.zenlavik.transfer.CommandQueue;
import com.zenlavik.transfer.CommandResult;
import com.zenlavik.transfer.MediaItem;
import com.zenlavik.transfer.TransferQueue;
import com.zenlavik.transfer.TransferResult;
import com.zenlavik.transfer.TransferTask;
import com.zenlavik.util.FNLog;
import com.zenlavik.util.SocketClient;
import com.zenlavik.util.WaitSignal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own transfer-queue listener and socket-disconnect listener, so progress and
 * connection loss from those components are funnelled into the OnRemoteCameraListener set through
 * setListener.
 */
public class AmbaControl extends CameraBackend implements TransferQueue.QueueListener, SocketClient.DisconnectListener {
    /**
     * Command channel port; connect reuses the socket without reconnecting when it is already on
     * this port.
     */
    private static final int PORT_AMBA = 7878;
    /**
     * Port passed to every socket upload and download enqueued on transferManager.
     */
    private static final int PORT_DOWNLOAD = 8787;
    private static final String PLATFORM = "ambarella";
    private static final String TAG = "FNAmba2Control";

    /**
     * pendingAck1793 and pendingAck9999 are raised by handleNotification and lowered by
     * getFirmwareInfo once it has sent the matching acknowledgement; wifiConfigured is true only
     * when the camera reported both wifi_ssid and wifi_password settings; rtspEnabled is copied
     * from connect.
     */
    private boolean connected, wifiConfigured, rtspEnabled, pendingAck1793, pendingAck9999;
    /**
     * -1 means no session; disconnect skips the camera-side close request when the token is at or
     * below -1, and resetSession restores this value.
     */
    private int sessionToken = -1;
    private String cameraHost;
    /**
     * Reset to an empty string each time startListening installs a new data listener.
     */
    String pendingTag;
    /**
     * When set, handleNotification marks it succeeded on get_file_complete or put_file_complete
     * and sets UPLOAD_FAIL on put_file_fail.
     */
    TransferResult transferListener;
    Object userData;
    Object expectedMd5;
    private Context context;
    /**
     * Shared across connect attempts: status caches the session token, result caches the
     * device-info reply, and cancelled makes initCameraSettings reuse both instead of asking the
     * camera again.
     */
    private DiscoveryState state;
    private SocketClient connection;
    private CommandQueue requestQueue;
    /**
     * remoteKeys maps an internal setting name to the key the camera used; localValues maps
     * "type,normalizedValue" to the camera's raw option string, so a value shown to callers can be
     * sent back in the camera's own spelling.
     */
    private HashMap<String, String> remoteKeys, localValues;
    /**
     * Replaced with a fresh WaitSignal before each wifi.conf transfer in applyConfigPairs and
     * completed or failed from onTransferStatus.
     */
    private WaitSignal configWaiter;
    private OnRemoteCameraListener listener;
    /**
     * Once true, sendCommandWithTimeout answers -26 without sending anything; only connect clears
     * it.
     */
    private boolean closed = false;
    private TransferQueue transferManager;

    protected AmbaControl(Context context, DiscoveryState state) {
        this.context = context;
        this.state = state;
        // The command socket comes from the discovery state rather than being created here, so a
        // socket opened during discovery can be reused by connect.
        this.connection = state.parser;
        this.requestQueue = new CommandQueue();
        transferManager = new TransferQueue(context, this);
        remoteKeys = new HashMap<String, String>();
        localValues = new HashMap<String, String>();
    }

    @Override
    protected void setListener(OnRemoteCameraListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isConnected() {
        // Answers from the command queue depth alone: true only when requestQueue reports a depth
        // of zero; the connected field is not consulted.
        return (requestQueue.getDepth() == 0);
    }

    @Override
    public HashMap<String, Object> connect(String ipAddress, boolean enableRtsp) {
        HashMap<String, Object> results;

        // With no network available, the socket is left alone and code -7 is returned.
        if (!NetworkChecker.isAvailable()) {
            results = sendCommand(-7, new Object[0]);
        } else {
            // Cleared during setup so that handleNotification keeps notifications from the
            // listener until initialisation has succeeded.
            connected = false;

            // A socket already bound to PORT_AMBA is reused; otherwise a new connection is tried
            // with a 1000 ms timeout, and failure tears everything down and yields -2.
            if (connection.getPort() != PORT_AMBA && !connection.connect(ipAddress, PORT_AMBA, 1000)) {
                disconnect();
                results = sendCommand(-2, new Object[0]);
            } else {
                connection.setDisconnectListener(this);
                // closed must be false before the first request, or every sendCommandWithTimeout
                // call during initialisation would short-circuit with -26.
                closed = false;
                cameraHost = ipAddress;
                rtspEnabled = enableRtsp;

                // The data listener has to be in place before initCameraSettings sends anything,
                // because replies only reach the waiting request through onJsonMessage.
                startListening();
                results = initCameraSettings();

                // Any non-zero errorCode from initialisation closes the session again, so a
                // half-initialised connection never stays open.
                if (results.get("errorCode").equals(0)) {
                    connected = true;
                } else {
                    disconnect();
                }
            }
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> requestSession() {
        // The request carries "token": 0 explicitly; because the key is already present,
        // sendCommandWithTimeout does not replace it with sessionToken, which is -1 at this point.
        // The reply's param becomes the new token.
        String request = buildCommand("token", 0, "msg_id", 257);

        return sendCommand(request, 257, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> disconnect() {
        // All queued transfers are cancelled first (null filters match every task), before the
        // command socket goes away beneath them.
        transferManager.cancelTasks(null, null, null, false, true);

        HashMap<String, Object> results;

        // When already closed, without a token, or with a socket that reports port 0, nothing is
        // sent and success (code 0) is reported; otherwise message 258 is sent and its mapped
        // reply is returned.
        if (closed || sessionToken <= (-1) || connection.getPort() == 0) {
            results = sendCommand(0, new Object[0]);
        } else {
            String request = buildCommand("msg_id", 258);

            results = sendCommand(request, 258, false);
        }

        // closed is set before the queue is cancelled, so any sender woken by cancelAll sees
        // closed and returns -26. The listener is removed before the socket is closed, and the
        // session maps are cleared last.
        closed = true;
        requestQueue.cancelAll();
        stopListening();
        connection.disconnect();
        resetSession();

        return results;
    }

    private HashMap<String, Object> initCameraSettings() {
        HashMap<String, Object> results, infoCaptured = null, settingOptions, settingInfo;
        String infoValue, typeKey, typePermission;
        ArrayList<HashMap<String, Object>> settingInfos = null;
        Object statusValue, streamValue;
        String[] mediaTokens, eventTokens;
        int minSize;
        StringBuilder rootPathBuilder;

        // Clears the token and the key/value maps left over from any previous session before new
        // ones are learned.
        resetSession();

        // A previous attempt that rejected the chip left state.cancelled set; the cached token in
        // state.status is then reused instead of sending message 257 again.
        if (state.cancelled) {
            sessionToken = state.status;
        } else {
            results = requestSession();

            if (!results.get("errorCode").equals(0)) {
                return results;
            } else {
                // The token from the reply's param is stored both here and in the shared state, so
                // a later retry can reuse it.
                state.status = sessionToken = (Integer) results.get("param");
            }
        }

        // The device-info reply is cached the same way; on a retry it is taken from state.result
        // without a new message 11.
        if (state.cancelled) {
            results = infoCaptured = state.result;
        } else {
            state.result = results = requestDeviceInfo();

            if (!results.get("errorCode").equals(0)) {
                return results;
            } else {
                infoCaptured = results;
            }
        }

        Object deviceInfo = results.get("chip");

        // Any chip other than A7L (case-insensitive) flags the shared state and returns code 0
        // with no settings, which connect still treats as success. A reply without a chip value
        // passes this check.
        if (deviceInfo != null && !deviceInfo.toString().toLowerCase().equals("a7l")) {
            state.cancelled = true;
            return sendCommand(0, new Object[0]);
        } else {
            state.cancelled = false;
        }

        // Defaults are written into the cached device-info map itself, so they also persist in
        // state.result for later retries.
        results = infoCaptured;
        results.put("platform", PLATFORM);

        if (results.get("chip") == null) {
            results.put("chip", "A7L");
        }

        if (results.get("api_ver") == null) {
            results.put("api_ver", "2.0.0");
        }

        if (results.get("fw_ver") == null) {
            results.put("fw_ver", "Default Firmware");
        }

        if (results.get("model") == null) {
            results.put("model", "Ambarella A7L");
        }

        if (results.get("brand") == null) {
            results.put("brand", "Ambarella");
        }

        if (results.get("sec_postfix") == null) {
            results.put("sec_postfix", "_thm");
        }

        String mediaFolder = (String) results.get("media_folder");
        String eventFolder = (String) results.get("event_folder");

        // root_path is built from the tokens that media_folder and event_folder share. They are
        // compared index by index, and every equal, non-empty token is appended. For example,
        // "/tmp/fuse_d/DCIM" and "/tmp/fuse_d/EVENT" give "/tmp/fuse_d/".
        if (mediaFolder != null && eventFolder != null) {
            mediaTokens = mediaFolder.split("/");
            eventTokens = eventFolder.split("/");
            rootPathBuilder = new StringBuilder();
            rootPathBuilder.append("/");
            minSize = mediaTokens.length > eventTokens.length ? eventTokens.length : mediaTokens.length;

            for (int i = 0; i < minSize; i++) {
                if (!mediaTokens[i].equals("") && mediaTokens[i].equals(eventTokens[i])) {
                    rootPathBuilder.append(mediaTokens[i]);
                    rootPathBuilder.append("/");
                }
            }

            results.put("root_path", rootPathBuilder.toString());
        } else {
            results.put("root_path", "/tmp/fuse_d/");
        }

        results.put("sdk_ver", "v1.0.12.0100010");
        // Reloads every camera setting with its raw key and value, plus the zoom, free-space and
        // battery extras and the empty format/wifi placeholders, because queryAll is true.
        results = fetchSettings(true, true);

        if (!results.get("errorCode").equals(0)) {
            return results;
        } else {
            // errorCode is dropped so the loop below sees only setting entries.
            results.remove("errorCode");
            settingInfos = new ArrayList<>();
        }

        statusValue = streamValue = null;

        for (Map.Entry<String, Object> entry : results.entrySet()) {
            typeKey = entry.getKey();

            // The camera key is aliased to an internal name and recorded in remoteKeys before
            // removeFile runs, so removeFile already recognises synthetic types such as zoom_max
            // and answers them without a camera request.
            typeKey = toInternalKey(typeKey);
            remoteKeys.put(typeKey, entry.getKey());
            settingOptions = removeFile(typeKey);

            // A failure to read any one setting's options aborts the whole connect with that
            // error.
            if (!settingOptions.get("errorCode").equals(0)) {
                return settingOptions;
            } else if (typeKey.equals("status")) {
                statusValue = entry.getValue();
            } else if (typeKey.equals("stream_type")) {
                streamValue = entry.getValue();
            }

            // The current value is shown in the same normalised form that removeFile uses for the
            // options, so param always matches one of the listed options when the camera reports
            // consistent spellings.
            infoValue = normalizeSettingValue(typeKey, results.get(entry.getKey()).toString());
            settingInfo = new HashMap<>();
            settingInfo.put("type", typeKey);
            settingInfo.put("param", infoValue);
            settingInfo.put("options", settingOptions.get("param"));
            // The permission key is only present for some settings, so it is copied only when it
            // exists.
            typePermission = (String) settingOptions.get("permission");

            if (typePermission != null) {
                settingInfo.put("permission", typePermission);
            }

            settingInfos.add(settingInfo);
        }

        results = infoCaptured;
        results.put("settinginfos", settingInfos);
        // Decides whether the wifi setting can be written through the camera's own setting keys or
        // must fall back to rewriting wifi.conf in setParamChecked.
        wifiConfigured = remoteKeys.containsKey("wifi_ssid") && remoteKeys.containsKey("wifi_password");
        // statusValue is the raw camera value, so this match on "idle" or "vf" is case-sensitive;
        // any other state skips the stream adjustments entirely.
        boolean status = statusValue != null && (statusValue.equals("idle") || statusValue.equals("vf"));

        if (status) {

            // With RTSP requested and a different stream type active, the viewfinder is stopped
            // unless idle, and stream_type is switched to rtsp without the status check. Because
            // statusValue is then forced to idle, forceStreamNone always follows the switch.
            if (rtspEnabled) {

                if (streamValue != null && !streamValue.equals("rtsp")) {

                    if (!statusValue.equals("idle")) {
                        results = stopViewfinder();

                        if (!results.get("errorCode").equals(0)) {
                            return results;
                        }
                    }

                    statusValue = "idle";
                    setParamChecked("stream_type", "rtsp", false);
                }

                if (statusValue.equals("idle")) {
                    results = forceStreamNone();

                    if (!results.get("errorCode").equals(0)) {
                        return results;
                    }
                }

            } else {

                // Without RTSP, the viewfinder is stopped if running and the stream type set to
                // none. Failures of setParamChecked here are not checked.
                if (!statusValue.equals("idle")) {
                    results = stopViewfinder();

                    if (!results.get("errorCode").equals(0)) {
                        return results;
                    }
                }

                if (streamValue != null && !streamValue.equals("none")) {
                    setParamChecked("stream_type", "none", false);
                }

            }

        }

        // The device-info map, now carrying settinginfos and the defaults, is returned, and not
        // the result of the last stream command.
        return infoCaptured;
    }

    private void resetSession() {
        sessionToken = (-1);
        pendingAck1793 = pendingAck9999 = wifiConfigured = false;
        remoteKeys.clear();
        localValues.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> queryParam(String params) {
        HashMap<String, Object> results;

        if (params == null) {
            results = sendCommand(-5, new Object[0]);
        } else {
            try {
                JSONObject json = new JSONObject(params);
                // The caller supplies complete JSON; its own msg_id is used to match the reply, a
                // token is added only if absent, and rawResults true skips mapErrorCode so the
                // caller sees rval unchanged. Unparseable text yields -5.
                results = sendCommand(params, json.opt("msg_id"), true);
            } catch (JSONException e) {
                e.printStackTrace();
                results = sendCommand(-5, new Object[0]);
            }
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> requestDeviceInfo() {
        // Message 11; initCameraSettings reads chip, api_ver, fw_ver, model, brand, sec_postfix,
        // media_folder and event_folder from this reply.
        String request = buildCommand("msg_id", 11);

        return sendCommand(request, 11, false);
    }

    @Override
    protected HashMap<String, Object> getStatus() {
        String param = String.format("rtsp://%s/live", cameraHost);

        return sendCommand(0, new Object[]{"param", param});
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> forceStreamNone() {
        String request = buildCommand("msg_id", 259, "param", "none_force");
        // Raw results are requested so that rval can be inspected before translation. A transport
        // failure (non-zero errorCode) is returned untouched.
        HashMap<String, Object> results = sendCommand(request, 259, true);
        Object value;

        if (results.get("errorCode").equals(0)) {
            value = results.get("rval");

            // rval -14: a bare message 259 is sent and its answer ignored, then the none_force
            // request is retried and its mapped answer returned. rval -21 becomes -30; every other
            // rval goes through mapErrorCode.
            if (value != null && value.equals(-14)) {
                request = buildCommand("msg_id", 259);
                sendCommand(request, 259, false);
                request = buildCommand("msg_id", 259, "param", "none_force");
                results = sendCommand(request, 259, false);
            } else if (value != null && value.equals(-21)) {
                results = sendCommand(-30, new Object[0]);
            } else {
                results = mapErrorCode(results);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> stopViewfinder() {
        String request = buildCommand("msg_id", 260);
        HashMap<String, Object> results = sendCommand(request, 260, false);
        Object value = results.get("errorCode");

        // On success the listener is told event 34, the same event handleNotification uses for
        // vf_stop, but notifyEvent does this only while connected.
        if (value.equals(0)) {
            notifyEvent(34);
        } else if (value.equals(-13)) {
            // mapErrorCode turns camera rval -21 and -22 into -13, so those end up here as -30.
            results.put("errorCode", -30);
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getSdCardInfo() {
        // Event 34 is reported before message 513 is sent, whatever its outcome.
        notifyEvent(34);

        String request = buildCommand("msg_id", 513);

        return sendCommand(request, 513, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getLiveView() {
        // Same pattern as getSdCardInfo: event 34 first, then message 514.
        notifyEvent(34);

        String request = buildCommand("msg_id", 514);

        return sendCommand(request, 514, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getBattery() {
        String request = buildCommand("msg_id", 515);
        HashMap<String, Object> results = sendCommand(request, 515, false);

        // The reply is reduced to a single param string; a successful reply without param becomes
        // -6.
        if (results.get("errorCode").equals(0)) {
            Object value = results.get("param");

            if (value != null) {
                results = sendCommand(0, new Object[]{"param", value.toString()});
            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getMode() {
        // Message 769 with the standard mapping; the reply map is returned as the camera sent it,
        // minus rval and msg_id.
        String request = buildCommand("msg_id", 769);

        return sendCommand(request, 769, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getCapabilities() {
        // Message 770, handled the same way as getMode.
        String request = buildCommand("msg_id", 770);

        return sendCommand(request, 770, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getFileInfo(String remotePath) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        HashMap<String, Object> results;

        // A trailing slash is ensured so that remotePath + name below forms a valid child path.
        if (!remotePath.endsWith("/")) {
            remotePath += "/";
        }

        // The camera's working directory is read first, and message 1283 is sent only when it
        // differs; the comparison ignores slashes.
        results = getWorkingDirectory();

        if (!results.get("errorCode").equals(0)) {
            return results;
        }

        if (!pathsEqual(remotePath, (String) results.get("param"))) {
            results = changeDirectory(remotePath);

            if (!results.get("errorCode").equals(0)) {
                return results;
            }
        }

        String request = buildCommand("msg_id", 1282, "param", "-D -S");
        // Listing uses options "-D -S" and a 20 s timeout instead of the usual 10 s.
        results = sendCommandWithTimeout(request, 1282, false, 20000);

        if (results.get("errorCode").equals(0)) {

            try {
                JSONArray listings = new JSONArray(results.get("listing").toString());
                JSONObject jsonObject;
                String name, path, dateSize;
                String[] separateDateSize;
                ArrayList<HashMap<String, Object>> fileList = new ArrayList<>();
                HashMap<String, Object> fileInfo;

                for (int i = 0; i < listings.length(); i++) {
                    jsonObject = listings.getJSONObject(i);
                    // Each listing entry is a one-key object whose key is the file name and whose
                    // value is "size|date". For example, "4096 bytes|<date>" yields size "4096"
                    // and the date text.
                    name = jsonObject.names().optString(0);
                    path = remotePath + name;
                    dateSize = jsonObject.optString(name);

                    if (dateSize != null) {
                        separateDateSize = dateSize.split("\\|");
                    } else {
                        separateDateSize = new String[0];
                    }

                    fileInfo = new HashMap<>();
                    fileInfo.put("name", name);
                    fileInfo.put("path", path);

                    // Entries whose value does not split into exactly two parts keep only name and
                    // path.
                    if (separateDateSize.length == 2) {
                        dateSize = separateDateSize[0].replace(" bytes", "");
                        fileInfo.put("date", separateDateSize[1]);
                        fileInfo.put("size", dateSize);
                    }

                    fileList.add(fileInfo);
                }

                // On success param holds the list of file maps; a malformed listing gives -6.
                results = sendCommand(0, new Object[]{"param", fileList});
            } catch (JSONException e) {
                e.printStackTrace();
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> formatStorage() {
        // Message 4 is sent on the command channel and its mapped reply returned, with no
        // viewfinder check.
        String request = buildCommand("msg_id", 4);

        return sendCommand(request, 4, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getFirmwareInfo() {
        // Success is the default when nothing is pending. At most one acknowledgement is sent per
        // call, 9999 taking precedence, so if both were pending, 1793 waits for the next call. The
        // acknowledgement passes a null msg_id.
        HashMap<String, Object> results = sendCommand(0, new Object[0]);
        String request;

        if (pendingAck9999) {
            request = buildCommand("msg_id", 9999, "rval", 0);
            results = sendCommand(request, null, false);
            pendingAck9999 = false;
        } else if (pendingAck1793) {
            request = buildCommand("msg_id", 1793, "rval", 0);
            results = sendCommand(request, null, false);
            pendingAck1793 = false;
        }

        return results;
    }

    /**
     * Run by MonitorRunnable when 1793 or 9999 arrives before connect has finished: acknowledges
     * it at once, since no listener can do so yet.
     */
    void runMonitor() {
        getFirmwareInfo();
    }

    @Override
    protected HashMap<String, Object> getStorageInfo() {
        // Returns only settings already known in remoteKeys, under internal names with normalised
        // values, plus the extras.
        return fetchSettings(true, false);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> fetchSettings(boolean forceUpdate, boolean queryAll) {
        String request, internalKey;
        HashMap<String, Object> results;
        JSONObject singleSetting;
        String key, value;

        request = buildCommand("msg_id", 3);
        // Message 3 returns the full settings list in param as a JSON array of one-key objects.
        results = sendCommand(request, 3, false);

        if (results.get("errorCode").equals(0)) {

            try {
                JSONArray settings = new JSONArray(results.get("param").toString());
                // A fresh success map is built here, so the raw reply fields do not leak into the
                // result.
                results = sendCommand(0, new Object[0]);

                for (int i = 0; i < settings.length(); i++) {
                    singleSetting = settings.getJSONObject(i);
                    key = (String) singleSetting.names().get(0);
                    value = singleSetting.optString(key);

                    // With queryAll, keys and values are kept exactly as the camera sent them;
                    // initCameraSettings depends on this to record the original keys.
                    if (queryAll) {
                        results.put(key, value);
                        continue;
                    }

                    // Otherwise keys are aliased and kept only if this session already learned
                    // them, and values are normalised for display.
                    internalKey = toInternalKey(key);

                    if (remoteKeys.containsKey(internalKey)) {
                        results.put(internalKey, normalizeSettingValue(internalKey, value));
                    }

                }

                if (forceUpdate) {
                    HashMap<String, Object> zoomMaxResults, zoomCurrentResults, cameraFreeResults, batteryLevelResults;

                    // zoom_current is fetched only after zoom_max succeeds, and the two are added
                    // together, so a caller never sees one without the other.
                    if (queryAll || remoteKeys.containsKey("zoom_max")) {
                        zoomMaxResults = getZoomMax();

                        if (zoomMaxResults.get("errorCode").equals(0)) {

                            if (queryAll || remoteKeys.containsKey("zoom_current")) {
                                zoomCurrentResults = getZoomCurrent();

                                if (zoomCurrentResults.get("errorCode").equals(0)) {
                                    results.put("zoom_max", zoomMaxResults.get("param"));
                                    results.put("zoom_current", zoomCurrentResults.get("param"));
                                }

                            }

                        }

                    }

                    if (queryAll || remoteKeys.containsKey("camera_free")) {
                        cameraFreeResults = getCameraFree();

                        if (cameraFreeResults.get("errorCode").equals(0)) {
                            results.put("camera_free", cameraFreeResults.get("param"));
                        }

                    }

                    if (queryAll || remoteKeys.containsKey("battery_level")) {
                        batteryLevelResults = getBatteryLevel();

                        if (batteryLevelResults.get("errorCode").equals(0)) {
                            results.put("battery_level", batteryLevelResults.get("param"));
                        }

                    }

                    // format and wifi have no camera-side value, so empty placeholders are added
                    // so they show up as settings.
                    if (queryAll || remoteKeys.containsKey("format")) {

                        results.put("format", "");

                    }

                    if (queryAll || remoteKeys.containsKey("wifi")) {

                        results.put("wifi", "");

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed settings array turns the whole result into -6.
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getSettings(String type) {
        if (type == null) {
            return sendCommand(-5, new Object[0]);
        }

        HashMap<String, Object> results;

        // These types are answered from dedicated messages or fixed values instead of message 1.
        if (type.equals("zoom_max")) {
            results = getZoomMax();
        } else if (type.equals("zoom_current")) {
            results = getZoomCurrent();
        } else if (type.equals("camera_free")) {
            results = getCameraFree();
        } else if (type.equals("battery_level")) {
            results = getBatteryLevel();
        } else if (type.equals("format") || type.equals("camera_reset")) {
            results = sendCommand(0, new Object[]{"param", ""});
        } else if (type.equals("wifi")) {

            // When the camera exposes its own ssid and password settings, both are read
            // recursively and joined as "ssid|password", e.g. "home|secret". Otherwise, or if
            // either is missing, param is empty.
            if (wifiConfigured) {
                results = getSettings("wifi_ssid");

                if (!results.get("errorCode").equals(0)) {
                    return results;
                }

                String ssid = (String) results.get("param");
                results = getSettings("wifi_password");

                if (!results.get("errorCode").equals(0)) {
                    return results;
                }

                String password = (String) results.get("param");

                if (ssid == null || password == null) {
                    results = sendCommand(0, new Object[]{"param", ""});
                } else {
                    results = sendCommand(0, new Object[]{"param", ssid + "|" + password});
                }

            } else {
                results = sendCommand(0, new Object[]{"param", ""});
            }

        } else {
            // Generic path: message 1 with the camera's own key from remoteKeys. A missing param
            // becomes -6, and the value is normalised like the options list.
            String request = buildCommand("msg_id", 1, "type", toRemoteKey(type));
            results = sendCommand(request, 1, false);

            if (!results.get("errorCode").equals(0)) {
                return results;
            }

            Object value = results.get("param");

            if (value == null) {
                return sendCommand(-6, new Object[0]);
            }

            results = sendCommand(0, new Object[]{"param", normalizeSettingValue(type, (String) value)});
        }

        // The requested internal type is echoed back on every successful result.
        if (results.get("errorCode").equals(0)) {
            results.put("type", type);
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> removeFile(String type) {
        // Builds a descriptor for one setting: an options string and a permission.
        // initCameraSettings calls it for every setting.
        if (type == null) {
            return sendCommand(-5, new Object[0]);
        }

        // Synthetic types get fixed descriptors only when the camera reported them; zoom_current
        // is settable, format and wifi are set-only, and wifi's param describes the
        // "ssid|password" format expected by setParamChecked.
        if (remoteKeys.containsKey(type)) {

            if (type.equals("zoom_max") || type.equals("camera_free") || type.equals("battery_level")) {
                return sendCommand(0, new Object[]{"type", type, "param", "", "permission", "readonly"});
            } else if (type.equals("zoom_current")) {
                return sendCommand(0, new Object[]{"type", type, "param", "", "permission", "settable"});
            } else if (type.equals("format")) {
                return sendCommand(0, new Object[]{"type", type, "param", "", "permission", "setonly"});
            } else if (type.equals("wifi")) {
                return sendCommand(0, new Object[]{"type", type, "param", "ssid|password", "permission", "setonly"});
            }

        }

        // Message 9 asks the camera for the option list and permission of its own key.
        String request = buildCommand("msg_id", 9, "param", toRemoteKey(type));
        HashMap<String, Object> results = sendCommand(request, 9, false);

        if (!results.get("errorCode").equals(0)) {
            return results;
        }

        String[] options = null;

        try {
            Object value = results.get("options");

            // A malformed options array is only logged; options stays null and the current value
            // is used as param instead.
            if (value != null) {
                JSONArray possible = new JSONArray(value.toString());
                options = new String[possible.length()];

                for (int i = 0; i < possible.length(); i++) {
                    options[i] = possible.optString(i);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String permission = (String) results.get("permission");
        String param = null;

        if (options != null) {

            // camera_clock and camera_reset do not list their options; the clock gets a date-time
            // pattern and reset an empty string.
            if (type.equals("camera_clock")) {
                param = "yyyy-MM-dd HH:mm:ss";
            } else if (type.equals("camera_reset")) {
                param = "";
            } else {

                // For status, a permission containing ';' actually holds the list of states; it
                // replaces the options and the permission becomes readonly.
                if (type.equals("status") && permission != null && permission.contains(";")) {
                    options = permission.split(";");
                    permission = "readonly";
                }

                param = "";
                ArrayList<String> tmpOptions = new ArrayList<>();
                String newOption;

                // Options are normalised, de-duplicated and joined with a trailing ';'. For
                // video_quality, raw ["S.Fine","Fine"] gives "super fine;fine;", and localValues
                // records "video_quality,super fine" → "S.Fine" so toRemoteValue can restore the
                // raw spelling.
                for (String option : options) {
                    newOption = normalizeSettingValue(type, option);

                    if (!tmpOptions.contains(newOption)) {
                        tmpOptions.add(newOption);
                        param += (newOption + ";");
                        localValues.put(type + "," + newOption, option);
                    }

                }

            }

        } else {
            // Without an options list the current value becomes param; if that read fails, param
            // is left out but the result still reports success.
            results = getSettings(type);

            if (results.get("errorCode").equals(0)) {
                param = (String) results.get("param");
            }

        }

        // A new success map carries only type, param and permission; the raw reply fields are
        // discarded.
        results = sendCommand(0, new Object[]{"type", type});

        if (param != null) {
            results.put("param", param);
        }

        if (permission != null) {
            results.put("permission", permission);
        }

        return results;
    }

    @Override
    protected HashMap<String, Object> setParam(String type, String param) {
        return setParamChecked(type, param, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> setParamChecked(String type, String param, boolean checkStatus) {
        HashMap<String, Object> results;

        if (type == null) {
            return sendCommand(-5, new Object[0]);
        } else if (type.equals("zoom_max") || type.equals("camera_free") || type.equals("battery_level")) {
            return sendCommand(-5, new Object[0]);
        } else if (type.equals("zoom_current")) {

            if (param == null) {
                return sendCommand(-5, new Object[0]);
            }

            // Zoom is set through message 14 with type "fast", not through the generic message 2.
            results = sendSetting("fast", param);
        } else if (type.equals("format")) {
            // Format is sent straight away, without stopping the viewfinder or the RTSP follow-up
            // below.
            results = formatStorage();
        } else if (type.equals("wifi") && !wifiConfigured) {

            if (param == null) {
                return sendCommand(-5, new Object[0]);
            }

            // param must be exactly "ssid|password"; any other token count is rejected with -5.
            String[] tokens = param.split("\\|");

            if (tokens.length != 2) {
                return sendCommand(-5, new Object[0]);
            }

            // without wifi_ssid/wifi_password settings the camera's wifi.conf is rewritten instead
            results = applyConfigPairs("ESSID=", tokens[0], "PASSWORD=", tokens[1], "AP_SSID=", tokens[0], "AP_PASSWD=", tokens[1]);
        } else {
            // camera_reset with no value, an empty value or "on" is normalised to "on" and skips
            // the RTSP stream reset below.
            boolean resetRequested = type.equals("camera_reset") && (param == null || param.equals("") || param.equals("on"));

            if (resetRequested) {
                param = "on";
            }

            HashMap<String, Object> stopResults = null;

            // With checkStatus, the viewfinder is stopped first, and a failure aborts before
            // anything is changed.
            if (checkStatus) {
                stopResults = stopViewfinder();

                if (!stopResults.get("errorCode").equals(0)) {
                    return stopResults;
                }

            }

            String request;

            // When the camera has its own wifi keys, the pair is split and ssid is written before
            // password, each without a second status check; a failed ssid write skips the
            // password.
            if (type.equals("wifi")) {

                if (param != null) {
                    String[] tokens = param.split("\\|");

                    if ((tokens.length == 2)) {
                        results = setParamChecked("wifi_ssid", tokens[0], false);

                        if (results.get("errorCode").equals(0)) {
                            results = setParamChecked("wifi_password", tokens[1], false);
                        }

                    } else {
                        results = sendCommand(-5, new Object[0]);
                    }

                } else {
                    results = sendCommand(-5, new Object[0]);
                }

            } else {

                if (param != null) {
                    // The value is translated back to the camera's raw option through localValues;
                    // a null value sends the setting key alone.
                    request = buildCommand("msg_id", 2, "type", toRemoteKey(type), "param", toRemoteValue(type, param));
                    results = sendCommand(request, 2, false);
                } else {
                    request = buildCommand("msg_id", 2, "type", toRemoteKey(type));
                    results = sendCommand(request, 2, false);
                }

            }

            // After a checked change with RTSP enabled (other than a reset), the stream is forced
            // back to none. Its failure is reported only if the setting itself succeeded.
            if (!resetRequested && checkStatus && rtspEnabled) {
                stopResults = forceStreamNone();
            } else {
                stopResults = null;
            }

            Object value = results.get("errorCode");

            if (!value.equals(0)) {

                // -13 (from camera rval -21 or -22 in mapErrorCode) is reported as -30, as in
                // stopViewfinder.
                if (value.equals(-13)) {
                    results.put("errorCode", -30);
                }

                return results;
            } else if (stopResults != null && !stopResults.get("errorCode").equals(0)) {
                return stopResults;
            }
        }

        // The camera's own param is never returned. Instead, reset and any wifi-related type carry
        // a hint in param about when the change takes effect.
        results.remove("param");

        if (results.get("errorCode").equals(0)) {
            results.put("type", type);

            if (type.equals("camera_reset")) {
                results.put("param", "reset_immediate");
            } else if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password") || type.equals("wifi_station") || type.equals("wifi_station_ssid") || type.equals("wifi_station_password") || type.equals("wifi_station_timeout")) {
                results.put("param", "reset_after_camera_wifi_restart");
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected HashMap<String, Object> getThumbnailList(String remotePath) {

        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        // Message 1281 with the path, returned with the standard mapping and no post-processing.
        String request = buildCommand("msg_id", 1281, "param", remotePath);
        HashMap<String, Object> results = sendCommand(request, 1281, false);

        return results;

    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getZoomMax() {
        // Message 15 with type max; the numeric reply is turned into a string param, and a missing
        // param gives -6.
        String request = buildCommand("msg_id", 15, "type", "max");
        HashMap<String, Object> results = sendCommand(request, 15, false);
        Object value;

        if (results.get("errorCode").equals(0)) {
            value = results.get("param");

            if (value != null) {
                results = sendCommand(0, new Object[]{"param", value.toString()});
            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getZoomCurrent() {
        // Same message 15 as getZoomMax, with type current.
        String request = buildCommand("msg_id", 15, "type", "current");
        HashMap<String, Object> results = sendCommand(request, 15, false);
        Object value;

        if (results.get("errorCode").equals(0)) {
            value = results.get("param");

            if (value != null) {
                results = sendCommand(0, new Object[]{"param", value.toString()});
            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> sendSetting(String metaType, String param) {
        // Message 14 with a caller-chosen type; setParamChecked uses it with "fast" to set the
        // zoom level.
        String request = buildCommand("msg_id", 14, "type", metaType, "param", param);

        return sendCommand(request, 14, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getCameraFree() {
        String request = buildCommand("msg_id", 5, "type", "free");
        HashMap<String, Object> results = sendCommand(request, 5, false);
        Object value;

        if (results.get("errorCode").equals(0)) {
            value = results.get("param");

            if (value != null) {

                try {
                    // The camera's free-space figure is multiplied by 1024, e.g. "2048" becomes
                    // "2097152"; a non-numeric value gives -6.
                    results = sendCommand(0, new Object[]{"param", (Long.parseLong(value.toString()) * 1024) + ""});
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    results = sendCommand(-6, new Object[0]);
                }

            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getBatteryLevel() {
        // Message 13 with the same param-to-string reduction as getBattery.
        String request = buildCommand("msg_id", 13);
        HashMap<String, Object> results = sendCommand(request, 13, false);
        Object value;

        if (results.get("errorCode").equals(0)) {
            value = results.get("param");

            if (value != null) {
                results = sendCommand(0, new Object[]{"param", value.toString()});
            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> changeDirectory(String remotePath) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        String request = buildCommand("msg_id", 1283, "param", remotePath);

        // Message 1283 changes the camera's working directory, which getFileInfo relies on before
        // listing.
        return sendCommand(request, 1283, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getWorkingDirectory() {
        String request = buildCommand("msg_id", 1284);
        HashMap<String, Object> results = sendCommand(request, 1284, false);
        Object value;

        if (results.get("errorCode").equals(0)) {
            // The directory is read from the reply's pwd field and returned as param, so callers
            // such as getFileInfo use the same key as other getters.
            value = results.get("pwd");

            if (value != null) {
                results = sendCommand(0, new Object[]{"param", value.toString()});
            } else {
                results = sendCommand(-6, new Object[0]);
            }

        }

        return results;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> deleteFile(String remotePath) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        String request = buildCommand("msg_id", 1026, "param", remotePath);

        // Message 1026 with the remote path; a null path is rejected with -5 before anything is
        // sent.
        return sendCommand(request, 1026, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> readFileChunk(String remotePath, long offset, long size) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        // Message 1285 requests fetch_size bytes starting at offset of the remote file.
        String request = buildCommand("msg_id", 1285, "param", remotePath, "offset", offset, "fetch_size", size);

        return sendCommand(request, 1285, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> writeFileChunk(String remotePath, long size, String md5sum, long offset) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        // Message 1286 announces size, md5sum and offset for the remote path.
        String request = buildCommand("msg_id", 1286, "param", remotePath, "size", size, "md5sum", md5sum, "offset", offset);

        return sendCommand(request, 1286, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> closeRemoteFile(String remotePath) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        String request = buildCommand("msg_id", 1287, "param", remotePath);

        // Message 1287 with the remote path, under the usual null check and mapping.
        return sendCommand(request, 1287, false);
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> setFileMeta(String remotePath, String type) {
        if (remotePath == null) {
            return sendCommand(-5, new Object[0]);
        }

        // Message 1025 sends the remote path together with a caller-supplied type.
        String request = buildCommand("msg_id", 1025, "param", remotePath, "type", type);

        return sendCommand(request, 1025, false);
    }

    @Override
    protected HashMap<String, Object> sendKeyValue(String key, String value) {
        if (key == null) {
            return sendCommand(-5, new Object[0]);
        }

        String url = String.format("rtsp://%s%s", cameraHost, key);

        return sendCommand(0, new Object[]{"param", url});
    }

    @Override
    protected void uploadFileWithFlag(Object userInfo, final File localFile, final String remotePath, boolean overwrite, int priority, boolean isVideo) {
        // A missing local file or remote path is reported through a runnable posted to the main
        // thread instead of being queued. Otherwise a socket download of a full file is queued on
        // PORT_DOWNLOAD with a 10000 timeout.
        if (localFile == null || remotePath == null) {
            CameraControl.runOnMainThread(new FileDownloadRunnable(this, userInfo, localFile, remotePath));
        } else {
            transferManager.enqueueSocketDownload(MediaItem.MediaType.MEDIA_TYPE_FILE, userInfo, localFile, remotePath, overwrite, priority, cameraHost, PORT_DOWNLOAD, isVideo, 10000, new ThumbnailDownloadCallback(this));
        }
    }

    @Override
    protected void deleteFile(String pathToDelete, boolean deleteLocalFile) {
        // Cancels queued file downloads for one remote path, or all file downloads when the path
        // is null. deleteLocalFile is passed through to the queue.
        if (pathToDelete != null) {
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, MediaItem.MediaType.MEDIA_TYPE_FILE, pathToDelete, deleteLocalFile, true);
        } else {
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, MediaItem.MediaType.MEDIA_TYPE_FILE, null, deleteLocalFile, true);
        }

    }

    @Override
    protected void uploadFile(Object userInfo, final File localFile, final String remotePath, boolean overwrite, int priority) {
        // Thumbnail counterpart of uploadFileWithFlag: same checks and queue, with
        // MEDIA_TYPE_THUMB and the video flag always false.
        if (localFile == null || remotePath == null) {
            CameraControl.runOnMainThread(new ThumbDownloadRunnable(this, userInfo, localFile, remotePath));
        } else {
            transferManager.enqueueSocketDownload(MediaItem.MediaType.MEDIA_TYPE_THUMB, userInfo, localFile, remotePath, overwrite, priority, cameraHost, PORT_DOWNLOAD, false, 10000, new MediaDownloadCallback(this));
        }
    }

    @Override
    protected void setRecordMode(String prefixPath) {
        if (prefixPath != null) {
            // Cancels thumbnail downloads for a path, or all when null, always passing true for
            // the local-file flag, and false as the last flag where the file cancellations pass
            // true.
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, MediaItem.MediaType.MEDIA_TYPE_THUMB, prefixPath, true, false);
        } else {
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, MediaItem.MediaType.MEDIA_TYPE_THUMB, null, true, false);
        }

    }

    @Override
    protected void downloadFile(Object userInfo, File localFile, String remoteFileName, boolean overwrite, int priority) {
        // Queues a socket upload of a local file to the camera only when the file exists and the
        // remote name is not a directory. Otherwise the failure goes through a main-thread
        // runnable.
        if (localFile == null || !localFile.exists() || remoteFileName == null || remoteFileName.endsWith("/")) {
            CameraControl.runOnMainThread(new UploadRunnable(this, userInfo, localFile, remoteFileName));
        } else {
            transferManager.enqueueSocketUpload(MediaItem.MediaType.MEDIA_TYPE_FILE, userInfo, localFile, remoteFileName, overwrite, priority, cameraHost, PORT_DOWNLOAD, 10000, new UploadCallback(this));
        }
    }

    @Override
    protected void setTimeLapse(String localFileName) {
        if (localFileName != null) {
            // Cancels queued uploads for one local file name, or every upload when the name is
            // null.
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_UPLOAD, MediaItem.MediaType.MEDIA_TYPE_FILE, localFileName, false, true);
        } else {
            transferManager.cancelTasks(TransferTask.TaskType.SOCKET_UPLOAD, MediaItem.MediaType.MEDIA_TYPE_FILE, null, false, true);
        }

    }

    /**
     * Rewrites the camera's wifi.conf. settings alternates line prefix and new value, e.g.
     * ("ESSID=", "cam", ...). The file is downloaded into the cache, edited line by line and
     * uploaded back, and each transfer waits up to 10 s on configWaiter.
     */
    private HashMap<String, Object> applyConfigPairs(String... settings) {
        BufferedReader readerOld = null;
        BufferedWriter writerNew = null;
        boolean result = false;
        HashMap<String, Object> results;
        File fileOld = new File(context.getCacheDir(), "oldConfig");
        File fileNew = new File(context.getCacheDir(), "newConfig");
        String oldPref, newPref, lineString;
        boolean changed;

        // An odd count cannot form prefix/value pairs (-5). The rewrite is also refused with -28
        // while any transfer is queued.
        if (settings.length % 2 != 0) {
            return sendCommand(-5, new Object[0]);
        } else if (transferManager.size() > 0) {
            return sendCommand(-28, new Object[0]);
        }

        // A fresh waiter is created before the transfer is queued, so onTransferStatus completes
        // this one and not a stale one.
        configWaiter = new WaitSignal();

        uploadFileWithFlag("wifi_config_setting", fileOld, "/tmp/fuse_d/MISC/wifi.conf", true, -99, false);
        configWaiter.awaitMillis(10000);

        // A timeout gives -4. Any other failure returns the code stored by onTransferStatus: -18
        // when the source was not found, -13 otherwise.
        if (!configWaiter.isSuccess()) {
            if (configWaiter.isTimedOut()) {
                return sendCommand(-4, new Object[0]);
            } else {
                return sendCommand((Integer) configWaiter.getData(), new Object[0]);
            }

        }

        try {
            readerOld = new BufferedReader(new FileReader(fileOld));
            writerNew = new BufferedWriter(new FileWriter(fileNew));

            while ((lineString = readerOld.readLine()) != null) {
                changed = false;

                // The first prefix that starts the line replaces the whole line with prefix +
                // value. For example, "ESSID=old" with ("ESSID=", "cam") becomes "ESSID=cam";
                // "AP_SSID=..." does not start with "ESSID=", so it waits for its own pair.
                for (int i = 0; i < settings.length; i += 2) {
                    oldPref = settings[i];
                    newPref = settings[i + 1];

                    if (lineString.startsWith(oldPref)) {
                        writerNew.write(oldPref + newPref);
                        changed = true;
                        break;
                    }

                }

                if (!changed) {
                    writerNew.write(lineString);
                }

                // Every output line ends with CRLF, whatever the original line ending was.
                writerNew.write("\r\n");
            }

            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (readerOld != null) {
                try {
                    readerOld.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (writerNew != null) {
                try {
                    writerNew.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // The downloaded copy is removed whether or not the rewrite succeeded.
            fileOld.delete();
        }

        if (result == false) {
            fileNew.delete();
            // A read or write error discards the partial file and returns -18.
            return sendCommand(-18, new Object[0]);
        } else {
            configWaiter = new WaitSignal();
            // The edited file goes back to the same camera path through the upload queue, at the
            // same -99 priority, and is deleted locally once the wait ends.
            downloadFile("wifi_config_setting", fileNew, "/tmp/fuse_d/MISC/wifi.conf", true, -99);
            configWaiter.awaitMillis(10000);
            fileNew.delete();

            if (!configWaiter.isSuccess()) {
                if (configWaiter.isTimedOut()) {
                    return sendCommand(-4, new Object[0]);
                } else {
                    return sendCommand((Integer) configWaiter.getData(), new Object[0]);
                }

            } else {
                results = sendCommand(0, new Object[0]);
            }

            return results;
        }

    }

    /**
     * Arguments are key/value pairs, e.g. ("msg_id", 259, "param", "none_force") gives
     * {"msg_id":259,"param":"none_force"}. Null input gives "{}". An odd count or a null key
     * throws IllegalArgumentException to the caller; only a JSONException is turned into a null
     * result.
     */
    private String buildCommand(Object... cmdParams) {
        JSONObject cmdObject;

        try {
            cmdObject = new JSONObject();

            if (cmdParams != null) {
                if (cmdParams.length % 2 != 0) {
                    throw new IllegalArgumentException("Odd number of arguments");
                }

                String cmdKey = null;

                for (int i = 0; i < cmdParams.length; i++) {

                    switch (i % 2) {
                        case 0:

                            if (cmdParams[i] == null) {
                                throw new IllegalArgumentException("Null key value");
                            }

                            cmdKey = (String) cmdParams[i];
                            break;
                        case 1:
                            cmdObject.put(cmdKey, cmdParams[i]);
                            break;
                        default://unreachable
                            break;
                    }

                }

            }

        } catch (JSONException e) {
            return null;
        }

        return cmdObject.toString();
    }

    private String toInternalKey(String remoteKey) {
        // Trims and lowercases, then folds several camera spellings into one internal name. For
        // example, "Microphone" and "record_audio" both become video_audio; if a camera reported
        // two aliases, the later one overwrites the other in remoteKeys.
        String internalKey = remoteKey.trim().toLowerCase();

        if (internalKey.equals("app_status")) {
            internalKey = "status";
        } else if (internalKey.equals("save_low_resolution_clip") || internalKey.equals("std_def_video")) {
            internalKey = "dual_streams";
        } else if (internalKey.equals("stream_out_type")) {
            internalKey = "stream_type";
        } else if (internalKey.equals("timelapse_video")) {
            internalKey = "video_timelapse";
        } else if (internalKey.equals("microphone") || internalKey.equals("record_audio")) {
            internalKey = "video_audio";
        } else if (internalKey.equals("video_loop_rec")) {
            internalKey = "video_cyclic";
        } else if (internalKey.equals("gsensor") || internalKey.equals("event_record_sensitivity")) {
            internalKey = "sensor_sensitivity";
        } else if (internalKey.equals("photo_size")) {
            internalKey = "photo_resolution";
        } else if (internalKey.equals("timelapse_photo")) {
            internalKey = "photo_timelapse";
        } else if (internalKey.equals("default_setting")) {
            internalKey = "camera_reset";
        } else if (internalKey.equals("video_standard")) {
            internalKey = "tv_mode";
        } else if (internalKey.equals("auto_off_screen")) {
            internalKey = "auto_screen_poweroff";
        } else if (internalKey.equals("wifi_passwd")) {
            internalKey = "wifi_password";
        } else if (internalKey.equals("delay_power_off")) {
            internalKey = "auto_poweroff";
        } else if (internalKey.equals("flicker")) {
            internalKey = "light_frequency";
        } else if (internalKey.equals("driver_id")){
            internalKey = "driverid";
        }

        return internalKey;
    }

    private String normalizeSettingValue(String type, String value) {
        // The reported state "vf" is shown as idle, so callers see a single idle value.
        if (type.equals("status")) {
            value = value.trim().toLowerCase();
            if (value.equals("vf")) value = "idle";
        } else if (type.equals("tv_mode")) {
            value = value.trim().toUpperCase();
        } else if (type.equals("capture_mode")) {
            value = value.trim().toLowerCase();

            if (value.equals("precise quality")) {
                value = "normal";
            } else if (value.equals("precise quality cont.")) {
                value = "continue";
            } else if (value.equals("burst quality cont.")) {
                value = "burst1";
            } else if (value.equals("burst mode")) {
                value = "burst2";
            }

        } else if (type.equals("video_resolution")) {
            // HDR is moved from the front to the end when there are exactly four words, e.g. "HDR
            // 1920x1080 30P 16:9" becomes "1920x1080 30P 16:9 HDR".
            String[] separate = value.trim().split(" ");

            if (separate.length == 4 && separate[0].equals("HDR")) {
                value = separate[1] + " " + separate[2] + " " + separate[3] + " "
                        + separate[0];
            }

        } else if (type.equals("video_quality")) {
            value = value.trim().toLowerCase();

            if (value.equals("s.fine")) {
                value = "super fine";
            }

        } else if (type.equals("video_cyclic")) {
            // Spaces are removed and then one is re-inserted before "min", e.g. "3 MIN" → "3 min"
            // → "3min" → "3 min".
            value = value.trim().toLowerCase().replace(" ", "").replace("min", " min");
        } else if (type.equals("sensor_sensitivity")) {
            value = value.trim().toLowerCase();

            if (value.equals("mid")) {
                value = "medium";
            } else if (value.equals("disable")) {
                value = "off";
            }

        } else if (type.equals("photo_resolution")) {
            // Parentheses are removed and the first two of three words are swapped, e.g. "12M
            // (4000x3000 4:3)" becomes "4000x3000 12M 4:3". Case is kept for this type.
            String[] separate = value.trim().replace("(", "").replace(")", "")
                    .split(" ");

            if (separate.length == 3) {
                value = separate[1] + " " + separate[0] + " " + separate[2];
            }

        } else if (type.equals("photo_quality")) {
            value = value.trim().toLowerCase();

            if (value.equals("s.fine")) {
                value = "super fine";
            }

        } else if (type.equals("language")) {
            value = value.trim().toUpperCase();

            // Long language names are reduced to two-letter codes; unknown languages stay
            // upper-cased.
            if (value.equals("ENGLISH")) {
                value = "EN";
            } else if (value.equals("SIMPLIFIED_CHINESE")
                    || value.equals("CHINESESIMPLE")) {
                value = "SC";
            } else if (value.equals("TRADITIONAL_CHINESE")
                    || value.equals("CHINESECOMPLEX")) {
                value = "TC";
            } else if (value.equals("RUSSIAN") || value.equals("RUSSIA")) {
                value = "RU";
            }

        } else if (!type.equals("driverid")) {
            value = value.trim().toLowerCase();
        }

        return value;
    }

    private String toRemoteKey(String type) {
        // Falls back to the internal name when the camera never reported a matching key, so
        // setting names can also be passed in the camera's own spelling.
        String remoteKey = remoteKeys.get(type);

        if (remoteKey == null) {
            remoteKey = type;
        }

        return remoteKey;
    }

    private String toRemoteValue(String type, String param) {
        // Falls back to the caller's text when removeFile recorded no raw option for this type and
        // value.
        String remoteValue = localValues.get(type + "," + param);

        if (remoteValue == null) {
            remoteValue = param;
        }

        return remoteValue;
    }

    private boolean pathsEqual(String requestedPath, String pwdPath) {
        // Every slash is removed before comparing, so "/tmp/a/" and "tmp/a" count as the same
        // directory.
        return requestedPath.replace("/", "").equals(pwdPath.replace("/", ""));
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> mapErrorCode(HashMap<String, Object> results) {
        Object originalCode = results.get("rval");
        int code;
        HashMap<String, Object> finalResults;

        // A missing or non-numeric rval is treated as a generic failure (-1).
        if (originalCode != null && originalCode instanceof Number) {
            code = (Integer) originalCode;
        } else {
            return sendCommand(-1, new Object[0]);
        }

        switch (code) {
            // On success, rval and msg_id are stripped and the same map is returned, keeping the
            // errorCode 0 that RawCommand put in front.
            case 0:

                for (String key : new String[]{"rval", "msg_id"}) {
                    results.remove(key);
                }

                finalResults = results;
                break;
            // Each known camera rval maps to one application error code, e.g. -21 and -22 both
            // give -13. Several different rvals collapse to -5, and any rval not listed gives -1.
            case -30:
                finalResults = sendCommand(-15, new Object[0]);
                break;
            case -29:
                finalResults = sendCommand(-22, new Object[0]);
                break;
            case -28:
                finalResults = sendCommand(-21, new Object[0]);
                break;
            case -27:
                finalResults = sendCommand(-19, new Object[0]);
                break;
            case -26:
                finalResults = sendCommand(-12, new Object[0]);
                break;
            case -25:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -24:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -23:
                finalResults = sendCommand(-2, new Object[0]);
                break;
            case -22:
                finalResults = sendCommand(-13, new Object[0]);
                break;
            case -21:
                finalResults = sendCommand(-13, new Object[0]);
                break;
            case -20:
                finalResults = sendCommand(-25, new Object[0]);
                break;
            case -19:
                finalResults = sendCommand(-9, new Object[0]);
                break;
            case -18:
                finalResults = sendCommand(-10, new Object[0]);
                break;
            case -17:
                finalResults = sendCommand(-9, new Object[0]);
                break;
            case -16:
                finalResults = sendCommand(-17, new Object[0]);
                break;
            case -15:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -14:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -13:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -12:
                finalResults = sendCommand(-18, new Object[0]);
                break;
            case -9:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -8:
                finalResults = sendCommand(-4, new Object[0]);
                break;
            case -7:
                finalResults = sendCommand(-5, new Object[0]);
                break;
            case -5:
                finalResults = sendCommand(-8, new Object[0]);
                break;
            case -4:
                finalResults = sendCommand(-3, new Object[0]);
                break;
            case -3:
                finalResults = sendCommand(-7, new Object[0]);
                break;
            case -1:
                finalResults = sendCommand(-1, new Object[0]);
                break;
            default:
                finalResults = sendCommand(-1, new Object[0]);
                break;
        }

        return finalResults;
    }

    @SuppressWarnings("unchecked")
    private void handleNotification(HashMap<String, Object> results, String rawCommand) {
        int eventId = 0;
        Object type;
        String normalizedType;
        Object msgId = results.get("msg_id");
        type = results.get("type");

        // Message 7 carries a type string, lowercased and translated into an event id. An
        // unrecognised type leaves eventId at 0 and replaces the fields with the raw message text
        // under param.
        if (msgId != null && msgId.equals(7) && type != null) {
            normalizedType = type.toString().toLowerCase();

            if (normalizedType.equals("fw_upgrade_complete")) {
                eventId = 13;
            } else if (normalizedType.equals("get_file_complete")) {
                eventId = 14;

                // File-transfer completion and failure also drive transferListener, so a caller
                // waiting on it is released alongside the listener event.
                if (transferListener != null) {
                    transferListener.succeed();
                }

            } else if (normalizedType.equals("put_file_complete")) {
                eventId = 15;

                if (transferListener != null) {
                    transferListener.succeed();
                }

            } else if (normalizedType.equals("put_file_fail")) {
                eventId = 16;

                if (transferListener != null) {
                    transferListener.setStatus(FNDataTransferStatus.UPLOAD_FAIL);
                }

            } else if (normalizedType.equals("disconnect_hdmi")) {
                eventId = 17;
            } else if (normalizedType.equals("disconnect_shutdown")) {
                eventId = 18;
            } else if (normalizedType.equals("starting_video_record")) {
                eventId = 19;
            } else if (normalizedType.equals("video_record_complete")) {
                eventId = 20;
            } else if (normalizedType.equals("photo_taken")) {
                eventId = 21;
            } else if (normalizedType.equals("continue_capture_start")) {
                eventId = 22;
            } else if (normalizedType.equals("continue_capture_stop")) {
                eventId = 23;
            } else if (normalizedType.equals("continue_burst_start")) {
                eventId = 24;
            } else if (normalizedType.equals("continue_burst_complete")) {
                eventId = 25;
            } else if (normalizedType.equals("low_battery_warning")) {
                eventId = 26;
            } else if (normalizedType.equals("low_storage_warning")) {
                eventId = 27;
            } else if (normalizedType.equals("timelapse_video_status")) {
                eventId = 28;
            } else if (normalizedType.equals("timelapse_photo_status")) {
                eventId = 29;
            } else if (normalizedType.equals("camera_connect_to_pc")) {
                eventId = 30;
            } else if (normalizedType.equals("log_updated")) {
                eventId = 31;
            } else if (normalizedType.equals("power_mode_change")) {
                eventId = 32;
            } else if (normalizedType.equals("vf_start")) {
                eventId = 33;
            } else if (normalizedType.equals("vf_stop")) {
                eventId = 34;
            } else if (normalizedType.equals("auto_file_delete")) {
                eventId = 35;
            } else if (normalizedType.equals("storage_runout")) {
                eventId = 4;
            } else if (normalizedType.equals("storage_io_error")) {
                eventId = 5;
            } else if (normalizedType.equals("low_speed_card")) {
                eventId = 36;
            } else if (normalizedType.equals("muxer_index_limit")) {
                eventId = 7;
            } else if (normalizedType.equals("muxer_file_size_limit")) {
                eventId = 8;
            } else if (normalizedType.equals("card_removed")) {
                eventId = 9;
            } else if (normalizedType.equals("cannot_issue_piv")) {
                eventId = 10;
            } else if (normalizedType.equals("disconnect")) {
                eventId = 51;
            }

            if (eventId != 0) {
                results.remove("msg_id");
            } else {
                results.clear();
                results.put("param", rawCommand);
            }

        } else if (msgId != null && msgId.equals(1793)) {
            pendingAck1793 = true;
            eventId = 37;
            results.remove("msg_id");
        } else if (msgId != null && msgId.equals(9999)) {
            pendingAck9999 = true;
            eventId = 50;
            results.remove("msg_id");
        } else {
            results.clear();
            results.put("param", rawCommand);
        }

        // Before connect has finished, nothing reaches the listener; only 1793 and 9999 start a
        // background MonitorRunnable. Once connected, every notification is delivered, including
        // the event-0 ones.
        if (!connected) {

            if (msgId != null && (msgId.equals(1793) || msgId.equals(9999))) {
                new Thread(new MonitorRunnable(this)).start();
            }

        } else if (listener != null) {
            listener.onNotification(eventId, results);
        }

    }

    private void notifyEvent(int eventId) {
        // Skipped while not connected or with no listener; the event always carries an empty map.
        if (connected && listener != null) {
            listener.onNotification(eventId, new HashMap<String, Object>());
        }

    }

    private HashMap<String, Object> sendCommand(String cmd, Object msgId, boolean rawResults) {
        // Default 10 s wait used by every command except the directory listing.
        return sendCommandWithTimeout(cmd, msgId, rawResults, 10000);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> sendCommandWithTimeout(String cmd, Object msgId, boolean rawResults, int timeout) {
        // closed is checked both before sending and after the blocking wait, so a disconnect that
        // happens during the wait still produces -26.
        if (closed) {
            return sendCommand(-26, new Object[0]);
        }

        try {
            JSONObject jsonObject = new JSONObject(cmd);
            // The session token is added only when the request has none, which lets requestSession
            // send token 0.
            if (!jsonObject.has("token")) {
                jsonObject.put("token", sessionToken);
            }
            cmd = jsonObject.toString();
            CommandResult requestResult = requestQueue.executeWithData(connection, new CommandResult(cmd), timeout, msgId);

            if (closed) {
                return sendCommand(-26, new Object[0]);
            } else {

                // Mapping applies only when the queue reports code 0. A non-zero queue code, or an
                // explicit request for raw results, returns the map as built, including rval.
                if (!rawResults && requestResult.code == 0) {
                    return mapErrorCode(requestResult.toMap());
                } else {
                    return requestResult.toMap();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when the request text is not valid JSON.
        return sendCommand(-5, new Object[0]);
    }

    final void onJsonMessage(String json) {
        try {
            JSONObject rawResults = new JSONObject(json);
            // The top-level fields are copied into a HashMap so handleNotification and RawCommand
            // can work on a mutable copy.
            JSONArray names = rawResults.names();
            HashMap<String, Object> results = new HashMap<>();
            String key;
            Object value;

            for (int i = 0; i < names.length(); i++) {
                key = names.optString(i);
                value = rawResults.opt(key);
                results.put(key, value);
            }

            Object msgId = results.get("msg_id");

            // Routing rule: no msg_id means it is dropped after logging; msg_id without rval is a
            // notification; msg_id with rval is a reply, handed to the queue under its msg_id to
            // wake the matching sender.
            if (msgId == null) {
                FNLog.i(TAG, "unknown command: " + json);
            } else if (!results.containsKey("rval")) {
                FNLog.i(TAG, "notification: " + json);

                handleNotification(results, json);
            } else {
                requestQueue.putResult(msgId, new RawCommand(results, json));
            }

        } catch (JSONException e) {
            // Text that is not a JSON object is only logged.
            FNLog.i(TAG, "not json command: " + json);
        }

    }

    private void startListening() {
        pendingTag = "";
        connection.setDataListener(new ReceiveCallback(this));
    }

    private void stopListening() {
        // Detaching the listener stops further messages from reaching onJsonMessage after
        // disconnect.
        connection.setDataListener((SocketClient.DataListener) null);
    }

    @Override
    public void onTransferStatus(TransferQueue manager, MediaItem task, long transferred, long total, FNDataTransferStatus status) {
        // Transfers tagged "wifi_config_setting" belong to applyConfigPairs and only feed
        // configWaiter; they are never forwarded to the listener.
        if (task.userInfo != null && task.userInfo.equals("wifi_config_setting")) {

            if (configWaiter != null) {
                // Completion in either direction succeeds the waiter; in-progress updates are
                // ignored; any other status stores -18 (source not found) or -13 and fails the
                // waiter.
                if (status == FNDataTransferStatus.DOWNLOADED || status == FNDataTransferStatus.UPLOADED) {
                    configWaiter.succeed();
                } else if (status == FNDataTransferStatus.DOWNLOADING || status == FNDataTransferStatus.UPLOADING) {
                    //no-op
                } else {
                    configWaiter.setData(status == FNDataTransferStatus.DOWNLOAD_SOURCE_NOT_FOUND ? -18 : -13);
                    configWaiter.fail();
                }

            }

        } else if (listener != null) {
            // Other transfers are forwarded by media type; only thumbnail callbacks carry the
            // paused flag.
            if (task.mediaType == MediaItem.MediaType.MEDIA_TYPE_FILE) {
                listener.onFileDownload(task.userInfo, task.localFile, task.remotePath, transferred, total, task.fileInfo, status);
            } else if (task.mediaType == MediaItem.MediaType.MEDIA_TYPE_THUMB) {
                listener.onThumbDownload(task.userInfo, task.localFile, task.remotePath, transferred, total, task.fileInfo, task.paused, status);
            }

        }

    }

    @Override
    public void onDisconnect() {
        // Only forwards the event; session state and the closed flag stay as they are until
        // disconnect is called.
        if (listener != null) {
            listener.onDisconnected();
        }

    }

    /**
     * Reply object placed in the command queue, carrying the reply's fields in a form that
     * sendCommandWithTimeout turns back into a map through toMap.
     */
    private class RawCommand extends CommandResult {

        private String text;

        public RawCommand(HashMap<String, Object> results, String rawCommand) {
            super(rawCommand);
            this.text = rawCommand;

            // Two slots per reply field plus two for the leading errorCode 0, e.g. a reply with
            // msg_id, rval and param needs 8 slots.
            Object[] params = new Object[results.size() * 2 + 2];

            params[0] = "errorCode";
            params[1] = 0;
            int i = 2;

            for (Map.Entry<String, Object> entry : results.entrySet()) {
                params[i++] = entry.getKey();
                params[i++] = entry.getValue();
            }

            super.setResult(0, params);
        }

        @Override
        public String toString() {
            // Shows the raw JSON text received, falling back to the parent's text only when none
            // was stored.
            return (text != null ? text : super.toString());
        }
    }

}
