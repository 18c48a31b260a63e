/*
 * Thin facade over one CameraControl object: each instance method makes a single call on it and
 * either returns its HashMap unchanged or, for transfers, returns nothing. The static init passes
 * the Application to CameraControl.init and needs no instance.
 */
package com.zenlavik.fncamera;

import android.app.Application;

import com.zenlavik.camera.CameraControl;

import java.io.File;
import java.util.HashMap;

public class FNRemoteCamera {

    /**
     * Created in the constructor and not reassigned in this class, so every instance talks to its
     * own CameraControl.
     */
    private CameraControl cameraCore;

    public static void init(Application mainAppllication) {
        CameraControl.init(mainAppllication);
    }

    public FNRemoteCamera() {
        cameraCore = new CameraControl();
    }

    /**
     * The listener goes straight to CameraControl; events reach it only through that object.
     */
    public void setRemoteCameraListener(OnRemoteCameraListener listener) {
        cameraCore.setListener(listener);
    }

    public boolean isCommandReady() {
        return cameraCore.isReady();
    }

    public HashMap<String, Object> connect(String ip, boolean recovery) {
        return cameraCore.connect(ip, recovery);
    }


    /**
     * Maps onto cancelOperation rather than a call named disconnect.
     */
    public HashMap<String, Object> disconnect() {
        return cameraCore.cancelOperation();
    }


    public HashMap<String, Object> sendCommand(final String command) {
        return cameraCore.queryParam(command);
    }


    /**
     * From here the public names and the delegated calls differ: getLivePath returns getStatus,
     * startRecord returns getSdCardInfo, stopRecord returns getLiveView, getRecordTime returns
     * getBattery and takePhoto returns getMode, so read each result by the called method.
     */
    public HashMap<String, Object> getLivePath() {
        return cameraCore.getStatus();
    }

    public HashMap<String, Object> startRecord() {
        return cameraCore.getSdCardInfo();
    }

    public HashMap<String, Object> stopRecord() {
        return cameraCore.getLiveView();
    }

    public HashMap<String, Object> getRecordTime() {
        return cameraCore.getBattery();
    }

    public HashMap<String, Object> takePhoto() {
        return cameraCore.getMode();
    }


    public HashMap<String, Object> stopTakePhoto() {
        return cameraCore.getCapabilities();
    }

    public HashMap<String, Object> getFileList(final String path) {
        return cameraCore.getFileInfo(path);
    }

    public HashMap<String, Object> sessionHolder() {
        return cameraCore.getFirmwareInfo();
    }

    public HashMap<String, Object> getSettingsList() {
        return cameraCore.getStorageInfo();
    }

    public HashMap<String, Object> getSetting(final String key) {
        return cameraCore.getSettings(key);
    }

    public HashMap<String, Object> getSettingOptions(final String key) {
        // Forwards the key to removeFile, while deleteFile below forwards to getThumbnailList.
        return cameraCore.removeFile(key);
    }

    public HashMap<String, Object> setSetting(final String key, final String value) {
        return cameraCore.setParam(key, value);
    }

    public HashMap<String, Object> setSetting(final String key, final String index, boolean multipleParam) {
        return cameraCore.setParamChecked(key, index, multipleParam);
    }

    public HashMap<String, Object> deleteFile(final String key) {
        return cameraCore.getThumbnailList(key);
    }

    public HashMap<String, Object> getStreamingPath(final String transferID, final String customID) {
        return cameraCore.sendKeyValue(transferID, customID);
    }

    /**
     * Transfer calls cross over: downloadFile runs uploadFileWithFlag, downloadThumb runs
     * uploadFile and uploadFile runs downloadFile; their stop methods call deleteFile,
     * setRecordMode and setTimeLapse.
     */
    public void downloadFile(Object tag, File file, String path, final boolean isLandscape, final int sec, final boolean hasPath) {
        cameraCore.uploadFileWithFlag(tag, file, path, isLandscape, sec, hasPath);
    }

    public void stopDownloadFile(final String sector, final boolean download) {
        cameraCore.deleteFile(sector, download);
    }

    public void downloadThumb(Object tag, File file, String path, final boolean isLandscape, final int sec) {
        cameraCore.uploadFile(tag, file, path, isLandscape, sec);
    }

    public void stopDownloadThumb(final String sector) {
        cameraCore.setRecordMode(sector);
    }

    public void uploadFile(Object tag, File file, String path, final boolean streaming, final int sec) {
        cameraCore.downloadFile(tag, file, path, streaming, sec);
    }

    public void stopUploadFile(final String sector) {
        cameraCore.setTimeLapse(sector);
    }
}
