package com.android.objects;

/**
 * A wallpaper: its id and file name on the server, and its path once downloaded.
 */
public class ImageData {
    /**
     * id also names the download file, through AppUtils.getDownloadFile.
     */
    public String id;
    public String file;
    public String sdcardPath;
}
