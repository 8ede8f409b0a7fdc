/*
 * Sets up the image loader for the whole process and keeps the wallpaper list and total count that
 * the dashboard grid and the details screen share. The process-wide loader caches images both in
 * memory and on disk.
 */
package com.pelvavex.photosuit;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.objects.ImageData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Sets up the image loader once, and holds the wallpaper list that the wallpaper screens share.
 */
public class MyApplication extends Application {

    /**
     * Starts empty with a count of 0, so the grid has nothing to show before the first response
     * arrives.
     */
    private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
    private int totalCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Application.onCreate runs before any activity, so the loader is ready before any grid
        // asks it to display an image.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public ArrayList<ImageData> getImageList() {
        // Returns the held list itself and not a copy, so callers copy it before keeping it, as
        // refreshView does.
        return imageList;
    }

    public void setImageList(ArrayList<ImageData> imageList) {
        // A copy is stored, so later changes to the caller's list do not affect the shared one.
        this.imageList = new ArrayList<ImageData>(imageList);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
