package com.telrarex.vkapp.data.store;

import com.telrarex.vkapp.data.db.PostDao;
import com.telrarex.vkapp.model.PostComment;

/**
 * Writes a post's comment count where the feed reads it.
 */
public class PostCommentNotifier {

    private final PostDao postDao;

    public PostCommentNotifier(PostDao postDao) {
        this.postDao = postDao;
    }

    public void savePostComment(PostComment postComment) {
        postDao.updateComments(postComment);
    }
}
