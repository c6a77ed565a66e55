package com.telrarex.vkapp.task;

import android.os.AsyncTask;

import com.telrarex.vkapp.data.db.PostDao;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.util.PostParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a posts reply off the main thread, stores the posts not held yet with their images, and
 * calls back with how many were new.
 */
public class UpdateTask extends AsyncTask<String, Void, Integer> {

    public interface Callback {
        void onResult(Integer count);
    }

    private final PostDao postDao;
    private final Callback callback;

    public UpdateTask(PostDao postDao, Callback callback) {
        this.postDao = postDao;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... replies) {
        List<Post> newPosts = new ArrayList<>();
        for (Post post : PostParser.parsePosts(replies[0])) {
            if (postDao.getPost(post.getId()) == null) {
                newPosts.add(post);
            }
        }
        postDao.insertPosts(newPosts);
        return newPosts.size();
    }

    @Override
    protected void onPostExecute(Integer count) {
        callback.onResult(count);
    }
}
