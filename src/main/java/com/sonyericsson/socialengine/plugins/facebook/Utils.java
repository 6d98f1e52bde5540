package com.sonyericsson.socialengine.plugins.facebook;

/**
 * Utils class containing constants that are needed in more
 * than one class within the application
 */
public class Utils {
    /**
     * LOG_TAG variable.
     */
    public static final String LOG_TAG = "SocialEngineFBPlugin";

    /**
     * AUTHORITY.
     */
    public static final String AUTHORITY = "com.sonyericsson.socialengine.plugins.facebook";

    /**
     * DEBUG.
     */
    public static final boolean DEBUG = false;

    /**
     * The social engine plugin changed intent.
     */
    public static final String PLUGIN_CHANGED
            = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    /**
     * Account type.
     */
    public static final String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    /**
     * The plugin package name.
     */
    public static final String PACKAGE_NAME
            = "com.sonyericsson.socialengine.plugins.facebook";

    /**
     * Plugin enabled preferences key.
     */
    public static final String PREFS_KEY_PLUGIN_ENABLED
            = "PLUGIN_ENABLED";

    /**
     * The FBI settings id.
     */
    public static final String FBI_SETTINGS_ID = "SocialEngineAlbumFBPlugin";
}
