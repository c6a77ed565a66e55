/*
 * Backs CommentActivity's list of a post's comments, binding each Comment to a comment_item row.
 * For every row it looks up the author in UserProfileStore by user id and shows the nickname in
 * the gender's colour. It also shows the text rendered as HTML so line breaks display, plus the
 * formatted date and the like count. Taps on the nickname, the like and dislike buttons and the
 * row itself go to the activity. The list belongs to the caller and is read at each call, so
 * changes to it show after the list is refreshed.
 */
package com.telrarex.vkapp.post;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrarex.vkapp.CommentActivity;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.data.db.DataManager;
import com.telrarex.vkapp.data.store.UserProfileStore;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.UserProfile;
import com.telrarex.vkapp.util.GenderMapper;

import lib.app.core.util.DateFormatter;

import java.util.List;

/**
 * A row per comment: author's nickname, text, date and likes, with the actions of the comment
 * screen.
 */
public class CommentAdapter extends BaseAdapter {

    private final CommentActivity activity;
    private final List<Comment> comments;
    private final UserProfileStore userProfileStore;

    public CommentAdapter(CommentActivity activity, List<Comment> comments) {
        this.activity = activity;
        this.comments = comments;
        // A DataManager is built from the application context once, only to get the profile store
        // that every row uses.
        this.userProfileStore = new DataManager(activity.getApplicationContext()).getUserProfileStore();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are comment ids, so an id stays with its comment when the list shifts.
        return comments.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; every text, colour and listener is set again
        // below, so nothing from the row's previous comment stays visible.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.comment_item, parent, false);
        final Comment comment = comments.get(position);
        // Each bind queries the database once for the author, on the thread that builds the list.
        UserProfile author = userProfileStore.getUserProfile(comment.getUserId());

        TextView nickname = row.findViewById(R.id.comment_nickname);
        // A missing profile shows an empty name in the gender-0 (unknown) colour instead of
        // failing.
        nickname.setText(author == null ? "" : author.getUserName());
        nickname.setTextColor(activity.getColor(GenderMapper.getColorRes(author == null ? 0 : author.getGender())));
        ((TextView) row.findViewById(R.id.comment_text)).setText(Html.fromHtml(comment.getText()));
        ((TextView) row.findViewById(R.id.comment_date)).setText(DateFormatter.format(comment.getDate()));
        ((TextView) row.findViewById(R.id.comment_like_count)).setText(String.valueOf(comment.getLike()));

        // Each listener captures this bind's comment; setting listeners on every call replaces the
        // ones a recycled row held for its earlier comment.
        nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openProfile(comment.getUserId());
            }
        });
        // Like and dislike only pass the comment id to the activity, which decides how the count
        // changes.
        row.findViewById(R.id.comment_btn_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.likeComment(comment.getId());
            }
        });
        row.findViewById(R.id.comment_btn_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dislikeComment(comment.getId());
            }
        });
        // A tap anywhere else on the row opens the comment menu with the whole Comment.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showCommentMenu(comment);
            }
        });
        return row;
    }
}
