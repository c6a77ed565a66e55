/*
 * Stores each post's images as post_images rows keyed by post id and position, and reads them back
 * as PostImg objects. replace numbers positions from 0 in list order, and getByPostId sorts on
 * that position, so a list comes back in the order it was saved.
 */
package com.telrarex.vkapp.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.model.PostImg;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of each post, in the post's order.
 */
public class PostImageDao {

    private final SQLiteDatabase db;

    PostImageDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<PostImg> getByPostId(long postId) {
        List<PostImg> images = new ArrayList<>();
        // ORDER BY position restores the order in which replace wrote the list.
        try (Cursor c = db.rawQuery("SELECT url, url_small, type FROM post_images WHERE post_id = ? ORDER BY position",
                new String[] {String.valueOf(postId)})) {
            while (c.moveToNext()) {
                images.add(new PostImg(c.getString(0), c.getString(1), c.getInt(2)));
            }
        }
        return images;
    }

    /**
     * The old rows go first so a shorter list leaves no rows at stale positions behind, and an
     * empty list just clears the post's images.
     */
    void replace(long postId, List<PostImg> images) {
        db.delete("post_images", "post_id = ?", new String[] {String.valueOf(postId)});
        for (int i = 0; i < images.size(); i++) {
            PostImg image = images.get(i);
            ContentValues values = new ContentValues();
            values.put("post_id", postId);
            values.put("position", i);
            values.put("url", image.getUrl());
            // A missing or empty small URL is stored as NULL, and on reading, getUrlSmall then
            // falls back to the full URL.
            values.put("url_small", image.hasUrlSmall() ? image.getUrlSmall() : null);
            values.put("type", image.getType());
            db.insert("post_images", null, values);
        }
    }
}
