/*
 * The base class of the app's activities. It checks and requests the storage permission, holds a
 * main-thread handler and a dialog helper for subclasses, and offers the ad and user-action calls.
 * Each ad call and each trigger goes through one private method to AdUtils.log with a short
 * description, so none of them shows anything. showInterstitial is the only ad call that does more
 * than log: it starts the screen it was given.
 */
package com.pelvavex.photosuit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.utils.AdUtils;

/**
 * Base of the app's screens: the storage permission, the shared handler and dialogs, and the ad
 * calls. There is no ad SDK: the ad calls go to the AdUtils stand-in, which only logs them, and
 * an interstitial before a screen still starts that screen.
 */
public class LocalBaseActivity extends AppCompatActivity {

    /**
     * Each subclass's simple name, so logs show which screen wrote them.
     */
    protected String logTag = getClass().getSimpleName();
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread whichever thread
     * posts it.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());
    protected AlertHelper dialogHelper = new AlertHelper();

    /**
     * Returns this, so inner classes and listeners can reach the activity without a qualified
     * this.
     */
    public Activity getActivity() {
        return this;
    }

    public Context getActivityContext() {
        return this;
    }

    /*
     * Storage permission.
     */

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(int requestCode) {
        // The answer arrives in onRequestPermissionsResult with this requestCode, so callers use
        // the code to tell their requests apart.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /*
     * Ads (stand-in).
     */

    private void ad(String what) {
        // Every ad call and trigger below funnels through here, so the log entry is their only
        // effect.
        AdUtils.log(this, what);
    }

    public void releaseResources(boolean destroyAds) {
        ad("release ad views, destroy " + destroyAds);
    }

    /** Shows an interstitial, then starts the screen it stood before, if any. */
    public void showInterstitial(Activity activity, Intent intent, int requestCode) {
        ad("interstitial before request " + requestCode);
        // A null intent only logs the request. Otherwise the screen is started through the given
        // activity, so its result returns to that activity's onActivityResult with requestCode.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void adSlot(String what, int viewId) {
        // getResourceEntryName throws Resources.NotFoundException for an id that is not a
        // resource, so viewId must be a real view id.
        ad(what + " in " + getResources().getResourceEntryName(viewId));
    }

    public void loadBannerAd(int viewId) {
        adSlot("banner", viewId);
    }

    public void setBannerLayout(int viewId) {
        adSlot("banner slot", viewId);
    }

    public void showNativeAd(int viewId) {
        adSlot("native ad", viewId);
    }

    public void loadAds() {
        ad("load ads");
    }

    public void loadBanner() {
        ad("load banner");
    }

    public void loadInterstitialAd() {
        ad("load interstitial");
    }

    public void updateAdView(boolean visible) {
        ad("ad view visible " + visible);
    }

    public void removeAds() {
        ad("remove ads");
    }

    /*
     * User actions that count towards the next interstitial.
     */

    public void onImageChanged() {
        ad("trigger: image changed");
    }

    public void onImageAction() {
        ad("trigger: image action");
    }

    public void updateState() {
        ad("trigger: state update");
    }

    public void onStatusFlagSet() {
        ad("trigger: status flag");
    }

    public void onEditAction() {
        ad("trigger: edit action");
    }

    public void onNavigationClick() {
        ad("trigger: navigation");
    }

    public void afterPageChange() {
        ad("trigger: page change");
    }

    public void handleUserAction() {
        ad("trigger: user action");
    }

    public void trackNavigation() {
        ad("trigger: navigation step");
    }

    public void afterNavigation() {
        ad("trigger: after navigation");
    }

    public void onEditorCancelled() {
        ad("trigger: editor cancelled");
    }
}
