/*
 * Hosts the dashboard screen. onCreate reads the handleImage and action extras, registers a local
 * broadcast receiver, sets up the toolbar and installs a fresh dashboard fragment. Picking an
 * image pushes an image details fragment through switchFragment, which hides the fragment named by
 * fragmentTag and records each step on the back stack. onBackPressed pops those steps, and when
 * the stack empties it refreshes the dashboard and resets fragmentTag and the share menu state.
 * The share toolbar button either shares the shown details image or opens MyGalleryActivity, whose
 * picked path comes back in onActivityResult and is returned to this activity's caller.
 */
package com.app.wallpaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.objects.ResponceData;
import com.app.fragment.DashBoardFragmant;
import com.app.fragment.ImageDetailsFragmant;
import com.pelvavex.photosuit.LocalBaseActivity;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.Logger;

public class DashboardActivity extends LocalBaseActivity {
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    /**
     * Tag of the fragment that the next switchFragment call hides. It starts as the dashboard's
     * tag and changes only when a new fragment is added or the back stack empties.
     */
    protected String fragmentTag;
    protected LinearLayout container;
    protected Fragment dashboardFragment;
    ImageLoader imageLoader;
    UpdateReceiver updateReceiver;
    /**
     * Taken from the launching intent and passed on under isHandleimage, both to the gallery and
     * to each details fragment's arguments.
     */
    boolean handleImage = false;
    /**
     * Defaults to ACTION_PICK when the launching intent has no action extra, and is passed on to
     * the gallery unchanged.
     */
    String action = Intent.ACTION_PICK;
    /**
     * True while image details are shown. It picks the share item's icon and decides whether the
     * share button shares or opens the gallery.
     */
    boolean detailsShown = false;
    private Toolbar toolbar;
    private com.android.progressview.ProgressView progressView;
    /**
     * Lets onResume apply the theme color only on the first resume of this instance.
     */
    private boolean colorApplied = false;

