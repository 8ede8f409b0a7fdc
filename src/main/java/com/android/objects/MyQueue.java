package com.android.objects;

/**
 * A wallpaper download and what to do once it is on the device.
 */
public class MyQueue {
    /**
     * DownloadTask reads photo for both the download url and the file name.
     */
    public ImageData photo;
    public boolean setAsWallpaper;
    public boolean isShare;
}
