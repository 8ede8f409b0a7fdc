/*
 * Runs the gallery screen that the dashboard launches. onCreate reads the handleImage and action
 * extras, sets up the toolbar and installs a fresh download list fragment. showImageViews pushes
 * an image views fragment through switchFragment, which hides the fragment named by fragmentTag
 * and names each back-stack entry by its tag. onBackPressed pops those entries and, once the stack
 * is empty, resets fragmentTag and reloads the list. returnResult hands a path back as the
 * sdcardPath extra, while back from the bare list returns RESULT_CANCELED.
 */
package com.app.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.progressview.ProgressView;
import com.app.fragment.DownLoadFragmant;
import com.app.fragment.ImageViewsFragmant;
import com.pelvavex.photosuit.LocalBaseActivity;
import com.pelvavex.photosuit.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.utils.Logger;
import com.pelvavex.photosuit.utils.AppUtils;

public class MyGalleryActivity extends LocalBaseActivity {
    protected Fragment fragment;
    protected FragmentTransaction fragmentTransaction;
    protected FragmentManager fragmentManager;
    /**
     * Tag of the fragment that the next switchFragment call hides. It starts as the download
     * list's tag.
     */
    protected String fragmentTag;
    protected LinearLayout container;
    ImageLoader imageLoader;
    /**
     * Copied into each image views fragment's arguments under isHandleimage.
     */
    boolean handleImage = false;
    String action = Intent.ACTION_PICK;
    private Toolbar toolbar;
    private ProgressView progressView;
    /**
     * Lets onResume apply the container color only on the first resume.
     */
    private boolean colorApplied = false;
    /**
     * Each extra is read only when present; missing keys leave the defaults set above.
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
     * Must follow the toolbar lookup in onCreate. Styling applies only when an action bar is set,
     * and errors are just logged.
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
                getSupportActionBar().setTitle(R.string.slide_4);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toolbar_color)));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        readIntentExtras();
        initImageLoader();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        container = (LinearLayout) findViewById(R.id.container_layout);
        fragmentManager = getSupportFragmentManager();
        try {
            DownLoadFragmant downLoadFragmant = (DownLoadFragmant) fragmentManager
                    .findFragmentByTag("DownLoadFragmant");
            if (downLoadFragmant != null) {
                Logger.debug(logTag, "onCreate DownLoadFragmant");
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(downLoadFragmant);
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            Logger.reportException(getActivity(), "onCreate DownLoadFragmant", e);
        }

        fragment = new DownLoadFragmant();
        fragmentTag = "DownLoadFragmant";
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, fragmentTag).commit();

        if (AppUtils.shouldShowAds(getActivity())) {
            showNativeAd(R.id.native_ad_view_b);
            loadAds();
        }

    }


    @Override
    public void onDestroy() {
        try {
            // Failures in releasing resources are logged, so super.onDestroy always runs.
            releaseResources(true);
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Uses a fixed color literal rather than the stored APP_COLOR_THEME value that the dashboard
     * reads.
     */
    public void applyThemeColor() {
        container.setBackgroundColor(Color.parseColor("#AD1457"));
    }

    /**
     * Pushes frag the same way the dashboard does: it hides the fragment named by fragmentTag,
     * adds or shows frag, and records an entry named newFragTag. A call whose tag matches the top
     * entry's name, ignoring case, returns before anything is committed, and the transaction begun
     * above is dropped.
     */
    public void switchFragment(Fragment frag, String newFragTag) {
        fragmentTransaction = fragmentManager.beginTransaction();
        // The first pair animates the push, and the second pair plays when back pops it.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        if (fragmentManager.getBackStackEntryCount() >= 1) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (tag.equals("ImageDetailsFragmant")) {
                try {
                    ImageViewsFragmant imageViewsFragmant = (ImageViewsFragmant) fragmentManager.findFragmentByTag("ImageViewsFragmant");
                    if (imageViewsFragmant != null) {
                        Logger.debug(logTag, "switchFragment ImageDetailsFragmant");
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(imageViewsFragmant);
                        fragmentTransaction.commit();
                        fragmentManager.popBackStack();
                    }
                } catch (Exception e) {
                    Logger.reportException(getActivity(), "switchFragment ImageViewsFragmant", e);
                }
            } else if (tag.equalsIgnoreCase(newFragTag))
                return;
        }
        // The current fragment is hidden, not removed, so back restores it with its state.
        Fragment currentFrag = fragmentManager.findFragmentByTag(fragmentTag);
        if (currentFrag != null)
            fragmentTransaction.hide(currentFrag);
        if (frag != null) {
            if (frag.isAdded()) {
                // A fragment that is already added is only shown again, and fragmentTag stays as
                // it is.
                fragmentTransaction.show(frag);
            } else {
                fragmentTransaction.add(R.id.fragment_container, frag, newFragTag);
                // Newly added fragments, and back on the bare list, update fragmentTag, which names
                // the fragment the next switch will hide.
                fragmentTag = newFragTag;
            }

            // onBackPressed reads this entry name to learn which fragment is on top.
            fragmentTransaction.addToBackStack(newFragTag);
            fragmentTransaction.commit();
        }
    }


    /**
     * Puts the paging values, the image JSON and handleImage into a new image views fragment's
     * arguments. It pushes the fragment, then hands no intent and code 108 to showInterstitial.
     * Errors are logged.
     */
    public void showImageViews(String start, String total, String imageJson) {
        try {
            ImageViewsFragmant imageViewsFragmant = new ImageViewsFragmant();
            Bundle bundle = new Bundle();
            bundle.putString("start", start);
            bundle.putString("total", total);
            bundle.putString("Category", imageJson);
            bundle.putBoolean("isHandleimage", handleImage);
            imageViewsFragmant.setArguments(bundle);
            switchFragment(imageViewsFragmant, "ImageViewsFragmant");
            showInterstitial(getActivity(), null, 108);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Keeps one ProgressView, created on the first start; stopping before any start does nothing.
     * It is called here only to stop.
     */
    private void toggleProgress(boolean isStart) {
        try {
            if (isStart) {
                if (progressView == null)
                    progressView = new ProgressView(getActivity());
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
     * Sets RESULT_OK with the path under sdcardPath and finishes. The dashboard's onActivityResult
     * reads that extra for request 9824.
     */
    public void returnResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("sdcardPath", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        } else {
            super.onBackPressed();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                // The list is the shown fragment again, for the next switch to hide.
                fragmentTag = "DownLoadFragmant";
                try {
                    DownLoadFragmant downloadFragmant = (DownLoadFragmant) fragmentManager.findFragmentByTag("DownLoadFragmant");
                    if (downloadFragmant != null) {
                        Logger.debug(logTag, "DownLoadFragmant");
                        downloadFragmant.reload(2);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                try {
                    String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Logger.debug(logTag, "Fragment visible:" + tag);
                    if (tag.equals("ImageViewsFragmant")) {
                        ImageViewsFragmant currentFragMant = (ImageViewsFragmant) fragmentManager.findFragmentByTag("ImageViewsFragmant");
                        if (currentFragMant != null) {
                            Logger.debug(logTag, "ImageViewsFragmant");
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!colorApplied) {
            colorApplied = true;
            applyThemeColor();
        }
    }


}
