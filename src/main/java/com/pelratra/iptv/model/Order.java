/*
 * Plain data holder with two public fields and no behaviour.
 */
package com.pelratra.iptv.model;

/**
 * A channel of the panel's available_channels, in the panel's order; category_name is "" for none.
 */
public class Order {
    public String name;
    public String category_name;
}
