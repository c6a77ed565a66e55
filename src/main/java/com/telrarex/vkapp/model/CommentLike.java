package com.telrarex.vkapp.model;

/**
 * A comment id with its current like count.
 */
public class CommentLike {

    private final long id;
    private final int like;

    public CommentLike(long id, int like) {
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
