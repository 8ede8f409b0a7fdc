/*
 * Shows the wallpapers as a grid of images and fetches the first page of the list from the server
 * when the view is created. A good response is stored in MyApplication, and refreshView then
 * rebuilds the grid from that shared list, so the grid and the details screen read the same data.
 * A tap hands the position, the total count and the tapped entry as JSON to DashboardActivity. Any
 * request still running is cancelled when the fragment is destroyed.
 */
package com.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.app.wallpaper.DashboardActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvavex.photosuit.MyApplication;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.adapter.ImageGridAdapter;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The wallpaper grid: the first page of the server's list, kept in MyApplication for the details
 * screen; a tap opens the details of that wallpaper.
 */
public class DashBoardFragmant extends Fragment {

    /** Wallpapers asked for in the first page. */
    public static final int PAGE_SIZE = 6;

    /**
     * The log tag is the class's simple name, so log lines show which screen wrote them.
     */
    private String tag = getClass().getSimpleName();
    private ImageGridAdapter adapter;
    private AsyncHttpClient requestClient;
    /**
     * This is a copy of the application's list as it stood at the last refreshView, so a grid
     * position maps to the same entry that was drawn.
     */
    private ArrayList<ImageData> images = new ArrayList<ImageData>();
    /**
     * The total the server reports, which can be larger than the number of entries held; it is
     * passed to the details screen.
     */
    private int totalCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_grid, container, false);
        // The adapter is attached before loadFirstPage runs, because refreshView calls
        // adapter.setItems and would fail on a null adapter.
        adapter = ImageGridAdapter.attach(view, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((DashboardActivity) getActivity()).showImageDetails(String.valueOf(position),
                        String.valueOf(totalCount), new Gson().toJson(images.get(position)));
            }
        });
        // An empty grid is shown at once, and the images appear when the response arrives.
        loadFirstPage();
        return view;
    }

    private void loadFirstPage() {
        // Without a network connection the user gets a dialog and no request is made, so the grid
        // stays empty until the view is created again.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            new AlertHelper().showDialog(getActivity(), getString(R.string.txt_no_internet),
                    getString(R.string.txt_enable_internet_connection_message));
            return;
        }
        // The client is kept in a field so onDestroy can cancel the request made through it.
        requestClient = new AsyncHttpClient();
        // Asks for the first page by passing "0" and PAGE_SIZE (6) to getListParams.
        requestClient.post(getActivity(), FrameImageUri.getListUrl(getActivity()),
                FrameImageUri.getListParams(getActivity(), "0", String.valueOf(PAGE_SIZE)), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] response) {
                        try {
                            // The body is decoded as UTF-8 before parsing; an empty body makes the
                            // parser return null, which the next check rejects.
                            Category category = new Gson().fromJson(new String(response, "UTF-8"), Category.class);
                            // Only status codes 1 and 2 with a list present are accepted; any
                            // other response is ignored without a message.
                            if (category != null && (category.statuscode == 1 || category.statuscode == 2)
                                    && category.imageData != null) {
                                MyApplication app = (MyApplication) getActivity().getApplicationContext();
                                app.setImageList(category.imageData);
                                // parseInt throws on a missing or non-numeric total_count, and the
                                // catch below then logs the error and skips refreshView.
                                app.setTotalCount(Integer.parseInt(category.total_count));
                                refreshView(getActivity());
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] response, Throwable error) {
                        // A failed request is only logged, so the grid stays as it was.
                        Logger.debug(tag, "list request failed: " + status);
                    }
                });
    }

    /** Shows the wallpapers the application holds, the pages the details screen added included. */
    public void refreshView(Context context) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // The list is copied, so changes made later to the application's list do not shift the
        // positions of tiles already drawn.
        images = new ArrayList<ImageData>(app.getImageList());
        totalCount = app.getTotalCount();
        ArrayList<String> uris = new ArrayList<String>();
        for (ImageData image : images) {
            // Each entry becomes an image URL, with the arguments 0 and false.
            uris.add(FrameImageUri.getImageUrl(context, image, 0, false));
        }
        adapter.setItems(uris);
    }

    @Override
    public void onDestroy() {
        if (requestClient != null) {
            // Cancels the requests started with this activity, interrupting any that are running.
            requestClient.cancelRequests(getActivity(), true);
        }
        super.onDestroy();
    }
}
