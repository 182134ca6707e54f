package p0;

import android.app.Application;

/**
 * Base of the app's Application class.
 */
public class b_2 extends Application {
}
