/*
 * Gives access to the app's tables through small DAO and store objects that all share one writable
 * SQLiteDatabase from DbHelper. Each getter builds a new wrapper on every call, each one around
 * the same database.
 */
package com.telrarex.vkapp.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.data.store.CommentStorage;
import com.telrarex.vkapp.data.store.PostCommentNotifier;
import com.telrarex.vkapp.data.store.TimestampStore;
import com.telrarex.vkapp.data.store.UserProfileStore;

/**
 * Entry to the app's database: the post tables and the comment screen's stores.
 */
public class DataManager {

    private final SQLiteDatabase db;

    public DataManager(Context context) {
        // Opening the writable database runs DbHelper.onCreate on first use, which creates every
        // table before any DAO touches them.
        db = DbHelper.get(context).getWritableDatabase();
    }

    public PostDao postDao() {
        return new PostDao(db);
    }

    public PostFlagDao postFlagDao() {
        return new PostFlagDao(db);
    }

    public PostImageDao postImages() {
        return new PostImageDao(db);
    }

    public CommentStorage getCommentStorage() {
        return new CommentStorage(db);
    }

    public PostCommentNotifier getPostCommentNotifier() {
        // The notifier is built on a PostDao over this same database.
        return new PostCommentNotifier(postDao());
    }

    public TimestampStore getTimestampStore() {
        return new TimestampStore(db);
    }

    public UserProfileStore getUserProfileStore() {
        return new UserProfileStore(db);
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }
}
