package com.telrarex.vkapp.util;

/**
 * What a server request was for; its reply comes back to the screen with it.
 */
public enum RequestType {
    GET_POSTS,
    LIKE_POST,
    LIKE_REMOVE_POST,
    DISLIKE_POST,
    DISLIKE_REMOVE_POST,
    COMPLAINT_POST,
    GET_COMMENTS,
    GET_COMMENTS_LIKES,
    LIKE_COMMENT,
    DISLIKE_COMMENT,
    ADD_COMMENT,
    COMPLAINT_USER,
    REFRESH_PROFILE
}
