/*
 * Keeps favourites in a one-column SQLite table of stream URLs and turns them back into channels
 * by matching them against the groups loaded in Global. A URL is therefore a favourite in every
 * group that holds it.
 */
package com.pelratra.iptv.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelratra.iptv.parser.M3UItem;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The favourite channels, known by their stream URL.
 */
public class DBManager extends SQLiteOpenHelper {

    public DBManager(Context context) {
        // The database file is created on first use by getWritableDatabase or getReadableDatabase,
        // not by this constructor.
        super(context, "iptv.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With the URL as primary key, each channel is stored at most once.
        db.execSQL("CREATE TABLE favourite (url TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addFavourite(M3UItem item) {
        ContentValues values = new ContentValues();
        values.put("url", item.getStreamURL());
        // CONFLICT_IGNORE turns adding a URL that is already stored into a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict("favourite", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavourite(M3UItem item) {
        getWritableDatabase().delete("favourite", "url = ?", new String[]{item.getStreamURL()});
    }

    /**
     * The favourite channels of the named group of Global.g_allGroups, in the group's order.
     */
    public ArrayList<M3UItem> getFavouriteList(String groupName) {
        // All stored URLs are read into a set first, so checking each channel of the group costs
        // one lookup.
        HashSet<String> urls = new HashSet<String>();
        Cursor cursor = getReadableDatabase().query("favourite", new String[]{"url"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();

        // An unknown group name returns the empty list; when names repeat, only the first such
        // group is searched.
        ArrayList<M3UItem> list = new ArrayList<M3UItem>();
        for (M3UGroup group : Global.g_allGroups) {
            if (group.groupName.equals(groupName)) {
                for (M3UItem item : group.items) {
                    if (urls.contains(item.getStreamURL())) {
                        list.add(item);
                    }
                }
                break;
            }
        }
        return list;
    }
}
