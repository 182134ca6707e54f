/*
 * Holds the shared analytics tracker and a lazily made platform helper, and picks the purchase
 * controller class by store flavor; both helper and controller are created reflectively from class
 * names. The tracker is static and shared by all instances, and initAnalytics attaches a context
 * to it at most once.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralverex.FriendsApplication;
import com.ralverex.analytics.FirebaseAnalyticsManager;

import util.ReflectionUtils;

import app.activity.AppRater;
import app.activity.Tracker;

import app.game.PurchaseServiceHolder;
import app.game.PurchaseService;

public class PlatformServices extends PurchaseServiceHolder
{
    private static boolean analyticsInitialized;
    /**
     * Static, so every instance and the static reportEvent path share one tracker.
     */
    private static Tracker analyticsManager;

    private AppRater platformHelper;

    public PlatformServices(Activity activity)
    {
        super(activity);
    }

    /**
     * Creates the tracker on first use; if called before initAnalytics, it returns a tracker with
     * no context attached yet.
     */
    public static Tracker getAnalytics()
    {
        Tracker analytics = analyticsManager;
        if (analytics != null)
            return analytics;

        analytics = new FirebaseAnalyticsManager();
        analyticsManager = analytics;

        return analytics;
    }

    public static void initAnalytics(Context context)
    {
        if (analyticsInitialized)
            return;

        final Tracker analytics = getAnalytics();
        analytics.attachContext(context);
        analyticsInitialized = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PurchaseService createPurchaseController()
    {
        return (PurchaseService) ReflectionUtils.createInstance(getPurchaseControllerClass());
    }

    @Override
    public AppRater getPlatformHelper()
    {
        // Cached per instance after the first call; the Google flavor gets the Google helper and
        // every other flavor the Amazon helper.
        final AppRater helper = platformHelper;
        if (helper != null)
            return helper;

        final String name;

        if (FriendsApplication.isGoogle())
            name = "GooglePlatformHelper";
        else
            name = "AmazonPlatformHelper";

        final String fullName = "com.ralverex.helpers." + name;
        AppRater result = (AppRater) ReflectionUtils.createInstance(fullName);

        return platformHelper = result;
    }

    /**
     * Flavors are checked in order Amazon, Samsung, Huawei, and the first match wins; any other
     * flavor gets the default controller.
     */
    private String getPurchaseControllerClass()
    {
        String result;
        String prefix = "com.ralverex.bigfishreplacer.";
        if (FriendsApplication.isAmazon())
            result = prefix + "AmazonPurchaseController";
        else if (FriendsApplication.isSamsung())
            result = "com.ralverex.purchase.SamsungPurchaseController";
        else if (FriendsApplication.isHuawei())
            result = "com.ralverex.purchase.HuaweiPurchaseController";
        else
            result = prefix + "PurchaseController";

        return result;
    }
}
