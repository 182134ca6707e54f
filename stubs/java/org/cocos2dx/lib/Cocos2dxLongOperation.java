package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Stand-in for the engine's long-operation UI: a progress spinner over the game view.
 */
public class Cocos2dxLongOperation {

    private ProgressBar progress;

    /** Shows or hides the spinner over the view, making it on first use. */
    public void show(Activity activity, View parent, boolean visible) {
        if (progress == null) {
            progress = new ProgressBar(activity);
            ((ViewGroup) parent).addView(progress);
        }
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the spinner, when there is one. */
    public void setVisible(boolean visible) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Drops the spinner, so the next one is made anew (after a language change). */
    public void reset() {
        if (progress != null) {
            ((ViewGroup) progress.getParent()).removeView(progress);
            progress = null;
        }
    }

    public boolean isVisible() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }
}
