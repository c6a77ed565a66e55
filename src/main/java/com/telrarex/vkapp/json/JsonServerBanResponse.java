package com.telrarex.vkapp.json;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply to a comment from a banned user: until when, in epoch milliseconds.
 */
public class JsonServerBanResponse {

    @SerializedName("till_datetime")
    private long tillDatetime;

    public long getTillDatetime() {
        return tillDatetime;
    }
}
