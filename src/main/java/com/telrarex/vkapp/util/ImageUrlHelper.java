package com.telrarex.vkapp.util;

import common.app.core.net.ApiUrls;

/**
 * Post image URLs: server paths under the server setting; for Ukrainian users through the
 * server's image proxy route.
 */
public class ImageUrlHelper {

    public static String buildUrl(String url, boolean isUa) {
        return ApiUrls.serverUrl() + (isUa ? "/ua/" : "/") + url;
    }
}
