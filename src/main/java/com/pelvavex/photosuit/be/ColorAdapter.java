/*
 * Adapts the list of colour items into square swatches for a Gallery. The chosen item gets a dark
 * pink frame, drawn by the background showing through the padding.
 */
package com.pelvavex.photosuit.be;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelvavex.photosuit.adapter.ItemAdapter;
import com.pelvavex.photosuit.bd.ColorItem;

/**
 * The text screen's colours: a swatch each, the chosen one framed.
 */
public class ColorAdapter extends ItemAdapter<ColorItem> {

    public ColorAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorItem item = getItemAt(position);
        ImageView view = new ImageView(context);
        // Gallery.LayoutParams, so the swatches are meant for a Gallery parent.
        view.setLayoutParams(new Gallery.LayoutParams(dp(40), dp(40)));
        // parseColor throws IllegalArgumentException on a string that is not a valid colour, so
        // items must hold "#RRGGBB" values.
        view.setImageDrawable(new ColorDrawable(Color.parseColor(item.color)));
        // The 4dp padding is the width of the frame that the background shows on the chosen
        // swatch.
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        view.setBackgroundColor(item.selected ? Color.parseColor("#AD1457") : Color.TRANSPARENT);
        return view;
    }
}
