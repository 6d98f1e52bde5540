package com.sonyericsson.socialengine.plugins.facebook;

/**
 * Resource identifiers.
 */
public final class R {
    /**
     * Nested Strings class as auto-generated in the final R.java
     */
    public static final class string {
        /**
         * Application name
         */
        public static final int app_name_txt = 0x7f040000;

        /**
         * Application name
         */
        public static final int application_name = 0x7f040001;

        /**
         * Plugin display name
         */
        public static final int plugin_display_name = 0x7f040002;

        /**
         * Not yet logged in text
         */
        public static final int fbp_not_logged_in_text = 0x7f040003;

        /**
         * Sync adapter name
         */
        public static final int fbp_sync_adapter_name_txt = 0x7f040004;

        /**
         * Not yet logged in title
         */
        public static final int fbp_not_logged_in_title = 0x7f040005;

        /**
         * Not yet logged in settings button text
         */
        public static final int fbp_not_logged_in_settings_button = 0x7f040006;

        /**
         * Generic cancel button text
         */
        public static final int gui_cancel_txt = 0x7f040007;

        /**
         * FBI setting title text
         */
        public static final int album_fbi_setting_title_txt = 0x7f040008;

        /**
         * FBI setting description text
         */
        public static final int album_fbi_setting_description_txt = 0x7f040009;

        /**
         * FBI videos folder text
         */
        public static final int album_fbi_folder_videos_txt = 0x7f04000a;
    }

    /**
     * Nested Drawable class as auto-generated in the final R.java
     */
    public static final class drawable {

        /**
         * Application icon
         */
        public static final int application_icon = 0x7f020000;

        /**
         * Plugin icon
         */
        public static final int plugin_icon = 0x7f020001;

        /**
         * Large plugin icon
         */
        public static final int plugin_large_icon = 0x7f020002;

        /**
         * Medium plugin icon
         */
        public static final int plugin_medium_icon = 0x7f020003;
    }

    /**
     * Nested XML class as auto-generated in the final R.java
     */
    public static final class xml {

        /**
         * Plugin capabilities
         */
        public static final int plugin_capabilitites = 0x7f030000;
    }

    /**
     * Nested Attribute class as auto-generated in the final R.java
     */
    public static final class attr {
    }
}
