/*
 * Central table of fixed codes and string keys for the camera package: int notification tags
 * numbered upward from zero, negative int error codes, and lowercase strings for reset parameters,
 * file attributes, permission values, response keys and setting types. It holds no state and
 * declares no methods, so every value is a compile-time constant that javac copies into each class
 * that reads it. Changing a value here therefore needs every dependent class rebuilt, and any peer
 * that exchanges these numbers or strings must agree on the new value.
 */
package com.zenlavik.fncamera;

/**
 * Keeps constants that have no reader from raising IDE warnings; it has no effect at run time.
 */
@SuppressWarnings("unused")
public class FNConstants {

    /**
     * Zero marks an undefined notification; the real tags run from 1 to 55 with no gaps, so a new
     * tag should take 56 rather than reuse a number.
     */
    public static final int NOTIFICATION_UNDEFINED = 0;

    /**
     * Like every notification tag here it is positive, which keeps it apart from the negative
     * ERROR_ codes below when both are held in one int.
     */
    public static final int NOTIFICATION_NEW_MW_STATE_PREVIEW = 1;

    /**
     * Session Disconnection due to manual operation in
     * camera.
     */
    public static final int NOTIFICATION_SESSION_DISCON_MANUAL_OP = 2;

    public static final int NOTIFICATION_RES_HDMI_INSERT = 3;

    /**
     * Occurs when the connected storage devices runs
     * out.
     */
    public static final int NOTIFICATION_STORAGE_RUNOUT = 4;

    /**
     * Occurs when the connected storage devices
     * encountered I/O error.
     */
    public static final int NOTIFICATION_STORAGE_IO_ERROR = 5;

    public static final int NOTIFICATION_MEMORY_RUNOUT = 6;

    public static final int NOTIFICATION_REACH_INDEX_LIMIT = 7;

    public static final int NOTIFICATION_REACH_FILE_LIMIT = 8;

    public static final int NOTIFICATION_CARD_REMOVED = 9;


    public static final int NOTIFICATION_CANNOT_ISSUE_PIV = 10;

    public static final int NOTIFICATION_BOSS_BOOT_READY = 11;

    public static final int NOTIFICATION_BOSS_NET_RECONNECTED = 12;

    /**
     * Tags 13 to 16 cover whole-file work: firmware upgrade, get, put success and put failure,
     * each with its own number so a put outcome is told apart by value alone.
     */
    public static final int NOTIFICATION_FW_UPGRADE_COMPLETE = 13;
    public static final int NOTIFICATION_GET_FILE_COMPLETE = 14;
    public static final int NOTIFICATION_PUT_FILE_COMPLETE = 15;
    public static final int NOTIFICATION_PUT_FILE_FAIL = 16;
    public static final int NOTIFICATION_DISCONNECT_HDMI = 17;

    public static final int NOTIFICATION_DISCONNECT_SHUTDOWN = 18;

    public static final int NOTIFICATION_STARTING_VIDEO_RECORD = 19;

    public static final int NOTIFICATION_VIDEO_RECORD_COMPLETE = 20;

    public static final int NOTIFICATION_PHOTO_TAKEN = 21;

    /**
     * Continuous capture (22, 23) and burst (24, 25) each have a start tag followed by an end tag
     * one higher.
     */
    public static final int NOTIFICATION_CONTINUE_CAPTURE_START = 22;

    public static final int NOTIFICATION_CONTINUE_CAPTURE_STOP = 23;


    public static final int NOTIFICATION_CONTINUE_BURST_START = 24;
    public static final int NOTIFICATION_CONTINUE_BURST_COMPLETE = 25;
    /**
     * Warning tags 26 and 27 are separate from the runout tags 4 and 6, so a warning and an
     * exhausted resource never share a value.
     */
    public static final int NOTIFICATION_LOW_BATTERY_WARNING = 26;
    public static final int NOTIFICATION_LOW_STORAGE_WARNING = 27;
    public static final int NOTIFICATION_TIMELAPSE_VIDEO_STATUS = 28;
    public static final int NOTIFICATION_TIMELAPSE_PHOTO_STATUS = 29;
    public static final int NOTIFICATION_CAMERA_CONNECT_TO_PC = 30;

    public static final int NOTIFICATION_LOG_UPDATED = 31;

    public static final int NOTIFICATION_POWER_MODE_CHANGE = 32;

    public static final int NOTIFICATION_VF_START = 33;

    public static final int NOTIFICATION_VF_STOP = 34;

    public static final int NOTIFICATION_AUTO_FILE_DELETE = 35;

    public static final int NOTIFICATION_LOW_SPEED_CARD = 36;

    public static final int NOTIFICATION_QUERY_SESSION_HOLDER = 37;

