package com.telrarex.vkapp.json;

import com.google.gson.annotations.SerializedName;
import com.telrarex.vkapp.model.CommentLike;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply with comment likes changed since a time, and the server's time now.
 */
public class JsonServerCommentLikesResponse {

    private long time;
    @SerializedName("comment_likes")
    private List<CommentLike> commentLikes;

    public long getTime() {
        return time;
    }

    public List<CommentLike> getCommentLikes() {
        return commentLikes == null ? new ArrayList<CommentLike>() : commentLikes;
    }
}
