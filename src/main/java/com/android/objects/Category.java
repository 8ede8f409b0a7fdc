package com.android.objects;

import java.util.ArrayList;

/**
 * A page of the server's wallpaper list; the field names are the JSON keys.
 */
public class Category {
    public int statuscode;
    /**
     * total_count arrives as a string; DashBoardFragmant turns it into a number with
     * Integer.parseInt.
     */
    public String total_count;
    public ArrayList<ImageData> imageData;
}
