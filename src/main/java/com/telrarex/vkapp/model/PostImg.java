package com.telrarex.vkapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * One image of a post: full URL, optional small URL for grid cells and previews, and its type
 * (1 is a GIF).
 */
public class PostImg {

    public static final int TYPE_GIF = 1;

    private String url;
    @SerializedName("url_small")
    private String urlSmall;
    private int type;

    public PostImg(String url, String urlSmall, int type) {
        this.url = url;
        this.urlSmall = urlSmall;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlSmall() {
        // Without a small URL the full one stands in for it.
        return hasUrlSmall() ? urlSmall : url;
    }

    public int getType() {
        return type;
    }

    public boolean isGif() {
        return type == TYPE_GIF;
    }

    public boolean hasUrlSmall() {
        return urlSmall != null && !urlSmall.isEmpty();
    }
}
