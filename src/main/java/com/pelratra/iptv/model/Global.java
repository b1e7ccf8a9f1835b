/*
 * Static fields that hold process-wide state for as long as the process lives; g_allGroups stays
 * empty until a login fills it.
 */
package com.pelratra.iptv.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * State shared by the activities; IPTVApplication fills it before the first activity starts.
 */
public class Global {
    public static SharedPreferences spGlobal;
    public static SharedPreferences.Editor edGlobal;
    public static String SERVER_URL;
    public static ArrayList<M3UGroup> g_allGroups = new ArrayList<M3UGroup>();
    public static DBManager g_dbManager;
}
