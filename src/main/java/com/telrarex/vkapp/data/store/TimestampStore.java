package com.telrarex.vkapp.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Server times kept per post and name, e.g. when a post's comment likes were last fetched.
 */
public class TimestampStore {

    private final SQLiteDatabase db;

    public TimestampStore(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns 0 when no time is stored.
     */
    public long getTime(long postId, String name) {
        try (Cursor c = db.rawQuery("SELECT time FROM timestamps WHERE post_id = ? AND name = ?",
                new String[] {String.valueOf(postId), name})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void setTime(long postId, String name, long time) {
        ContentValues values = new ContentValues();
        values.put("post_id", postId);
        values.put("name", name);
        values.put("time", time);
        db.insertWithOnConflict("timestamps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
