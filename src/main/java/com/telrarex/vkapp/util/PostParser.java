package com.telrarex.vkapp.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telrarex.vkapp.json.JsonServerBanResponse;
import com.telrarex.vkapp.json.JsonServerCommentLikesResponse;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's JSON replies (and the bundled raw posts, which have the posts reply's form).
 * A reply that is not of the expected form gives an empty list or null.
 */
public class PostParser {

    private static final Gson GSON = new Gson();

    /**
     * The keys a posts or comments reply may hold.
     */
    private static class Reply {
        List<Post> posts;
        List<Comment> comments;
        List<UserProfile> profiles;
    }

    private static <T> T parse(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static Reply reply(String json) {
        Reply reply = parse(json, Reply.class);
        return reply == null ? new Reply() : reply;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    public static List<Post> parsePosts(String json) {
        return orEmpty(reply(json).posts);
    }

    public static List<Comment> parseComments(String json) {
        return orEmpty(reply(json).comments);
    }

    public static List<UserProfile> parseUserProfiles(String json) {
        return orEmpty(reply(json).profiles);
    }

    /**
     * A reply that is a bare post or comment id; null for any other text, such as an error page.
     */
    public static Long parseId(String reply) {
        try {
            return Long.valueOf(reply);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static JsonServerCommentLikesResponse parseCommentLikes(String json) {
        return parse(json, JsonServerCommentLikesResponse.class);
    }

    public static JsonServerBanResponse parseBanResponse(String json) {
        return parse(json, JsonServerBanResponse.class);
    }
}
