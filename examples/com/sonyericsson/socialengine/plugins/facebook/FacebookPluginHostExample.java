/*
 * The example start: plays the host gallery app under Robolectric. It serves examples/graph.json
 * through the Graph stand-in, signs in through Robolectric's AccountManager, then calls the
 * plug-in as the host does, through content URIs and broadcasts, and prints what comes back.
 * Run it with: mvn test -Dtest=FacebookPluginHostExample
 */
package com.sonyericsson.socialengine.plugins.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.sonyericsson.socialengine.plugins.facebook.sync.AccountCheckerService;
import com.sonyericsson.socialengine.plugins.facebook.sync.FacebookAccountChangeService;

import graph.GraphStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginHostExample {
    /**
     * Every provider URI is this prefix plus a relative path such as albums/A1/photos, with any
     * query parameters appended to the path.
     */
    private static final String BASE = "content://" + Utils.AUTHORITY + "/";
    /**
     * GraphStandIn is given this token to accept, and the account signs in with it, so Graph calls
     * succeed until the later sections change the token.
     */
    private static final String TOKEN = "example-token";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Test
    public void run() throws Exception {
        // GraphStandIn answers from examples/graph.json, which is read relative to the working
        // directory, so the run must start at the project root. The last argument is the page
        // size.
        GraphStandIn graph = new GraphStandIn(
                new String(Files.readAllBytes(Paths.get("examples/graph.json")), "UTF-8"), TOKEN, 2);
        // start() returns the base URL the server listens on. FacebookProxy reads
        // facebook.graph.url on every request, so setting it here sends each Graph call to the
        // local server.
        System.setProperty("facebook.graph.url", graph.start());
        AccountManager am = AccountManager.get(mApp);
        Account account = new Account(".", Utils.ACCOUNT_TYPE);
        shadowOf(am).addAuthenticator(Utils.ACCOUNT_TYPE);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "ordinary", TOKEN);
        try {
            Bundle albums = query("albums");
            // Sending the etag_out of the first listing back as etag_in asks whether anything
            // changed. With unchanged data the cursor comes back with no rows.
            query("albums?etag_in=" + Uri.encode(albums.getString("etag_out")));
            query("albums/A1");
            Bundle photos = query("albums/A1/photos");
            // The more_token of the first page fetches the following page, and the next line
            // checks the first page's etag for changes.
            query("albums/A1/photos?more_token=" + Uri.encode(photos.getString("more_token")));
            query("albums/A1/photos?etag_in=" + Uri.encode(photos.getString("etag_out")));
            // This fixed id names the album the provider adds for the user's videos. Its items are
            // read through the videos path, not photos.
            query("albums/UNIQUE_ID_VIDEO_ALBUM");
            query("albums/UNIQUE_ID_VIDEO_ALBUM/videos");
            query("albums/A1/photos/P1");
            query("albums/UNIQUE_ID_VIDEO_ALBUM/videos/V1");
            query("me_photos");
            query("me_videos");
            query("contacts_recent_photos");
            query("contacts_recent_videos");
            query("albums/A1/photos/P1/comments");
            query("albums/A1/photos/P1/comments/C1");
            query("albums/A1/photos/P1/likes");
            query("albums/A1/photos/P1/likes/200");
            query("albums/A1/photos/P1/my_like");
            query("albums/UNIQUE_ID_VIDEO_ALBUM/videos/V1/my_like");
            // meta_data reports whether the plug-in is enabled: 1 while a usable token is present.
            query("meta_data");
            ContentValues comment = new ContentValues();
            comment.put("message", "Nice one!");
            // insert returns the URI of the new comment. The second insert, which has no message,
            // is expected to print null.
            print("insert albums/A1/photos/P1/comments message=Nice one!",
                    mResolver.insert(Uri.parse(BASE + "albums/A1/photos/P1/comments"), comment));
            print("insert albums/A1/photos/P1/comments without message",
                    mResolver.insert(Uri.parse(BASE + "albums/A1/photos/P1/comments"),
                            new ContentValues()));
            // Each update sends is_liked and prints the number of rows the provider reports as
            // changed.
            like("albums/A1/photos/P1/my_like", true);
            like("albums/A1/photos/P1/my_like", false);

            System.out.println("\n== The token is taken away");
            // Without a token, the next listing returns a null cursor and the provider starts the
            // sign-in activity. The following line pops that activity and prints it.
            am.invalidateAuthToken(Utils.ACCOUNT_TYPE, TOKEN);
            query("albums");
            print("started activity", shadowOf(mApp).getNextStartedActivity());
            // meta_data now reports enabled 0. Updating it with enabled=true starts sign-in again.
            query("meta_data");
            ContentValues enable = new ContentValues();
            enable.put("enabled", true);
            print("update meta_data enabled=true",
                    mResolver.update(Uri.parse(BASE + "meta_data"), enable, null, null));
            print("started activity", shadowOf(mApp).getNextStartedActivity());

            System.out.println("\n== A token that the Graph refuses");
            // GraphStandIn accepts only TOKEN, so this token is refused and the provider is
            // expected to broadcast INVALID_TOKEN, which printBroadcasts prints and then clears.
            am.setAuthToken(account, "ordinary", "refused-token");
            query("albums");
            printBroadcasts();

            System.out.println("\n== Account broadcasts");
            mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            mApp.sendBroadcast(new Intent("com.sonymobile.facebook.intent.action.CLEAR_DATA"));
            // Robolectric delivers the two broadcasts only when the main looper runs. The
            // receivers then ask for services to start.
            shadowOf(Looper.getMainLooper()).idle();
            // Broadcasts sent so far are dropped, so printBroadcasts at the end shows only what
            // the services send.
            shadowOf(mApp).clearBroadcastIntents();
            // Robolectric records started services without running them. Each recorded intent is
            // therefore popped, and its IntentService is built and run here; the loop ends when
            // getNextStartedService returns null.
            for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null;) {
                print("started service", started);
                if (started.getComponent().getClassName()
                        .equals(AccountCheckerService.class.getName())) {
                    Robolectric.buildIntentService(AccountCheckerService.class, started)
                            .create().handleIntent();
                } else {
                    Robolectric.buildIntentService(FacebookAccountChangeService.class, started)
                            .create().handleIntent();
                }
            }
            printBroadcasts();
        } finally {
            // Stopping in finally shuts the server down even when a call above throws.
            graph.stop();
        }
    }

    /**
     * Prints the columns, every row with each cell read as a string, and the extras, then closes
     * the cursor. It returns the extras so the caller can take etag_out or more_token from them,
     * and returns null for a null cursor.
     */
    private Bundle query(String path) {
        Uri uri = Uri.parse(BASE + path);
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        System.out.println("\nquery " + uri);
        if (cursor == null) {
            System.out.println("  null");
            return null;
        }
        System.out.println("  columns " + String.join(", ", cursor.getColumnNames()));
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder("  row");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(" | ").append(cursor.getString(i));
            }
            System.out.println(row);
        }
        Bundle extras = cursor.getExtras();
        System.out.println("  extras " + extras);
        cursor.close();
        return extras;
    }

    private void like(String path, boolean liked) {
        ContentValues values = new ContentValues();
        values.put("is_liked", liked);
        print("update " + path + " is_liked=" + liked,
                mResolver.update(Uri.parse(BASE + path), values, null, null));
    }

    /**
     * Prints every broadcast recorded since the last clear and then clears the record, so each
     * call shows only new ones.
     */
    private void printBroadcasts() {
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            print("broadcast", intent);
        }
        shadowOf(mApp).clearBroadcastIntents();
    }

    private static void print(String what, Object result) {
        System.out.println("\n" + what + "\n  " + result);
    }
}
