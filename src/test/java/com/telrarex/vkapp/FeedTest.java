package com.telrarex.vkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.util.AdPolicy;
import com.telrarex.vkapp.util.ProfileStore;

import common.app.core.util.PrefsStore;

import org.junit.Test;

import java.util.List;

import stub.Host;

public class FeedTest extends AppTest {

    private PostActivity feed() {
        return launch(PostActivity.class, new Intent());
    }

    private View row(PostActivity feed, String fragment) {
        return row(feed, R.id.list_view, fragment);
    }

    private int rowCount(PostActivity feed) {
        return Host.rows((ListView) feed.findViewById(R.id.list_view)).size();
    }

    private void allowRequest() {
        new PrefsStore(app).put("last_request_time", "");
    }

    @Test
    public void startGateOpensTheFeedOnlyWithANetwork() {
        PostStartActivity start = launch(PostStartActivity.class, new Intent());
        assertTrue(start.isFinishing());
        assertEquals(PostActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start = launch(PostStartActivity.class, new Intent());
        assertFalse(start.isFinishing());
        click(start.findViewById(R.id.btn_reconnect));
        assertEquals(app.getString(R.string.msg_network_is_unreachable), toast());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void firstLaunchShowsBundledPostsThenTheNewOnes() {
        PostActivity feed = feed();
        View first = Host.rows((ListView) feed.findViewById(R.id.list_view)).get(0);
        assertTrue(text(first, R.id.post_text).startsWith("Weekend plans"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.post_btn_show_all_text).getVisibility());
        assertEquals(5, rowCount(feed));
        // The automatic update stored the server's three newer posts behind a button.
        View showNew = feed.findViewById(R.id.btn_show_new);
        assertEquals(app.getString(R.string.btn_show_new_posts, 3), text(feed.getWindow().getDecorView(), R.id.btn_show_new));
        click(showNew);
        assertTrue(text(Host.rows((ListView) feed.findViewById(R.id.list_view)).get(0), R.id.post_text).contains("piano"));
        assertEquals(View.GONE, showNew.getVisibility());
    }

    @Test
    public void aNativeAdFollowsEveryEighthPostAndEachRowKeepsItsOwn() {
        com.google.android.gms.ads.StandIn.setNativeAd("Ad headline", "Ad body", "Open", null, false);
        PostActivity feed = feed();
        List<com.telrarex.vkapp.model.Post> more = new java.util.ArrayList<>();
        for (int id = 100; id < 108; id++) {
            more.add(new com.telrarex.vkapp.model.Post(id, "Note " + id, "", 0, id, 0));
        }
        new DataManager(app).postDao().insertPosts(more);
        // The favourites list marks nothing seen, so all sixteen posts stand in it.
        for (long id : new DataManager(app).postDao().getIds()) {
            new DataManager(app).postFlagDao().addFlag(new com.telrarex.vkapp.model.PostFlag(id, 4));
        }
        click(feed.findViewById(R.id.menu_favorites));
        List<View> rows = Host.rows((ListView) feed.findViewById(R.id.list_view));
        assertEquals(18, rows.size());
        Host.settle();
        for (View ad : new View[] {rows.get(8), rows.get(17)}) {
            assertEquals("Ad headline", text(ad, R.id.post_ad_unified_native_headline));
            UnifiedNativeAdView adView = ad.findViewById(R.id.post_ad_unified_native);
            assertEquals(View.VISIBLE, adView.getVisibility());
            // The second row's ad leaves the first row's ad in place.
            assertFalse(adView.getNativeAd().isDestroyed());
        }
    }

    @Test
    public void manualUpdateIsRateLimitedAndAReviewReplyTurnsAdsOff() {
        PostActivity feed = feed();
        click(feed.findViewById(R.id.menu_update));
        assertEquals(app.getString(R.string.msg_update_posts_request_limit), toast());
        server.setReview(true);
        allowRequest();
        click(feed.findViewById(R.id.menu_update));
        assertTrue(new AdPolicy(app).isAdFree());
    }

    @Test
    public void likesDislikesAndFavouritesChangeCountsAndSurviveAReload() {
        PostActivity feed = feed();
        View post = row(feed, "Good morning");
        click(post.findViewById(R.id.post_btn_like));
        assertEquals("4", text(post, R.id.post_like_count));
        assertEquals(4, server.post(1).get("like").getAsInt());
        // A second tap takes the like back, a third gives it again.
        click(post.findViewById(R.id.post_btn_like));
        assertEquals(3, server.post(1).get("like").getAsInt());
        assertFalse(new DataManager(app).postFlagDao().hasFlag(new com.telrarex.vkapp.model.PostFlag(1, 2)));
        click(post.findViewById(R.id.post_btn_like));
        // The lists below are rebuilt from the database; they don't mark posts seen.
        click(feed.findViewById(R.id.menu_my_likes));
        post = row(feed, "Good morning");
        assertTrue(post.findViewById(R.id.post_btn_like).isSelected());
        assertEquals("4", text(post, R.id.post_like_count));
        click(post.findViewById(R.id.post_btn_favorite));
        // Disliking a liked post takes off two.
        click(post.findViewById(R.id.post_btn_dislike));
        click(feed.findViewById(R.id.menu_favorites));
        post = row(feed, "Good morning");
        assertEquals(1, rowCount(feed));
        assertEquals("2", text(post, R.id.post_like_count));
        assertTrue(post.findViewById(R.id.post_btn_favorite).isSelected());
        assertTrue(post.findViewById(R.id.post_btn_dislike).isSelected());
        assertFalse(post.findViewById(R.id.post_btn_like).isSelected());
        click(feed.findViewById(R.id.menu_my_likes));
        assertEquals(0, rowCount(feed));
        // An empty reply (a network error) or an error page changes no flag.
        feed.onRequestResult(com.telrarex.vkapp.util.RequestType.LIKE_POST, "");
        feed.onRequestResult(com.telrarex.vkapp.util.RequestType.LIKE_POST, "Server error");
        feed.onRequestResult(com.telrarex.vkapp.util.RequestType.GET_POSTS, "");
        assertTrue(new DataManager(app).postDao().getIdsByFlag(2).isEmpty());
    }

    private void search(PostActivity feed, String text) {
        click(feed.findViewById(R.id.menu_search));
        findEditText(dialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    @Test
    public void searchFindsCaseInsensitivelyAndBackLeavesIt() {
        PostActivity feed = feed();
        search(feed, "COFFEE");
        assertEquals(2, rowCount(feed));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.search_btn_applied_text).getVisibility());
        feed.onBackPressed();
        assertEquals(8, rowCount(feed));
        assertEquals(View.GONE, feed.findViewById(R.id.search_btn_applied_text).getVisibility());
    }

    @Test
    public void searchStopsAtAHundredAndAdvisesOnShortText() {
        List<com.telrarex.vkapp.model.Post> many = new java.util.ArrayList<>();
        for (int id = 100; id < 220; id++) {
            many.add(new com.telrarex.vkapp.model.Post(id, "Note " + id, "", 0, id, 0));
        }
        new DataManager(app).postDao().insertPosts(many);
        PostActivity feed = feed();
        search(feed, "note 1");
        assertEquals(app.getString(R.string.search_limit_100), toast());
        assertEquals(app.getString(R.string.search_applied_text, "note 1", 100),
                text(feed.getWindow().getDecorView(), R.id.search_btn_applied_text));
        search(feed, "no");
        assertEquals(app.getString(R.string.search_limit_advice), toast());
        search(feed, "nothing like it");
        assertEquals(app.getString(R.string.search_nothing_found), toast());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void seenPostsCollapseIntoAGroupThatATapShowsAgain() {
        PostActivity feed = feed();
        // Laying out all five rows marks the first two seen; the list is rebuilt on Home.
        Host.rows((ListView) feed.findViewById(R.id.list_view));
        click(feed.findViewById(R.id.menu_home));
        List<View> rows = Host.rows((ListView) feed.findViewById(R.id.list_view));
        View group = rows.get(3);
        assertEquals(app.getString(R.string.btn_seen_posts, 2), text(group, R.id.post_btn_seen_posts));
        assertEquals(7, rows.size());
        click(group.findViewById(R.id.post_btn_seen_posts));
        assertNotNull(row(feed, "Weekend plans"));
        // Seen posts at the end of the list still get their group.
        List<Long> all = new DataManager(app).postDao().getIds();
        for (long id : all) {
            new DataManager(app).postFlagDao().addFlag(new com.telrarex.vkapp.model.PostFlag(id, 1));
        }
        click(feed.findViewById(R.id.menu_home));
        assertEquals(app.getString(R.string.btn_seen_posts, all.size()),
                text(Host.rows((ListView) feed.findViewById(R.id.list_view)).get(0), R.id.post_btn_seen_posts));
        assertEquals(View.GONE, feed.findViewById(R.id.label_no_posts).getVisibility());
    }

    @Test
    public void aComplaintRemovesThePostAndReachesTheServer() {
        signIn();
        PostActivity feed = feed();
        click(row(feed, "tea or coffee").findViewById(R.id.post_btn_menu));
        pick(1);
        confirm();
        assertNull(row(feed, "tea or coffee"));
        assertNull(new DataManager(app).postDao().getPost(4));
        assertEquals(app.getString(R.string.complaint_sent), toast());
        // Asked for every post again, the server leaves the complained one out.
        allowRequest();
        new PrefsStore(app).put("last_post_id", "0");
        click(feed.findViewById(R.id.menu_update));
        assertEquals(app.getString(R.string.msg_no_update), toast());
        assertNull(new DataManager(app).postDao().getPost(4));
    }

    @Test
    public void shareAndSaveProduceTheirIntentAndFile() {
        PostActivity feed = feed();
        click(row(feed, "tea or coffee").findViewById(R.id.post_btn_menu));
        pick(0);
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Tell us"));

        click(row(feed, "lake").findViewById(R.id.post_btn_menu));
        pick(0);
        Intent share = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(row(feed, "lake").findViewById(R.id.post_btn_menu));
        pick(1);
        assertTrue(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "VKApp/vkapp-2.jpg").length() > 0);
    }

    @Test
    public void fullscreenPagesThroughThePostsImages() {
        PostActivity feed = feed();
        click(row(feed, "same cat").findViewById(R.id.post_image3_2));
        Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
        com.telrarex.vkapp.activity.FullscreenImageActivity images =
                launch(com.telrarex.vkapp.activity.FullscreenImageActivity.class, intent);
        assertEquals("2 / 3", text(images.getWindow().getDecorView(), R.id.fullscreen_counter));
        click(images.findViewById(R.id.fullscreen_next));
        click(images.findViewById(R.id.fullscreen_next));
        assertEquals("1 / 3", text(images.getWindow().getDecorView(), R.id.fullscreen_counter));
    }

    @Test
    public void myProfileSettingsChangeTheList() {
        signIn();
        PostActivity feed = feed();
        click(feed.findViewById(R.id.menu_my_profile));
        Intent opened = shadowOf(feed).getNextStartedActivityForResult().intent;
        MyProfileActivity profile = launch(MyProfileActivity.class, opened);
        click(profile.findViewById(R.id.my_profile_filter));
        profile.finish();
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("reload_posts", false));
        shadowOf(feed).receiveResult(opened, MyProfileActivity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertTrue(new ProfileStore(app).isFilterEnabled());
        assertNull(row(feed, "same cat"));
    }

    @Test
    public void interstitialsKeepTheirGapsAndStayOffWhenAdFree() {
        PostActivity feed = feed();
        Intent done = new Intent().putExtra("post_id", 1L).putExtra("comment", 5);
        feed.onActivityResult(20171806, PostActivity.RESULT_OK, done);
        Host.settle();
        assertEquals(1, com.google.android.gms.ads.StandIn.getInterstitialsShown());
        assertEquals(5, new DataManager(app).postDao().countComments(1));
        feed.onActivityResult(20180502, PostActivity.RESULT_OK, null);
        Host.settle();
        assertEquals(1, com.google.android.gms.ads.StandIn.getInterstitialsShown());
        new PrefsStore(app).put("last_interstitial", String.valueOf(System.currentTimeMillis() - 151000));
        new AdPolicy(app).enableReviewMode();
        feed.onActivityResult(20180502, PostActivity.RESULT_OK, null);
        assertEquals(1, com.google.android.gms.ads.StandIn.getInterstitialsShown());
    }
}
