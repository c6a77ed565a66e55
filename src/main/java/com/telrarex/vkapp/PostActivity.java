/*
 * Shows posts stored in the local database as a list in one of three modes, and keeps that list,
 * the post flags and the server in step. loadPosts seeds the database from a bundled raw resource
 * when it is empty, writes buffered seen flags, applies the profile filter when enabled, and
 * groups runs of seen posts. showItems then inserts ad rows and builds a new PostAdapter. Like,
 * dislike, complaint and update requests go out through executeRequest, and their replies come
 * back through onRequestResult, which updates flags or announces new posts. The last post id and
 * the last interstitial time are kept in PrefsStore, and onCreate must set the database, profile
 * store and ad settings before loadData runs.
 */
package com.telrarex.vkapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.telrarex.vkapp.activity.BaseActivity;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.ListAd;
import com.telrarex.vkapp.model.ListItem;
import com.telrarex.vkapp.model.ListPost;
import com.telrarex.vkapp.model.ListPostGroup;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostImg;
import com.telrarex.vkapp.model.PostLike;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.post.PostAdapter;
import com.telrarex.vkapp.task.UpdateTask;
import com.telrarex.vkapp.util.AdPolicy;
import com.telrarex.vkapp.util.AuthHelper;
import com.telrarex.vkapp.util.InputFilters;
import com.telrarex.vkapp.util.PostFilter;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.RequestLimiter;
import com.telrarex.vkapp.util.RequestType;
import com.telrarex.vkapp.util.SettingsHelper;
import com.telrarex.vkapp.util.SyncHelper;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import common.app.core.net.ApiUrls;
import common.app.core.net.ImageConfig;
import common.app.core.util.PrefsStore;
import common.app.core.util.ResourceReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main feed screen: home, favorites and my-likes lists, the post flags set from them, list ads and
 * interstitials. Flag codes as used here: 1 seen, 2 liked, 3 disliked, 4 favorite.
 */
public class PostActivity extends BaseActivity {

    /**
     * Request codes matched in onActivityResult, each routed to its own handler; the comment and
     * fullscreen-image codes are public.
     */
    public static final int REQUEST_COMMENT = 20171806;
    private static final int REQUEST_PROFILE = 20180201;
    public static final int REQUEST_FULLSCREEN_IMAGE = 20180502;
    /**
     * Minimum gap after fullscreen images; returning from comments uses 60 seconds instead.
     */
    private static final int INTERSTITIAL_INTERVAL_SEC = 150;

    /**
     * Which list is on screen. reloadCurrentList and showSearchDialog branch on it, and any value
     * other than FAVORITES or MYLIKES is handled as HOME, including null before the first show
     * method sets it.
     */
    enum ListMode {
        HOME,
        FAVORITES,
        MYLIKES
    }

    private ListView listView;
    private Button showNewButton;
    private TextView noPostsLabel;

    /**
     * Ids of the list on screen, replaced by each load. The search dialog searches only within
     * these, so a search from favorites stays within favorites.
     */
    private List<Long> postIds = new ArrayList<>();
    private ListMode listMode;
    /**
     * Post ids waiting to be stored as flag 1 (seen); a set, so a repeated id counts once.
     */
    private Set<Long> pendingFlagPostIds = new HashSet<>();

    private ProfileStore profileStore;
    private DataManager database;
    /**
     * Created in initAds; showInterstitial checks it for null before use.
     */
    private InterstitialAd interstitialAd;
    /**
     * Read once in onCreate and passed to each ListAd that insertAds creates.
     */
    private boolean nativeAdsEnabled;
    /**
     * Set by detectUkraine, stays false when no TelephonyManager is available, and is passed to
     * every PostAdapter.
     */
    private boolean ukrainianUser;

    // MARK: - Item list

    private List<ListItem> buildListItems(List<Long> postIds) {
        // Consecutive seen posts collapse into one ListPostGroup, emitted just before the next
        // unseen post or at the end. E.g. A, b, c, D with b and c seen give A, group[b, c], D.
        Set<Long> seen = database.postFlagDao().getPostIds(1);
        // showItems copies this list into an ArrayList before handing it to the adapter.
        List<ListItem> items = new LinkedList<>();
        List<Long> seenGroup = new LinkedList<>();
        for (Long id : postIds) {
            if (seen.contains(id)) {
                seenGroup.add(id);
            } else {
                if (seenGroup.size() > 0) {
                    // Copied because seenGroup is cleared and reused for the next run.
                    items.add(new ListPostGroup(new ArrayList<>(seenGroup)));
                    seenGroup.clear();
                }
                items.add(new ListPost(id));
            }
        }
        if (seenGroup.size() > 0) {
            items.add(new ListPostGroup(new ArrayList<>(seenGroup)));
        }
        return items;
    }

