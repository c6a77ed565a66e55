package com.telrarex.vkapp.model;

import java.util.List;

/**
 * A feed row standing for consecutive seen posts.
 */
public class ListPostGroup extends ListItem {

    private final List<Long> postIds;

    public ListPostGroup(List<Long> postIds) {
        this.postIds = postIds;
    }

    public List<Long> getPostIds() {
        return postIds;
    }
}
