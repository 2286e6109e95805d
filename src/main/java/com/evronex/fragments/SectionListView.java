package com.evronex.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The contacts list, declared in fragment_content_contacts; its rows and section headers come
 * from a SectionListAdapter.
 */
public class SectionListView extends ListView {

    public SectionListView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor.
     */
    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
