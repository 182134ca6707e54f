package org.cocos2dx.lib;

import com.velnolor.il4.R;

/**
 * The app's icon resources.
 */
public final class AppIcons {
    public static final int smallIcon = R.drawable.ic_notification;
}
