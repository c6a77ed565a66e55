package com.telrarex.vkapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.StandIn;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.StubServer;

/**
 * Runs the app's screens against the stand-in server, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        app = RuntimeEnvironment.getApplication();
        StandIn.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        new ProfileStore(app).setProfile(new Profile("me@example.com", "Me"));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    protected static void click(View view) {
        view.performClick();
        Host.settle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the latest dialog's list. */
    protected static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
        Host.settle();
    }

    protected static void confirm() {
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row of the list whose text holds the fragment. */
    protected static View row(Activity activity, int listId, String fragment) {
        for (View row : Host.rows((ListView) activity.findViewById(listId))) {
            StringBuilder text = new StringBuilder();
            Host.describe(row, "", text);
            if (text.toString().contains(fragment)) {
                return row;
            }
        }
        return null;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
