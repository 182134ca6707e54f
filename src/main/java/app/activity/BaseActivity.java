package app.activity;

import android.app.Activity;

/**
 * Base of the app's own activities.
 */
public abstract class BaseActivity extends Activity {
}
