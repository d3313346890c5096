package com.quadanor.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * An adapter that contains other adapters with optional section heads.
 */
public class CompositeAdapter extends BaseAdapter {
    private final String className = CompositeAdapter.class.getSimpleName();
    final ArrayAdapter<String> headerAdapter;
    final ArrayList<Adapter> sections = new ArrayList<Adapter>();
    /** The row last tapped, in the positions of this adapter (headers included); -1 for none. */
    int selectedPosition = -1;

    public CompositeAdapter(Context context, int headerViewResource, int headerViewTextViewId) {
        headerAdapter = new ArrayAdapter<String>(context, headerViewResource, headerViewTextViewId);
    }

    /**
     * Header and adapter are appended together so headerAdapter index s always matches sections
     * index s.
     */
    public void addSection(String header, Adapter adapter) {
        headerAdapter.add(header);
        sections.add(adapter);
    }

    private int getSectionSize(int s) {
        // 1 extra for header.
        return sections.get(s).getCount() + 1;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    public int getSectionCount() {
        return sections.size();
    }

    /*
     * Adapter contract-related
     */
    public class SectionPosition {
        public int section;
        public int row;

        public SectionPosition(int section, int row) {
            this.section = section;
            this.row = row;
        }

        @Override
        public String toString() {
            return section + "." + row;
        }
    }

    /**
     * Linear scan from the top on every call. Example: sections of 2 and 3 items give sizes 3 and
     * 4, so pos 4 maps to section 1, row 1 (first item of section 1).
     */
    public SectionPosition getPosition(int pos) {
        int counter = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            for (int r = 0; r < getSectionSize(s); r++) {
                if (counter == pos) {
                    return new SectionPosition(s, r);
                }
                counter++;
            }
        }
        // Should never be reached normally.
        return new SectionPosition(0, -1);
    }


    @Override
    public Object getItem(int pos) {
        SectionPosition sp = getPosition(pos);
        if (sp.row == 0) {
            return headerAdapter.getItem(sp.section);
        }
        // Row 0 is the header, so item rows shift down by one.
        return sections.get(sp.section).getItem(sp.row - 1);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getCount() {
        int counter = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            counter += getSectionSize(s);
        }
        return counter;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for headers plus the sum of every section's types.
        int counter = 1;
        for (Adapter adapter : sections) {
            counter += adapter.getViewTypeCount();
        }
        return counter;
    }

    @Override
    public boolean isEnabled(int pos) {
        SectionPosition sp = getPosition(pos);
        // Header rows cannot be selected or clicked.
        if (sp.row == 0) {
            return false;
        }
        return true;
    }

    @Override
    public int getItemViewType(int pos) {
        // TODO: Add support for getItemViewType.
        return -1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup container) {
        SectionPosition sp = getPosition(pos);
        if (sp.row == 0) {
            return headerAdapter.getView(sp.section, convertView, container);
        }
        return sections.get(sp.section).getView(sp.row - 1, convertView, container);
    }
}
