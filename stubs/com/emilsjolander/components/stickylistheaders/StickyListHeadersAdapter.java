// Small replacement for the sticky list headers library (its served 2.x release has another
// package and is not a ListView): an adapter whose rows fall into sections with a header each.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
    /** Rows with the same id share a section. */
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
