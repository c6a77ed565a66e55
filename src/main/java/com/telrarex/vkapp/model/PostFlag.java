package com.telrarex.vkapp.model;

/**
 * A flag a post carries: 1 seen, 2 liked, 3 disliked, 4 favourite.
 */
public class PostFlag {

    private final long postId;
    private final int flag;

    public PostFlag(long postId, int flag) {
        this.postId = postId;
        this.flag = flag;
    }

    public long getPostId() {
        return postId;
    }

    public int getFlag() {
        return flag;
    }
}
