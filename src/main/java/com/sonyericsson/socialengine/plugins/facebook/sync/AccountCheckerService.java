/*
 * Runs on the IntentService worker thread and compares whether any account of Utils.ACCOUNT_TYPE
 * exists with the value saved under "account_enabled" in the default preferences. Only a change is
 * saved and announced, so repeated triggers with no change send nothing.
 */
package com.sonyericsson.socialengine.plugins.facebook.sync;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.socialengine.plugins.facebook.Utils;

/**
 * Checks whether a Facebook account exists and, when that state differs from
 * the stored one, stores the new state and broadcasts that the plugin changed.
 */
public class AccountCheckerService extends IntentService {

    private static final String ACCESS_PLUGIN
            = "com.sonyericsson.socialengine.ACCESS_PLUGIN";

    private static final String PREFS_ACCOUNT_ENABLED
            = "account_enabled";

    /**
     * Default constructor.
     */
    public AccountCheckerService() {
        super(AccountCheckerService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        AccountManager am = AccountManager.get(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasAccount = am.getAccountsByType(
                Utils.ACCOUNT_TYPE).length > 0;
        // Defaults to false, so a first run with no account sends nothing, while a first run with
        // one account stores true and broadcasts once.
        boolean oldState = prefs.getBoolean(PREFS_ACCOUNT_ENABLED, false);

        if (hasAccount != oldState) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_ACCOUNT_ENABLED, hasAccount);
            // apply writes the new state asynchronously; the broadcast below does not wait for the
            // write to reach disk.
            editor.apply();

            Uri uriToProvider = new Uri.Builder().scheme("content")
                .authority(Utils.AUTHORITY).build();
            Intent notification = new Intent(Utils.PLUGIN_CHANGED, uriToProvider);
            // Only receivers holding the ACCESS_PLUGIN permission get this change notice.
            sendBroadcast(notification, ACCESS_PLUGIN);
        }
    }
}
