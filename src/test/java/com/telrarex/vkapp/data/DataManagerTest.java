/*
 * Tests DataManager's post, image and flag stores on a database built fresh for each test. setUp
 * inserts posts 3, 5 and 4 in that order; post 5 has two images and is the only post with a
 * negative fourth constructor argument. The tests check id ordering, flag groups, like and comment
 * updates, and that a removed post leaves no rows behind after SyncHelper.sync.
 */
package com.telrarex.vkapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostImg;
import com.telrarex.vkapp.model.PostLike;
import com.telrarex.vkapp.util.PostFilter;
import com.telrarex.vkapp.util.SyncHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private DataManager data;

    @Before
    public void setUp() {
        data = new DataManager(RuntimeEnvironment.getApplication());
        Post withImages = new Post(5, "five", "", -2, 50, 0);
        // The second image has no small URL and is typed as a GIF; it must come back at index 1,
        // in insert order.
        withImages.setImages(Arrays.asList(new PostImg("a.jpg", "a_s.jpg", 0), new PostImg("b.gif", null, PostImg.TYPE_GIF)));
        // Posts are inserted as 3, 5, 4, so the order 5, 4, 3 checked below comes from sorting,
        // not from insert order.
        data.postDao().insertPosts(Arrays.asList(new Post(3, "three", "", 1, 30, 0), withImages, new Post(4, "four", "", 0, 40, 2)));
    }

    @Test
    public void idsComeNewestFirstAndImagesKeepTheirOrder() {
        assertEquals(Arrays.asList(5L, 4L, 3L), data.postDao().getIds());
        assertEquals(5, data.postDao().getMaxId());
        assertEquals(3, data.postDao().getCount());
        assertEquals("b.gif", data.postImages().getByPostId(5).get(1).getUrl());
        assertTrue(data.postImages().getByPostId(5).get(1).isGif());
        // The filter hides the post rated below zero.
        assertEquals(Arrays.asList(4L, 3L), PostFilter.filter(data.postDao().getIds(), data.postDao()));
    }

    @Test
    public void onePostCarriesSeveralFlagsAndASeenGroupIsRemovedAlone() {
        // The list holds PostFlag(3, 1) twice; getPostIds returns a set, so it cannot show whether
        // a duplicate row was stored.
        data.postFlagDao().addFlags(Arrays.asList(new PostFlag(3, 1), new PostFlag(4, 1), new PostFlag(3, 1)));
        data.postFlagDao().addFlag(new PostFlag(3, 2));
        data.postFlagDao().addFlag(new PostFlag(3, 4));
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), data.postFlagDao().getPostIds(1));
        assertEquals(Collections.singletonList(3L), data.postDao().getIdsByFlag(4));

        // Removing group 1 for both posts leaves post 3's flags 2 and 4 untouched; those are
        // checked one by one below.
        data.postFlagDao().removeFlags(Arrays.asList(3L, 4L), 1);
        assertTrue(data.postFlagDao().getPostIds(1).isEmpty());
        assertTrue(data.postFlagDao().hasFlag(new PostFlag(3, 2)));
        data.postFlagDao().removeFlag(new PostFlag(3, 2));
        assertFalse(data.postFlagDao().hasFlag(new PostFlag(3, 2)));
        assertTrue(data.postFlagDao().hasFlag(new PostFlag(3, 4)));
    }

    @Test
    public void likeAndCommentCountsUpdateAndRemovedPostsLeaveNoRows() {
        data.postDao().updateLike(new PostLike(3, 7));
        data.postDao().updateComments(new PostComment(4, 9));
        assertEquals(7, data.postDao().getPost(3).getLike());
        assertEquals(9, data.postDao().countComments(4));
        // An unknown post id counts 0 comments rather than failing.
        assertEquals(0, data.postDao().countComments(99));

        data.postFlagDao().addFlag(new PostFlag(5, 4));
        // Removal is followed by SyncHelper.sync. After both steps, the post, its images and its
        // flag-4 row are all gone.
        data.postDao().removePosts(new HashSet<>(Collections.singletonList(5L)));
        SyncHelper.sync(data);
        assertEquals(null, data.postDao().getPost(5));
        assertTrue(data.postImages().getByPostId(5).isEmpty());
        assertTrue(data.postFlagDao().getPostIds(4).isEmpty());
    }
}
