package com.telrarex.vkapp.util;

import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.data.db.DataManager;

/**
 * Database clean-up: drops the rows left behind by posts that are gone.
 */
public class SyncHelper {

    public static void sync(DataManager dataManager) {
        SQLiteDatabase db = dataManager.getDatabase();
        for (String table : new String[] {"post_images", "post_flags", "comments", "timestamps"}) {
            db.execSQL("DELETE FROM " + table + " WHERE post_id NOT IN (SELECT id FROM posts)");
        }
    }
}