    /**
     * Wraps each id as a plain post row with no seen grouping; used by the likes, favorites and
     * search lists.
     */
    private List<ListItem> toPostItems(List<Long> postIds) {
        List<ListItem> items = new LinkedList<>();
        for (Long id : postIds) {
            items.add(new ListPost(id));
        }
        return items;
    }

    /**
     * Counts only ListPost rows, since the instanceof test comes first, so groups never advance
     * the counter. An ad follows every interval-th post and the counter then resets. With interval
     * 8 and 20 posts, ads follow posts 8 and 16; a list with fewer posts than the interval gets no
     * ad.
     */
    private List<ListItem> insertAds(List<ListItem> items, int interval) {
        List<ListItem> list = new LinkedList<>();
        int count = 0;
        for (ListItem item : items) {
            list.add(item);
            if (item instanceof ListPost && (interval == ++count)) {
                list.add(new ListAd(nativeAdsEnabled));
                count = 0;
            }
        }
        return list;
    }

    /**
     * Builds a new adapter for every call instead of updating the old one. It also hides the
     * show-new button and shows the empty label when there are no rows; ads are only added after
     * posts, so this means no posts.
     */
    private void showItems(List<ListItem> items, boolean applyFilter) {
        items = insertAds(items, getAdInterval(items));

        // applyFilter goes to the adapter as true for the home list and false for likes, favorites
        // and search results.
        PostAdapter adapter = new PostAdapter(this, new ArrayList<>(items), imageConfig, applyFilter, ukrainianUser);
        listView.setAdapter(adapter);

        if (showNewButton.getVisibility() != View.GONE) {
            showNewButton.setVisibility(View.GONE);
        }

        noPostsLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks at up to the first 10 post rows, reading each from the database. It scores +1 for text
     * longer than 125 characters and -1 otherwise, with null text counting as length 0. As soon as
     * the score exceeds 2 it returns 7, and otherwise 8. E.g. three long posts in a row reach 3
     * and give 7, while long, short, long, long peaks at 2 and the loop goes on.
     */
    private int getAdInterval(List<ListItem> items) {
        int counter = 0;
        int score = 0;
        // Group rows are skipped and do not count toward the 10.
        for (int i = 0; counter < 10 && i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof ListPost) {
                counter++;
                Post post = database.postDao().getPost(((ListPost) item).getPostId());
                int len = post.getText() == null ? 0 : post.getText().length();
                if (len > 125) {
                    score++;
                } else {
                    score--;
                }
                if (score > 2) {
                    return 7;
                }
            }
        }

        return 8;
    }

    // MARK: - Posts

    private void reloadCurrentList() {
        // Drops any applied search by hiding its label and padding, then redraws the current mode
        // from the database. Each show method refills postIds.
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        listView.setPadding(0, 0, 0, 0);
        postIds.clear();

        if (listMode == ListMode.FAVORITES) {
            showFavorites();
        } else if (listMode == ListMode.MYLIKES) {
            showMyLikes();
        } else {
            showHome();
        }
    }

    private void loadPosts() {
        if (database.postDao().getCount() == 0) {
            // The table is seeded only when it has no posts. Each parsed post with a single imgUrl
            // gets it moved into an images list holding one PostImg, and imgUrl is left empty.
            List<Post> defaultPosts = PostParser.parsePosts(ResourceReader.readRaw(getApplicationContext(), R.raw.raw_posts));
            for (Post post : defaultPosts) {
                if (post.getImgUrl() != null && !post.getImgUrl().isEmpty()) {
                    post.setImages(Collections.singletonList(new PostImg(post.getImgUrl(), null, 0)));
                    post.setImgUrl("");
                }
            }
            // last_post_id is written only when something was inserted, so an empty resource
            // leaves it untouched.
            if (defaultPosts.size() != 0) {
                database.postDao().insertPosts(defaultPosts);
                saveLastPostId();
            }
        }

        // Pending seen flags are written first so buildListItems groups those posts.
        flushPendingFlags();

        // The DAO sets the id order. The filter, when the profile enables it, narrows the list,
        // and buildListItems keeps whatever order it receives.
        postIds = database.postDao().getIds();
        if (profileStore.isFilterEnabled()) {
            postIds = PostFilter.filter(postIds, database.postDao());
        }
        showList(buildListItems(new ArrayList<>(postIds)));
    }

