package com.telrarex.vkapp.util;

import com.telrarex.vkapp.data.db.PostDao;
import com.telrarex.vkapp.model.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * The post filter the profile setting turns on: it hides posts rated below zero.
 */
public class PostFilter {

    public static List<Long> filter(List<Long> postIds, PostDao postDao) {
        List<Long> kept = new ArrayList<>();
        for (Post post : postDao.getPosts(postIds)) {
            if (post.getLike() >= 0) {
                kept.add(post.getId());
            }
        }
        return kept;
    }
}
