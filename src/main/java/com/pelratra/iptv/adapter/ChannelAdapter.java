/*
 * Adapts a list of channels to the platform's one-line text row.
 */
package com.pelratra.iptv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelratra.iptv.parser.M3UItem;

import java.util.ArrayList;

/**
 * A row per channel with its name, over the list given, so that notifyDataSetChanged shows its
 * new content.
 */
public class ChannelAdapter extends ArrayAdapter<M3UItem> {

    public ChannelAdapter(Context context, ArrayList<M3UItem> channels) {
        super(context, android.R.layout.simple_list_item_1, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter writes toString() into the single TextView row, and the channel name
        // overwrites it. An entry whose #EXTINF line had no comma shows as an empty row.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getChannelName());
        return view;
    }
}
