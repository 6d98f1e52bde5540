/*
 * Checks when the plug-in broadcasts PLUGIN_CHANGED. Each test sends an account broadcast and lets
 * the main looper deliver it. It then runs by hand every IntentService the receivers asked to
 * start and counts the PLUGIN_CHANGED broadcasts that result.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.socialengine.plugins.facebook.sync.AccountCheckerService;
import com.sonyericsson.socialengine.plugins.facebook.sync.FacebookAccountChangeService;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The receivers and services that tell the host of account changes. */
public class AccountBroadcastsTest extends HostTestCase {
    private static final String CLEAR_DATA = "com.sonymobile.facebook.intent.action.CLEAR_DATA";

    /** Sends the broadcast, runs the services it started as the system would, counts PLUGIN_CHANGED. */
    private int pluginChangedAfter(String action) {
        // Clearing first means the count covers only this broadcast and the services it starts.
        shadowOf(mApp).clearBroadcastIntents();
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records service starts without running them, so each is popped and run
        // through handleIntent. Any intent not for AccountCheckerService goes to
        // FacebookAccountChangeService.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null;) {
            if (started.getComponent().getClassName().equals(AccountCheckerService.class.getName())) {
                Robolectric.buildIntentService(AccountCheckerService.class, started).create().handleIntent();
            } else {
                Robolectric.buildIntentService(FacebookAccountChangeService.class, started).create()
                        .handleIntent();
            }
        }
        return Collections.frequency(broadcastActions(), Utils.PLUGIN_CHANGED);
    }

    @Test
    public void accountCheckBroadcastsPluginChangedWhenTheAccountAppears() {
        signIn(TOKEN);
        assertEquals(1, pluginChangedAfter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
    }

    @Test
    public void accountCheckBroadcastsOnlyOnAChange() {
        // With no account there is nothing to change, so the count is 0. A sign-in gives 1, a
        // repeat with the same account 0, and removing the account 1 again.
        assertEquals(0, pluginChangedAfter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        signIn(TOKEN);
        assertEquals(1, pluginChangedAfter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertEquals(0, pluginChangedAfter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        mAccounts.removeAccountExplicitly(mAccount);
        assertEquals(1, pluginChangedAfter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
    }

    @Test
    public void clearedDataBroadcastsPluginChangedAndOtherActionsNothing() {
        assertEquals(1, pluginChangedAfter(CLEAR_DATA));
        shadowOf(mApp).clearBroadcastIntents();
        // A FacebookAccountChangeService intent with an unknown action sends no broadcast at all.
        Robolectric.buildIntentService(FacebookAccountChangeService.class,
                new Intent("other")).create().handleIntent();
        assertEquals(Collections.emptyList(), broadcastActions());
    }
}
