/*
 * Base for the host-side tests. serve() starts a GraphStandIn on JSON the test supplies and points
 * facebook.graph.url at it. signIn() puts the account and token in Robolectric's AccountManager,
 * and query() calls the provider through the application's ContentResolver. A later serve() moves
 * the URL to the new server, while earlier servers keep running until the @After method stops them
 * all and removes any injected proxy.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import graph.GraphStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host as the example does: a Graph stand-in on JSON the test writes, the account in
 * Robolectric's AccountManager, and calls through the application's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    static final String BASE = "content://" + Utils.AUTHORITY + "/";
    /**
     * serve() makes GraphStandIn accept only this token, so signing in with any other string makes
     * the Graph refuse the calls.
     */
    static final String TOKEN = "test-token";

    final Application mApp = RuntimeEnvironment.getApplication();
    final AccountManager mAccounts = AccountManager.get(mApp);
    final Account mAccount = new Account(".", Utils.ACCOUNT_TYPE);
    /**
     * Every server is kept here so stopGraphs can stop it, including ones replaced by a later
     * serve().
     */
    private final List<GraphStandIn> mGraphs = new ArrayList<GraphStandIn>();

    void serve(String json, int pageSize) throws Exception {
        GraphStandIn graph = new GraphStandIn(json, TOKEN, pageSize);
        mGraphs.add(graph);
        System.setProperty("facebook.graph.url", graph.start());
    }

    void signIn(String token) {
        shadowOf(mAccounts).addAuthenticator(Utils.ACCOUNT_TYPE);
        shadowOf(mAccounts).addAccount(mAccount);
        mAccounts.setAuthToken(mAccount, "ordinary", token);
    }

    @After
    public void stopGraphs() {
        for (GraphStandIn graph : mGraphs) {
            graph.stop();
        }
        // Injecting null drops a proxy that a test injected, so it does not carry over into the
        // next test.
        ProxyUtil.injectTestProxy(null);
    }

    /**
     * Returns whatever the provider gives, including null, which several tests assert.
     */
    Cursor query(String path) {
        return mApp.getContentResolver().query(Uri.parse(BASE + path), null, null, null, null);
    }

    /** The values of one column, a row each; the cursor is closed. */
    static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        // Rewinding before the first row lets callers pass a cursor already moved with moveToFirst
        // or moveToLast and still get every row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow fails the test on a missing column instead of reading index
            // -1.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    List<String> column(String path, String name) {
        return column(query(path), name);
    }

    List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
