package com.telrarex.vkapp.model;

/**
 * A row of the feed list: a post, a group of seen posts or an ad.
 */
public abstract class ListItem {
}
