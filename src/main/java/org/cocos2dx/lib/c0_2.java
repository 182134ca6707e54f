package org.cocos2dx.lib;

import com.velnolor.il4.R;

/**
 * The app's string resources used by the bridge, the game manager and the permission screen.
 */
public final class c0_2 {
    public static final int a = R.string.wallpaper_failed_title;
    public static final int b = R.string.permission_open_settings;
    public static final int c = R.string.wallpaper_saved_title;
    public static final int d = R.string.permission_needed;
    public static final int e = R.string.wallpaper_saved_message;
    public static final int f = R.string.wallpaper_failed_message;
    public static final int g = R.string.mail_chooser_title;
    public static final int h = R.string.no_network_message;
    public static final int i = R.string.no_network_title;
    public static final int j = R.string.ok;
}
