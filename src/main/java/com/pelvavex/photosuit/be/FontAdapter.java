/*
 * Adapts the list of font items into "Abc" samples for a Gallery, each drawn in its own font. The
 * chosen font uses the shared highlight from label.
 */
package com.pelvavex.photosuit.be;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.pelvavex.photosuit.adapter.ItemAdapter;
import com.pelvavex.photosuit.bd.FontItem;

/**
 * The text screen's fonts: a sample in each font, the chosen one highlighted.
 */
public class FontAdapter extends ItemAdapter<FontItem> {

    public FontAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontItem item = getItemAt(position);
        TextView view = label("Abc", item.selected, new Gallery.LayoutParams(dp(72), dp(56)));
        // Sets the size to 20 scaled pixels, the default unit of setTextSize.
        view.setTextSize(20);
        // The typeface is loaded from assets on every getView, and a path that does not exist
        // throws.
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), item.path));
        return view;
    }
}
