/*
 * Tests PostParser on each reply shape the app reads (posts, comments with profiles, comment
 * likes, bans), and on text that is not such a reply. It also tests that UpdateTask stores parsed
 * posts and reports how many were new, leaving posts already held unchanged.
 */
package com.telrarex.vkapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.task.UpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class PostParserTest {

    /**
     * Post 7 sets every field plus a GIF image; post 6 gives only id and text, so it shows what
     * absent fields become, such as an empty image list.
     */
    private static final String POSTS = "{\"posts\":[{\"id\":7,\"text\":\"a\",\"img_url\":\"\",\"like\":-2,\"date\":9,\"comments\":4,"
            + "\"images\":[{\"url\":\"u.gif\",\"url_small\":\"s.png\",\"type\":1}]},{\"id\":6,\"text\":\"b\"}]}";

    @Test
    public void repliesAreReadInTheirFormatsAndOtherTextGivesNothing() {
        List<Post> posts = PostParser.parsePosts(POSTS);
        assertEquals(2, posts.size());
        Post post = posts.get(0);
        assertEquals(-2, post.getLike());
        assertEquals(9, post.getDate());
        assertEquals(4, post.getComments());
        assertTrue(post.getImages().get(0).isGif());
        assertEquals("s.png", post.getImages().get(0).getUrlSmall());
        assertTrue(posts.get(1).getImages().isEmpty());

        // One reply carries both the comments and the profiles of their authors; each is parsed
        // separately from the same string.
        String comments = "{\"comments\":[{\"id\":3,\"user_id\":2,\"text\":\"hi\",\"date\":5,\"like\":1}],"
                + "\"profiles\":[{\"id\":2,\"user_name\":\"Maria\",\"gender\":1,\"avatar_key\":\"m\"}]}";
        assertEquals(2, PostParser.parseComments(comments).get(0).getUserId());
        assertEquals("Maria", PostParser.parseUserProfiles(comments).get(0).getUserName());
        assertEquals("m", PostParser.parseUserProfiles(comments).get(0).getAvatarKey());
        assertEquals(8, PostParser.parseCommentLikes("{\"time\":11,\"comment_likes\":[{\"id\":3,\"like\":8}]}")
                .getCommentLikes().get(0).getLike());
        // A reply with a time but no comment_likes array still yields its time.
        assertEquals(11, PostParser.parseCommentLikes("{\"time\":11}").getTime());
        assertEquals(77, PostParser.parseBanResponse("{\"till_datetime\":77}").getTillDatetime());

        // Input that is not a reply gives empty lists for posts and comments, but null for comment
        // likes.
        assertTrue(PostParser.parsePosts("review").isEmpty());
        assertTrue(PostParser.parseComments("").isEmpty());
        assertNull(PostParser.parseCommentLikes("{not json"));
    }

    @Test
    public void updateTaskStoresAndCountsOnlyNewPosts() {
        DataManager data = new DataManager(RuntimeEnvironment.getApplication());
        // Post 6 is already stored with text "held", so of POSTS only post 7 is new and the count
        // is 1; the stored text must not turn into "b".
        data.postDao().insertPosts(Collections.singletonList(new Post(6, "held", "", 3, 1, 0)));
        // An array so the anonymous callback can write the result; -1 means the callback has not
        // run.
        final int[] count = {-1};
        new UpdateTask(data.postDao(), new UpdateTask.Callback() {
            @Override
            public void onResult(Integer result) {
                count[0] = result;
            }
        }).execute(POSTS);
        // execute does not finish inline; results are read only after Host.settle.
        Host.settle();
        assertEquals(1, count[0]);
        assertEquals("held", data.postDao().getPost(6).getText());
        assertEquals("u.gif", data.postImages().getByPostId(7).get(0).getUrl());
    }
}
