package com.telrarex.vkapp.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters of the comment and search fields.
 */
public class InputFilters {

    /**
     * Drops the given characters from what is typed or pasted.
     */
    private static InputFilter dropping(final String dropped) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (dropped.indexOf(source.charAt(i)) < 0) {
                        kept.append(source.charAt(i));
                    }
                }
                // null keeps the input as it is.
                return kept.length() == end - start ? null : kept.toString();
            }
        };
    }

    /**
     * Comment text: drops what the server would read as markup.
     */
    public static InputFilter createTextFilter() {
        return dropping("<>");
    }

    /**
     * Search text: drops line breaks and tabs.
     */
    public static InputFilter characterFilter() {
        return dropping("\n\r\t");
    }

    /**
     * Search text: drops markup and quoting symbols.
     */
    public static InputFilter symbolFilter() {
        return dropping("<>\"'`\\");
    }
}
