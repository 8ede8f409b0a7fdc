/*
 * Runs the home screen: it seeds default preferences on first run, wires three navigation tiles
 * and three promoted-app slots, and posts two delayed tasks on uiHandler, a remote-config fetch
 * after 2 s and a rate-us check after 3 s. The fetch posts through AsyncHttpClient, and
 * AppDataCallback parses the JSON with Gson, caches it under "updateappdata", stores ad and rating
 * settings, then calls updateAppViews to refill the slots from that cache. Picking a photo goes
 * through a storage-permission check, then a camera or gallery intent. onActivityResult resolves
 * the picture into the shared imageFile field and passes its path to DashActivity. After that
 * hand-off the waitingForCrop flag makes later server responses go out as a local broadcast
 * instead of a dialog.
 */
package com.pelvavex.photosuit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.ResponceData;
import com.app.wallpaper.DashboardActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import cz.msebera.android.httpclient.Header;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.utils.AdUtils;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.CrashHandler;
import com.pelvavex.photosuit.utils.ExitGuard;
import com.pelvavex.photosuit.utils.IntentSharer;
import com.pelvavex.photosuit.utils.Logger;
import com.pelvavex.photosuit.utils.UriPathResolver;

import java.io.File;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

/**
 * uiHandler, dialogHelper, getActivity, hasStoragePermission and requestStoragePermission come
 * from LocalBaseActivity. Preferences written through AppUtils are the state shared by the tasks,
 * listeners and the HTTP callback below.
 */
public class SplashActivity extends LocalBaseActivity {

    /**
     * Tag passed to every Logger.debug call in this class, including those made from the inner
     * callback and runnables.
     */
    private String logTag = "SplashActivity";

    /*
    * Dashboard UI Start Here
    */
    private LinearLayout createLayout;
    /**
     * Navigation tiles. layoutClickListener tells them apart by reference, so these fields must
     * hold the same instances that received the listener in onCreate.
     */
    private LinearLayout dashboardLayout;
    private LinearLayout myWorksLayout;

    private TextView headerText;
    /**
     * Holds the rate prompt so dismissRateDialog can close an earlier one before showRateUsDialog
     * builds a new one. It is null when no prompt has been created or after dismissRateDialog ran.
     */
    private AlertDialog rateDialog;

    /**
     * Shared handler for the three promo slots, image and name alike. The link target is read from
     * the tapped view's tag, which updateAppViews sets to a server package_name or to one of the
     * built-in URL string resources.
     */
    View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Drops a pending rate-us check so the prompt does not pop up while the user is
                // leaving for the store page.
                uiHandler.removeCallbacks(rateUsCheckTask);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            String app_url = (String) view.getTag();
            // A null or empty tag means the slot still shows the placeholder that
            // updateAppViews(true) draws without a tag, so the tap is ignored.
            if ((app_url != null) && (app_url.length() != 0)) {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showToast(getActivity(), getString(R.string.internet_connection_error_message));
                } else {
                    // The three branches run the same tracking call and open the same tag value; a
                    // view that is not one of the six registered slot views does nothing.
                    if ((view == firstAppImage) || (view == firstAppName)) {
                        try {
                            Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", app_url);
                            IntentSharer.openAppPage(getActivity(), app_url);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    } else if ((view == secondAppImage) || (view == secondAppName)) {
                        try {
                            Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", app_url);
                            IntentSharer.openAppPage(getActivity(), app_url);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    } else if ((view == thirdAppImage) || (view == thirdAppName)) {
                        try {
                            Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", app_url);
                            IntentSharer.openAppPage(getActivity(), app_url);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }
                }
            }
        }

    };

    /**
     * Promo slot views. Each slot's image and name always receive the same tag in updateAppViews,
     * so tapping either opens the same target.
     */
    private TextView firstAppName, secondAppName, thirdAppName;
    private ImageView firstAppImage, secondAppImage, thirdAppImage;