    /**
     * Paired on/off tags take adjacent values: mic 38 and 39, file protect 42 and 43, parking
     * monitor 48 and 49; the protect pair lists off first.
     */
    public static final int NOTIFICATION_MIC_ON = 38;

    public static final int NOTIFICATION_MIC_OFF = 39;

    public static final int NOTIFICATION_POWER_OFF = 40;

    public static final int NOTIFICATION_REMOVE_BY_USER = 41;

    public static final int NOTIFICATION_FILE_PROTECT_OFF = 42;

    public static final int NOTIFICATION_FILE_PROTECT_ON = 43;

    public static final int NOTIFICATION_AUTO_FILE_CYCLIC = 44;

    public static final int NOTIFICATION_CHANGE_PHOTO_MODE = 45;

    public static final int NOTIFICATION_CHANGE_VIDEO_MODE = 46;

    public static final int NOTIFICATION_CHANGE_PLAYBACK_MODE = 47;

    public static final int NOTIFICATION_CHANGE_PARKING_MONITOR_ON = 48;

    public static final int NOTIFICATION_CHANGE_PARKING_MONITOR_OFF = 49;

    /**
     * Heartbeat and disconnect hold 50 and 51; the tags after them run to 55, the highest value in
     * this group.
     */
    public static final int NOTIFICATION_HEARTBEAT = 50;

    public static final int NOTIFICATION_DISCONNECT = 51;

    public static final int NOTIFICATION_LIVEVIEW_RESET = 52;

    public static final int NOTIFICATION_CARD_INSERTED = 53;

    public static final int NOTIFICATION_CARD_ERROR = 54;

    /**
     * 55 is the last notification tag, so any range check over notifications must use it as the
     * upper bound until a new tag is added.
     */
    public static final int NOTIFICATION_BATTERY_LEVEL_CHANGED = 55;


    // Error codes
    public static final int ERROR_UNDEFINED = -1;
    /**
     * Error codes count down from -1, the undefined code just above, to -30 with no gaps, so the
     * next one would be -31; a sign test alone separates them from notification tags.
     */
    public static final int ERROR_NOT_SUPPORT = -2;
    public static final int ERROR_INVALID_TOKEN = -3;

    /**
     * Codes -4 to -6 cover command exchange and stay distinct, so a caller can tell a timeout from
     * a failed send or a reported error by value.
     */
    public static final int ERROR_COMMAND_TIMEOUT = -4;
    public static final int ERROR_SEND_COMMAND_ERROR = -5;
    public static final int ERROR_RECEIVED_COMMAND_ERROR = -6;

    /**
     * Codes -7 and -8 both concern starting a session; -8 separates hitting a client limit from a
     * generic start failure.
     */
    public static final int ERROR_SESSION_START_FAIL = -7;
    public static final int ERROR_REACH_MAX_CLIENT = -8;
    public static final int ERROR_NO_MORE_SPACE = -9;
    public static final int ERROR_FILE_READ_ONLY = -10;
    public static final int ERROR_FILE_ERROR = -11;
    public static final int ERROR_INVALID_PATH = -12;
    public static final int ERROR_SYSTEM_BUSY = -13;
    public static final int ERROR_CARD_ERROR = -14;
    public static final int ERROR_CARD_REMOVED = -15;
    public static final int ERROR_FW_ERROR = -16;
    public static final int ERROR_HDMI_INSERTED = -17;
    public static final int ERROR_CONFIG_FILE_NOT_EXIST = -18;
    public static final int ERROR_DIR_EXIST = -19;
    public static final int ERROR_FOLDER_FULL = -20;
    public static final int ERROR_PERMISSION_DENIED = -21;
    public static final int ERROR_AUTHENTICATION_FAILED = -22;
    public static final int ERROR_DELETE_FAILED = -23;
    public static final int ERROR_BATTERY_LOW = -24;
    public static final int ERROR_PIV_NOT_ALLOWED = -25;
    public static final int ERROR_FORCE_STOP = -26;
    public static final int ERROR_READY_FOR_REBOOT = -27;
    public static final int ERROR_FILE_DOWNLOADING = -28;
    public static final int ERROR_MODE_ERROR = -29;
    /**
     * -30 is the lowest error code defined.
     */
    public static final int ERROR_RECORDING_OPERATION = -30;


    /**
     * Reset parameter strings name when a reset takes effect: at once, after a Wi-Fi restart,
     * after a full restart or after disconnect; callers match them as exact text.
     */
    public static final String PARAM_RESET_IMMEDIATE = "reset_immediate";
    public static final String PARAM_RESET_AFTER_CAMERA_WIFI_RESTART = "reset_after_camera_wifi_restart";
    public static final String PARAM_RESET_AFTER_CAMERA_RESTART = "reset_after_camera_restart";
    public static final String PARAM_RESET_AFTER_DISCONNECT = "reset_after_disconnect";

