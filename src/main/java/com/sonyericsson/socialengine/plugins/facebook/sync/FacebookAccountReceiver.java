/*
 * Passes each broadcast to FacebookAccountChangeService, which needs the original action to decide
 * whether to act.
 */
package com.sonyericsson.socialengine.plugins.facebook.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards received broadcasts, with their action and data, to
 * {@link FacebookAccountChangeService}.
 */
public class FacebookAccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies the action and data into an explicit intent; the broadcast's extras are not
        // carried over.
        Intent serviceIntent = new Intent(intent.getAction(),
                intent.getData(), context, FacebookAccountChangeService.class);
        context.startService(serviceIntent);
    }

}
