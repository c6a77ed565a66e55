/*
 * Reads and writes the posts table over the shared database. Each post's images are stored through
 * PostImageDao in the same transaction as the post. Id lists come newest first, ordered by id
 * descending. Counts and maxima go through longQuery, which returns 0 when a query yields no row.
 */
package com.telrarex.vkapp.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostLike;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the posts table; ids are listed newest (highest) first.
 */
public class PostDao {

    private final SQLiteDatabase db;

    PostDao(SQLiteDatabase db) {
        this.db = db;
    }

    public Post getPost(long id) {
        // Returns null when no stored post has this id.
        List<Post> posts = query("id = ?", new String[] {String.valueOf(id)});
        return posts.isEmpty() ? null : posts.get(0);
    }

    /**
     * Keeps the order of the given ids and skips ids that are not stored: [9, 4, 7] with 4 missing
     * gives posts 9 and 7.
     */
    public List<Post> getPosts(List<Long> ids) {
        List<Post> posts = new ArrayList<>();
        for (Long id : ids) {
            Post post = getPost(id);
            if (post != null) {
                posts.add(post);
            }
        }
        return posts;
    }

    public List<Long> getIds() {
        return ids("SELECT id FROM posts ORDER BY id DESC", null);
    }

    public List<Long> getIdsByFlag(int flag) {
        // Because of the join, only flagged posts still present in posts are returned.
        return ids("SELECT p.id FROM posts p JOIN post_flags f ON f.post_id = p.id WHERE f.flag = ? ORDER BY p.id DESC",
                new String[] {String.valueOf(flag)});
    }

    public int getCount() {
        return (int) longQuery("SELECT COUNT(*) FROM posts");
    }

    public long getMaxId() {
        // IFNULL turns the null MAX of an empty table into 0.
        return longQuery("SELECT IFNULL(MAX(id), 0) FROM posts");
    }

    public void insertPosts(List<Post> posts) {
        PostImageDao images = new PostImageDao(db);
        db.beginTransaction();
        try {
            for (Post post : posts) {
                ContentValues values = new ContentValues();
                values.put("id", post.getId());
                // A null text is stored as an empty string.
                values.put("text", post.getText() == null ? "" : post.getText());
                values.put("img_url", post.getImgUrl());
                values.put("likes", post.getLike());
                values.put("date", post.getDate());
                values.put("comments", post.getComments());
                // CONFLICT_REPLACE lets a post with an existing id overwrite the stored row, so
                // inserting refreshed posts updates them.
                db.insertWithOnConflict("posts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The images are replaced inside the same transaction, so a post and its images
                // commit or roll back together.
                images.replace(post.getId(), post.getImages());
            }
            // This is reached only if every insert succeeded; if it is skipped, endTransaction
            // rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateLike(PostLike like) {
        update(like.getId(), "likes", like.getLike());
    }

    public void updateComments(PostComment comment) {
        update(comment.getPostId(), "comments", comment.getCount());
    }

    public void removePosts(Set<Long> ids) {
        if (!ids.isEmpty()) {
            // One ? per id, so {3, 8} gives "IN (?,?)". An empty set runs no statement at all.
            // Only posts rows are deleted.
            db.execSQL("DELETE FROM posts WHERE id IN (" + placeholders(ids) + ")", ids.toArray());
        }
    }

    public int countComments(long postId) {
        // MAX over the one matching row yields its comment count, and IFNULL turns a missing post
        // into 0.
        return (int) longQuery("SELECT IFNULL(MAX(comments), 0) FROM posts WHERE id = ?", String.valueOf(postId));
    }

    static String placeholders(Collection<?> values) {
        // For three values this gives "?,?,?".
        return TextUtils.join(",", java.util.Collections.nCopies(values.size(), "?"));
    }

    /**
     * Sets one int column of one post; an id with no row changes nothing.
     */
    private void update(long id, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update("posts", values, "id = ?", new String[] {String.valueOf(id)});
    }

    private long longQuery(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns 0 when the query yields no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private List<Long> ids(String sql, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private List<Post> query(String where, String[] args) {
        List<Post> posts = new ArrayList<>();
        // The column order here must match the index reads in the Post constructor call below.
        try (Cursor c = db.query("posts", new String[] {"id", "text", "img_url", "likes", "date", "comments"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                posts.add(new Post(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getInt(5)));
            }
        }
        return posts;
    }
}
