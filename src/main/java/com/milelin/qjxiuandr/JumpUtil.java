/*
 * Builds and starts intents for the app's screens. Any web page opens in WebActivity with its
 * address in the "url" extra, a local pano opens in PreviewActivity by its dir name, external
 * links go out through ACTION_VIEW, and backMainActivity returns to MainActivity with a tab index.
 * The named pages take their addresses from NetInterface, and all of them go through
 * openWebActivity.
 */
package com.milelin.qjxiuandr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.preview.PreviewActivity;

/**
 * Opens the app's screens and pages.
 */
public class JumpUtil {

    public static void openWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        // WebActivity takes the page to load from this "url" extra.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static Intent getOpenPreviewWebActivityIntent(Context context, String panoDirName) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(PreviewActivity.IntentParams_PanoDirName, panoDirName);
        return intent;
    }

    public static void openPreviewWebActivity(Context context, String panoDirName) {
        context.startActivity(getOpenPreviewWebActivityIntent(context, panoDirName));
    }

    public static void openBrowser(Context context, String url) {
        // If no app can view the URI, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Brings the running MainActivity to the front; onNewIntent switches to tabIndex when it is
     * 0 to 4.
     */
    public static void backMainActivity(Activity activity, int tabIndex) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("tabidx", tabIndex);
        // CLEAR_TOP finishes the activities above MainActivity, and SINGLE_TOP hands this intent
        // to the existing instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void openLoginPage(Context context) {
        openWebActivity(context, NetInterface.loginUrl(context));
    }

    public static void openVipPage(Context context) {
        openWebActivity(context, NetInterface.openVipUrl(context));
    }

    public static void openUserInfoPage(Context context) {
        openWebActivity(context, NetInterface.userInfoUrl(context));
    }

    public static void openUsercenterPage(Context context, Integer userId) {
        openWebActivity(context, NetInterface.userCenterUrl(context, userId));
    }

    public static void openFeedbackPage(Context context) {
        openWebActivity(context, NetInterface.feedbackUrl(context));
    }

    public static void openAboutPage(Context context) {
        openWebActivity(context, NetInterface.qjxAboutUrl(context));
    }
}
