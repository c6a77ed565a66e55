/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the tests and the start command run. Its data is in memory, seeded from
 * stubs/host/server-data.json; every reply is computed from what it holds and what it was sent.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StubServer {

    private static final long BAN_MS = 24 * 60 * 60 * 1000L;

    private final Gson gson = new Gson();
    private final JsonArray posts;
    private final JsonArray comments;
    private final Map<Long, JsonObject> users = new HashMap<>();
    private final Map<String, Long> userIdByEmail = new HashMap<>();
    private final Set<Long> hiddenPosts = new HashSet<>();
    private final Set<Long> complainedUsers = new HashSet<>();
    private final Map<String, Long> subscriptionEnds = new HashMap<>();
    private boolean review;
    private HttpServer server;

    public StubServer() throws IOException {
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/host/server-data.json")),
                StandardCharsets.UTF_8), JsonObject.class);
        posts = data.getAsJsonArray("posts");
        comments = data.getAsJsonArray("comments");
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsLong(), user.getAsJsonObject());
        }
    }

    /**
     * Starts on a free port of 127.0.0.1 and points the app's "server.url" setting at it.
     */
    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: while in review, a posts request is answered "review". */
    public synchronized void setReview(boolean review) {
        this.review = review;
    }

    public synchronized JsonObject post(long id) {
        return find(posts, id);
    }

    public synchronized JsonObject comment(long id) {
        return find(comments, id);
    }

    public synchronized boolean isComplained(long userId) {
        return complainedUsers.contains(userId);
    }

    public synchronized Long userIdOf(String email) {
        return userIdByEmail.get(email);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.startsWith("/avatar/") || path.startsWith("/images/") || path.startsWith("/ua/images/")) {
            body = image(path);
            type = "image/png";
        } else {
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply = reply(path, p);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String reply(String path, Map<String, String> p) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/posts":
                if (review) {
                    return "review";
                }
                JsonArray newer = new JsonArray();
                for (JsonElement post : posts) {
                    long id = post.getAsJsonObject().get("id").getAsLong();
                    if (id > num(p, "last_post_id") && !hiddenPosts.contains(id)) {
                        newer.add(post);
                    }
                }
                JsonObject postsReply = new JsonObject();
                postsReply.add("posts", newer);
                return postsReply.toString();
            case "/like":
                JsonObject post = find(posts, num(p, "post_id"));
                post.addProperty("like", post.get("like").getAsInt() + (int) num(p, "value"));
                return p.get("post_id");
            case "/complaint":
                if (p.containsKey("complaint_user_id")) {
                    complainedUsers.add(num(p, "complaint_user_id"));
                } else {
                    hiddenPosts.add(num(p, "post_id"));
                }
                return "1";
            case "/comments":
                return commentsAfter(num(p, "post_id"), num(p, "last_comment_id"));
            case "/comment_likes":
                JsonArray likes = new JsonArray();
                for (JsonElement element : comments) {
                    JsonObject comment = element.getAsJsonObject();
                    if (comment.get("post_id").getAsLong() == num(p, "post_id")
                            && comment.get("id").getAsLong() <= num(p, "last_comment_id")
                            && comment.get("changed").getAsLong() > num(p, "time")) {
                        JsonObject like = new JsonObject();
                        like.add("id", comment.get("id"));
                        like.add("like", comment.get("like"));
                        likes.add(like);
                    }
                }
                JsonObject likesReply = new JsonObject();
                likesReply.addProperty("time", now);
                likesReply.add("comment_likes", likes);
                return likesReply.toString();
            case "/like_comment":
                JsonObject liked = find(comments, num(p, "comment_id"));
                liked.addProperty("like", liked.get("like").getAsInt() + ("1".equals(p.get("dislike")) ? -1 : 1));
                liked.addProperty("changed", now);
                return p.get("comment_id");
            case "/add_comment":
                long userId = account(p);
                if (complainedUsers.contains(userId)) {
                    JsonObject ban = new JsonObject();
                    ban.addProperty("till_datetime", now + BAN_MS);
                    return ban.toString();
                }
                JsonObject added = new JsonObject();
                added.addProperty("id", maxId(comments) + 1);
                added.addProperty("post_id", num(p, "post_id"));
                added.addProperty("user_id", userId);
                added.addProperty("text", p.get("text"));
                added.addProperty("date", now);
                added.addProperty("like", 0);
                added.addProperty("reply_comment_id", num(p, "reply_comment_id"));
                added.addProperty("changed", now);
                comments.add(added);
                return commentsAfter(num(p, "post_id"), num(p, "last_comment_id"));
            case "/profile":
                account(p);
                long end = Math.max(num(p, "subscription_end"), subscriptionEnds.getOrDefault(p.get("email"), 0L));
                subscriptionEnds.put(p.get("email"), end);
                JsonObject profileReply = new JsonObject();
                profileReply.addProperty("subscription_end", end);
                return profileReply.toString();
            default:
                return null;
        }
    }

    private String commentsAfter(long postId, long lastCommentId) {
        JsonArray list = new JsonArray();
        JsonArray profiles = new JsonArray();
        Set<Long> authors = new HashSet<>();
        for (JsonElement element : comments) {
            JsonObject comment = element.getAsJsonObject();
            if (comment.get("post_id").getAsLong() == postId && comment.get("id").getAsLong() > lastCommentId) {
                list.add(comment);
                if (authors.add(comment.get("user_id").getAsLong())) {
                    profiles.add(users.get(comment.get("user_id").getAsLong()));
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("comments", list);
        reply.add("profiles", profiles);
        return reply.toString();
    }

    /** The user id of the sending account, made on its first request. */
    private long account(Map<String, String> p) {
        String email = p.get("email");
        if (!userIdByEmail.containsKey(email)) {
            long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("user_name", p.get("username"));
            user.addProperty("gender", 0);
            user.addProperty("avatar_key", "user" + id);
            users.put(id, user);
            userIdByEmail.put(email, id);
        }
        return userIdByEmail.get(email);
    }

    /** A small PNG of one colour, derived from the requested path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xffffff);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject find(JsonArray list, long id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static long maxId(JsonArray list) {
        long max = 0;
        for (JsonElement element : list) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsLong());
        }
        return max;
    }

    private static long num(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
