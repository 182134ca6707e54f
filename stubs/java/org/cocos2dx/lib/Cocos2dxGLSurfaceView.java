package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Stand-in for the engine's game view with its hidden text field.
 */
public class Cocos2dxGLSurfaceView extends FrameLayout {

    private final EditText editText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        editText = new EditText(context);
        addView(editText);
    }

    public EditText getCocos2dxEditText() {
        return editText;
    }
}
