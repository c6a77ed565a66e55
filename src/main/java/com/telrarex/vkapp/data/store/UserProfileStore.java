/*
 * Keeps comment authors' profiles in the user_profiles table by id. saveUserProfiles writes each
 * profile with CONFLICT_REPLACE, so a newer copy replaces a clashing stored row. getUserProfile
 * reads one profile back by id.
 */
package com.telrarex.vkapp.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrarex.vkapp.model.UserProfile;

import java.util.List;

/**
 * Profiles of comment authors, as the comment replies bring them.
 */
public class UserProfileStore {

    private final SQLiteDatabase db;

    public UserProfileStore(SQLiteDatabase db) {
        this.db = db;
    }

    public void saveUserProfiles(List<UserProfile> profiles) {
        for (UserProfile profile : profiles) {
            ContentValues values = new ContentValues();
            values.put("id", profile.getId());
            values.put("user_name", profile.getUserName());
            values.put("gender", profile.getGender());
            values.put("avatar_key", profile.getAvatarKey());
            db.insertWithOnConflict("user_profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public UserProfile getUserProfile(long id) {
        try (Cursor c = db.rawQuery("SELECT id, user_name, gender, avatar_key FROM user_profiles WHERE id = ?",
                new String[] {String.valueOf(id)})) {
            // Returns null when no row has the id; CommentAdapter then shows an empty name in the
            // unknown-gender colour.
            return c.moveToFirst() ? new UserProfile(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3)) : null;
        }
    }
}
