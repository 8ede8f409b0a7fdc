package com.pelvavex.photosuit.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.R;

/**
 * A grid of pictures, each loaded from its uri.
 */
public class ImageGridAdapter extends ItemAdapter<String> {

    public ImageGridAdapter(Context context) {
        super(context);
    }

    /** Puts a new adapter on the grid_view in root; a tap on a picture goes to the listener. */
    public static ImageGridAdapter attach(View root, AdapterView.OnItemClickListener listener) {
        ImageGridAdapter adapter = new ImageGridAdapter(root.getContext());
        // root must hold a grid_view, or the next line throws.
        GridView grid = (GridView) root.findViewById(R.id.grid_view);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(listener);
        return adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only an ImageView is reused; anything else gets a new view.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(120)));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The loader binds each load to its view, so a reused view shows the new uri.
        ImageLoader.getInstance().displayImage(getItemAt(position), view);
        return view;
    }
}
