// Stand-in for the HListView library's horizontal list view, written for this app.
// It is not that library's code: it simply lays every adapter item out in one
// horizontal row inside a HorizontalScrollView.
package com.android.hlistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout row;
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildRow();
        }

        @Override
        public void onInvalidated() {
            rebuildRow();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuildRow();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void rebuildRow() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // This stub inflates every item at once with no convertView and dispatches clicks
            // through each item's own OnClickListener, unlike the library's list, which builds
            // only visible rows and reuses scrolled-off views.
            final View itemView = adapter.getView(position, null, row);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onItemClick(HListView.this, itemView, position,
                                adapter.getItemId(position));
                    }
                }
            });
            row.addView(itemView);
        }
    }
}
