package com.pelvavex.photosuit.utils;

/**
 * Request codes and preference keys shared by the screens.
 */
public class Constants {

    // Request codes of the splash menu: permission requests and the screens they open.
    public static final int CAMERA_REQUEST_CODE = 101;
    public static final int GALLERY_REQUEST_CODE = 102;
    public static final int MY_WORKS_REQUEST_CODE = 103;
    public static final int DASHBOARD_REQUEST_CODE = 104;

    // Storage permission requests of the other screens.
    public static final int ACCESS_DENIED = 121;
    /**
     * Codes must stay distinct within a screen, because result callbacks tell requests apart by
     * them alone.
     */
    public static final int ACCESS_REQUEST = 122;
    public static final int STORAGE_REQUEST = 123;
    public static final int REQUEST_GALLERY_PERMISSION = 124;
    public static final int REQUEST_SHARE_PERMISSION = 125;
    public static final int PERMISSION_REQUEST = 126;
    public static final int ACTION_PROMPT = 127;

    /** Set while the server answers status 3: the app's screens show the disabled alert. */
    public static final String DISABLED_LAYOUT = "disabled_layout";

    /** Set while the server's disabled_ad is 1: no ads are shown. */
    public static final String IS_DISABLEDADS = "disabled_ads";

    /**
     * Renaming a key loses values already stored under the old one.
     */
    public static final String PREF_END_REACHED = "end_reached";
    public static final String PREF_STATUS_FLAG = "status_flag";
}
