/*
 * Splash screen activity whose entire behaviour comes from SplashActivity.
 */
package com.velnolor.il4;

import app.activity.SplashActivity;

public class AppSplashActivity extends SplashActivity {
}
