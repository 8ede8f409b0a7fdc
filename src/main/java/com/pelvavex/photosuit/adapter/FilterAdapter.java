package com.pelvavex.photosuit.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavex.photosuit.model.FilterItem;

/**
 * The editor's filter panel: one labelled tile a filter, the chosen one highlighted.
 */
public class FilterAdapter extends ItemAdapter<FilterItem> {

    public FilterAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterItem item = getItemAt(position);
        TextView view = new TextView(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(56)));
        view.setGravity(Gravity.CENTER);
        view.setText(item.name);
        view.setTextColor(item.selected ? Color.WHITE : Color.BLACK);
        view.setBackgroundColor(item.selected ? Color.parseColor("#AD1457") : Color.parseColor("#E0E0E0"));
        return view;
    }
}
