package com.telrarex.vkapp.model;

/**
 * A feed row showing one post.
 */
public class ListPost extends ListItem {

    private final long postId;

    public ListPost(long postId) {
        this.postId = postId;
    }

    public long getPostId() {
        return postId;
    }
}
