/*
 * Wraps a list of strings for a spinner's closed view only, since no dropdown layout is set here.
 */
package com.pelratra.iptv.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Country names for a spinner; LoginActivity declares one and does not fill it yet.
 */
public class SpinnerCountryAdapter extends ArrayAdapter<String> {

    public SpinnerCountryAdapter(Context context, List<String> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
    }
}
