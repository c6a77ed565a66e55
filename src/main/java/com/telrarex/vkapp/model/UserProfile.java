/*
 * Holds one comment author's profile in the form Gson parses, with user_name and avatar_key mapped
 * to fields, and in the form UserProfileStore stores and reads. CommentAdapter colours the name by
 * gender. avatarKey is a key rather than a URL, and ImageLoader.loadAvatar builds the URL from
 * such a key.
 */
package com.telrarex.vkapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment author's public profile; gender 0 unknown, 1 female, 2 male.
 */
public class UserProfile {

    private long id;
    @SerializedName("user_name")
    private String userName;
    private int gender;
    @SerializedName("avatar_key")
    private String avatarKey;

    public UserProfile(long id, String userName, int gender, String avatarKey) {
        this.id = id;
        this.userName = userName;
        this.gender = gender;
        this.avatarKey = avatarKey;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public int getGender() {
        return gender;
    }

    public String getAvatarKey() {
        return avatarKey;
    }
}
