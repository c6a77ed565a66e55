/*
 * Shows a post's images one at a time, starting at the tapped one. The image list arrives as JSON
 * in the intent, and index tracks the current image. showImage is the only place that moves index,
 * wrapping at both ends and refreshing the counter and the picture. Share and save both act on the
 * current image's URL, built by ImageUrlHelper with the isUA flag.
 */
package com.telrarex.vkapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.model.PostImg;
import com.telrarex.vkapp.util.ImageUrlHelper;
import com.telrarex.vkapp.util.ShareHelper;

import common.app.core.BaseStartActivity;

import java.util.List;

/**
 * A post's images one at a time, opened at the tapped one, with paging, share and save.
 */
public class FullscreenImageActivity extends BaseStartActivity {

    private List<PostImg> images;
    private int index;
    private boolean isUa;
    private ImageView imageView;
    private TextView counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_image);
        final Intent intent = getIntent();
        // The list must hold at least one image, because showImage takes the index modulo the
        // list's size.
        images = new Gson().fromJson(intent.getStringExtra("images"), new TypeToken<List<PostImg>>() { }.getType());
        // Without the extra, viewing starts at the first image.
        index = intent.getIntExtra("clickedImageIndex", 0);
        isUa = intent.getBooleanExtra("isUA", false);
        imageView = findViewById(R.id.fullscreen_image);
        counter = findViewById(R.id.fullscreen_counter);

        findViewById(R.id.fullscreen_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(index - 1);
            }
        });
        findViewById(R.id.fullscreen_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(index + 1);
            }
        });
        findViewById(R.id.fullscreen_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareImage(FullscreenImageActivity.this, currentUrl(),
                        intent.getStringExtra("textToShare"), intent.getStringExtra("applicationPackage"));
            }
        });
        findViewById(R.id.fullscreen_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each image of the post gets its own name: prefix, post id and position.
                ShareHelper.saveImage(FullscreenImageActivity.this, currentUrl(), intent.getStringExtra("applicationFolder"),
                        intent.getStringExtra("applicationImagePrefix") + "-" + intent.getLongExtra("postId", 0) + "-" + (index + 1));
            }
        });
        // The starting index goes through the same wrap as paging; for example, with 5 images a
        // start of 5 is shown as position 0.
        showImage(index);
    }

    /**
     * Always resolves against the current index, so share and save follow whatever paging last
     * showed.
     */
    private String currentUrl() {
        return ImageUrlHelper.buildUrl(images.get(index).getUrl(), isUa);
    }

    /**
     * Pages wrap around: after the last image comes the first.
     */
    private void showImage(int position) {
        // Adding the size before the modulo keeps a step back from the first image in range. With
        // 5 images, position -1 gives (-1 + 5) % 5 = 4, the last image, and position 5 gives 0.
        index = (position + images.size()) % images.size();
        // The counter is 1-based, so index 4 of 5 images reads as 5 of 5.
        counter.setText(getString(R.string.fullscreen_counter, index + 1, images.size()));
        Glide.with(this).load(currentUrl()).into(imageView);
    }
}
