package common.app.core.net;

/**
 * The backend's URLs. The base URL is the setting "server.url" (a system property), so no host is
 * written in code.
 */
public class ApiUrls {

    public static String serverUrl() {
        return System.getProperty("server.url", "");
    }

    public static String postsUrl() {
        return serverUrl() + "/posts";
    }

    public static String likeUrl() {
        return serverUrl() + "/like";
    }

    public static String complaintUrl() {
        return serverUrl() + "/complaint";
    }

    public static String commentsUrl() {
        return serverUrl() + "/comments";
    }

    public static String commentLikesUrl() {
        return serverUrl() + "/comment_likes";
    }

    public static String likeCommentUrl() {
        return serverUrl() + "/like_comment";
    }

    public static String addCommentUrl() {
        return serverUrl() + "/add_comment";
    }

    public static String profileUrl() {
        return serverUrl() + "/profile";
    }

    public static String avatarUrl(String avatarKey) {
        return serverUrl() + "/avatar/" + avatarKey;
    }
}
