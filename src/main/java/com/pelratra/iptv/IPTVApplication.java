/*
 * Runs once per process before any activity, so every screen and test can read Global's
 * preferences, favourites store and panel address. The order matters because the editor is taken
 * from the preferences.
 */
package com.pelratra.iptv;

import android.app.Application;
import android.content.Context;

import com.pelratra.iptv.model.DBManager;
import com.pelratra.iptv.model.Global;

/**
 * Fills Global before any activity starts: the preferences, the favourites store and the panel's
 * address from the server_url setting.
 */
public class IPTVApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Global.spGlobal = getSharedPreferences("iptv", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.g_dbManager = new DBManager(this);
        Global.SERVER_URL = getString(R.string.server_url);
    }
}
