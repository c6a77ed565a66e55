/*
 * Shows the comments of one post whose id, app id, optional image bytes and brief text arrive in
 * the launching intent, and lets the user like, dislike, reply to, report and add comments. Each
 * server call goes through sendRequest to the base class, and each answer comes back in
 * onRequestResult, tagged with the same RequestType, which hands it to a handler. Handlers parse
 * the body, write profiles, comments, likes or timestamps to the local stores, then call
 * refreshComments, which redraws the list from storage. When no account is stored, the comment or
 * complaint arguments are kept in fields while the account picker runs, and onActivityResult
 * resumes the action. finish reports the post id and the last shown comment count back to the
 * caller.
 */
package com.telrarex.vkapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.app.core.net.ApiUrls;
import com.telrarex.vkapp.activity.BaseProfileActivity;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.data.store.CommentStorage;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.data.store.PostCommentNotifier;
import com.telrarex.vkapp.data.store.TimestampStore;
import com.telrarex.vkapp.data.store.UserProfileStore;
import com.telrarex.vkapp.json.JsonServerCommentLikesResponse;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.CommentLike;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.model.UserProfile;
import com.telrarex.vkapp.post.CommentAdapter;
import com.telrarex.vkapp.util.AuthHelper;
import com.telrarex.vkapp.util.InputFilters;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.RequestLimiter;
import com.telrarex.vkapp.util.RequestType;

