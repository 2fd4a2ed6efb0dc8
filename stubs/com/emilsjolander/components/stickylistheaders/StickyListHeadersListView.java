// Small replacement for the sticky list headers library (its served 2.x release has another
// package and is not a ListView): a ListView that shows each section's header above the first row
// of that section. Row positions stay the adapter's positions.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter instanceof StickyListHeadersAdapter
                ? new SectionAdapter((StickyListHeadersAdapter) adapter) : adapter);
    }

    private static final class SectionAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter rows;

        SectionAdapter(StickyListHeadersAdapter rows) {
            this.rows = rows;
        }

        private boolean startsSection(int position) {
            return position == 0 || rows.getHeaderId(position) != rows.getHeaderId(position - 1);
        }

        @Override
        public int getCount() {
            return rows.getCount();
        }

        @Override
        public Object getItem(int position) {
            return rows.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.getItemId(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            rows.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            rows.unregisterDataSetObserver(observer);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return startsSection(position) ? 1 : 0;
        }

        /**
         * Unlike the library, which keeps the current section's header pinned at the top of the
         * list while scrolling, this stub draws each header only inline above its section's first
         * row, so the view for that row is a vertical LinearLayout holding the header and then the
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!startsSection(position)) {
                return rows.getView(position, convertView, parent);
            }
            // A section's first row: the header above the row, both recycled from convertView.
            LinearLayout section = (LinearLayout) convertView;
            if (section == null) {
                section = new LinearLayout(parent.getContext());
                section.setOrientation(LinearLayout.VERTICAL);
            }
            View header = rows.getHeaderView(position, section.getChildAt(0), section);
            View row = rows.getView(position, section.getChildAt(1), section);
            section.removeAllViews();
            section.addView(header);
            section.addView(row);
            return section;
        }
    }
}
