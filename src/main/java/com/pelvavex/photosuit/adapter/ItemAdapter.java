/*
 * The base of the app's list and grid adapters. It keeps its own list, filled through setItems,
 * and gives subclasses two helpers: label, for a text tile with a highlight, and dp, for
 * converting sizes to pixels. Subclasses only supply getView.
 */
package com.pelvavex.photosuit.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a copy of the items it was last given.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {

    protected final Context context;
    /**
     * Final and private, so the only way to change the items is setItems.
     */
    private final ArrayList<T> items = new ArrayList<T>();

    public ItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<T> newItems) {
        // The list is cleared and then refilled from newItems, so the adapter does not share the
        // caller's list.
        items.clear();
        items.addAll(newItems);
        // Makes the attached view ask for the count and views again.
        notifyDataSetChanged();
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay the same when setItems changes the order.
        return position;
    }

    /** A tile with a text, highlighted when its item is the chosen one. */
    protected TextView label(String text, boolean selected, ViewGroup.LayoutParams params) {
        TextView view = new TextView(context);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextColor(selected ? Color.WHITE : Color.BLACK);
        // Chosen tiles get white text on a dark pink background; all others get black text on
        // light grey.
        view.setBackgroundColor(selected ? Color.parseColor("#AD1457") : Color.parseColor("#E0E0E0"));
        return view;
    }

    protected int dp(int value) {
        // The cast drops any fraction. For example, dp(40) gives 80 at density 2.0, and dp(4)
        // gives 6 at density 1.5.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
