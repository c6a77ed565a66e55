/*
 * Wires each menu button of the main layout to one abstract action that the feed screen
 * implements, and holds the image settings its list reads. bindViews must run after a layout
 * containing all seven ids is set; otherwise findViewById returns null and setting the listener
 * throws.
 */
package com.telrarex.vkapp.activity;

import android.view.View;

import com.telrarex.vkapp.R;

import common.app.core.net.ImageConfig;

/**
 * Base of the feed screen: the image settings its list reads and the menu of layout main.
 */
public abstract class BaseActivity extends BaseProfileActivity {

    /**
     * Nothing here assigns this field; subclasses set and read it.
     */
    protected ImageConfig imageConfig;

    protected void bindViews() {
        bindMenuItem(R.id.menu_home, new Runnable() {
            @Override
            public void run() {
                showHome();
            }
        });
        bindMenuItem(R.id.menu_favorites, new Runnable() {
            @Override
            public void run() {
                showFavorites();
            }
        });
        bindMenuItem(R.id.menu_my_likes, new Runnable() {
            @Override
            public void run() {
                showMyLikes();
            }
        });
        bindMenuItem(R.id.menu_update, new Runnable() {
            @Override
            public void run() {
                requestUpdate();
            }
        });
        bindMenuItem(R.id.menu_search, new Runnable() {
            @Override
            public void run() {
                showSearchDialog();
            }
        });
        bindMenuItem(R.id.menu_payment, new Runnable() {
            @Override
            public void run() {
                openPayment();
            }
        });
        bindMenuItem(R.id.menu_my_profile, new Runnable() {
            @Override
            public void run() {
                openMyProfile();
            }
        });
    }

    /**
     * Wraps a Runnable in a click listener so each binding takes one call; the id must exist in
     * the current layout.
     */
    private void bindMenuItem(int id, final Runnable action) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    public abstract void showHome();

    public abstract void showFavorites();

    public abstract void showMyLikes();

    public abstract void requestUpdate();

    public abstract void showSearchDialog();

    public abstract void openPayment();

    public abstract void openMyProfile();
}