    /**
     * Asks the server for posts after the last known id, with api sent as the fixed value 4. The
     * reply returns through onRequestResult as GET_POSTS.
     */
    private void requestNewPosts() {
        showMessage(getString(R.string.msg_update_posts));
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", getString(R.string.app_id)));
        params.add(new Pair<>("last_post_id", String.valueOf(getLastPostId())));
        params.add(new Pair<>("api", "4"));

        sendRequest(ApiUrls.postsUrl(), RequestType.GET_POSTS, params);
    }

    private void sendRequest(String url, RequestType requestType, List<Pair<String, String>> params) {
        executeRequest(this, url, requestType, params, null);
    }

    /**
     * With no stored value, the database's max id is stored and returned. With a stored value but
     * an empty post table, it returns 0 and leaves the stored value as it is. Otherwise it parses
     * the stored string.
     */
    private long getLastPostId() {
        PrefsStore prefsStore = new PrefsStore(getApplicationContext());
        String lastPostId = prefsStore.get("last_post_id");
        if (lastPostId.isEmpty()) {
            long lastPostIdNumber = database.postDao().getMaxId();
            prefsStore.put("last_post_id", String.valueOf(lastPostIdNumber));
            return lastPostIdNumber;
        } else if (database.postDao().getCount() == 0) {
            return 0L;
        } else {
            return Long.valueOf(lastPostId);
        }
    }

    /**
     * Stores the current max id. It is called after the seed insert and after an update reports
     * new posts.
     */
    private void saveLastPostId() {
        new PrefsStore(getApplicationContext()).put("last_post_id", String.valueOf(database.postDao().getMaxId()));
    }

    /**
     * Pending data is synced first, then the local list is drawn, and only then is an update
     * request possibly sent.
     */
    protected void loadData() {
        syncPendingData();
        loadPosts();

        autoUpdate();
    }

    /**
     * Needs both the auto-update setting and the limiter's permission. Unlike requestUpdate, it
     * shows nothing when the limit blocks it.
     */
    private void autoUpdate() {
        RequestLimiter limiter = new RequestLimiter(getApplicationContext());
        if (limiter.isAutoUpdateEnabled()) {
            if (limiter.isRequestAllowed()) {
                requestNewPosts();
            }
        }
    }

