/*
 * Adapts a list of groups to the platform's one-line text row.
 */
package com.pelratra.iptv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelratra.iptv.model.M3UGroup;

import java.util.ArrayList;

/**
 * A row per group with its name, over the list given.
 */
public class CategoryAdapter extends ArrayAdapter<M3UGroup> {

    public CategoryAdapter(Context context, ArrayList<M3UGroup> groups) {
        super(context, android.R.layout.simple_list_item_1, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform row is a single TextView, so the cast holds. ArrayAdapter first fills it
        // from toString(), which groupName then replaces, and a recycled convertView is refilled
        // the same way.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).groupName);
        return view;
    }
}
