/*
 * Loads a user avatar into an ImageView with Glide. The image URL is built from the avatar key by
 * ApiUrls.avatarUrl, with a placeholder drawable and optional circle cropping.
 */
package com.telrarex.vkapp.util;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telrarex.vkapp.R;

import common.app.core.net.ApiUrls;

/**
 * Loads user avatars from the server.
 */
public class ImageLoader {

    public static void loadAvatar(Activity activity, ImageView imageView, String avatarKey, boolean circleCrop, boolean skipCache) {
        // skipCache turns off only Glide's memory cache for this load; the disk cache keeps its
        // default setting.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.img_image_not_available)
                .skipMemoryCache(skipCache);
        if (circleCrop) {
            options = options.circleCrop();
        }
        // Glide.with(activity) ties the request to the activity's lifecycle, so the load stops
        // with the activity.
        Glide.with(activity).load(ApiUrls.avatarUrl(avatarKey)).apply(options).into(imageView);
    }
}
