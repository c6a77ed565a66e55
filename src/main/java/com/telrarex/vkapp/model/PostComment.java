/*
 * An immutable pair that PostCommentNotifier hands to PostDao.updateComments to record a post's
 * comment count.
 */
package com.telrarex.vkapp.model;

/**
 * A post id with its comment count.
 */
public class PostComment {

    private final long postId;
    private final int count;

    public PostComment(long postId, int count) {
        this.postId = postId;
        this.count = count;
    }

    public long getPostId() {
        return postId;
    }

    public int getCount() {
        return count;
    }
}