    /**
     * Each extra is read only when present, so missing keys keep the field defaults above.
     */
    private void readIntentExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Intent intent = getIntent();
            if (intent.hasExtra("isHandleimage"))
                handleImage = intent.getBooleanExtra("isHandleimage", false);
            if (intent.hasExtra("action"))
                action = intent.getStringExtra("action");
        }
    }

    /**
     * Stores the flag, then invalidates the options menu so onCreateOptionsMenu runs again and
     * swaps the share icon. Failures are logged, not thrown.
     */
    public void setDetailsShown(boolean detailsShown) {
        try {
            this.detailsShown = detailsShown;
            getActivity().invalidateOptionsMenu();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Constants.REQUEST_GALLERY_PERMISSION) {
            if (hasStoragePermission()) {
                openGallery();
            }
        }
    }

    /**
     * Without storage permission this only requests it, and onRequestPermissionsResult calls back
     * in once it is granted. Otherwise it releases resources and launches MyGalleryActivity with
     * the current action and handleImage extras under request code 9824, which onActivityResult
     * matches. When ads are due, the intent and code are handed to showInterstitial instead.
     */
    public void openGallery() {
        if (!hasStoragePermission()) {
            requestStoragePermission(Constants.REQUEST_GALLERY_PERMISSION);
        } else {
            try {
                releaseResources(true);
                Intent intent = new Intent(getActivity(), MyGalleryActivity.class);
                intent.putExtra("action", action);
                intent.putExtra("isHandleimage", handleImage);
                if (AppUtils.shouldShowAds(getActivity()))
                    showInterstitial(getActivity(), intent, 9824);
                else
                    startActivityForResult(intent, 9824);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Shares only when storage permission is already held; otherwise it requests permission and
     * returns without sharing. The share itself is delegated to the details fragment found by its
     * tag, so nothing happens when no details fragment is attached.
     */
    public void shareImage() {
        boolean isPermissionRequired = false;
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity activity = (DashboardActivity) getActivity();
            if (activity != null && !activity.hasStoragePermission()) {
                isPermissionRequired = true;
                activity.requestStoragePermission(Constants.REQUEST_SHARE_PERMISSION);
            }
        }
        if (!isPermissionRequired) {
            Tracker.trackEvent(getActivity(), "Google Play Store", "Image Details", "Share");
            ImageDetailsFragmant imageDetailsFragmant = (ImageDetailsFragmant) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
            if (imageDetailsFragmant != null) {
                Logger.debug(logTag, "ImageDetailsFragmant");
                imageDetailsFragmant.shareImage();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (detailsShown) {
            shareItem.setIcon(R.drawable.navigation_share);
        } else {
            shareItem.setIcon(R.drawable.device_access_photos);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            try {
                if (detailsShown)
                    shareImage();
                else
                    openGallery();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after the toolbar is found in onCreate, because it installs that view as the action
     * bar. Styling is skipped when no action bar is set, and failures are only logged.
     */
    private void setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        toolbar.invalidate();
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                int toolbarColor = getResources().getColor(R.color.toolbar_color);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbarColor));
                getSupportActionBar().setTitle(R.string.slide_5);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dashboard);
        readIntentExtras();
        initImageLoader();
        registerUpdates();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        container = (LinearLayout) findViewById(R.id.container_layout);
        fragmentManager = getSupportFragmentManager();
        try {
            // A dashboard fragment can already exist, for example after the activity is recreated
            // from saved state. It is removed and the back stack popped before a new one replaces
            // the container content, so only the new fragment carries the tag.
            DashBoardFragmant dashBoardFragmant = (DashBoardFragmant) fragmentManager.findFragmentByTag("DashBoardFragmant");
            if (dashBoardFragmant != null) {
                Logger.debug(logTag, "onCreate DashBoardFragmant");
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(dashBoardFragmant);
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            Logger.reportException(getActivity(), "onCreate DashBoardFragmant", e);
        }

        dashboardFragment = new DashBoardFragmant();
        fragmentTag = "DashBoardFragmant";
        // The initial dashboard is committed without addToBackStack, so a back-stack count of 0
        // means the bare dashboard is shown.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, dashboardFragment, fragmentTag).commit();

        if (AppUtils.shouldShowAds(getActivity())) {
            showNativeAd(R.id.native_ad_view_b);
            loadAds();
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Reads the stored APP_COLOR_THEME string, falling back to the #AD1457 literal, and paints the
     * container. A malformed stored value makes Color.parseColor throw IllegalArgumentException
     * out of this method.
     */
    public void applyThemeColor() {
        int themeColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
        container.setBackgroundColor(themeColor);
    }

    /**
     * Pushes frag onto the back stack and hides the fragment named by fragmentTag. If the top
     * entry is image details, that fragment is first removed and its entry popped, so opening
     * details from details drops the old details before adding the new ones. If the top entry
     * already has newFragTag, ignoring case, the call returns without change.
     */
    public void switchFragment(Fragment frag, String newFragTag) {
        Logger.debug(logTag, "newFragTag::" + newFragTag);
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Logger.debug(logTag, "tagfrg::" + tag);
            Logger.debug(logTag, "lastFragTag::" + fragmentTag);
            if (tag.equals("ImageDetailsFragmant")) {
                try {
                    ImageDetailsFragmant imageDetailsFragmant = (ImageDetailsFragmant) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                    if (imageDetailsFragmant != null) {
                        Logger.debug(logTag, "switchFragment ImageDetailsFragmant");
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(imageDetailsFragmant);
                        fragmentTransaction.commit();
                        fragmentManager.popBackStack();
                    }
                } catch (Exception e) {
                    Logger.reportException(getActivity(), "switchFragment ImageDetailsFragmant", e);
                }
            } else if (tag.equalsIgnoreCase(newFragTag)) {
                return;
            }
        }
        // fragmentTag still names the previously shown fragment here. That fragment is hidden, not
        // removed, so popping this entry shows it again with its state.
        Fragment currentFrag = fragmentManager.findFragmentByTag(fragmentTag);
        fragmentTransaction = fragmentManager.beginTransaction();
        // The first pair animates the push, and the second pair plays when back pops this
        // transaction.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        if (currentFrag != null)
            fragmentTransaction.hide(currentFrag);
        if (frag != null) {
            // A fragment that is already added is only shown again, and fragmentTag stays as it
            // is.
            if (frag.isAdded()) {
                fragmentTransaction.show(frag);
            } else {
                fragmentTransaction.add(R.id.fragment_container, frag, newFragTag);
                // fragmentTag is updated for newly added fragments and on back to the bare
                // dashboard; it names the fragment that the next switch will hide.
                fragmentTag = newFragTag;
            }
            // Each entry is named by newFragTag. switchFragment and onBackPressed read the top
            // entry's name to tell which fragment is on top.
            fragmentTransaction.addToBackStack(newFragTag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Packs the paging values, the image JSON and handleImage into a new details fragment's
     * arguments. It then pushes the fragment, flips the share item to sharing, and hands no intent
     * and code 108 to showInterstitial. Exceptions are logged, so a failure in switchFragment
     * leaves detailsShown unchanged.
     */
    public void showImageDetails(String start, String total, String imageJson) {
        Logger.debug(logTag, "Category::" + imageJson);
        try {
            ImageDetailsFragmant imageDetailsFragmant = new ImageDetailsFragmant();
            Bundle bundle = new Bundle();
            bundle.putString("start", start);
            bundle.putString("total", total);
            bundle.putString("Category", imageJson);
            bundle.putBoolean("isHandleimage", handleImage);
            imageDetailsFragmant.setArguments(bundle);
            switchFragment(imageDetailsFragmant, "ImageDetailsFragmant");
            setDetailsShown(true);
            showInterstitial(getActivity(), null, 108);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Reuses one ProgressView, creating it on the first start; a stop before any start does
     * nothing. It is called here only with false, from onActivityResult.
     */
    private void toggleProgress(boolean isStart) {
        try {
            if (isStart) {
                if (progressView == null)
                    progressView = new com.android.progressview.ProgressView(getActivity());
                int progressColor = Color.parseColor("#AD1457");
                progressView.setColor(progressColor);
                progressView.run();
            } else {
                if (progressView != null)
                    progressView.dismiss();
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Hands the path back to whoever started this activity under the sdcardPath extra, then closes
     * the activity. onActivityResult uses it to pass a gallery pick straight through.
     */
    public void returnResult(String path) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("sdcardPath", path);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Listens only for the local action built from this package name plus .UPDATE_ACTION. The
     * matching unregister happens in onDestroy.
     */
    private void registerUpdates() {
        try {
            updateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getActivity().getPackageName() + ".UPDATE_ACTION");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void unregisterUpdates() {
        try {
            if (updateReceiver != null)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Releases resources, then unregisters the receiver, before the superclass teardown.
     * Exceptions are logged so super.onDestroy always runs, but a failure in releaseResources
     * skips the unregister.
     */
    @Override
    public void onDestroy() {
        try {
            releaseResources(true);
            unregisterUpdates();
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        } else {
            super.onBackPressed();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                try {
                    DashBoardFragmant dashBoardFragmant = (DashBoardFragmant) fragmentManager.findFragmentByTag("DashBoardFragmant");
                    if (dashBoardFragmant != null) {
                        dashBoardFragmant.refreshView(getActivity());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // The dashboard is the shown fragment again, for the next switch to hide.
                fragmentTag = "DashBoardFragmant";
                setDetailsShown(false);
            } else {
                try {
                    // With entries left, the new top entry's name is only logged.
                    String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Logger.debug(logTag, "Fragment visible:" + tag);
                    if (tag.equals("ImageDetailsFragmant")) {
                        ImageDetailsFragmant currentFragMant = (ImageDetailsFragmant) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if (currentFragMant != null) {
                            Logger.debug(logTag, "ImageDetailsFragmant");
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        toggleProgress(false);
        if (requestCode == 9824)
            if (AppUtils.shouldShowAds(getActivity()))
                showNativeAd(R.id.native_ad_view_b);
        // A path picked in the gallery passes on to this screen's caller.
        if (requestCode == 9824 && resultCode == RESULT_OK && data != null && data.hasExtra("sdcardPath"))
            returnResult(data.getStringExtra("sdcardPath"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!colorApplied) {
            colorApplied = true;
            applyThemeColor();
        }
    }

    // Applies the ad and update settings carried by the splash data broadcast.
    private class UpdateReceiver extends BroadcastReceiver {
        /**
         * Parses the SPLASH_DATA extra as JSON into ResponceData. Status 1 or 2 clears the
         * disabled-layout flag and stores the ad setting, removing ads when disabled_ad is 1.
         * Status 3 sets the disabled-layout flag and shows an alert. Any other status, a null
         * parse or an empty string changes nothing, and malformed JSON makes Gson throw out of
         * this method.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(logTag, "UpdateAppData UPDATE_ACTION Call:" + intent.getAction());
            if (intent.getAction().equals(getActivity().getPackageName() + ".UPDATE_ACTION")) {
                Logger.debug(logTag, "UpdateAppData UPDATE_ACTION Call:");
                Bundle mBundle = intent.getExtras();
                if (mBundle != null) {
                    if (mBundle.containsKey(getActivity().getPackageName() + ".SPLASH_DATA")) {
                        String splash_data = mBundle.getString(getActivity().getPackageName() + ".SPLASH_DATA");
                        if (splash_data != null && splash_data.length() > 0) {
                            Logger.debug(logTag, "UpdateAppData response:" + splash_data);
                            java.lang.reflect.Type collectionType = new TypeToken<ResponceData>() {
                            }.getType();
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            ResponceData wdata = gson.fromJson(splash_data, collectionType);
                            if (wdata != null && (wdata.statuscode == 1 || wdata.statuscode == 2)) {
                                AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, false);
                                if (wdata.disabled_ad == 1) {
                                    AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, true);
                                    removeAds();
                                } else {
                                    AppUtils.putBoolean(getActivity(), Constants.IS_DISABLEDADS, false);
                                }
                                // The dialog needs update_app to be 1 or 2 and a newer offered
                                // version. Example: current_version_code 15 against an installed
                                // 14 shows the dialog; 14 against 14 does not.
                                if (wdata.meta_values != null && (wdata.meta_values.update_app == 1 || wdata.meta_values.update_app == 2) && (wdata.meta_values.current_version_code > AppUtils.getVersionCode(getActivity())))
                                    dialogHelper.showUpdateDialog(getActivity(), wdata.meta_values.update_app, wdata.meta_values.update_url);
                            } else if (wdata != null && wdata.statuscode == 3) {
                                AppUtils.putBoolean(getActivity(), Constants.DISABLED_LAYOUT, true);
                                dialogHelper.showAlert(getActivity(), getString(R.string.ActionBarTitle), false, true);
                            }
                        }
                    }
                }
            }
        }
    }
}
