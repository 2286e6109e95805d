/*
 * Presents a flat list in which a disabled header row comes before each run of linked-adapter rows
 * that share a section. The constructor subscribes to the linked adapter, and its change
 * notifications rebuild the row map through this adapter's overridden notify methods before list
 * views are told. Every lookup then goes through that map: header rows are answered here, and item
 * rows are forwarded to the linked adapter with their linked position. Headers get a view type of
 * their own, numbered after the linked adapter's types.
 */
package com.evronex.icrypt.custom;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evronex.icrypt.R;

import java.util.ArrayList;

/**
 * Wraps an adapter of SectionListItem rows (already sorted by section) and puts a disabled header
 * row before each run of rows that share a section.
 */
public class SectionListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ListAdapter linkedAdapter;
    // One entry per row: the section name (String) for a header, the linked position (Integer) for an item.
    private final ArrayList<Object> rows = new ArrayList<Object>();

    public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        this.inflater = inflater;
        this.linkedAdapter = linkedAdapter;
        linkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        updateSections();
    }

    /**
     * Rebuilds the map in one pass, opening a header whenever the section differs from the
     * previous row's, and the null start makes the first row always open one. Sections A, A, B
     * give ["A", 0, 1, "B", 2], a count of 5. Each linked item must be a SectionListItem with a
     * non-null section, and unsorted input repeats headers.
     */
    private void updateSections() {
        rows.clear();
        String current = null;
        for (int i = 0; i < linkedAdapter.getCount(); i++) {
            String section = ((SectionListItem) linkedAdapter.getItem(i)).getSection();
            if (!section.equals(current)) {
                rows.add(section);
                current = section;
            }
            rows.add(i);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        updateSections();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        updateSections();
        super.notifyDataSetInvalidated();
    }

    public boolean isSection(int position) {
        return rows.get(position) instanceof String;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        Object row = rows.get(position);
        return row instanceof String ? row : linkedAdapter.getItem((Integer) row);
    }

    /**
     * Returns the position in this list, not the linked adapter's id, so header rows have ids too.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return linkedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        // With two linked types, items keep types 0 and 1 and headers use 2, which is why
        // getViewTypeCount adds one.
        return row instanceof String ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType((Integer) row);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (!(row instanceof String)) {
            return linkedAdapter.getView((Integer) row, convertView, parent);
        }
        // Recycled views come from rows of the same view type, so a convertView here is already a
        // header view and only its text needs setting.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_list_view, parent, false);
        }
        ((TextView) view.findViewById(R.id.listTextView)).setText((String) row);
        return view;
    }
}
