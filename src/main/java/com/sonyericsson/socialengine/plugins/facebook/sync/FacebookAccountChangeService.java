/*
 * Receives forwarded account broadcasts one at a time on a worker thread. For the clear-data
 * action only, it announces PLUGIN_CHANGED with a content URI for this plugin's authority,
 * delivered only to holders of ACCESS_PLUGIN.
 */
package com.sonyericsson.socialengine.plugins.facebook.sync;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.socialengine.plugins.facebook.Utils;

/**
 * Service used to handle changes in the Facebook account.
 */
public class FacebookAccountChangeService extends IntentService {
    private static final String ACCESS_PLUGIN
            = "com.sonyericsson.socialengine.ACCESS_PLUGIN";

    /**
     * Worker thread name.
     * */
    private static final String WORKER_THREAD_NAME =
            "com.sonyericsson.socialengine.plugins.facebook.sync.FacebookAccountChangeService";

    /**
     * Default constructor.
     */
    public FacebookAccountChangeService() {
        super(WORKER_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Calling equals on the literal means an intent with no action is ignored instead of
        // throwing; every other action is also ignored.
        if ("com.sonymobile.facebook.intent.action.CLEAR_DATA".equals(action)) {
            Uri uriToProvider = new Uri.Builder().scheme("content")
                    .authority(Utils.AUTHORITY).build();
            Intent notification = new Intent(Utils.PLUGIN_CHANGED, uriToProvider);
            sendBroadcast(notification, ACCESS_PLUGIN);
        }
    }
}
