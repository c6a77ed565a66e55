package com.telrarex.vkapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed post as the server sends it and the database stores it; date is epoch milliseconds.
 */
public class Post {

    private long id;
    private String text;
    @SerializedName("img_url")
    private String imgUrl;
    private List<PostImg> images = new ArrayList<>();
    private int like;
    private long date;
    private int comments;

    public Post(long id, String text, String imgUrl, int like, long date, int comments) {
        this.id = id;
        this.text = text;
        this.imgUrl = imgUrl;
        this.like = like;
        this.date = date;
        this.comments = comments;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public List<PostImg> getImages() {
        // Gson leaves the list null when a reply has no "images" key.
        return images == null ? new ArrayList<PostImg>() : images;
    }

    public void setImages(List<PostImg> images) {
        this.images = images;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public long getDate() {
        return date;
    }

    public int getComments() {
        return comments;
    }
}
