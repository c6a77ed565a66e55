package com.telrarex.vkapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.AdPolicy;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.RequestType;

import common.app.core.BaseStartActivity;
import common.app.core.net.ApiUrls;
import common.app.core.util.ResourceReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that talk to the server: requests, notices and alerts, and the user's
 * account and subscription.
 */
public class BaseProfileActivity extends BaseStartActivity {

    public void showNotice(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showAlert(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Posts the pairs to url off the main thread; the reply body, empty on a network error, goes
     * to the activity's onRequestResult with the type. The progress text, when given, shows while
     * it runs.
     */
    public void executeRequest(final BaseProfileActivity activity, final String url, final RequestType type,
                               final List<Pair<String, String>> params, String progressMessage) {
        final ProgressDialog progress = progressMessage == null ? null : new ProgressDialog(activity);
        if (progress != null) {
            progress.setMessage(progressMessage);
            progress.show();
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return post(url, params);
            }

            @Override
            protected void onPostExecute(String body) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                activity.onRequestResult(type, body);
            }
        }.execute();
    }

    static String post(String url, List<Pair<String, String>> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Pair<String, String> pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.first, "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.second == null ? "" : pair.second, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                return ResourceReader.read(in);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The one callback of server replies; screens override it for their own request types.
     */
    public void onRequestResult(RequestType type, String response) {
        if (type == RequestType.REFRESH_PROFILE && !response.isEmpty()) {
            // The server keeps the latest end it was sent per account; a later one than ours
            // comes from another install of the same account.
            JsonObject reply = JsonParser.parseString(response).getAsJsonObject();
            new AdPolicy(getApplicationContext()).applyServerEnd(reply.get("subscription_end").getAsLong());
            updateSubscriptionStatus();
        }
    }

    /**
     * Shows the account's nickname, where the screen has a place for it.
     */
    public void setupProfile(String appId, Profile profile) {
        TextView username = findViewById(R.id.profile_username);
        if (username != null && profile != null) {
            username.setText(profile.getUsername());
        }
    }

    /**
     * Sends the account and its local subscription end to the server.
     */
    public void refreshProfile(String appId, Profile profile) {
        if (profile == null) {
            return;
        }
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", appId));
        params.add(new Pair<>("email", profile.getEmail()));
        params.add(new Pair<>("username", profile.getUsername()));
        params.add(new Pair<>("key", ProfileStore.createKey(profile.getEmail())));
        params.add(new Pair<>("subscription_end", String.valueOf(new AdPolicy(getApplicationContext()).getSubscriptionEnd())));
        executeRequest(this, ApiUrls.profileUrl(), RequestType.REFRESH_PROFILE, params, null);
    }

    /**
     * Shows the subscription's state; screens that show it override this.
     */
    public void updateSubscriptionStatus() {
    }
}
