/*
 * Opens store pages, web pages and share sheets with plain Android intents. Every launch goes
 * through startActivityForResult with RETURN_REQUEST, so the calling screen always gets
 * onActivityResult afterwards. Store pages try the market scheme first and fall back to the web
 * page when no activity handles it. Picture shares wrap the file in a FileProvider content uri and
 * grant read access to the receiver.
 */
package com.pelvavex.photosuit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import com.android.objects.ImageData;
import com.pelvavex.photosuit.R;

import java.io.File;

/**
 * Store pages, app sharing and picture sharing, through plain Android intents.
 */
public class IntentSharer {

    /** Pages and shares start for a result: the screens hide their progress view when it comes back. */
    private static final int RETURN_REQUEST = 131;

    private static void openUrl(Activity activity, String url) {
        // Throws ActivityNotFoundException when no installed app handles the url; openStorePage
        // and openMoreApps catch it to retry on the web.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), RETURN_REQUEST);
    }

    private static void openStorePage(Activity activity, String packageName) {
        try {
            // The market scheme opens the store app directly; without it, the catch opens the same
            // page on the web.
            openUrl(activity, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openUrl(activity, storeUrl(packageName));
        }
    }

    private static String storeUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /** A promoted app's tag: a url opens that page, a package name that app's store page. */
    public static void openAppPage(Activity activity, String target) {
        // Only these two prefixes count as urls; any other tag is treated as a package name.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            openUrl(activity, target);
        } else {
            openStorePage(activity, target);
        }
    }

    public static void openRateUs(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void openMoreApps(Activity activity) {
        String packageName = activity.getPackageName();
        // The publisher is the package name up to its last dot, com.pelvavex.photosuit giving
        // com.pelvavex; a name with no dot makes substring throw.
        String publisher = packageName.substring(0, packageName.lastIndexOf('.'));
        try {
            openUrl(activity, "market://search?q=" + publisher);
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/search?q=" + publisher);
        }
    }

    /** The buy button opens the store page where the app is bought. */
    public static void openPurchase(Activity activity, ImageData image) {
        // The image is only logged; the page opened is always the app's own.
        Logger.debug("IntentSharer", "purchase for image " + image.id);
        openStorePage(activity, activity.getPackageName());
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text ends with the web store link, which opens in any browser.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_share_content) + " " + storeUrl(activity.getPackageName()));
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share_this_app_text)), RETURN_REQUEST);
    }

    private static Intent imageIntent(Activity activity, String path, String text) {
        // The authority must match a FileProvider declared as package name plus ".provider", and
        // the path must lie under one of its configured roots, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The read grant lets the receiving app open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void shareToApp(Activity activity, String path, String text, String packageName) {
        Intent intent = imageIntent(activity, path, text);
        // Targets one app; when it is not installed, startActivityForResult throws
        // ActivityNotFoundException to the caller.
        intent.setPackage(packageName);
        activity.startActivityForResult(intent, RETURN_REQUEST);
    }

    public static void shareToAll(Activity activity, String path, String text) {
        activity.startActivityForResult(Intent.createChooser(imageIntent(activity, path, text), text), RETURN_REQUEST);
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
