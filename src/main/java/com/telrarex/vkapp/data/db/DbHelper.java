/*
 * Opens posts.db through SQLiteOpenHelper and creates the six tables on the first open. A single
 * helper is kept in a static field and handed out by get, so every DataManager works through the
 * same connection.
 */
package com.telrarex.vkapp.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database and its schema.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String NAME = "posts.db";
    /**
     * Changing the schema means raising VERSION and adding the steps to onUpgrade, which does
     * nothing.
     */
    private static final int VERSION = 1;

    private static DbHelper instance;
    private final Context context;

    private DbHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    // One helper for the application, so every store shares one connection.
    public static synchronized DbHelper get(Context context) {
        // The check compares application contexts, so calls from different activities reuse one
        // instance. Only a different application context replaces it, and the old helper is closed
        // first.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.close();
            }
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The other tables refer to posts through a plain post_id column with no foreign key, so
        // their rows are not removed along with a post.
        db.execSQL("CREATE TABLE posts (id INTEGER PRIMARY KEY, text TEXT, img_url TEXT, likes INTEGER, date INTEGER, comments INTEGER)");
        db.execSQL("CREATE TABLE post_images (post_id INTEGER, position INTEGER, url TEXT, url_small TEXT, type INTEGER)");
        // The composite key lets each flag appear only once per post.
        db.execSQL("CREATE TABLE post_flags (post_id INTEGER, flag INTEGER, PRIMARY KEY (post_id, flag))");
        db.execSQL("CREATE TABLE comments (id INTEGER PRIMARY KEY, post_id INTEGER, user_id INTEGER, text TEXT, date INTEGER, likes INTEGER)");
        db.execSQL("CREATE TABLE user_profiles (id INTEGER PRIMARY KEY, user_name TEXT, gender INTEGER, avatar_key TEXT)");
        // Holds one time per post and name.
        db.execSQL("CREATE TABLE timestamps (post_id INTEGER, name TEXT, time INTEGER, PRIMARY KEY (post_id, name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
