/*
 * When the inherited rater reports a completed rating, this subclass shows the rating prompt.
 */
package com.ralverex.helpers;

import logging.Logger;

import app.activity.AppRater;

public class GooglePlatformHelper extends AppRater {
    private static final Logger _log = Logger.getLogger("GooglePlatformHelper");

    @Override
    public void onRatingComplete() {
        showRatingPrompt();
    }
}
