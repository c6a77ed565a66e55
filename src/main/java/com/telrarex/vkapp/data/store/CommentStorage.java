/*
 * Caches post comments in the comments table and keeps their like counts current. saveComments
 * upserts each comment under a post, and getComments reads a post's comments back sorted by id.
 * getLastCommentId gives the highest stored id of a post, or 0. saveCommentLikes and updateLike
 * change only the likes column of rows already stored.
 */
package com.telrarex.vkapp.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.CommentLike;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached comments of posts, oldest first, with their like counts.
 */
public class CommentStorage {

    private final SQLiteDatabase db;

    public CommentStorage(SQLiteDatabase db) {
        this.db = db;
    }

    public List<Comment> getComments(long postId) {
        List<Comment> comments = new ArrayList<>();
        // Sorting by id returns comments in id order, whatever order they were saved in.
        try (Cursor c = db.rawQuery("SELECT id, user_id, text, date, likes FROM comments WHERE post_id = ? ORDER BY id",
                new String[] {String.valueOf(postId)})) {
            while (c.moveToNext()) {
                comments.add(new Comment(c.getLong(0), c.getLong(1), c.getString(2), c.getLong(3), c.getInt(4)));
            }
        }
        return comments;
    }

    public void saveComments(long postId, List<Comment> comments) {
        for (Comment comment : comments) {
            ContentValues values = new ContentValues();
            values.put("id", comment.getId());
            values.put("post_id", postId);
            values.put("user_id", comment.getUserId());
            values.put("text", comment.getText());
            values.put("date", comment.getDate());
            values.put("likes", comment.getLike());
            // CONFLICT_REPLACE replaces a row that clashes on a constraint, so when id is unique,
            // saving a refetched comment overwrites its earlier copy.
            db.insertWithOnConflict("comments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public long getLastCommentId(long postId) {
        // MAX over no rows is NULL, and IFNULL turns it into 0, so a post with no stored comments
        // yields 0.
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(id), 0) FROM comments WHERE post_id = ?", new String[] {String.valueOf(postId)})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Updates by comment id only, so a like for a comment that is not stored matches no row and is
     * dropped.
     */
    public void saveCommentLikes(List<CommentLike> likes) {
        for (CommentLike like : likes) {
            ContentValues values = new ContentValues();
            values.put("likes", like.getLike());
            db.update("comments", values, "id = ?", new String[] {String.valueOf(like.getId())});
        }
    }

    /**
     * Adds one to the comment's like count for a like, takes one off for a dislike.
     */
    public void updateLike(long commentId, boolean like) {
        // The change is made on the stored value inside SQL, with no read first, so likes 4 become
        // 5 on a like or 3 on a dislike.
        db.execSQL("UPDATE comments SET likes = likes + ? WHERE id = ?", new Object[] {like ? 1 : -1, commentId});
    }
}
