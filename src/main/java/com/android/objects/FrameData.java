package com.android.objects;

/**
 * A saved work: the path of its picture.
 */
public class FrameData {
    /**
     * The whole object is sent as JSON to the viewer in the "FrameCategory" extra.
     */
    public String sdcardPath;
}
