/*
 * A named group of channels whose items list starts empty, never null.
 */
package com.pelratra.iptv.model;

import com.pelratra.iptv.parser.M3UItem;

import java.util.ArrayList;

public class M3UGroup {
    public String groupName;
    public ArrayList<M3UItem> items = new ArrayList<M3UItem>();
}
