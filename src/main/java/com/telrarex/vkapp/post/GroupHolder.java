package com.telrarex.vkapp.post;

import android.widget.Button;

import com.telrarex.vkapp.R;

/**
 * Views of a row standing for a group of seen posts.
 */
public class GroupHolder {

    public static final int LAYOUT = R.layout.post_group_item;

    Button btnSeenPosts;
}
