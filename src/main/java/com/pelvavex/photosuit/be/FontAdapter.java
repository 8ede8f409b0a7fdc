package com.pelvavex.photosuit.be;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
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
        TextView view = new TextView(context);
        view.setLayoutParams(new Gallery.LayoutParams(dp(72), dp(56)));
        view.setGravity(Gravity.CENTER);
        view.setText("Abc");
        view.setTextSize(20);
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), item.path));
        view.setTextColor(item.selected ? Color.WHITE : Color.BLACK);
        view.setBackgroundColor(item.selected ? Color.parseColor("#AD1457") : Color.parseColor("#E0E0E0"));
        return view;
    }
}
