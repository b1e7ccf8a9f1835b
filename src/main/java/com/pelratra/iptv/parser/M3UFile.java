/*
 * Holds the parsed entries; getItems returns the live list itself, which load appends to.
 */
package com.pelratra.iptv.parser;

import java.util.ArrayList;

public class M3UFile {
    private final ArrayList<M3UItem> items = new ArrayList<M3UItem>();

    public ArrayList<M3UItem> getItems() {
        return items;
    }
}
