package com.telrarex.vkapp.model;

/**
 * The app user's own account: the device account's email and the chosen nickname.
 */
public class Profile {

    private final String email;
    private final String username;

    public Profile(String email, String username) {
        this.email = email;
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }
}