    @Override
    protected void bindViews() {
        listView = findViewById(R.id.list_view);

        showNewButton = findViewById(R.id.btn_show_new);
        // The show-new button reloads the home list from the database; it does not change
        // listMode.
        showNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPosts();
            }
        });

        noPostsLabel = findViewById(R.id.label_no_posts);

        // Tapping the search-applied label drops the search and redraws the current mode.
        findViewById(R.id.search_btn_applied_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadCurrentList();
            }
        });

        // Views are bound here before the base class binds its own.
        super.bindViews();
    }

    /**
     * Used for the home list, with the adapter filter on.
     */
    protected void showList(List<ListItem> items) {
        showItems(items, true);
    }

    // MARK: - Lists

    @Override
    public void showHome() {
        // The mode is set before loading, so a later reload or the search dialog title follows
        // HOME.
        listMode = ListMode.HOME;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        listView.setPadding(0, 0, 0, 0);

        loadPosts();
    }

    @Override
    public void showMyLikes() {
        listMode = ListMode.MYLIKES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        listView.setPadding(0, 0, 0, 0);

        // Flag 2 marks liked posts and flag 4 favorites; these lists skip seen grouping and the
        // post filter.
        postIds = database.postDao().getIdsByFlag(2);
        showItems(toPostItems(postIds), false);
    }

    @Override
    public void showFavorites() {
        listMode = ListMode.FAVORITES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        listView.setPadding(0, 0, 0, 0);

        postIds = database.postDao().getIdsByFlag(4);
        showItems(toPostItems(postIds), false);
    }

    // MARK: - Actions

    public int likePost(long postId, boolean remove) {
        // Returns the change to the post's cached like count: -1 removes a like, 2 applies when a
        // dislike is present (undoing it and adding the like), and 1 otherwise. The cache changes
        // at once, but the flags change only when the server replies. A positive delta sends
        // LIKE_POST, so a removal sends LIKE_REMOVE_POST with value -1.
        int delta;
        if (remove) {
            delta = -1;
        } else if (database.postFlagDao().hasFlag(new PostFlag(postId, 3))) {
            delta = 2;
        } else {
            delta = 1;
        }

        PostLike like = new PostLike(postId, delta);
        updateCachedLike(like);
        sendLikeRequest(like, delta > 0 ? RequestType.LIKE_POST : RequestType.LIKE_REMOVE_POST);
        return delta;
    }

    /**
     * Mirror of likePost: +1 removes a dislike, -2 applies when a like is present, and -1
     * otherwise. A negative delta sends DISLIKE_POST and a positive one DISLIKE_REMOVE_POST.
     */
    public int dislikePost(long postId, boolean remove) {
        int delta;
        if (remove) {
            delta = 1;
        } else if (database.postFlagDao().hasFlag(new PostFlag(postId, 2))) {
            delta = -2;
        } else {
            delta = -1;
        }

        PostLike like = new PostLike(postId, delta);
        updateCachedLike(like);
        sendLikeRequest(like, delta < 0 ? RequestType.DISLIKE_POST : RequestType.DISLIKE_REMOVE_POST);
        return delta;
    }

    /**
     * Adds the delta to the stored count, e.g. a stored 5 with a delta of -2 becomes 3. A post
     * missing from the database is skipped here, while the request is still sent.
     */
    private void updateCachedLike(PostLike like) {
        Post post = database.postDao().getPost(like.getId());
        if (post != null) {
            database.postDao().updateLike(new PostLike(like.getId(), post.getLike() + like.getLike()));
        }
    }

    /**
     * value carries the delta, not the new total.
     */
    private void sendLikeRequest(PostLike like, RequestType requestType) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", getString(R.string.app_id)));
        params.add(new Pair<>("post_id", String.valueOf(like.getId())));
        params.add(new Pair<>("value", String.valueOf(like.getLike())));

        sendRequest(ApiUrls.likeUrl(), requestType, params);
    }

    @Override
    public void requestUpdate() {
        // Manual update: same limiter check as autoUpdate but without the auto-update setting, and
        // the user is told when the limit blocks it.
        RequestLimiter limiter = new RequestLimiter(getApplicationContext());
        if (limiter.isRequestAllowed()) {
            requestNewPosts();
        } else {
            showMessage(getString(R.string.msg_update_posts_request_limit));
        }
    }

    @Override
    public void showSearchDialog() {
        // Nothing is shown while the activity is finishing. The title gains the list name only for
        // favorites and my likes; home keeps the bare search title.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String listTitle;

            if (listMode == ListMode.FAVORITES) {
                listTitle = getString(R.string.menu_item_favorites);
            } else if (listMode == ListMode.MYLIKES) {
                listTitle = getString(R.string.menu_item_my_likes);
            } else {
                listTitle = "";
            }

            builder.setTitle(getString(R.string.search_title) + (!listTitle.isEmpty() ? ": " + listTitle : ""));

            final EditText searchInput = new EditText(this);
            searchInput.setHint(R.string.search_hint);
            searchInput.setFilters(createSearchFilters());
            searchInput.setMaxLines(1);
            builder.setView(searchInput);

            // Cancel, back and tapping outside all redraw the current mode.
            builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    reloadCurrentList();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    reloadCurrentList();
                }
            });

            builder.setPositiveButton(R.string.search_btn_find, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Matching is a case-insensitive substring test on post text over the current
                    // postIds. Posts with null text never match, and a blank query does nothing.
                    String text = searchInput.getText().toString().trim();
                    if (!text.isEmpty()) {
                        // Only the first 15 characters are echoed in the label, followed by an
                        // ellipsis; e.g. an 18-character query shows its first 15 plus "...".
                        String searchText = text.length() > 15 ? text.substring(0, 15) + "..." : text;
                        List<Long> searchResults = new ArrayList<>();
                        for (Post post : database.postDao().getPosts(postIds)) {
                            if (post.getText() != null && post.getText().toLowerCase().contains(text.toLowerCase())) {
                                searchResults.add(post.getId());
                            } else {
                                continue;
                            }
                            // Each match adds one, so the remainder first hits 0 at the 100th
                            // match, and the search stops there with a notice.
                            if (searchResults.size() % 100 == 0) {
                                showMessage(getString(R.string.search_limit_100));
                                break;
                            }
                        }
                        // Results are shown without grouping or the adapter filter. postIds is
                        // left unchanged, so a second search still runs over the list the dialog
                        // opened on.
                        showItems(toPostItems(searchResults), false);
                        if (searchResults.size() == 0) {
                            showMessage(getString(R.string.search_nothing_found));
                        } else if (text.length() < 3 && searchResults.size() > 10) {
                            showMessage(getString(R.string.search_limit_advice));
                        }
                        ((TextView) findViewById(R.id.search_btn_applied_text))
                                .setText(getString(R.string.search_applied_text, searchText, searchResults.size()));
                        // While this label is visible, onBackPressed clears the search instead of
                        // leaving the screen.
                        findViewById(R.id.search_btn_applied_text).setVisibility(View.VISIBLE);
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Input is capped at 20 characters and also passes through the character and symbol filters.
     */
    private static InputFilter[] createSearchFilters() {
        return new InputFilter[]{new InputFilter.LengthFilter(20), InputFilters.characterFilter(), InputFilters.symbolFilter()};
    }

    @Override
    public void openPayment() {
        // Opens only when AuthHelper.checkAccess passes; the app id goes along as an extra.
        if (AuthHelper.checkAccess(this)) {
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("app_id", getString(R.string.app_id));
            startActivity(intent);
        }
    }

    @Override
    public void openMyProfile() {
        // Started for a result, so onProfileChanged can reload posts when the profile screen asks
        // for it.
        if (AuthHelper.checkAccess(this)) {
            Intent intent = new Intent(this, MyProfileActivity.class);
            intent.putExtra("app_id", getString(R.string.app_id));
            startActivityForResult(intent, REQUEST_PROFILE);
        }
    }

    // MARK: - Responses

    @Override
    public void onRequestResult(RequestType requestType, String response) {
        // Routes each reply by its request type; types not listed are ignored.
        switch (requestType) {
            case GET_POSTS:
                onGetPostsResult(response);
                break;
            case COMPLAINT_POST:
                onComplaintResult(response);
                break;
            case LIKE_POST:
            case LIKE_REMOVE_POST:
            case DISLIKE_POST:
            case DISLIKE_REMOVE_POST:
                applyPostFlag(response, requestType);
                break;
        }
    }

    /**
     * An empty reply does nothing. Any other reply except "review" goes to UpdateTask, whose count
     * reaches onNewPostsCount. The "review" reply turns on review mode in AdPolicy only while
     * fewer than 100 posts are stored.
     */
    private void onGetPostsResult(String response) {
        if (!response.isEmpty()) {
            if (!"review".equals(response)) {
                new UpdateTask(database.postDao(), new UpdateTask.Callback() {
                    @Override
                    public void onResult(Integer count) {
                        PostActivity.this.onNewPostsCount(count);
                    }
                }).execute(response);
            } else if (database.postDao().getCount() < 100) {
                new AdPolicy(getApplicationContext()).enableReviewMode();
            }
        }
    }

    /**
     * The body is the post id; any other text (an error page) changes nothing. Flags change only
     * on the server reply, unlike the cached count.
     * Like sets 2 and clears 3; dislike sets 3 and clears 2; each removal clears only its own
     * flag.
     */
    private void applyPostFlag(String postIdStr, RequestType requestType) {
        if (!postIdStr.isEmpty()) {
            Long postId = PostParser.parseId(postIdStr);
            if (postId == null) {
                return;
            }
            boolean like = RequestType.LIKE_POST == requestType;
            boolean dislike = RequestType.DISLIKE_POST == requestType;
            boolean removeLike = RequestType.LIKE_REMOVE_POST == requestType;
            boolean removeDislike = RequestType.DISLIKE_REMOVE_POST == requestType;

            if (like) {
                database.postFlagDao().addFlag(new PostFlag(postId, 2));
            } else if (dislike) {
                database.postFlagDao().addFlag(new PostFlag(postId, 3));
            }

            if (dislike || removeLike) {
                database.postFlagDao().removeFlag(new PostFlag(postId, 2));
            } else if (like || removeDislike) {
                database.postFlagDao().removeFlag(new PostFlag(postId, 3));
            }

            // Only adding a like or dislike shows a message; removals are silent.
            if (like || dislike) {
                showMessage(getString(R.string.msg_like));
            }
        }
    }

    /**
     * Called from the UpdateTask callback. New posts update last_post_id and reveal the show-new
     * button with their count. They reach the screen only when that button is tapped.
     */
    public void onNewPostsCount(int newPostsCount) {
        if (newPostsCount > 0) {
            saveLastPostId();
            showMessage(getString(R.string.msg_new_posts_loaded));
            showNewButton.setVisibility(View.VISIBLE);
            showNewButton.setText(getString(R.string.btn_show_new_posts, newPostsCount));
        } else {
            showMessage(getString(R.string.msg_no_update));
        }
    }

    /**
     * Any non-empty reply counts as sent; the post was already deleted locally before the request
     * went out.
     */
    private void onComplaintResult(String msg) {
        if (!msg.isEmpty()) {
            showMessage(getString(R.string.complaint_sent));
        }
    }

    public void showPostGroup(List<Long> seenIds) {
        // At most 100 ids are shown again per tap. With 250 seen, 150 stay grouped and the
        // message says so.
        List<Long> group = seenIds.subList(0, Math.min(100, seenIds.size()));
        // Clearing flag 1 on these ids makes buildListItems show them as single posts on the
        // reload.
        database.postFlagDao().removeFlags(group, 1);
        if (seenIds.size() > 100) {
            showMessage(getString(R.string.msg_show_group, 100));
        }
        // loadPosts redraws the home list whatever the current mode is.
        loadPosts();
    }

    /**
     * Without a saved profile, the account chooser opens only if AuthHelper.checkAccess passes,
     * and false is returned. With a profile, the complaint is sent and true is returned.
     */
    public boolean complainAboutPost(long postId) {
        Profile profile = profileStore.getProfile();
        if (profile == null) {
            if (AuthHelper.checkAccess(this)) {
                startActivity(new Intent(getApplicationContext(), SelectAccountActivity.class));
            }
            return false;
        }
        sendComplaint(profile, postId);
        return true;
    }

    private void sendComplaint(Profile profile, long postId) {
        // The post is deleted from the local database before the request, so it stays gone
        // whatever the reply.
        database.postDao().removePosts(new HashSet<>(Collections.singletonList(postId)));
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", getString(R.string.app_id)));
        params.add(new Pair<>("post_id", String.valueOf(postId)));
        params.add(new Pair<>("email", profile.getEmail()));
        params.add(new Pair<>("username", profile.getUsername()));
        params.add(new Pair<>("key", ProfileStore.createKey(profile.getEmail())));
        // Unlike the other requests, this one passes the complaint_sending text where they pass
        // null.
        executeRequest(this, ApiUrls.complaintUrl(), RequestType.COMPLAINT_POST, params, getString(R.string.complaint_sending));
    }

    /**
     * Buffers a seen id. Once an 11th distinct id pushes the set past 10, all of them are written
     * at once.
     */
    public void addPendingFlag(long postId) {
        pendingFlagPostIds.add(postId);
        if (pendingFlagPostIds.size() > 10) {
            flushPendingFlags();
        }
    }

    /**
     * Writes the whole buffer as flag 1 rows in one call, even when it is empty, then clears it.
     */
    private void flushPendingFlags() {
        List<PostFlag> flags = new ArrayList<>();
        for (long postId : pendingFlagPostIds) {
            flags.add(new PostFlag(postId, 1));
        }
        database.postFlagDao().addFlags(flags);
        pendingFlagPostIds.clear();
    }

    // MARK: - Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);

        // imageConfig, database, profileStore, nativeAdsEnabled and ukrainianUser are all set before
        // loadData, which builds the adapter from them.
        imageConfig = new ImageConfig(getString(R.string.app_package),
                getString(R.string.app_img_folder), getString(R.string.app_img_prefix));
        database = new DataManager(getApplicationContext());
        profileStore = new ProfileStore(getApplicationContext());
        bindViews();

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        initMetrica();
        detectUkraine();
        nativeAdsEnabled = SettingsHelper.isNativeAdsEnabled(getApplicationContext());
        initAds();

        loadData();
    }

    /**
     * True when the network country, the SIM country or the default locale's country equals UA,
     * ignoring case.
     */
    private void detectUkraine() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            ukrainianUser = "UA".equalsIgnoreCase(tm.getNetworkCountryIso())
                    || "UA".equalsIgnoreCase(tm.getSimCountryIso())
                    || "UA".equalsIgnoreCase(Locale.getDefault().getCountry());
        }
    }

    /**
     * Syncs stored data only when the limiter reports that a sync is due.
     */
    private void syncPendingData() {
        RequestLimiter requestLimiter = new RequestLimiter(getApplicationContext());
        if (requestLimiter.shouldSync()) {
            SyncHelper.sync(database);
        }
    }

    /**
     * A new interstitial load starts after every close and every failed load, and the first load
     * starts here.
     */
    private void initAds() {
        MobileAds.initialize(getApplicationContext());
        MobileAds.setAppVolume(0.3f);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_key));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                loadInterstitial();
            }
        });
        loadInterstitial();
    }

    /**
     * Analytics errors are caught and ignored, so setup continues.
     */
    private void initMetrica() {
        try {
            YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(getString(R.string.app_metrica_key));
            YandexMetrica.activate(getApplicationContext(), builder.build());
            YandexMetrica.enableActivityAutoTracking(getApplication());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_COMMENT:
                onComment(resultCode, data);
                break;
            case REQUEST_PROFILE:
                onProfileChanged(resultCode, data);
                break;
            case REQUEST_FULLSCREEN_IMAGE:
                showInterstitial(INTERSTITIAL_INTERVAL_SEC);
                break;
        }
    }

    private void onComment(int resultCode, Intent data) {
        // The 60-second gap applies whatever the result. The comment count is stored only for
        // RESULT_OK with a positive post id and a positive count.
        showInterstitial(60);
        if (resultCode == RESULT_OK) {
            long postId = data.getLongExtra("post_id", 0);
            int count = data.getIntExtra("comment", 0);
            if (postId > 0 && count > 0) {
                database.postDao().updateComments(new PostComment(postId, count));
            }
        }
    }

    /**
     * sec is the minimum gap since the last shown ad, and the time is kept in prefs as
     * milliseconds. E.g. with sec 150 and a last show at 1,000,000 ms, the next ad shows only from
     * 1,150,000 ms on. When no ad is loaded, nothing shows, and a load starts unless one is
     * already running.
     */
    private void showInterstitial(int sec) {
        AdPolicy adPolicy = new AdPolicy(getApplicationContext());
        if (adPolicy.isAdFree()) {
            return;
        }

        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                PrefsStore prefsStore = new PrefsStore(getApplicationContext());
                String lastInterstitialTimeStr = prefsStore.get("last_interstitial");
                long currentTime = new Date().getTime();
                long lastInterstitialTime = lastInterstitialTimeStr.isEmpty() ? 0 : Long.valueOf(lastInterstitialTimeStr);
                // Never shown before, or the gap has passed: shown now.
                if (lastInterstitialTime == 0 || currentTime >= lastInterstitialTime + sec * 1000) {
                    interstitialAd.show();
                    // The time is stored only when an ad is shown, so calls that show nothing do
                    // not push the gap out.
                    prefsStore.put("last_interstitial", String.valueOf(currentTime));
                }
            } else if (!interstitialAd.isLoading()) {
                loadInterstitial();
            }
        }
    }

    private void onProfileChanged(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Reloads only when the profile screen returns OK with reload_posts set.
            if (data.getBooleanExtra("reload_posts", false)) {
                loadPosts();
            }
        }
    }

    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // While a search is applied, back restores the list instead of leaving the screen.
        if (findViewById(R.id.search_btn_applied_text).getVisibility() != View.GONE) {
            reloadCurrentList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Session errors are ignored, as in initMetrica.
            YandexMetrica.resumeSession(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            YandexMetrica.pauseSession(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Buffered seen flags are written before teardown so they are not lost.
        flushPendingFlags();
        super.onDestroy();
    }
}
