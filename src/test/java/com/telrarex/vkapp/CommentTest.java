package com.telrarex.vkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.UserProfile;
import com.telrarex.vkapp.util.RequestType;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import stub.Host;

public class CommentTest extends AppTest {

    private static Intent forPost(long postId) {
        return new Intent().putExtra("app_id", "vkapp").putExtra("post_id", postId).putExtra("brief", "Post text");
    }

    private View comment(CommentActivity screen, String fragment) {
        return row(screen, R.id.comments_view, fragment);
    }

    private void send(CommentActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.message_text)).setText(text);
        click(screen.findViewById(R.id.btn_send_message));
    }

    @Test
    public void cachedCommentsShowFirstThenLoadedOnesWithTheirLikes() throws Exception {
        DataManager data = new DataManager(app);
        data.getUserProfileStore().saveUserProfiles(Collections.singletonList(new UserProfile(2, "Maria", 1, "maria")));
        data.getCommentStorage().saveComments(1, Collections.singletonList(new Comment(1, 2, "Coffee, always.", 1, 0)));
        // Offline, the cached comment shows; the reload brings the rest.
        server.stop();
        CommentActivity screen = launch(CommentActivity.class, forPost(1));
        assertEquals(1, Host.rows((ListView) screen.findViewById(R.id.comments_view)).size());
        server = new stub.StubServer().start();
        click(screen.findViewById(R.id.comments_reload));
        assertEquals(3, Host.rows((ListView) screen.findViewById(R.id.comments_view)).size());
        // The cached comment's like count came with the likes reply.
        assertEquals("2", text(comment(screen, "Coffee, always"), R.id.comment_like_count));
        assertEquals("Ivan", text(comment(screen, "Green tea"), R.id.comment_nickname));
        assertEquals("Tea for me.\nGreen tea.", text(comment(screen, "Green tea"), R.id.comment_text));

        screen.finish();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getLongExtra("post_id", 0));
        assertEquals(3, result.getIntExtra("comment", 0));
    }

    @Test
    public void aCommentWithNoAccountGoesThroughAccountSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        CommentActivity screen = launch(CommentActivity.class, forPost(2));
        send(screen, "Lovely\nlake");
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("comment", request.intent.getStringExtra("accountRequest"));

        SelectAccountActivity select = launch(SelectAccountActivity.class, request.intent);
        ListView accounts = select.findViewById(R.id.account_list);
        accounts.setItemChecked(0, true);
        click(select.findViewById(R.id.account_ok));
        assertEquals(app.getString(R.string.account_enter_nickname), toast());
        assertFalse(select.isFinishing());
        ((EditText) select.findViewById(R.id.account_nickname)).setText("Nick");
        click(select.findViewById(R.id.account_ok));
        assertTrue(select.isFinishing());

        shadowOf(screen).receiveResult(request.intent, SelectAccountActivity.RESULT_OK, shadowOf(select).getResultIntent());
        Host.settle();
        View added = comment(screen, "Lovely");
        assertEquals("Nick", text(added, R.id.comment_nickname));
        assertEquals(app.getString(R.string.add_comment_thanks), toast());
        assertEquals("Lovely<br/>lake", server.comment(5).get("text").getAsString());
    }

    @Test
    public void aReplyIsPrefilledAndLikesUpdateTheRow() {
        signIn();
        CommentActivity screen = launch(CommentActivity.class, forPost(1));
        click(comment(screen, "Green tea"));
        pick(0);
        assertEquals("Ivan, ", text(screen.getWindow().getDecorView(), R.id.message_text));

        click(comment(screen, "Both!").findViewById(R.id.comment_btn_like));
        assertEquals("2", text(comment(screen, "Both!"), R.id.comment_like_count));
        click(comment(screen, "Both!").findViewById(R.id.comment_btn_dislike));
        assertEquals("1", text(comment(screen, "Both!"), R.id.comment_like_count));
        assertEquals(1, server.comment(3).get("like").getAsInt());
    }

    @Test
    public void aComplaintLeadsToABanOnTheNextComment() {
        signIn();
        CommentActivity screen = launch(CommentActivity.class, forPost(1));
        send(screen, "My first");
        long myId = server.userIdOf("me@example.com");
        click(comment(screen, "My first"));
        pick(2);
        confirm();
        assertTrue(server.isComplained(myId));
        assertEquals(app.getString(R.string.complaint_sent), toast());

        send(screen, "My second");
        assertTrue(toast().startsWith(app.getString(R.string.add_comment_ban, "").trim()));
        assertEquals(4, Host.rows((ListView) screen.findViewById(R.id.comments_view)).size());
    }

    @Test
    public void reloadIsRateLimitedAndEmptyOrBlankInputSendsNothing() throws Exception {
        signIn();
        CommentActivity screen = launch(CommentActivity.class, forPost(1));
        click(screen.findViewById(R.id.comments_reload));
        click(screen.findViewById(R.id.comments_reload));
        assertEquals(app.getString(R.string.msg_update_comments_request_limit), toast());

        ((EditText) screen.findViewById(R.id.message_text)).setText("   ");
        assertFalse(screen.findViewById(R.id.btn_send_message).isEnabled());
        screen.findViewById(R.id.btn_send_message).performClick();
        Host.settle();
        assertEquals(3, Host.rows((ListView) screen.findViewById(R.id.comments_view)).size());

        // A network error gives an empty reply, and an error page no comment id: both leave the
        // screen as it was.
        server.stop();
        click(comment(screen, "Both!").findViewById(R.id.comment_btn_like));
        assertEquals("1", text(comment(screen, "Both!"), R.id.comment_like_count));
        server = new stub.StubServer().start();
        screen.onRequestResult(RequestType.LIKE_COMMENT, "Server error");
        screen.onRequestResult(RequestType.DISLIKE_COMMENT, "Server error");
        assertEquals("1", text(comment(screen, "Both!"), R.id.comment_like_count));
    }

    @Test
    public void aComplaintOrASentReplyLeavesTheNextCommentTopLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        CommentActivity screen = launch(CommentActivity.class, forPost(1));
        click(comment(screen, "Green tea"));
        pick(2);
        confirm();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("complaint", request.intent.getStringExtra("accountRequest"));
        signIn();
        shadowOf(screen).receiveResult(request.intent, SelectAccountActivity.RESULT_OK,
                new Intent().putExtra("accountSelected", true).putExtra("accountRequest", "complaint"));
        Host.settle();
        assertTrue(server.isComplained(3));

        send(screen, "On its own");
        assertEquals(0, server.comment(5).get("reply_comment_id").getAsLong());
        click(comment(screen, "Green tea"));
        pick(0);
        send(screen, "Ivan, agreed");
        assertEquals(2, server.comment(6).get("reply_comment_id").getAsLong());
        send(screen, "On its own again");
        assertEquals(0, server.comment(7).get("reply_comment_id").getAsLong());
    }

    @Test
    public void theProfileShowsTheNicknameInItsGenderColourAndTheAvatar() {
        launch(CommentActivity.class, forPost(1));
        ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("user_profile_id", 2L));
        TextView nickname = profile.findViewById(R.id.profile_nickname);
        assertEquals("Maria", nickname.getText().toString());
        assertEquals(app.getColor(R.color.gender_female), nickname.getCurrentTextColor());
        assertNotNull(((ImageView) profile.findViewById(R.id.profile_avatar)).getDrawable());
    }
}