    /**
     * Attribute names for a file entry; VALUE_FILE_PERMISSION holds the same text as
     * KEY_PERMISSION, so equals() cannot tell the two apart.
     */
    public static final String VALUE_FILE_NAME = "name";
    public static final String VALUE_FILE_PATH = "path";
    public static final String VALUE_FILE_DATE = "date";
    public static final String VALUE_FILE_SIZE = "size";
    public static final String VALUE_FILE_DURATION = "duration";
    public static final String VALUE_FILE_FPS = "fps";
    public static final String VALUE_FILE_RESOLUTION = "resolution";
    public static final String VALUE_FILE_PERMISSION = "permission";

    /**
     * The four permission values are distinct strings, so one string comparison selects the case.
     */
    public static final String VALUE_PERMISSION_READONLY = "readonly";
    public static final String VALUE_PERMISSION_SETTABLE = "settable";
    /**
     * The text here is "setonly", not the constant's name, so match through the constant instead
     * of typing a literal.
     */
    public static final String VALUE_PERMISSION_WRITEONLY = "setonly";
    public static final String VALUE_PERMISSION_MULTIPLE_SETTABLE = "multiple_settable";


    /**
     * Response keys are lowercase and differ from FNRemoteDiscovery.KEY_TYPE, which is "TYPE", so
     * the two KEY_TYPE constants are not interchangeable.
     */
    public static final String KEY_PERMISSION = "permission";
    /**
     * This key alone uses camel case, "errorCode", unlike the underscore style of the others.
     */
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAMETER = "param";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_SETTINGINFOS = "settinginfos";

    /**
     * For every TYPE_ constant from here on, the text is the part of the name after TYPE_ in lower
     * case, with underscores kept.
     */
    public static final String TYPE_CAPTURE_MODE = "capture_mode";

    /**
     * TYPE_ZOOM_MAX and TYPE_ZOOM_CURRENT pair a limit with a current value, and TYPE_CAMERA_FREE
     * with TYPE_CAMERA_TOTAL pair used space with capacity.
     */
    public static final String TYPE_CARD_STATUS = "card_status";
    public static final String TYPE_PARKING_STATUS = "parking_status";
    public static final String TYPE_CAMERA_FREE = "camera_free";
    public static final String TYPE_CAMERA_TOTAL = "camera_total";
    public static final String TYPE_CAMERA_CLOCK = "camera_clock";
    public static final String TYPE_ZOOM_MAX = "zoom_max";
    public static final String TYPE_ZOOM_CURRENT = "zoom_current";

    public static final String TYPE_FORMAT = "format";
    public static final String TYPE_PHOTO_FREE = "photo_free";
    public static final String TYPE_VIDEO_FREE = "video_free";
    public static final String TYPE_BATTERY_LEVEL = "battery_level";
    public static final String TYPE_LIGHT_FREQUENCY = "light_frequency";
    public static final String TYPE_SENSOR_SENSITIVITY = "sensor_sensitivity";

    public static final String TYPE_CONTINUE_SHOT = "continue_shot";
    public static final String TYPE_SHARPNESS = "sharpness";
    public static final String TYPE_LANGUAGE = "language";
    public static final String TYPE_TV_MODE = "tv_mode";
    public static final String TYPE_EV = "ev";
    public static final String TYPE_WB = "wb";
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_ISO = "iso";

    public static final String TYPE_MODE = "mode";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_STREAM_TYPE = "stream_type";
    public static final String TYPE_RECORDING_SETTING = "recording_setting";
    public static final String TYPE_AUTO_POWEROFF = "auto_poweroff";
    public static final String TYPE_AUTO_SCREEN_POWEROFF = "auto_screen_poweroff";
    public static final String TYPE_CAMERA_DATE = "camera_date";
    public static final String TYPE_CAMERA_TIME = "camera_time";
    public static final String TYPE_BUTTON_SOUND = "button_sound";

    public static final String TYPE_SENSOR_ROTATE = "sensor_rotate";

    public static final String TYPE_CAMERA_RESET = "camera_reset";
    public static final String TYPE_UPDATE_FIRMWARE = "update_firmware";

