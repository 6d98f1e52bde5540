/*
 * Turns any broadcast it receives into a start of AccountCheckerService. The intent's action and
 * extras are dropped, because the service only checks the current account state.
 */
package com.sonyericsson.socialengine.plugins.facebook.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that hands any received broadcast over to
 * {@link AccountCheckerService}, which checks whether the Facebook account
 * exists and notifies the plugin host when that changes.
 */
public class AccountChecker extends BroadcastReceiver {

    /**
     * Starts the checker service so the receiver itself finishes quickly.
     * @param context Context.
     * @param intent Intent received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit intent naming the class, so only this service is started.
        Intent serviceIntent = new Intent(context, AccountCheckerService.class);
        context.startService(serviceIntent);
    }
}