import lib.app.core.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseProfileActivity {

    private TextView noCommentsLabel;
    private ListView commentList;
    private EditText messageInput;
    private ImageButton sendButton;
    private ImageView backButton;
    private ImageView reloadButton;
    /**
     * Read from the "app_id" extra and sent as a parameter with every request this activity makes.
     */
    private String appId;
    /**
     * Read from the "post_id" extra with a default of 0, and used as the key for all cached
     * comments, likes and timestamps.
     */
    private long postId;
    /**
     * Size of the list last drawn by refreshComments, returned from finish; it stays 0 if storage
     * never held a comment for this post.
     */
    private int commentCount;
    private CommentStorage commentStorage;
    private PostCommentNotifier postCommentNotifier;
    private TimestampStore timestampStore;
    private UserProfileStore userProfileStore;
    private ProfileStore accountStore;
    /**
     * Trimmed comment text kept while the account picker is open, then sent from onActivityResult.
     */
    private String pendingCommentText;
    /**
     * Id of the comment being answered; 0 means a top-level comment, since sendComment only adds
     * reply_comment_id when it is positive.
     */
    private long replyCommentId;
    /**
     * Comment and user ids of a complaint waiting for account selection, read back in
     * onActivityResult.
     */
    private long complaintCommentId;
    private long complaintUserId;

    /**
     * Request code that ties the account picker's result back to this activity in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_ACCOUNT = 20180311;
    /**
     * Tags passed to the account picker and matched again in onActivityResult to pick which
     * pending action to resume.
     */
    private static final String REQUEST_COMMENT = "comment";
    private static final String REQUEST_COMPLAINT = "complaint";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments);

        // The four stores all come from one DataManager, built on the application context so they
        // do not hold this activity.
        DataManager dataManager = new DataManager(getApplicationContext());
        commentStorage = dataManager.getCommentStorage();
        postCommentNotifier = dataManager.getPostCommentNotifier();
        timestampStore = dataManager.getTimestampStore();
        userProfileStore = dataManager.getUserProfileStore();

        commentList = findViewById(R.id.comments_view);
        noCommentsLabel = findViewById(R.id.label_no_comments);
        messageInput = findViewById(R.id.message_text);
        messageInput.setFilters(createInputFilters());
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setSingleLine(false);
        // Multi-line input of at most five visible lines, limited by the filters from
        // createInputFilters.
        messageInput.setMaxLines(5);

        sendButton = findViewById(R.id.btn_send_message);
        // The text watcher in setupListeners enables the button once the trimmed text is not
        // empty.
        sendButton.setEnabled(false); // disabled by default
        backButton = findViewById(R.id.navigation_back);
        reloadButton = findViewById(R.id.comments_reload);

        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        postId = intent.getLongExtra("post_id", 0);
        accountStore = new ProfileStore(getApplicationContext());

        TextView briefView = findViewById(R.id.comment_brief);
        ImageView imageView = findViewById(R.id.comment_image);

        // The image and brief are optional; when either is missing or empty, its view is hidden
        // and not left blank.
        byte[] bytes = intent.getByteArrayExtra("image");
        if (bytes != null && bytes.length > 0) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0,bytes.length));
        } else {
            imageView.setVisibility(View.GONE);
        }

        String brief = intent.getStringExtra("brief");
        if (brief != null && !brief.isEmpty()) {
            briefView.setText(brief);
        } else {
            briefView.setVisibility(View.GONE);
        }

        // Cached comments are drawn first so the list shows at once, then likes and comments are
        // asked from the server; loadCommentLikes runs first because it only sends a request when
        // storage already holds comments.
        refreshComments();
        loadCommentLikes();
        loadComments();
        setupListeners();
    }

    /**
     * An empty body is ignored and the typed text stays in the box so it can be sent again. A body
     * holding "till_datetime" is read as a ban and shows its end time; any other body is thanked
     * and parsed like a comments load, so new comments show at once.
     */
    private void handleAddCommentResponse(String responseString) {
        if (!responseString.isEmpty()) {
            messageInput.getText().clear();
            // The reply is sent, so the next comment is top-level unless a reply is chosen again.
            replyCommentId = 0;
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
            if (responseString.contains("\"till_datetime\"")) {
                String banUntil = DateFormatter.format(PostParser.parseBanResponse(responseString).getTillDatetime());
                showMessage(getString(R.string.add_comment_ban, banUntil));
            } else {
                showNotice(getString(R.string.add_comment_thanks));
                handleCommentsResponse(responseString);
            }
        }
    }

    /**
     * Does nothing when the access check fails. Without a stored account, the ids are kept and the
     * picker is opened; onActivityResult sends the complaint later.
     */
    private void requestComplaint(long commentId, long userId) {
        if (AuthHelper.checkAccess(this)) {
            Profile account = accountStore.getProfile();
            if (account == null) {
                complaintCommentId = commentId;
                complaintUserId = userId;
                requestAccount(REQUEST_COMPLAINT);
            } else {
                sendComplaint(account, commentId, userId);
            }
        }
    }

    /**
     * Any non-empty body counts as success; the body itself is not read.
     */
    private void handleComplaintResponse(String responseString) {
        if (!responseString.isEmpty()) {
            showMessage(getString(R.string.complaint_sent));
        }
    }

    /**
     * Limits a comment to 500 characters and adds the app's text filter; both run on each edit of
     * the input.
     */
    private static InputFilter[] createInputFilters() {
        return new InputFilter[] {
            new InputFilter.LengthFilter(500),
            InputFilters.createTextFilter()
        };
    }

    /**
     * Profiles are saved before comments, so author names are in storage by the time the list is
     * redrawn. When the parsed list holds no comments, storage and the list are left as they were.
     */
    private void handleCommentsResponse(String commentsResponse) {
        if (commentsResponse == null) {
            return;
        }
        if (!commentsResponse.isEmpty()) {
            List<UserProfile> profiles = PostParser.parseUserProfiles(commentsResponse);
            if (!profiles.isEmpty()) {
                userProfileStore.saveUserProfiles(profiles);
            }
            List<Comment> comments = PostParser.parseComments(commentsResponse);
            if (!comments.isEmpty()) {
                commentStorage.saveComments(postId, comments);
                refreshComments();
            }
        }
    }

    /**
     * last_comment_id is sent only when storage returns a positive id; with nothing cached (0) the
     * parameter is left out.
     */
    private void loadComments() {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("app_id", appId));
        list.add(new Pair<>("post_id", String.valueOf(postId)));
        long lastCommentId = commentStorage.getLastCommentId(postId);
        if (lastCommentId > 0) {
            list.add(new Pair<>("last_comment_id", String.valueOf(lastCommentId)));
        }
        String url = ApiUrls.commentsUrl();
        sendRequest(url, RequestType.GET_COMMENTS, list, getString(R.string.label_loading_comments));
    }

    /**
     * Sends nothing while storage holds no comments for this post. The "time" parameter is the
     * value handleLikesResponse last stored under "LIKES_TIME", and is left out while that value
     * is 0 or less.
     */
    private void loadCommentLikes() {
        long lastCommentId = commentStorage.getLastCommentId(postId);
        if (lastCommentId > 0) {
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(new Pair<>("app_id", appId));
            list.add(new Pair<>("post_id", String.valueOf(postId)));
            list.add(new Pair<>("last_comment_id", String.valueOf(lastCommentId)));

            long time = timestampStore.getTime(
                    postId,
                    "LIKES_TIME");
            if (time > 0) {
                list.add(new Pair<>("time", String.valueOf(time)));
            }
            String url = ApiUrls.commentLikesUrl();
            sendRequest(url, RequestType.GET_COMMENTS_LIKES, list, getString(R.string.label_loading_comments));
        }
    }

    /**
     * The server time is saved under "LIKES_TIME" even when no likes came back, so the next
     * loadCommentLikes sends it. The list is redrawn only when likes were saved.
     */
    private void handleLikesResponse(String responseString) {
        if (responseString == null || responseString.isEmpty()) {
            return;
        }
        JsonServerCommentLikesResponse serverResponse = PostParser.parseCommentLikes(responseString);
        if (serverResponse == null) {
            return;
        }
        timestampStore.setTime(postId, "LIKES_TIME", serverResponse.getTime());
        List<CommentLike> likes = serverResponse.getCommentLikes();
        if (!likes.isEmpty()) {
            commentStorage.saveCommentLikes(likes);
            refreshComments();
        }
    }

    private void handleLikeResponse(String responseString) {
        // The response body is the bare comment id; an empty body (a network error) or any other
        // text (an error page) is ignored.
        if (responseString != null && !responseString.isEmpty()) {
            Long commentId = PostParser.parseId(responseString);
            if (commentId == null) {
                return;
            }
            commentStorage.updateLike(commentId, true);
            refreshComments();
        }
    }

    /**
     * Same as handleLikeResponse, but the comment is marked as not liked.
     */
    private void handleDislikeResponse(String responseString) {
        if (responseString != null && !responseString.isEmpty()) {
            Long commentId = PostParser.parseId(responseString);
            if (commentId == null) {
                return;
            }
            commentStorage.updateLike(commentId, false);
            refreshComments();
        }
    }

    /**
     * When storage holds no comments, the "no comments" label, the current adapter and
     * commentCount are all left as they were. Otherwise a new adapter is built from the whole
     * list, and the count, for example 7 comments, is saved through postCommentNotifier as
     * PostComment(postId, 7).
     */
    private void refreshComments() {
        List<Comment> comments = commentStorage.getComments(postId);
        if (!comments.isEmpty()) {
            noCommentsLabel.setVisibility(View.GONE);
            CommentAdapter adapter = new CommentAdapter(this, comments);
            commentList.setAdapter(adapter);
            commentCount = comments.size();
            PostComment postComment = new PostComment(postId, comments.size());
            postCommentNotifier.savePostComment(postComment);
        }
    }

    /**
     * Remembers which comment is answered and puts the author's name before any text already
     * typed: the name "Ann" and the text "ok" give "Ann, ok". The cursor is then moved to the end
     * so typing goes on after the existing text.
     */
    private void prefillReply(long userId, long commentId) {
        if (AuthHelper.checkAccess(this)) {
            replyCommentId = commentId;
            UserProfile profile = userProfileStore.getUserProfile(userId);
            String userName = profile.getUserName();
            String prefix = String.format("%s, %s", userName, messageInput.getText());
            messageInput.setText(prefix);
            // Set cursor at the end of text
            messageInput.setSelection(messageInput.getText().length());
        }
    }

    /**
     * Opens the profile screen for the given user id, passed as the "user_profile_id" extra.
     */
    public void openProfile(long profileId) {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.putExtra("user_profile_id", profileId);
        startActivity(intent);
    }

    /**
     * The three menu entries are matched by position: which 0 is reply, 1 is profile and 2 is
     * complaint, so their order in items must match the switch below.
     */
    public void showCommentMenu(final Comment comment) {
        if (isFinishing()) {
            return;
        }
        final String[] items = new String[] {
                getString(R.string.comment_action_reply),
                getString(R.string.comment_action_profile),
                getString(R.string.complaint_action),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                items
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                prefillReply(comment.getUserId(), comment.getId());
                                break;
                            case 1:
                                openProfile(comment.getUserId());
                                break;
                            case 2:
                                confirmComplaint(comment.getId(), comment.getUserId());
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        // The positive button carries the cancel label and only closes the dialog.
        builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // isFinishing is checked again right before showing, so the dialog is never shown over an
        // activity that is closing.
        if (isFinishing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * Asks the user to confirm before any complaint is sent; only the positive button goes on to
     * requestComplaint.
     */
    private void confirmComplaint(final long commentId, final long userId) {
        if (isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestComplaint(commentId, userId);
                        break;
                    default:
                        dialogInterface.dismiss();
                        break;
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(R.string.complaint_user_confirm_question)
                .setPositiveButton(R.string.complaint_confirm_answer, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .show();
    }

    /**
     * Uses the same endpoint as likeComment with dislike=1 added. No progress message is passed,
     * and handleDislikeResponse updates storage once the server answers.
     */
    public void dislikeComment(long commentId) {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("app_id", appId));
        list.add(new Pair<>("post_id", String.valueOf(postId)));
        list.add(new Pair<>("comment_id", String.valueOf(commentId)));
        list.add(new Pair<>("dislike", "1"));
        String url = ApiUrls.likeCommentUrl();
        sendRequest(url, RequestType.DISLIKE_COMMENT, list, null);
    }

    /**
     * The notice is shown at once, before the server answers; storage changes only in
     * handleLikeResponse.
     */
    public void likeComment(long commentId) {
        showNotice(getString(R.string.msg_like));
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("app_id", appId));
        list.add(new Pair<>("post_id", String.valueOf(postId)));
        list.add(new Pair<>("comment_id", String.valueOf(commentId)));
        String url = ApiUrls.likeCommentUrl();
        sendRequest(url, RequestType.LIKE_COMMENT, list, null);
    }

    /**
     * The tag is put in the "accountRequest" extra; onActivityResult reads it back from the result
     * to decide which action to resume.
     */
    private void requestAccount(String forRequest) {
        Intent intent = new Intent(getApplicationContext(), SelectAccountActivity.class);
        intent.putExtra("accountRequest", forRequest);
        startActivityForResult(intent, REQUEST_CODE_SELECT_ACCOUNT);
    }

    /**
     * Text that is empty after trimming is dropped without a request. Without a stored account,
     * the trimmed text is kept in pendingCommentText and sent after the account is picked.
     */
    private void submitComment(String messageText) {
        messageText = messageText.trim();
        if (!messageText.isEmpty()) {
            Profile account = accountStore.getProfile();
            if (account == null) {
                pendingCommentText = messageText;
                requestAccount(REQUEST_COMMENT);
            } else {
                sendComment(account, messageText, this.replyCommentId);
            }
        }
    }

    /**
     * The key is built by ProfileStore.createKey from the account email and sent along with the
     * email and username.
     */
    private void sendComplaint(Profile account, long commentId, long userId) {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("comment_id", String.valueOf(commentId)));
        list.add(new Pair<>("app_id", appId));
        list.add(new Pair<>("email", account.getEmail()));
        list.add(new Pair<>("username", account.getUsername()));
        list.add(new Pair<>("key", ProfileStore.createKey(account.getEmail())));
        list.add(new Pair<>("complaint_user_id", String.valueOf(userId)));
        String url = ApiUrls.complaintUrl();
        sendRequest(url, RequestType.COMPLAINT_USER, list, getString(R.string.complaint_sending));
    }

    /**
     * Line breaks become "<br/>" before sending, so "a\nb" is sent as "a<br/>b". last_comment_id
     * and reply_comment_id are added only when positive.
     */
    private void sendComment(Profile account, String text, long replyCommentId) {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("app_id", appId));
        list.add(new Pair<>("post_id", String.valueOf(postId)));
        list.add(new Pair<>("email", account.getEmail()));
        list.add(new Pair<>("username", account.getUsername()));
        list.add(new Pair<>("text", text.replaceAll("\n", "<br/>")));
        long lastCommentId = commentStorage.getLastCommentId(postId);
        if (lastCommentId > 0) {
            list.add(new Pair<>("last_comment_id", String.valueOf(lastCommentId)));
        }
        if (replyCommentId > 0) {
            list.add(new Pair<>("reply_comment_id", String.valueOf(replyCommentId)));
        }
        String url = ApiUrls.addCommentUrl();
        sendRequest(url, RequestType.ADD_COMMENT, list, getString(R.string.add_comment_sending));
    }

    /**
     * Passes this activity to the base class, which delivers the answer to onRequestResult under
     * the same type; a null progress message is passed for likes and dislikes.
     */
    private void sendRequest(String url, RequestType type, List<Pair<String, String>> params, String progressMessage) {
        super.executeRequest(this, url, type, params, progressMessage);
    }

    /**
     * Every close through this method returns RESULT_OK with the post id and commentCount, so the
     * caller can update its comment count.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("post_id", postId);
        intent.putExtra("comment", commentCount);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void setupListeners() {

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AuthHelper.checkAccess(CommentActivity.this)) {
                    submitComment(messageInput.getText().toString());
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                sendButton.setEnabled(!editable.toString().trim().isEmpty());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limiter decides whether a reload is allowed now; when it refuses, a notice
                // is shown and no request is sent.
                RequestLimiter limiter = new RequestLimiter(getApplicationContext());
                if (limiter.isRequestAllowed()) {
                    loadCommentLikes();
                    loadComments();
                } else {
                    showNotice(getString(R.string.msg_update_comments_request_limit));
                }
            }
        });
    }

    /**
     * Acts only on a RESULT_OK answer from the account picker with "accountSelected" true;
     * otherwise the kept text or ids stay unused. The profile is read again from accountStore,
     * which now holds the chosen account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (requestCode == REQUEST_CODE_SELECT_ACCOUNT) {
            if (resultCode == RESULT_OK && dataIntent.getBooleanExtra("accountSelected", false)) {
                String forRequest = dataIntent.getStringExtra("accountRequest");
                // A missing tag is turned into "" first, because a switch on a null String throws
                // a NullPointerException.
                switch (forRequest == null ? "" : forRequest) {
                    case REQUEST_COMMENT:
                        sendComment(
                                accountStore.getProfile(),
                                pendingCommentText,
                                this.replyCommentId
                        );
                        break;
                    case REQUEST_COMPLAINT:
                        sendComplaint(
                                accountStore.getProfile(),
                                this.complaintCommentId,
                                this.complaintUserId
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends each server answer to its handler by request type; types this screen does not use are
     * ignored.
     */
    @Override
    public void onRequestResult(RequestType type, String responseString) {
        switch (type) {
            case GET_COMMENTS_LIKES:
                handleLikesResponse(responseString);
                break;
            case GET_COMMENTS:
                handleCommentsResponse(responseString);
                break;
            case LIKE_COMMENT:
                handleLikeResponse(responseString);
                break;
            case DISLIKE_COMMENT:
                handleDislikeResponse(responseString);
                break;
            case ADD_COMMENT:
                handleAddCommentResponse(responseString);
                break;
            case COMPLAINT_USER:
                handleComplaintResponse(responseString);
                break;
            default:
                break;
        }
    }
}
