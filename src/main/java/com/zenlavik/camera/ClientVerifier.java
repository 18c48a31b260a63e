package com.zenlavik.camera;

import android.os.Build;

import com.zenlavik.util.FNLog;
import com.zenlavik.util.IdentityUtils;
import com.zenlavik.util.ServerClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checks the API key with the server in the background. The outcome is written to "apss" as
 * verifiedHash or blockedHash, which CameraControl.checkClient reads on the next connect.
 */
class ClientVerifier implements Runnable {
    final CameraControl owner;

    ClientVerifier(CameraControl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Without an API key nothing is checked and "apss" stays as it was.
        if (CameraControl.apiKey != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            boolean b = ServerClient.authenticateClient(owner.prefs, CameraControl.apiKey, CameraControl.packageName, hashMap);
            // A failed request leaves "apss" unchanged rather than blocking.
            if (b) {
                // All three fields must be present. A response missing any of them blocks the app.
                if (hashMap.get("astn") != null && hashMap.get("rhtn") != null && hashMap.get("ctid") != null) {
                    b = ServerClient.fetchClient(owner.prefs, hashMap);
                    if (b) {
                        Object packageName = hashMap.get("ctpene");
                        // Access is granted only when the returned package name matches this app
                        // and the returned flag is true.
                        boolean isRight = packageName != null && packageName.equals(CameraControl.packageName) && (Boolean) hashMap.get("skasca");
                        if (isRight) {
                            owner.prefs.edit().putString("apss", CameraControl.verifiedHash).apply();
                            FNLog.i("FNCameraControl", "get_client ok");
                            // Device registration happens only after access is granted.
                            String installId = IdentityUtils.getInstallId(CameraControl.appContext, null);
                            b = ServerClient.createDevice(owner.prefs, installId, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, "android", Build.VERSION.RELEASE, null, true);
                            if (b) {
                                JSONObject jsonObject = null;
                                try {
                                    String caioce = owner.prefs.getString("caioce", null);
                                    if (caioce != null) jsonObject = new JSONObject(caioce);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The camera is registered only if saveClientInfo cached a record
                                // with a MAC. The camera id is derived from that MAC.
                                if (jsonObject != null) {
                                    String mac = jsonObject.optString("mac", null);
                                    if (mac != null) {
                                        String manufacturer = jsonObject.optString("manufacturer", null);
                                        String model = jsonObject.optString("model", null);
                                        String platform = jsonObject.optString("platform", null);
                                        String platform_ver = jsonObject.optString("platform_ver", null);
                                        String firmware_ver = jsonObject.optString("firmware_ver", null);
                                        String info = jsonObject.optString("info", null);
                                        String device_id = IdentityUtils.getInstallId(CameraControl.appContext, null);
                                        String ccid = IdentityUtils.getInstallId(CameraControl.appContext, mac);
                                        b = ServerClient.createCamera(owner.prefs, device_id, ccid, mac, manufacturer, model, platform, platform_ver, firmware_ver, info, true);
                                    }
                                }
                            }
                        } else {
                            owner.prefs.edit().putString("apss", CameraControl.blockedHash).apply();
                            FNLog.i("FNCameraControl", "get_client block");
                        }
                    }
                } else {
                    owner.prefs.edit().putString("apss", CameraControl.blockedHash).apply();
                    FNLog.i("FNCameraControl", "client_package block");
                }
            }
        }
    }
}
