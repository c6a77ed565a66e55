/*
 * The start command (README): starts the stand-in server on 127.0.0.1, launches the app's
 * launcher activity under Robolectric as Android would, follows the activity it starts and prints
 * what the feed shows. It does the host's part only and asserts nothing; not part of the tests.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telrarex.vkapp.PostStartActivity;
import com.telrarex.vkapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity start = Robolectric.buildActivity(PostStartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("Started " + start.getClass().getSimpleName() + (start.isFinishing() ? ", finished" : ", stays")
                + "; it opened " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        if (next == null) {
            server.stop();
            return;
        }
        Activity feed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        Host.settle();

        StringBuilder out = new StringBuilder("Feed screen:\n");
        Host.describe(feed.findViewById(R.id.menu_home).getRootView(), "  ", out);
        for (View row : Host.rows((ListView) feed.findViewById(R.id.list_view))) {
            out.append("  ----\n");
            Host.describe(row, "    ", out);
        }
        System.out.println(out);
        server.stop();
    }
}
