package com.velnolor.il4;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Game activity hosted by the Cocos2d-x runtime.
 */
public class AppActivity extends Cocos2dxActivity {
}
