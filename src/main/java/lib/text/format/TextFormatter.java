package lib.text.format;

/**
 * Turns a post's plain text into the HTML the feed renders: line breaks become &lt;br/&gt;.
 */
public class TextFormatter {

    public static String format(String text) {
        return text.replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
