/*
 * Keeps the chosen account (email and nickname) and two feed settings as PrefsStore text entries,
 * and reads each one back with a default when its stored text is empty. createKey turns an email
 * into the hex key that is sent with it.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.telrarex.vkapp.model.Profile;

import common.app.core.util.PrefsStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The user's account and the feed settings tied to it: post filter and text size.
 */
public class ProfileStore {

    /**
     * Used until a text size has been stored.
     */
    private static final float DEFAULT_TEXT_SIZE = 16f;

    private final PrefsStore prefs;

    public ProfileStore(Context context) {
        prefs = new PrefsStore(context);
    }

    /**
     * Returns null until an account has been selected.
     */
    public Profile getProfile() {
        String email = prefs.get("profile_email");
        // An empty stored email means no account has been chosen, so the result is null.
        return email.isEmpty() ? null : new Profile(email, prefs.get("profile_username"));
    }

    public void setProfile(Profile profile) {
        prefs.put("profile_email", profile.getEmail());
        prefs.put("profile_username", profile.getUsername());
    }

    public boolean isFilterEnabled() {
        // Only the exact text "1" counts as on, so an empty or "0" entry means off.
        return "1".equals(prefs.get("filter_enabled"));
    }

    public void setFilterEnabled(boolean enabled) {
        prefs.put("filter_enabled", enabled ? "1" : "0");
    }

    public float getTextSize() {
        String size = prefs.get("text_size");
        // Float.parseFloat throws if the stored text is not a number.
        return size.isEmpty() ? DEFAULT_TEXT_SIZE : Float.parseFloat(size);
    }

    public void setTextSize(float size) {
        prefs.put("text_size", String.valueOf(size));
    }

    /**
     * The account key the server checks beside the email: SHA-256 of the lower-cased email, in
     * hex.
     */
    public static String createKey(String email) {
        try {
            // The email is trimmed and lower-cased with Locale.ROOT first, so emails that differ
            // only in case or in surrounding spaces give the same key on any device locale.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character key; %02x keeps the leading zero, so 0x0a becomes "0a".
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
