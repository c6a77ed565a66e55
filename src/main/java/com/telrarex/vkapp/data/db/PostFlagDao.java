/*
 * Reads and writes rows of the post_flags table, each pairing a post id with an int flag, through
 * the SQLiteDatabase that the package-private constructor receives. Ids and flags are bound as
 * string arguments. addFlag inserts with CONFLICT_IGNORE, and removeFlags deletes many posts'
 * flags at once through an IN list built with PostDao.placeholders.
 */
package com.telrarex.vkapp.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.model.PostFlag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The flags posts carry; a post may carry several, each once.
 */
public class PostFlagDao {

    private final SQLiteDatabase db;

    PostFlagDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns an empty set when no post carries the flag, and a post id that appears twice is kept
     * once.
     */
    public Set<Long> getPostIds(int flag) {
        Set<Long> ids = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT post_id FROM post_flags WHERE flag = ?", new String[] {String.valueOf(flag)})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    public boolean hasFlag(PostFlag flag) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM post_flags WHERE post_id = ? AND flag = ?", args(flag))) {
            // moveToFirst is true as soon as one matching row exists, so the selected constant is
            // never read.
            return c.moveToFirst();
        }
    }

    public void addFlag(PostFlag flag) {
        ContentValues values = new ContentValues();
        values.put("post_id", flag.getPostId());
        values.put("flag", flag.getFlag());
        // CONFLICT_IGNORE makes an insert that breaks a table constraint do nothing instead of
        // failing the call.
        db.insertWithOnConflict("post_flags", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Runs one insert per flag, and an empty list does nothing.
     */
    public void addFlags(List<PostFlag> flags) {
        for (PostFlag flag : flags) {
            addFlag(flag);
        }
    }

    public void removeFlag(PostFlag flag) {
        db.delete("post_flags", "post_id = ? AND flag = ?", args(flag));
    }

    public void removeFlags(List<Long> postIds, int flag) {
        // With no ids there is nothing to delete, so no statement runs.
        if (!postIds.isEmpty()) {
            // Bind arguments follow placeholder order, with every post id first and the flag last
            // for the final ?, so ids [5, 9] and flag 2 give [5, 9, 2].
            List<Object> args = new ArrayList<Object>(postIds);
            args.add(flag);
            db.execSQL("DELETE FROM post_flags WHERE post_id IN (" + PostDao.placeholders(postIds) + ") AND flag = ?", args.toArray());
        }
    }

    /**
     * The argument pair for the post_id = ? AND flag = ? clause that hasFlag and removeFlag share.
     */
    private static String[] args(PostFlag flag) {
        return new String[] {String.valueOf(flag.getPostId()), String.valueOf(flag.getFlag())};
    }
}
