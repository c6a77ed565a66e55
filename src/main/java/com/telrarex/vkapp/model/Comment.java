/*
 * Holds one comment in the form Gson parses from a server reply and CommentStorage writes and
 * reads, with the JSON key user_id mapped to userId. like is the comment's like count, which
 * CommentStorage keeps in the likes column.
 */
package com.telrarex.vkapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a post; date is epoch milliseconds, text may hold &lt;br/&gt; line breaks.
 */
public class Comment {

    private long id;
    @SerializedName("user_id")
    private long userId;
    private String text;
    private long date;
    private int like;

    public Comment(long id, long userId, String text, long date, int like) {
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.date = date;
        this.like = like;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }

    public int getLike() {
        return like;
    }
}
