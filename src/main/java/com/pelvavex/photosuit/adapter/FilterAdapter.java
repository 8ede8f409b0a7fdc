package com.pelvavex.photosuit.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
        // A new tile on every call; convertView is not reused.
        return label(item.name, item.selected, new LinearLayout.LayoutParams(dp(72), dp(56)));
    }
}
