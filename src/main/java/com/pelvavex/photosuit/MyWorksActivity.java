/*
 * Lists the saved works in a grid and opens the tapped one in ImageViewsActivity. The listing is
 * read again on every onResume, which also runs after onCreate, so the grid fills at start. The
 * start position, the count and the entry as JSON are all passed as string extras.
 */
package com.pelvavex.photosuit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.objects.FrameData;
import com.google.gson.Gson;
import com.pelvavex.photosuit.adapter.ImageGridAdapter;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;

import java.util.ArrayList;

/**
 * "My Works": the saved pictures in a grid; a tap opens one in the viewer.
 */
public class MyWorksActivity extends LocalBaseActivity {

    private ImageGridAdapter adapter;
    /**
     * Replaced together with the adapter's items in onResume, so a tapped position indexes the
     * same entry that was drawn.
     */
    private ArrayList<FrameData> frames = new ArrayList<FrameData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_grid);
        // The decor view is the root that holds the inflated layout, which lets attach find
        // grid_view in it.
        adapter = ImageGridAdapter.attach(getWindow().getDecorView(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ImageViewsActivity.class);
                intent.putExtra("start", String.valueOf(position));
                // The total is the length of the current listing, passed as a string like the
                // position.
                intent.putExtra("total", String.valueOf(frames.size()));
                intent.putExtra("FrameCategory", new Gson().toJson(frames.get(position)));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listed again on each return, as the viewer may have deleted a work.
        frames = AppUtils.getSavedFrames();
        ArrayList<String> uris = new ArrayList<String>();
        for (FrameData frame : frames) {
            uris.add(FrameImageUri.getUri(this, frame));
        }
        adapter.setItems(uris);
    }
}
