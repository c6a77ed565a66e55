package lib.app.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one date format, for post and comment dates, bans and subscription ends.
 */
public class DateFormatter {

    /**
     * time is epoch milliseconds.
     */
    public static String format(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
