/*
 * Lists the wallpapers found in the download folder as a grid of images. A tap passes the
 * position, the count and that entry as JSON to MyGalleryActivity's viewer. The activity can call
 * reload to list the folder again after files change.
 */
package com.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.objects.ImageData;
import com.app.wallpaper.MyGalleryActivity;
import com.google.gson.Gson;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.adapter.ImageGridAdapter;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

import java.util.ArrayList;

/**
 * The downloaded wallpapers in a grid; a tap opens one in the viewer.
 */
public class DownLoadFragmant extends Fragment {

    private String tag = getClass().getSimpleName();
    private ImageGridAdapter adapter;
    /**
     * Replaced on each reload, so positions in the grid match the entries of the last listing.
     */
    private ArrayList<ImageData> images = new ArrayList<ImageData>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_grid, container, false);
        adapter = ImageGridAdapter.attach(view, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MyGalleryActivity) getActivity()).showImageViews(String.valueOf(position),
                        String.valueOf(images.size()), new Gson().toJson(images.get(position)));
            }
        });
        // Called after the adapter is attached, because reload fills the adapter.
        reload(0);
        return view;
    }

    /** Lists the download folder again; reason says who asked (2: back on the bare list). */
    public void reload(int reason) {
        // reason is only written to the log; it does not change what is loaded.
        Logger.debug(tag, "reload " + reason);
        // Lists the folder again on every call, so added or deleted files show up.
        images = AppUtils.getDownloadedImages();
        ArrayList<String> uris = new ArrayList<String>();
        for (ImageData image : images) {
            // The last argument here is true, where the dashboard grid passes false for server
            // entries.
            uris.add(FrameImageUri.getImageUrl(getActivity(), image, 0, true));
        }
        adapter.setItems(uris);
    }
}
