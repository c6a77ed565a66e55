package lib.app.core.util;

/**
 * Text helpers for the feed.
 */
public class TextHelper {

    /**
     * Cuts text to at most max characters; shorter text comes back as it is.
     */
    public static String truncate(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