    /**
     * Resets "Common_Counter" to 0 and runs AppUtils.handleCommonAction before routing. Those
     * steps sit in their own try, so a failure there is logged and the tap still opens the chosen
     * screen.
     */
    View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                uiHandler.removeCallbacks(rateUsCheckTask);
                AppUtils.putInt(getActivity(), "Common_Counter", 0);
                AppUtils.handleCommonAction(getActivity());
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            if (view == createLayout) {
                showPhotoSourceDialog();
            } else if (view == dashboardLayout) {
                openDashboard();
            } else if (view == myWorksLayout) {
                openMyWorks();
            }
        }
    };

    /**
     * app_open_count equal to -1 is the permanent opt-out written when the user chose to rate, so
     * the prompt is skipped for good. Otherwise the prompt needs a network and app_open_count at
     * or above rate_us_count (default 5). Example: with rate_us_count 5, the launch that raises
     * the count from 4 to 5 shows the dialog, and showRateUsDialog sets the count back to 0.
     */
    Runnable rateUsCheckTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug(logTag, "App_Open_Count: " + AppUtils.getInt(getActivity(), "app_open_count", 0));
            Logger.debug(logTag, "Rate_Us_Count: " + AppUtils.getInt(getActivity(), "rate_us_count", 5));
            if (AppUtils.getInt(getActivity(), "app_open_count", 0) != -1) {
                if ((AppUtils.isNetworkAvailable(getActivity())) && (AppUtils.getInt(getActivity(), "app_open_count", 0) >= AppUtils.getInt(getActivity(), "rate_us_count", 5))) {
                    showRateUsDialog();
                }
            }
        }
    };

    /**
     * Fetches remote config and loads ads only while online; when offline the launch keeps
     * whatever was cached, since nothing re-posts this task except onCreate and request code 111
     * in onActivityResult.
     */
    Runnable fetchDataTask = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                requestAppData();
                loadAds();
            }
        }
    };

    /**
     * Set to true in startCropActivity and never set back to false in this class, so once the
     * editor has been opened, every later response handled by AppDataCallback in this instance is
     * broadcast instead of shown as a dialog.
     */
    boolean waitingForCrop = false;

    /**
     * Writes "notification_open" as 1 or 0 only when the launch intent has extras. A launch
     * without extras leaves the stored value unchanged, and on a first run onCreate has already
     * seeded it to 0.
     */
    private void checkNotificationOpen() {
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("notify_open")) {
                    AppUtils.putInt(getActivity(), "notification_open", 1);
                } else {
                    AppUtils.putInt(getActivity(), "notification_open", 0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //调用父类中通过Bundle恢复视图的方法

        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.activity_splash);

        // Log the hash of each signing certificate
        try {
            // Logs a Base64 SHA digest of every signing certificate for this package. Any failure
            // only prints a stack trace and startup continues.
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // LAST_META_DATE is written only by AppDataCallback.onSuccess, so an empty value means no
        // response has ever been received. Defaults are seeded then. The four count and position
        // keys are written only when they read 0, so a nonzero value stored earlier survives.
        if (AppUtils.getString(getActivity(), "LAST_META_DATE", "").equals("")) {

            AppUtils.putString(getActivity(), "APP_COLOR_THEME", "#AD1457");
            AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, false);
            AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, false);
            AppUtils.putInt(getActivity(), "notification_open", 0);
            AppUtils.putInt(getActivity(), "show_ad_after_days", 0);
            AppUtils.putBoolean(getActivity(), "rotate_data", true);
            AppUtils.putBoolean(getActivity(), "reload_ad_view", false);
            // Starting values for the two ad-ratio keys. AppDataCallback replaces both with server
            // values when meta_values is present.
            AppUtils.putInt(getActivity(), "google_ad_ratio", 100);
            AppUtils.putInt(getActivity(), "facebook_ad_ratio", 0);
            AppUtils.putBoolean(getActivity(), "show_progress", false);
            if (AppUtils.getInt(getActivity(), "rate_us_count", 0) == 0) {
                AppUtils.putInt(getActivity(), "rate_us_count", 5);
            }
            if (AppUtils.getInt(getActivity(), "interstitial_position", 0) == 0) {
                AppUtils.putInt(getActivity(), "interstitial_position", 7);
            }
            if (AppUtils.getInt(getActivity(), "direct_position", 0) == 0) {
                AppUtils.putInt(getActivity(), "direct_position", 5);
            }
            if (AppUtils.getInt(getActivity(), "rotate_position", 0) == 0) {
                AppUtils.putInt(getActivity(), "rotate_position", 3);
            }
            // Removing first guarantees at most one pending fetch even if onCreate runs again on
            // the same handler.
            uiHandler.removeCallbacks(fetchDataTask);
            uiHandler.postDelayed(fetchDataTask, 2000L);
        } else {
            // Both branches post the same 2 s fetch, so a fetch is attempted on every launch
            // whether or not the stored date is today.
            if ((AppUtils.getString(getActivity(), "LAST_META_DATE", "")).equals(AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"))) {
                uiHandler.removeCallbacks(fetchDataTask);
                uiHandler.postDelayed(fetchDataTask, 2000L);
            } else {
                uiHandler.removeCallbacks(fetchDataTask);
                uiHandler.postDelayed(fetchDataTask, 2000L);
            }
        }

        checkNotificationOpen();

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example value: a 1080 by 1920 screen at 480 dpi is stored as " (1080 X 1920
            // Dpi-480)", with a leading space.
            String screenInfo = " (" + metrics.widthPixels + " X " + metrics.heightPixels + " Dpi-" + metrics.densityDpi + ")";
            AppUtils.putString(getActivity(), "screen_information", screenInfo);

            // Written only while the key is empty, so it keeps the date of the first launch that
            // reached this point.
            if (AppUtils.getString(getActivity(), "last_user_ad_update_date", "").length() == 0) {
                AppUtils.putString(getApplicationContext(), "last_user_ad_update_date", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }

        // From here on, uncaught exceptions on threads without their own handler go to
        // CrashHandler, which is built with this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        Tracker.startTracking(getActivity());

        /*
        * Image Loader
        */

        initImageLoader();

        /*
        * Dashboard UI Start Here
        */

        headerText = (TextView) findViewById(R.id.header_title);
        // headerText must be looked up before this call; a missing view id would throw here,
        // outside any try.
        headerText.setTypeface(AppUtils.getHeaderTypeface(getActivity()));

        // The three tiles share layoutClickListener, which dispatches on which tile was tapped.
        createLayout = (LinearLayout) findViewById(R.id.create_layout);
        dashboardLayout = (LinearLayout) findViewById(R.id.show_gallery_layout);
        myWorksLayout = (LinearLayout) findViewById(R.id.my_works_layout);

        createLayout.setOnClickListener(layoutClickListener);
        dashboardLayout.setOnClickListener(layoutClickListener);
        myWorksLayout.setOnClickListener(layoutClickListener);

        // Slot images and names all share appClickListener; their tags decide what a tap opens.
        firstAppImage = (ImageView) findViewById(R.id.first_app_image);
        secondAppImage = (ImageView) findViewById(R.id.second_app_image);
        thirdAppImage = (ImageView) findViewById(R.id.third_app_image);

        firstAppName = (TextView) findViewById(R.id.first_app_name);
        firstAppName.setTypeface(AppUtils.getRegularTypeface(getActivity()));
        secondAppName = (TextView) findViewById(R.id.second_app_name);
        secondAppName.setTypeface(AppUtils.getRegularTypeface(getActivity()));
        thirdAppName = (TextView) findViewById(R.id.third_app_name);
        thirdAppName.setTypeface(AppUtils.getRegularTypeface(getActivity()));

        firstAppImage.setOnClickListener(appClickListener);
        secondAppImage.setOnClickListener(appClickListener);
        thirdAppImage.setOnClickListener(appClickListener);

        firstAppName.setOnClickListener(appClickListener);
        secondAppName.setOnClickListener(appClickListener);
        thirdAppName.setOnClickListener(appClickListener);

        // loadLocal true means that with a network but no cached response the slots show untagged
        // placeholders. The callback later calls updateAppViews(false), which replaces them.
        updateAppViews(true);

        ((TextView) findViewById(R.id.start_editing_text)).setTypeface(AppUtils.getTitleTypeface(getActivity()));
        ((TextView) findViewById(R.id.show_my_gallery_text)).setTypeface(AppUtils.getTitleTypeface(getActivity()));
        ((TextView) findViewById(R.id.show_my_works_text)).setTypeface(AppUtils.getTitleTypeface(getActivity()));

        ((TextView) findViewById(R.id.rate_us_text)).setTypeface(AppUtils.getRegularTypeface(getActivity()));
        ((TextView) findViewById(R.id.more_apps_text)).setTypeface(AppUtils.getRegularTypeface(getActivity()));
        ((TextView) findViewById(R.id.share_this_app_text)).setTypeface(AppUtils.getRegularTypeface(getActivity()));
        ((TextView) findViewById(R.id.feedback_text)).setTypeface(AppUtils.getRegularTypeface(getActivity()));

        // These icons are tinted with the theme colour below; the text views above only get
        // typefaces.
        ImageView startEditingIcon = (ImageView) findViewById(R.id.start_editing_icon);
        ImageView dashboardIcon = (ImageView) findViewById(R.id.show_my_gallery_icon);
        ImageView myWorksIcon = (ImageView) findViewById(R.id.show_my_works_icon);
        ImageView rateUsIcon = (ImageView) findViewById(R.id.rate_us_icon);
        ImageView moreAppsIcon = (ImageView) findViewById(R.id.more_apps_icon);
        ImageView shareAppIcon = (ImageView) findViewById(R.id.share_this_app_icon);
        ImageView feedbackIcon = (ImageView) findViewById(R.id.feedback_icon);

        try {
            // Color.parseColor throws IllegalArgumentException on a malformed stored theme string.
            // The catch then leaves the remaining icons untinted instead of ending onCreate.
            // MULTIPLY keeps transparent pixels transparent and darkens the icon toward the theme
            // colour.
            int default_color = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
            startEditingIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            dashboardIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            myWorksIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            rateUsIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            moreAppsIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            shareAppIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
            feedbackIcon.setColorFilter(default_color, PorterDuff.Mode.MULTIPLY);
        } catch (Exception ex) {
            Logger.logException(ex);
        }


        // Folders are created only when permission is already granted; no permission request is
        // made at startup.
        if (hasStoragePermission()) {
            AppUtils.createAppFolders(getActivity(), false);
        }

        // Runs before the launch counter below, so cache clearing does not depend on the rate-us
        // state.
        clearImageCacheIfNeeded();

        // The -1 opt-out is never incremented, so it stays -1. Example: a stored 4 becomes 5, and
        // the check posted next compares 5 against rate_us_count.
        if (AppUtils.getInt(getActivity(), "app_open_count", 0) != -1) {
            AppUtils.putInt(getActivity(), "app_open_count", AppUtils.getInt(getActivity(), "app_open_count", 0) + 1);
        }
        // The check runs one second after the fetch starts. The HTTP reply may or may not have
        // stored a new rate_us_count by then.
        uiHandler.removeCallbacks(rateUsCheckTask);
        uiHandler.postDelayed(rateUsCheckTask, 3000L);

        // DISABLED_LAYOUT is set by a status 3 response. Every launch shows this alert until a
        // later status 1 or 2 response clears the flag.
        if (AppUtils.getBoolean(getActivity(), Constants.DISABLED_LAYOUT, false)) {
            dialogHelper.showAlert(getActivity(), getString(R.string.disable_ui_open_ad_message), false, true);
        }

    }

    /**
     * Only fetches the ImageLoader singleton into the field that updateAppViews uses for
     * displayImage. It must run before updateAppViews, and onCreate keeps that order. A failure
     * leaves the field null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows a full-screen dialog with a transparent background offering camera or gallery. If the
     * dialog has no window, nothing is shown and the tap has no visible effect. Listeners are
     * attached after show(); clicks arrive later on the UI thread, so they are in place in time.
     */
    public void showPhotoSourceDialog() {
        final Dialog dialog = new Dialog(AppUtils.getDialogContext(getActivity()));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            View layout = getLayoutInflater().inflate(R.layout.fragment_collection, null);

            TextView title_text = (TextView) layout.findViewById(R.id.dialog_title);

            title_text.setTypeface(AppUtils.getTitleTypeface(getActivity()));

            ImageView close = (ImageView) layout.findViewById(R.id.close_button);

            LinearLayout use_camera = (LinearLayout) layout.findViewById(R.id.dialog_camera_button_layout);

            LinearLayout use_gallery = (LinearLayout) layout.findViewById(R.id.dialog_gallery_button_layout);

            TextView camera_button = (TextView) layout.findViewById(R.id.dialog_camera_button_text);

            TextView gallery_button = (TextView) layout.findViewById(R.id.dialog_gallery_button_text);

            camera_button.setTypeface(AppUtils.getRegularTypeface(getActivity()));

            gallery_button.setTypeface(AppUtils.getRegularTypeface(getActivity()));

            dialog.setContentView(layout);

            dialog.show();

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            use_gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openGallery();
                }
            });

            use_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Only the camera path checks that storage is available, because the camera
                    // needs a file to write into; the gallery path goes straight to openGallery.
                    if(!AppUtils.isStorageAvailable(getActivity())){
                        dialogHelper.showMessage(getActivity(), getString(R.string.storage_permission_denied));
                    } else {
                        openCamera();
                    }
                }

            });
        }
    }

    /**
     * Without permission this only requests it under CAMERA_REQUEST_CODE.
     * onRequestPermissionsResult calls openCamera again, which then takes the else branch. The
     * tracking call sits inside the same try, so a tracking failure also skips the camera.
     */
    public void openCamera() {
        if (!hasStoragePermission()) {
            requestStoragePermission(Constants.CAMERA_REQUEST_CODE);
        } else {
            try {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.take_photo_message));
                startCameraIntent();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Same permission round trip as openCamera, keyed by GALLERY_REQUEST_CODE.
     */
    public void openGallery() {
        if (!hasStoragePermission()) {
            requestStoragePermission(Constants.GALLERY_REQUEST_CODE);
        } else {
            try {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.select_photo_from_console_message));
                startGalleryIntent();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Opens MyWorksActivity for result. onActivityResult has no branch for MY_WORKS_REQUEST_CODE,
     * so its return only hides the progress view.
     */
    public void openMyWorks() {
        if (!hasStoragePermission()) {
            requestStoragePermission(Constants.MY_WORKS_REQUEST_CODE);
        } else {
            try {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.show_all_collection));
                Intent collectionIntent = new Intent(getActivity(), MyWorksActivity.class);
                startActivityForResult(collectionIntent, Constants.MY_WORKS_REQUEST_CODE);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Same round trip as openMyWorks, opening DashboardActivity under DASHBOARD_REQUEST_CODE.
     */
    public void openDashboard() {
        if (!hasStoragePermission()) {
            requestStoragePermission(Constants.DASHBOARD_REQUEST_CODE);
        } else {
            try {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.show_all_collection));
                Intent galleryIntent = new Intent(getActivity(), DashboardActivity.class);
                startActivityForResult(galleryIntent, Constants.DASHBOARD_REQUEST_CODE);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * grantResults is not read. Each branch re-checks hasStoragePermission and re-enters the
     * matching open method only if access now exists. A denial does nothing, and unknown request
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == Constants.MY_WORKS_REQUEST_CODE) {
            if (hasStoragePermission()) {
                openMyWorks();
            }
        } else if (requestCode == Constants.GALLERY_REQUEST_CODE) {
            if (hasStoragePermission()) {
                openGallery();
            }
        } else if (requestCode == Constants.CAMERA_REQUEST_CODE) {
            if (hasStoragePermission()) {
                openCamera();
            }
        } else if (requestCode == Constants.DASHBOARD_REQUEST_CODE) {
            if (hasStoragePermission()) {
                openDashboard();
            }
        }
    }

    /**
     * First press starts a 3 s ExitGuard window and shows a toast. A press that ExitGuard reports
     * as the second finishes the activity. The progress view is hidden either way.
     */
    @Override
    public void onBackPressed() {
        setProgressVisible(false);
        if (ExitGuard.isSecondPress()) {
            finish();
        } else {
            ExitGuard.startTimer(3 * 1000L);
            Toast.makeText(getActivity(), getString(R.string.exit_app_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the stored stamp (the built-in fallback date when the key is missing) with today.
     * Both are converted from dd-MM-yyyy to yyyy-MM-dd before getDaysDifference. Memory and disk
     * caches are cleared only when the difference exceeds 7: eight days apart clears, seven does
     * not. The stamp is refreshed only after a clear, so the 7-day window counts from the last
     * clear.
     */
    public void clearImageCacheIfNeeded() {
        String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        int day_different = AppUtils.getDaysDifference(
                AppUtils.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
        Logger.debug(logTag, "last_update:" + last_update);
        Logger.debug(logTag, "current_update:" + current_update);
        Logger.debug(logTag, "day_different:" + day_different);
        if (day_different > 7) {
            try {
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiscCache();
                    imageLoader.clearDiskCache();
                    AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Removes both pending runnables so neither runs against a destroyed activity, and frees ads
     * before super.onDestroy. Any exception is logged so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            AdUtils.destroyAds(getActivity());
            uiHandler.removeCallbacks(rateUsCheckTask);
            uiHandler.removeCallbacks(fetchDataTask);
            Tracker.stopTracking(getActivity());
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        super.onDestroy();
    }

    /**
     * The progress view shown here stays up until onActivityResult or onBackPressed hides it.
     */
    public void onClickMoreApps(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showToast(getActivity(), getString(R.string.internet_connection_error_message));
            } else {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.more_apps_text));
                setProgressVisible(true);
                IntentSharer.openMoreApps(getActivity());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void onClickRateUs(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showToast(getActivity(), getString(R.string.internet_connection_error_message));
            } else {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.rate_us));
                // Writing -1 stops the rate prompt permanently, because rateUsCheckTask and the
                // launch counter in onCreate both skip -1.
                AppUtils.putInt(getActivity(), "app_open_count", -1);
                setProgressVisible(true);
                IntentSharer.openRateUs(getActivity());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void onClickShareApp(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showToast(getActivity(), getString(R.string.internet_connection_error_message));
            } else {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.share_this_app_text));
                setProgressVisible(true);
                IntentSharer.shareApp(getActivity());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Builds a text/plain ACTION_SEND with the feedback address and a subject such as "Feedback
     * for <app name> downloaded from Google Play Store".
     */
    public void onClickFeedback(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showToast(getActivity(), getString(R.string.internet_connection_error_message));
            } else {
                Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.feedback_text));
                setProgressVisible(true);
                String emailAddress = getString(R.string.settings_feedback_mail);
                String subject = "Feedback for " + getString(R.string.app_name) + " downloaded from ";
                subject += "Google Play Store";
                Intent feedback = new Intent(Intent.ACTION_SEND);
                feedback.setType("text/plain");
                feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                feedback.putExtra(Intent.EXTRA_SUBJECT, subject);

                List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(feedback, 0);

                // Prefer a Gmail activity when one is installed
                ResolveInfo gmailApplication = null;
                // The loop keeps the last match: a package ending in ".gm" or an activity name
                // containing "gmail", compared in lower case. With no match the intent stays
                // implicit and the system resolves it.
                for (ResolveInfo resolveInfo : resInfos) {
                    if (resolveInfo.activityInfo.packageName.endsWith(".gm") ||
                            resolveInfo.activityInfo.name.toLowerCase().contains("gmail")) {
                        gmailApplication = resolveInfo;
                    }
                }

                if (gmailApplication != null) {
                    feedback.setClassName(gmailApplication.activityInfo.packageName,
                            gmailApplication.activityInfo.name);
                }

                // Request code 108 has no branch in onActivityResult, so the return only hides the
                // progress view.
                startActivityForResult(feedback, 108);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Resets app_open_count to 0 before showing, so the next prompt needs another rate_us_count
     * launches. The positive button sets -1 and opens the rate page; the negative button sets 0.
     * The dismiss and cancel listeners reset to 0 but leave -1 alone, so they do not undo an
     * opt-out made through the positive button. Any failure is logged and no dialog appears.
     */
    public void showRateUsDialog() {
        String title;
        String msg;
        try {
            dismissRateDialog();
            AppUtils.putInt(getActivity(), "app_open_count", 0);
            // Both strings are format templates; the app name fills the title, and the app name
            // plus the store name fill the message.
            title = String.format(getString(R.string.rate_this_message), getString(R.string.app_name));
            msg = String.format(
                    getString(R.string.rate_us_popup_message), getString(R.string.app_name), "Google Play Store");
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(true);

            builder.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.rate_us) + "</b>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.rate_us) + " Dialog");
                        AppUtils.putInt(getActivity(), "app_open_count", -1);
                        IntentSharer.openRateUs(getActivity());
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });

            builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Tracker.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.no_thanks) + " Dialog");
                        AppUtils.putInt(getActivity(), "app_open_count", 0);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivity(), "app_open_count", 0) != -1) {
                        AppUtils.putInt(getActivity(), "app_open_count", 0);
                    }
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivity(), "app_open_count", 0) != -1) {
                        AppUtils.putInt(getActivity(), "app_open_count", 0);
                    }
                }
            });

            rateDialog = builder.create();

            rateDialog.show();

            // Colours are applied after show() because AlertDialog creates its buttons when shown
            // and getButton returns null before that. A malformed theme string throws into the
            // outer catch, leaving the dialog visible with default button colours.
            int textcolor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textcolor);
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greensea));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Posts the params from FrameImageUri to its app-data URL with a 60 s timeout and redirects
     * followed. The user agent is the stored "User_Agent" value, empty if never set. Results go to
     * AppDataCallback, and setup failures are only logged.
     */
    public void requestAppData() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams appDataParams = FrameImageUri.getAppDataParams(getActivity());
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.setTimeout(60 * 1000);
                httpClient.setEnableRedirects(true);
                httpClient.setUserAgent(AppUtils.getString(getActivity(), "User_Agent", ""));
                httpClient.post(getActivity(), FrameImageUri.getAppDataUrl(getActivity()), appDataParams, new AppDataCallback());
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Offline always shows the three built-in entries. Online with a cached status 1 or 2
     * response, list items 0 to 2 fill the slots in order and missing positions fall back to the
     * built-in entry. Example: a two-item list fills the first two slots from the server and the
     * third from the built-in entry. A cached response with another status also gives the built-in
     * entries. Online with no cache shows untagged placeholders if loadLocal, else the built-in
     * entries.
     */
    public void updateAppViews(boolean loadLocal) {

        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (AppUtils.getString(getActivity(), "updateappdata", "").length() != 0) {
                String response = AppUtils.getString(getActivity(), "updateappdata", "");
                Type type = new TypeToken<ResponceData>() {
                }.getType();
                // The cache is written only after a response parsed with status 1 or 2, yet the
                // status and list are re-checked here. There is no try in this method, so a parse
                // exception reaches the caller.
                ResponceData responceData = new Gson().fromJson(response, type);
                if ((responceData != null) && ((responceData.statuscode == 1) || (responceData.statuscode == 2))) {
                    // A missing meta_values, missing list or empty list falls back to the built-in
                    // entries, the same as a bad status.
                    if ((responceData.meta_values == null) || (responceData.meta_values.addDatas == null) || (responceData.meta_values.addDatas.isEmpty())) {
                        firstAppImage.setImageResource(R.drawable.app_ninja_ic);
                        firstAppImage.setTag(getString(R.string.app_ninja_amazon_url));
                        firstAppName.setText(R.string.app_ninja);
                        firstAppName.setTag(getString(R.string.app_ninja_amazon_url));

                        secondAppImage.setImageResource(R.drawable.app_nine_ic);
                        secondAppImage.setTag(getString(R.string.app_nine_amazon_url));
                        secondAppName.setText(R.string.app_nine_name);
                        secondAppName.setTag(getString(R.string.app_nine_amazon_url));

                        thirdAppImage.setImageResource(R.drawable.lock_it_ic);
                        thirdAppImage.setTag(getString(R.string.lock_it_app_amazon_url));
                        thirdAppName.setText(R.string.lock_it_app);
                        thirdAppName.setTag(getString(R.string.lock_it_app_amazon_url));

                    } else {
                        if (responceData.meta_values.addDatas.size() >= 1) {
                            firstAppName.setText(responceData.meta_values.addDatas.get(0).name);
                            // displayImage loads the picture asynchronously into the view. The tag
                            // is the item's package_name, which appClickListener passes to
                            // IntentSharer.openAppPage.
                            imageLoader.displayImage(responceData.meta_values.addDatas.get(0).image, firstAppImage);
                            firstAppImage.setTag(responceData.meta_values.addDatas.get(0).package_name);
                            firstAppName.setTag(responceData.meta_values.addDatas.get(0).package_name);
                        } else {
                            firstAppImage.setImageResource(R.drawable.app_ninja_ic);
                            firstAppImage.setTag(getString(R.string.app_ninja_amazon_url));
                            firstAppName.setText(R.string.app_ninja);
                            firstAppName.setTag(getString(R.string.app_ninja_amazon_url));
                        }
                        if (responceData.meta_values.addDatas.size() >= 2) {
                            secondAppName.setText(responceData.meta_values.addDatas.get(1).name);
                            imageLoader.displayImage(responceData.meta_values.addDatas.get(1).image, secondAppImage);
                            secondAppImage.setTag(responceData.meta_values.addDatas.get(1).package_name);
                            secondAppName.setTag(responceData.meta_values.addDatas.get(1).package_name);
                        } else {
                            secondAppImage.setImageResource(R.drawable.app_nine_ic);
                            secondAppImage.setTag(getString(R.string.app_nine_amazon_url));
                            secondAppName.setText(R.string.app_nine_name);
                            secondAppName.setTag(getString(R.string.app_nine_amazon_url));
                        }
                        if (responceData.meta_values.addDatas.size() >= 3) {
                            thirdAppName.setText(responceData.meta_values.addDatas.get(2).name);
                            imageLoader.displayImage(responceData.meta_values.addDatas.get(2).image, thirdAppImage);
                            thirdAppImage.setTag(responceData.meta_values.addDatas.get(2).package_name);
                            thirdAppName.setTag(responceData.meta_values.addDatas.get(2).package_name);
                        } else {
                            thirdAppImage.setImageResource(R.drawable.lock_it_ic);
                            thirdAppImage.setTag(getString(R.string.lock_it_app_amazon_url));
                            thirdAppName.setText(R.string.lock_it_app);
                            thirdAppName.setTag(getString(R.string.lock_it_app_amazon_url));
                        }
                    }
                } else {
                    firstAppImage.setImageResource(R.drawable.app_ninja_ic);
                    firstAppImage.setTag(getString(R.string.app_ninja_amazon_url));
                    firstAppName.setText(R.string.app_ninja);
                    firstAppName.setTag(getString(R.string.app_ninja_amazon_url));

                    secondAppImage.setImageResource(R.drawable.app_nine_ic);
                    secondAppImage.setTag(getString(R.string.app_nine_amazon_url));
                    secondAppName.setText(R.string.app_nine_name);
                    secondAppName.setTag(getString(R.string.app_nine_amazon_url));

                    thirdAppImage.setImageResource(R.drawable.lock_it_ic);
                    thirdAppImage.setTag(getString(R.string.lock_it_app_amazon_url));
                    thirdAppName.setText(R.string.lock_it_app);
                    thirdAppName.setTag(getString(R.string.lock_it_app_amazon_url));
                }
            } else if (loadLocal) {
                // No tags are set here, so at startup a tap on a placeholder slot is ignored by
                // appClickListener until a later call sets tags.
                firstAppImage.setImageResource(R.drawable.default_ic);
                firstAppName.setText(R.string.default_name_message);
                secondAppImage.setImageResource(R.drawable.default_ic);
                secondAppName.setText(R.string.default_name_message);
                thirdAppImage.setImageResource(R.drawable.default_ic);
                thirdAppName.setText(R.string.default_name_message);
            } else {
                firstAppImage.setImageResource(R.drawable.app_ninja_ic);
                firstAppImage.setTag(getString(R.string.app_ninja_amazon_url));
                firstAppName.setText(R.string.app_ninja);
                firstAppName.setTag(getString(R.string.app_ninja_amazon_url));

                secondAppImage.setImageResource(R.drawable.app_nine_ic);
                secondAppImage.setTag(getString(R.string.app_nine_amazon_url));
                secondAppName.setText(R.string.app_nine_name);
                secondAppName.setTag(getString(R.string.app_nine_amazon_url));

                thirdAppImage.setImageResource(R.drawable.lock_it_ic);
                thirdAppImage.setTag(getString(R.string.lock_it_app_amazon_url));
                thirdAppName.setText(R.string.lock_it_app);
                thirdAppName.setTag(getString(R.string.lock_it_app_amazon_url));
            }
        } else {
            firstAppImage.setImageResource(R.drawable.app_ninja_ic);
            firstAppImage.setTag(getString(R.string.app_ninja_amazon_url));
            firstAppName.setText(R.string.app_ninja);
            firstAppName.setTag(getString(R.string.app_ninja_amazon_url));

            secondAppImage.setImageResource(R.drawable.app_nine_ic);
            secondAppImage.setTag(getString(R.string.app_nine_amazon_url));
            secondAppName.setText(R.string.app_nine_name);
            secondAppName.setTag(getString(R.string.app_nine_amazon_url));

            thirdAppImage.setImageResource(R.drawable.lock_it_ic);
            thirdAppImage.setTag(getString(R.string.lock_it_app_amazon_url));
            thirdAppName.setText(R.string.lock_it_app);
            thirdAppName.setTag(getString(R.string.lock_it_app_amazon_url));
        }

    }

    /**
     * Dismisses the prompt if it is showing, cancels it, and clears the field so the next
     * showRateUsDialog starts fresh. Errors are logged only.
     */
    private void dismissRateDialog() {
        try {
            if (rateDialog != null) {
                if (rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
                rateDialog.cancel();
                rateDialog = null;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void startCameraIntent() {
        try {
            setProgressVisible(true);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            cameraIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            imageFile = AppUtils.createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.debug(logTag, "SDK >= N 24");
                Uri fileUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        imageFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            } else {
                Logger.debug(logTag, "SDK: " + Build.VERSION.SDK_INT);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            startActivityForResult(cameraIntent, 191);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public void startGalleryIntent() {
        try {
            setProgressVisible(true);
            Intent selectPhotoIntent = new Intent();
            selectPhotoIntent.setType("image/*");
            selectPhotoIntent.setAction(Intent.ACTION_PICK);
            selectPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(selectPhotoIntent, 292);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shared between startCameraIntent, onActivityResult and onImageFileReady. When a gallery or
     * camera URI cannot be resolved to a path, an earlier value is kept and used by
     * onImageFileReady.
     */
    File imageFile;

    /**
     * Continues only when imageFile exists on disk; a null or missing file shows the load-error
     * message instead.
     */
    public void onImageFileReady() {
        if (imageFile != null && imageFile.exists()) {
            String file_path = imageFile.getAbsolutePath();
            Logger.debug(logTag, "file_path::" + file_path);
            startCropActivity(file_path);
        } else {
            dialogHelper.showMessage(getActivity(), getString(R.string.image_load_error_message));
        }
    }

    /**
     * Passes the absolute path under the extra key "image_uri" and sets waitingForCrop before
     * launching. Request code 9824 is matched in onActivityResult, where RESULT_OK finishes this
     * activity.
     */
    private void startCropActivity(String path) {
        if ((path == null) || (path.length() == 0)) {
            dialogHelper.showMessage(getActivity(), getString(R.string.image_load_error_message));
        } else {
            Logger.debug(logTag, "cropp_path::" + path);
            waitingForCrop = true;
            Intent editorIntent = new Intent(getActivity(), DashActivity.class);
            editorIntent.putExtra("image_uri", path);
            startActivityForResult(editorIntent, 9824);
        }
    }

    /**
     * Assigned in initImageLoader and read by updateAppViews; it is null if getInstance failed.
     */
    ImageLoader imageLoader;

    /**
     * Created lazily on the first show and reused afterwards, so a later hide reaches the same
     * instance.
     */
    com.android.progressview.ProgressView progressView;

    /**
     * Showing re-reads the theme colour each time, so a colour changed since the last show
     * applies. Hiding is skipped if the view was never created. All errors are swallowed after
     * logging.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if (visible) {
                if (progressView == null) {
                    progressView = new com.android.progressview.ProgressView(getActivity());
                }
                int default_color = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
                progressView.setColor(default_color);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception ex) {
            try {
                Logger.logException(ex);
            } catch (Exception ex2) {
                Logger.logException(ex2);
            }
        }
    }

    /**
     * The progress view shown by the intent starters is hidden first for every result, including
     * codes with no branch here. A non-OK result from the camera or gallery does nothing else.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setProgressVisible(false);

        try {

            // The editor returned OK, so this screen finishes; any other result goes to
            // onEditorCancelled.
            if (requestCode == 9824) {
                if (resultCode == RESULT_OK) {
                    getActivity().finish();
                } else {
                    onEditorCancelled();
                }
            } else if (requestCode == 111) {
                // Request code 111 re-posts the fetch with the same 2 s delay used in onCreate.
                uiHandler.removeCallbacks(fetchDataTask);
                uiHandler.postDelayed(fetchDataTask, 2000L);
            } else if (requestCode == 191) {
                if (resultCode == RESULT_OK) {
                    Uri selectedUri = null;
                    // The file created before launch is preferred. The returned URI is resolved
                    // only when that file is null or missing.
                    if ((imageFile == null) || (!imageFile.exists())) {

                        if ((data != null) && (data.getData() != null)) {
                            selectedUri = data.getData();
                            Logger.debug(logTag, "fileUri Temp : " + selectedUri.getPath());
                            String selectedImagePath = UriPathResolver.getPath(getActivity(), selectedUri);
                            if ((selectedImagePath != null) && (selectedImagePath.length() != 0)) {
                                imageFile = new File(selectedImagePath);
                                Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                            }
                        }
                    }
                    // Called even when no path was resolved; onImageFileReady then shows the
                    // load-error message or uses an earlier imageFile.
                    onImageFileReady();
                }
            } else if (requestCode == 292) {
                if (resultCode == RESULT_OK) {
                    Uri selectedUri = null;
                    // Gallery results always replace imageFile when the URI resolves to a
                    // non-empty path; otherwise the earlier imageFile stays.
                    if ((data != null) && (data.getData() != null)) {
                        selectedUri = data.getData();
                        Logger.debug(logTag, "tmp_fileUri : " + selectedUri.getPath());
                        String selectedImagePath = UriPathResolver.getPath(getActivity(), selectedUri);
                        if ((selectedImagePath != null) && (selectedImagePath.length() != 0)) {
                            Logger.debug(logTag, "selectedImagePath : " + selectedImagePath);
                            imageFile = new File(selectedImagePath);
                            Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                        }
                    }
                    onImageFileReady();
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Receives the response started in requestAppData and writes it into shared preferences.
     */
    private class AppDataCallback extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
            try {
                AppUtils.putString(getApplicationContext(), "LAST_META_DATE",
                        AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                final String jsonString = new String(response, "UTF-8");
                if (jsonString.length() > 0) {
                    Logger.debug(logTag, "UpdateAppData response:" + jsonString);
                    AppUtils.putInt(getActivity(), "notification_generate_count", 0);
                    Type type = new TypeToken<ResponceData>() {
                    }.getType();
                    ResponceData responceData = new Gson().fromJson(jsonString, type);

                    // Status 1 or 2 caches the raw JSON for updateAppViews and clears
                    // DISABLED_LAYOUT. Status 3 takes the disable branch, and any other status
                    // writes nothing more.
                    if ((responceData != null) && ((responceData.statuscode == 1) || (responceData.statuscode == 2))) {
                        AppUtils.putString(getActivity(), "updateappdata", jsonString);

                        AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, false);

                        Logger.debug(logTag, "disable_ad:" + responceData.disabled_ad);

                        // disabled_ad equal to 1 sets IS_DISABLEDADS; any other value clears it.
                        if (responceData.disabled_ad == 1) {
                            AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, true);
                        } else {
                            AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, false);
                        }

                        // The result of isAdViewDisabled is only logged here.
                        boolean isDisabledAds = AppUtils.isAdViewDisabled(getActivity());
                        Logger.debug(logTag, "IsAdViewDisabled Call:" + isDisabledAds);

                        if (responceData.meta_values != null) {

                            AppUtils.putInt(getActivity(), "google_ad_ratio", responceData.meta_values.ad_ratio.google_ad_ratio);

                            AppUtils.putInt(getActivity(), "facebook_ad_ratio", responceData.meta_values.ad_ratio.facebook_ad_ratio);

                            AppUtils.putInt(getActivity(), "rate_us_count", responceData.meta_values.rate_us_count);

                            // The stored flag is the inverse of the server value: 1 stores false
                            // and anything else stores true.
                            if (responceData.meta_values.rotate_data == 1) {
                                AppUtils.putBoolean(getActivity(), "rotate_data", false);
                            } else {
                                AppUtils.putBoolean(getActivity(), "rotate_data", true);
                            }

                            if (responceData.meta_values.show_progress == 1) {
                                AppUtils.putBoolean(getActivity(), "show_progress", true);
                            } else {
                                AppUtils.putBoolean(getActivity(), "show_progress", false);
                            }

                            // When reload is off, any scheduled ad reload is also cancelled
                            // through AdUtils.
                            if (responceData.meta_values.reload_ad_view == 1) {
                                AppUtils.putBoolean(getActivity(), "reload_ad_view", true);
                            } else {
                                AppUtils.putBoolean(getActivity(), "reload_ad_view", false);
                                AdUtils.cancelAdReload(getActivity());
                            }

                            // Each position arrives as a string. An empty or null value stores the
                            // same default used in first-run seeding (7, 5, 3, and 0 days).
                            if ((responceData.meta_values.interstitial_position != null) &&
                                    (responceData.meta_values.interstitial_position.length() > 0)) {
                                AppUtils.putInt(getActivity(), "interstitial_position", Integer.parseInt(responceData.meta_values.interstitial_position));
                            } else {
                                AppUtils.putInt(getActivity(), "interstitial_position", 7);
                            }

                            if ((responceData.meta_values.direct_position != null) &&
                                    (responceData.meta_values.direct_position.length() > 0)) {
                                AppUtils.putInt(getActivity(), "direct_position", Integer.parseInt(responceData.meta_values.direct_position));
                            } else {
                                AppUtils.putInt(getActivity(), "direct_position", 5);
                            }

                            if ((responceData.meta_values.rotate_position != null) &&
                                    (responceData.meta_values.rotate_position.length() > 0)) {
                                AppUtils.putInt(getActivity(), "rotate_position", Integer.parseInt(responceData.meta_values.rotate_position));
                            } else {
                                AppUtils.putInt(getActivity(), "rotate_position", 3);
                            }

                            if ((responceData.meta_values.show_ad_after_days != null) &&
                                    (responceData.meta_values.show_ad_after_days.length() > 0)) {
                                AppUtils.putInt(getActivity(), "show_ad_after_days", Integer.parseInt(responceData.meta_values.show_ad_after_days));
                            } else {
                                AppUtils.putInt(getActivity(), "show_ad_after_days", 0);
                            }

                            // Update modes 1 and 2 apply only when the server version code is
                            // above the installed one. Example: server 42 against installed 40
                            // prompts, and 40 against 40 does not.
                            if (((responceData.meta_values.update_app == 1) || (responceData.meta_values.update_app == 2)) &&
                                    responceData.meta_values.current_version_code > AppUtils.getVersionCode(getActivity())) {
                                // Once the editor has been opened, a dialog here would be hidden
                                // behind it. The raw JSON is instead broadcast locally after 4 s
                                // under action package name plus ".UPDATE_ACTION", with the extra
                                // key package name plus ".SPLASH_DATA".
                                if (waitingForCrop) {
                                    // The editor screen is open: hand the data over by local broadcast
                                    try {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Logger.debug(logTag, "UpdateAppData Call:" + jsonString);
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putString(getActivity().getPackageName() + ".SPLASH_DATA", jsonString);
                                                    Intent mIntent = new Intent();
                                                    mIntent.setAction(getActivity().getPackageName() + ".UPDATE_ACTION");
                                                    mIntent.putExtras(mBundle);
                                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 4000);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    dialogHelper.showUpdateDialog(getActivity(), responceData.meta_values.update_app, responceData.meta_values.update_url);
                                }
                            }
                            // Redraws the slots from the cache just written. This runs only when
                            // meta_values is present and every write above succeeded.
                            updateAppViews(false);
                        }
                    } else if ((responceData != null) && (responceData.statuscode == 3)) {
                        AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, true);

                        uiHandler.removeCallbacks(rateUsCheckTask);
                        uiHandler.removeCallbacks(fetchDataTask);

                        // Same delayed local broadcast as the update case; the disable alert is
                        // shown directly only while the editor has never been opened.
                        if (waitingForCrop) {
                            try {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Logger.debug(logTag, "UpdateAppData Call:" + jsonString);
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString(getActivity().getPackageName() + ".SPLASH_DATA", jsonString);
                                            Intent mIntent = new Intent();
                                            mIntent.setAction(getActivity().getPackageName() + ".UPDATE_ACTION");
                                            mIntent.putExtras(mBundle);
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 4000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            dialogHelper.showAlert(getActivity(), getString(R.string.disable_ui_open_ad_message), false, true);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        /**
         * A failed request leaves LAST_META_DATE untouched. The slots are redrawn with loadLocal
         * false, using the cache if one exists and otherwise the built-in entries, never
         * placeholders.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            Logger.debug(logTag, "error:" + error.getMessage());
            updateAppViews(false);
        }
    }
}
