/*
 * Holds process-wide static configuration. It defines the four device folder kinds and two arrays,
 * of default paths and of key names, that are listed in the enum's order VIDEO, EVENT, PARKING,
 * PHOTO. It also keeps a list of device folder paths, read by enum ordinal, and phone-side paths
 * that stay null until FileControl.refreshFilePath assigns them.
 */
package com.quanotra.mitube.zenlavik;

import java.util.ArrayList;
import java.util.List;

public class AllConfig {

    public static enum DeviceFolderType {
        VIDEO,
        EVENT,
        PARKING,
        PHOTO;
    }

    /**
     * Starts empty, so getDeviceFolderPath returns null for every type until paths are added, and
     * position i must hold the path for the constant whose ordinal is i.
     */
    public static List<String> DEVICE_FOLDER_PATHS = new ArrayList<String>();

    public static String[] DEFAULT_DEVICE_FOLDER_PATHS = new String[]{
                "/tmp/fuse_d/Video"
                , "/tmp/fuse_d/Event"
                , "/tmp/fuse_d/Parking"
                , "/tmp/fuse_d/Photo"
            };

    public static String[] DEVICE_FOLDER_PATH_KEYS = new String[]{
                "Record.VideoFolder"
                , "Record.EventFolder"
                , "Record.ParkingFolder"
                , "Record.PhotoFolder"
            };

    public static String getDeviceFolderPath(DeviceFolderType type) {
        // Returns null for a null type or for an ordinal past the list's end, for example PHOTO
        // (ordinal 3) when the list holds only three paths.
        if (type != null
                && 0 <= type.ordinal() && type.ordinal() < DEVICE_FOLDER_PATHS.size()
                ) {
            return DEVICE_FOLDER_PATHS.get(type.ordinal());
        } else {
            return null;
        }
    }

    /**
     * All four are null until the first FileControl is built; PATH_PHONE_CATCH is set inside its
     * findMainPath.
     */
    public static String PATH_PHONE_EVENT = null;
    public static String PATH_PHONE_VIDEO = null;
    public static String PATH_PHONE_PHOTO = null;
    public static String PATH_PHONE_CATCH = null;

}
