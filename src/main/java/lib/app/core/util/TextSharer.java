package lib.app.core.util;

import android.content.Context;
import android.content.Intent;

/**
 * Shares plain text through the system's share sheet.
 */
public class TextSharer {

    private final Context context;

    public TextSharer(Context context) {
        this.context = context;
    }

    public void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