    public static final String TYPE_VOLUME = "volume";
    public static final String TYPE_STAMP = "stamp";
    /**
     * Several video types have a general counterpart with different text, such as TYPE_VIDEO_EV
     * beside TYPE_EV and TYPE_VIDEO_STAMP beside TYPE_STAMP, so they are separate keys.
     */
    public static final String TYPE_VIDEO_RESOLUTION = "video_resolution";
    public static final String TYPE_VIDEO_QUALITY = "video_quality";
    public static final String TYPE_VIDEO_BITRATE = "video_bitrate";
    public static final String TYPE_VIDEO_HDR = "video_hdr";
    public static final String TYPE_GPS = "gps";
    public static final String TYPE_GPS_VOICE = "gps_voice";
    public static final String TYPE_AUTO_RECORD = "auto_record";
    public static final String TYPE_VIDEO_CYCLIC = "video_cyclic";
    public static final String TYPE_VIDEO_AUDIO = "video_audio";
    public static final String TYPE_FCWS = "fcws";
    public static final String TYPE_LDWS = "ldws";
    public static final String TYPE_LIVE_RESOLUTION = "live_resolution";
    public static final String TYPE_LIVE_BITRATE = "live_bitrate";
    public static final String TYPE_PIP_STYLE = "pip_style";
    public static final String TYPE_DUAL_STREAMS = "dual_streams";

    public static final String TYPE_VIDEO_WDR = "video_wdr";
    public static final String TYPE_VIDEO_MOTION_DET = "video_motion_det";
    public static final String TYPE_VIDEO_SLOWMOTION = "video_slowmotion";
    public static final String TYPE_VIDEO_EV = "video_ev";
    public static final String TYPE_VIDEO_STREAM_TYPE = "video_stream_type";
    public static final String TYPE_VIDEO_DELAY_POWER_OFF = "video_delay_power_off";
    public static final String TYPE_VIDEO_TIMELAPSE = "video_timelapse";
    public static final String TYPE_VIDEO_STAMP = "video_stamp";
    public static final String TYPE_VIDEO_STAMP_DRIVERID = "video_stamp_driverid";
    public static final String TYPE_VIDEO_STAMP_DATE = "video_stamp_date";
    public static final String TYPE_VIDEO_STAMP_TIME = "video_stamp_time";

    /**
     * Photo types mirror many video ones under a photo_ prefix; TYPE_VIDEO_FISHEYE_MODE sits in
     * this block but still carries the video_ prefix.
     */
    public static final String TYPE_PHOTO_QUALITY = "photo_quality";
    public static final String TYPE_PHOTO_RESOLUTION = "photo_resolution";
    public static final String TYPE_PHOTO_WDR = "photo_wdr";
    public static final String TYPE_PHOTO_BURST = "photo_burst";
    public static final String TYPE_PHOTO_FISHEYE_MODE = "photo_fisheye_mode";
    public static final String TYPE_VIDEO_FISHEYE_MODE = "video_fisheye_mode";
    public static final String TYPE_PHOTO_TIMELAPSE = "photo_timelapse";
    public static final String TYPE_PHOTO_EV = "photo_ev";
    public static final String TYPE_PHOTO_SELFTIMER = "photo_selftimer";
    public static final String TYPE_PHOTO_STAMP = "photo_stamp";
    public static final String TYPE_PHOTO_STAMP_DRIVERID = "photo_stamp_driverid";
    public static final String TYPE_PHOTO_STAMP_DATE = "photo_stamp_date";
    public static final String TYPE_PHOTO_STAMP_TIME = "photo_stamp_time";

    /**
     * TYPE_WIFI_PASSWORD names a key, not a password value.
     */
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_WIFI_RECONNECT = "wifi_reconnect";
    public static final String TYPE_WIFI_MODE = "wifi_mode";
    public static final String TYPE_WIFI_SSID = "wifi_ssid";
    public static final String TYPE_WIFI_PASSWORD = "wifi_password";

    /*streaming information*/
    public static final String TYPE_HTTP_PLAYBACK_PORT = "http_playback_port";
    /**
     * Playback and download ports have separate keys, so each can be read on its own.
     */
    public static final String TYPE_HTTP_DOWNLOAD_PORT = "http_download_port";

    /**
     * Station settings form a group apart from the TYPE_WIFI_ block above, with their own SSID,
     * password and timeout keys.
     */
    public static final String TYPE_WIFI_STATION = "wifi_station";
    public static final String TYPE_WIFI_STATION_SSID = "wifi_station_ssid";
    public static final String TYPE_WIFI_STATION_PASSWORD = "wifi_station_password";
    public static final String TYPE_WIFI_STATION_TIMEOUT = "wifi_station_timeout";

    public static final String TYPE_FILE_PROTECT = "file_protect";
    public static final String TYPE_DRIVERID = "driverid";

    /**
     * This differs from TYPE_PARKING_STATUS earlier in the file; the two hold different text.
     */
    public static final String TYPE_PARKING_MONITOR = "parking_monitor";
}
