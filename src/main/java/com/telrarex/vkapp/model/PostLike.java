package com.telrarex.vkapp.model;

/**
 * A post id with a like count, or with a change to it when sent to the server.
 */
public class PostLike {

    private final long id;
    private final int like;

    public PostLike(long id, int like) {
        this.id = id;
        this.like = like;
    }

    public long getId() {
        return id;
    }

    public int getLike() {
        return like;
    }
}
