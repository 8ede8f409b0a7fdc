/*
 * Shows the image files of nine asset folders as a grid of twelve slots, pages through them, and
 * opens the editor for the file the user taps. A tab click or a category step sets one selection
 * flag through a select method, which calls resetAndLoad and then loadPage. While filesListed is
 * unset, loadPage lists all nine folders on a background task; otherwise it fills stickerNames
 * from the current category's array and hands off to showPage, which tags each slot with its file
 * name and starts the image load. The page buttons move pageIndex within a category and, past
 * either end, step around a fixed ring of categories, with a backward step opening on the last
 * page. pageIndex, totalCount, stickerNames, stickerFolder and the flags are shared by every step,
 * and resetAndLoad clears the paging state before each category's first load.
 */
package com.pelvavex.photosuit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Slot n always pairs stickerViewN with slotNLoader and setSlotNLoadingVisible, and showPage fills
 * slot n with the stickerNames entry at start + n - 1, so the twelve slot views and a pageSize of
 * 12 have to stay equal.
 */
public class StickerActivity extends LocalBaseActivity {

    //Icons
    private ImageView tabSuit, tabSmiley, tabNature, tabObjects, tabPlaces, tabSymbols, tabEye, tabLenses, tabLips;

    //navigation
    private LinearLayout nextPageButton, prevPageButton;

    //Stickers
    private ImageView stickerView1, stickerView2, stickerView3, stickerView4, stickerView5, stickerView6,
            stickerView7, stickerView8, stickerView9, stickerView10, stickerView11, stickerView12;

    /**
     * One ProgressBar per slot; bindViews hides all twelve, and each one is visible only while its
     * own slot's image load is running.
     */
    private ProgressBar slot1Loader, slot2Loader, slot3Loader, slot4Loader, slot5Loader, slot6Loader, slot7Loader, slot8Loader, slot9Loader, slot10Loader, slot11Loader, slot12Loader;

    // image loader
    ImageLoader imageLoader;

    // logging tag
    private String logTag = getClass().getSimpleName();

    // helpers
    private AlertHelper toaster = new AlertHelper();

    // sticker clicks
    View.OnClickListener stickerClickListener = new View.OnClickListener() {
        // The tag holds the file name that showPage set for this slot, and clearSlotImages sets it
        // back to null, so a slot with nothing on the current page has a null tag and a click on
        // it only logs.
        @Override
        public void onClick(View v) {
            String name = (String) v.getTag();
            if (name != null) {
                // openEditor resolves the name against stickerFolder, which loadPage set for the
                // current category, so the tag and the folder both belong to the category on
                // screen.
                openEditor(name);
            } else {
                Logger.debug(logTag, "No photo");
            }
        }
    };

    // tab icons
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        // Every tab reselects its category with pageAction -2, so even a click on the tab that is
        // already selected returns to that category's first page, because resetAndLoad zeroes
        // pageIndex and empties stickerNames before loading.
        @Override
        public void onClick(View v) {

            onNavigationClick();

            // check which tab was clicked
            if (v == tabSuit) {
                // Views are matched by reference against the fields that bindViews assigned, so a
                // view that matches no tab does nothing after onNavigationClick.
                selectSuit(-2);
            } else if (v == tabSmiley) {
                selectSmiley(-2);
            } else if (v == tabNature) {
                selectNature(-2);
            } else if (v == tabObjects) {
                selectObjects(-2);
            } else if (v == tabPlaces) {
                selectPlaces(-2);
            } else if (v == tabSymbols) {
                selectSymbols(-2);
            } else if (v == tabEye) {
                selectEye(-2);
            } else if (v == tabLenses) {
                selectLenses(-2);
            } else if (v == tabLips) {
                selectLips(-2);
            }
        }
    };

    // page nav clicks
    View.OnClickListener pageClickListener = new View.OnClickListener() {
        // totalCount is 0 both before a category's names have arrived and when its folder listed
        // no files; in that case a click does not page at all but calls loadPage(0) to try the
        // current category again from page 0.
        @Override
        public void onClick(View v) {

            // check if there are any stickers loaded
            if (totalCount != 0) {

                Logger.debug(logTag, "page number:" + (totalCount / pageSize));

                // check which button clicked
                if (v == nextPageButton) {

                    // last page reached
                    if (pageIndex == ((totalCount - 1) / pageSize)) {

                        // move on to the next category
                        resetNextPageIcon();
                        // (totalCount - 1) / pageSize is the zero-based index of the last page: 30
                        // stickers give 29 / 12 = 2, so pages 0, 1 and 2 with the last holding
                        // entries 24 to 29, while 24 stickers give 23 / 12 = 1. On that page, next
                        // leaves the category instead of paging.
                        nextCategory();
                        // nextCategory selects with -2, so the next category always opens on its
                        // first page.
                        onNavigationClick();
                        afterPageChange();

                    // next page
                    } else {
                        resetPrevPageIcon();
                        resetNextPageIcon();
                        // loadPage(1) increments pageIndex; the last-page test above keeps the new
                        // index inside the category, e.g. with 30 stickers index 1 may step to 2,
                        // but index 2 already took the category branch.
                        loadPage(1);
                        onNavigationClick();
                        afterPageChange();
                    }
                } else if (v == prevPageButton) {
                    // first page reached
                    if (pageIndex == 0) {
                        // previousCategory selects with -3, so showPage lands on the last page of
                        // the new category rather than its first.
                        previousCategory();// go to the previous category
                        onNavigationClick();
                        afterPageChange();
                    // prev page
                    } else {
                        resetNextPageIcon();
                        resetPrevPageIcon();
                        // loadPage(-1) decrements pageIndex, and the pageIndex == 0 test above
                        // keeps it from going below 0. The earlier page is already held in
                        // stickerNames, so this goes through the already-loaded branch of
                        // loadPage.
                        loadPage(-1);
                        onNavigationClick();
                        afterPageChange();
                    }
                }
            } else {
                // load first page
                Logger.debug(logTag, "total page is " + totalCount);
                // pageAction 0 forces pageIndex back to 0 before loading.
                loadPage(0);
            }
        }
    };

    // paging
    private int pageSize = 12;
    /**
     * Zero-based page within the current category; resetAndLoad sets it to 0, loadPage steps it
     * for actions 1 and -1, and showPage moves it to the last page for -3.
     */
    private int pageIndex = 0;
    /**
     * Size of stickerNames once loadPage has filled it for the current category, and 0 until then;
     * the page buttons use it to find the last page, and loadPage compares it with
     * stickerNames.size() to recognise a category that is fully loaded.
     */
    private int totalCount = 0;
    /**
     * File names of the current category only, in the order the asset listing returned them;
     * resetAndLoad clears it on every selection and loadPage refills it with a single addAll.
     */
    private ArrayList<String> stickerNames = new ArrayList<>();
    /**
     * Asset folder of the current category, rewritten by loadPage on each fill and read by
     * showPage and openEditor to build asset URIs.
     */
    private String stickerFolder = "emoji/suit";

    // selected tab
    private boolean suitSelected = false;
    /**
     * The select methods set one of these nine flags true and the rest false; updateSelectionTint,
     * loadPage, nextCategory and previousCategory each test them in a different order, which gives
     * the same answer only while a single flag is true.
     */
    private boolean smileySelected = false;
    private boolean placesSelected = false;
    private boolean objectsSelected = false;
    private boolean symbolsSelected = false;
    private boolean natureSelected = false;
    private boolean eyeSelected = false;
    private boolean lensesSelected = false;
    private boolean lipsSelected = false;

    // files
    private String[] suitFiles = new String[]{};
    /**
     * One array per category, replaced on the background thread by loadEmojiList and read on the
     * main thread by loadPage after the listing has finished; each starts empty and keeps its
     * previous value if the listing stops before reaching it.
     */
    private String[] smileyFiles = new String[]{};
    private String[] symbolsFiles = new String[]{};
    private String[] placesFiles = new String[]{};
    private String[] objectsFiles = new String[]{};
    private String[] natureFiles = new String[]{};
    private String[] eyeFiles = new String[]{};
    private String[] lensesFiles = new String[]{};
    private String[] lipsFiles = new String[]{};
    // set once loadEmojiList has listed the folders, also when a listing failed
    private boolean filesListed = false;

    // page navigation icons
    private ImageView nextPageIcon;
    /**
     * Tinted white by the reset methods and grey by the dim methods; the tint is a MULTIPLY
     * filter, so white leaves the icon's own colors unchanged.
     */
    private ImageView prevPageIcon;

    /**
     * Order matters: the layout is set before bindViews looks up views, and initImageLoader runs
     * before bindViews, because bindViews ends in resetAndLoad, whose clearSlotImages calls
     * imageLoader.cancelDisplayTask. The final selectSuit(-2) replaces the places selection that
     * bindViews made, so the screen opens on suit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_list);

        // track screen access
        Tracker.trackScreen(getActivityContext(), "Sticker");

        // init image loader
        initImageLoader();

        // bind views
        bindViews();

        // The banner is set up and ads are loaded only when AppUtils.shouldShowAds allows it for
        // this context.
        if (AppUtils.shouldShowAds(getActivityContext())) {
            setBannerLayout(R.id.admobBannerBottom);
            loadAds();
        }

        // start on suit page
        selectSuit(-2);
    } // end on create

    /**
     * ImageLoader.getInstance returns the library's shared loader; if the call throws, the
     * exception is logged and imageLoader stays null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Looks up every view of R.layout.sticker_list, routes all nine tabs through tabClickListener,
     * both page buttons through pageClickListener and all twelve slots through
     * stickerClickListener, hides every slot loader, applies the theme and then starts a first
     * load. Each findViewById result is used at once, so a layout without one of these ids throws
     * here.
     */
    private void bindViews() {
        // bind tabs
        tabSuit = (ImageView) findViewById(R.id.tabSuit);
        tabSuit.setOnClickListener(tabClickListener);
        tabSmiley = (ImageView) findViewById(R.id.tabSmiley);
        tabSmiley.setOnClickListener(tabClickListener);
        tabNature = (ImageView) findViewById(R.id.tabNature);
        tabNature.setOnClickListener(tabClickListener);
        tabObjects = (ImageView) findViewById(R.id.tabObjects);
        tabObjects.setOnClickListener(tabClickListener);
        tabPlaces = (ImageView) findViewById(R.id.tabPlaces);
        tabPlaces.setOnClickListener(tabClickListener);
        tabSymbols = (ImageView) findViewById(R.id.tabSymbols);
        tabSymbols.setOnClickListener(tabClickListener);
        tabEye = (ImageView) findViewById(R.id.tabEye);
        tabEye.setOnClickListener(tabClickListener);
        tabLenses = (ImageView) findViewById(R.id.tabLenses);
        tabLenses.setOnClickListener(tabClickListener);
        tabLips = (ImageView) findViewById(R.id.tabLips);
        tabLips.setOnClickListener(tabClickListener);

        // page navigation
        nextPageIcon = (ImageView) findViewById(R.id.nextPageIcon);
        // The page buttons are LinearLayouts that take the clicks, while the separate ImageViews
        // nextPageIcon and prevPageIcon only carry the tint.
        nextPageButton = (LinearLayout) findViewById(R.id.nextPageButton);
        nextPageButton.setOnClickListener(pageClickListener);
        prevPageIcon = (ImageView) findViewById(R.id.prevPageIcon);
        prevPageButton = (LinearLayout) findViewById(R.id.prevPageButton);
        prevPageButton.setOnClickListener(pageClickListener);

        // bind stickers
        stickerView1 = (ImageView) findViewById(R.id.stickerView1);
        stickerView1.setOnClickListener(stickerClickListener);
        stickerView2 = (ImageView) findViewById(R.id.stickerView2);
        stickerView2.setOnClickListener(stickerClickListener);
        stickerView3 = (ImageView) findViewById(R.id.stickerView3);
        stickerView3.setOnClickListener(stickerClickListener);
        stickerView4 = (ImageView) findViewById(R.id.stickerView4);
        stickerView4.setOnClickListener(stickerClickListener);
        stickerView5 = (ImageView) findViewById(R.id.stickerView5);
        stickerView5.setOnClickListener(stickerClickListener);
        stickerView6 = (ImageView) findViewById(R.id.stickerView6);
        stickerView6.setOnClickListener(stickerClickListener);
        stickerView7 = (ImageView) findViewById(R.id.stickerView7);
        stickerView7.setOnClickListener(stickerClickListener);
        stickerView8 = (ImageView) findViewById(R.id.stickerView8);
        stickerView8.setOnClickListener(stickerClickListener);
        stickerView9 = (ImageView) findViewById(R.id.stickerView9);
        stickerView9.setOnClickListener(stickerClickListener);
        stickerView10 = (ImageView) findViewById(R.id.stickerView10);
        stickerView10.setOnClickListener(stickerClickListener);
        stickerView11 = (ImageView) findViewById(R.id.stickerView11);
        stickerView11.setOnClickListener(stickerClickListener);
        stickerView12 = (ImageView) findViewById(R.id.stickerView12);
        stickerView12.setOnClickListener(stickerClickListener);

        //slot loaders
        slot1Loader = (ProgressBar) findViewById(R.id.slot1Loader);
        // Loaders start hidden; the load listeners in showPage show a slot's loader when its image
        // starts loading and hide it on completion, failure or cancel.
        slot1Loader.setVisibility(View.GONE);
        slot2Loader = (ProgressBar) findViewById(R.id.slot2Loader);
        slot2Loader.setVisibility(View.GONE);
        slot3Loader = (ProgressBar) findViewById(R.id.slot3Loader);
        slot3Loader.setVisibility(View.GONE);
        slot4Loader = (ProgressBar) findViewById(R.id.slot4Loader);
        slot4Loader.setVisibility(View.GONE);
        slot5Loader = (ProgressBar) findViewById(R.id.slot5Loader);
        slot5Loader.setVisibility(View.GONE);
        slot6Loader = (ProgressBar) findViewById(R.id.slot6Loader);
        slot6Loader.setVisibility(View.GONE);
        slot7Loader = (ProgressBar) findViewById(R.id.slot7Loader);
        slot7Loader.setVisibility(View.GONE);
        slot8Loader = (ProgressBar) findViewById(R.id.slot8Loader);
        slot8Loader.setVisibility(View.GONE);
        slot9Loader = (ProgressBar) findViewById(R.id.slot9Loader);
        slot9Loader.setVisibility(View.GONE);
        slot10Loader = (ProgressBar) findViewById(R.id.slot10Loader);
        slot10Loader.setVisibility(View.GONE);
        slot11Loader = (ProgressBar) findViewById(R.id.slot11Loader);
        slot11Loader.setVisibility(View.GONE);
        slot12Loader = (ProgressBar) findViewById(R.id.slot12Loader);
        slot12Loader.setVisibility(View.GONE);

        //apply theme
        applyThemeColors();

        // reset selections
        suitSelected = false;
        smileySelected = false;
        // places is the category selected here, and resetAndLoad then starts loading it, but
        // onCreate calls selectSuit(-2) straight after this method returns, which replaces that
        // selection.
        placesSelected = true;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;

        // reset pages
        resetAndLoad(-2);
    }

    /**
     * The theme color is read from AppUtils under APP_COLOR_THEME with #AD1457 as the fallback
     * argument; a stored value that Color.parseColor rejects throws, the catch logs it, and the
     * loaders after that point stay untinted.
     */
    public void applyThemeColors() {
        try {

            // icon colors
            int normalTintColor = Color.parseColor("#FFFFFF");
            // MULTIPLY with white keeps the icon's own colors, which is how an icon is put back to
            // normal.
            nextPageIcon.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            prevPageIcon.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);

            // slot loader colors
            int selectedColor = Color.parseColor(AppUtils.getString(getActivityContext(), "APP_COLOR_THEME", "#AD1457"));
            // The filter goes on the indeterminate drawable, the one a ProgressBar draws while it
            // has no fixed progress.
            slot1Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot2Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot3Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot4Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot5Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot6Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot7Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot8Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot9Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot10Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot11Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
            slot12Loader.getIndeterminateDrawable().setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Resets all nine tabs to white and then tints one tab with the theme color. The else-if chain
     * tints only the first true flag in its own order, which is the selected tab while the select
     * methods keep a single flag true. Unlike applyThemeColors this method has no try, so a theme
     * string that Color.parseColor rejects throws to the caller.
     */
    public void updateSelectionTint() {

        // reset tint
        int normalTintColor = Color.parseColor("#FFFFFF");
        tabSuit.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabSmiley.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabSymbols.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabObjects.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabPlaces.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabNature.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabEye.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabLenses.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tabLips.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        int selectedColor = Color.parseColor(AppUtils.getString(getActivityContext(), "APP_COLOR_THEME", "#AD1457"));
        if(suitSelected) {
            tabSuit.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(smileySelected) {
            tabSmiley.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(placesSelected) {
            tabPlaces.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(objectsSelected) {
            tabObjects.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(symbolsSelected) {
            tabSymbols.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(natureSelected) {
            tabNature.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(eyeSelected) {
            tabEye.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(lensesSelected) {
            tabLenses.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        } else if(lipsSelected) {
            tabLips.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Starts StikerEdit with the sticker's asset URI in the sticker_path extra, built from
     * stickerFolder and the tapped name, and then finishes this activity so it is not kept under
     * the editor. An exception before finish is logged and leaves this screen open.
     */
    private void openEditor(String name) {
        try {
            Intent intent = new Intent(getApplicationContext(), StikerEdit.class);
            intent.putExtra("sticker_path", FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, name));
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Only restores the normal tint at either end and never dims. With 30 stickers, page 2 resets
     * the next icon and page 0 the previous one; a category of 1 to 12 stickers resets both, since
     * (n - 1) / 12 is 0.
     */
    private void refreshPageButtons() {
        // restore normal tint at the last page
        if (pageIndex == ((totalCount - 1) / pageSize)) {
            resetNextPageIcon();
        }

        // restore normal tint at the first page
        if (pageIndex == 0) {
            resetPrevPageIcon();
        }
    }

    /**
     * #4D4D4D under MULTIPLY scales each color channel of the icon by 77/255, about 30 percent, so
     * it shows darker; only the else branch of nextCategory calls this.
     */
    private void dimNextPageIcon() {
        int fadeTintColor = Color.parseColor("#4D4D4D");
        nextPageIcon.setColorFilter(fadeTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * White under MULTIPLY undoes a dim tint from dimNextPageIcon.
     */
    private void resetNextPageIcon() {
        int normalTintColor = Color.parseColor("#FFFFFF");
        nextPageIcon.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Same grey factor as dimNextPageIcon; only the else branch of previousCategory calls this.
     */
    private void dimPrevPageIcon() {
        int fadeTintColor = Color.parseColor("#4D4D4D");
        prevPageIcon.setColorFilter(fadeTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * White under MULTIPLY undoes a dim tint from dimPrevPageIcon.
     */
    private void resetPrevPageIcon() {
        int normalTintColor = Color.parseColor("#FFFFFF");
        prevPageIcon.setColorFilter(normalTintColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Each select method sets its own flag, clears the other eight and calls resetAndLoad with the
     * caller's page action: -2 from the tabs, onCreate and nextCategory, -3 from previousCategory.
     * In the category ring suit follows lips and leads to places.
     */
    private void selectSuit(int pageAction) {
        suitSelected = true;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for smiley, which follows nature in the ring and leads to eye.
     */
    private void selectSmiley(int pageAction) {
        suitSelected = false;
        smileySelected = true;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for nature, which follows symbols in the ring and leads to smiley.
     */
    private void selectNature(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = true;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for objects, which follows places in the ring and leads to symbols.
     */
    private void selectObjects(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = true;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for places, which follows suit in the ring and leads to objects.
     */
    private void selectPlaces(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = true;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for symbols, which follows objects in the ring and leads to nature.
     */
    private void selectSymbols(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = true;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for eye, which follows smiley in the ring and leads to lenses.
     */
    private void selectEye(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = true;
        lensesSelected = false;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for lenses, which follows eye in the ring and leads to lips.
     */
    private void selectLenses(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = true;
        lipsSelected = false;
        resetAndLoad(pageAction);
    }

    /**
     * Same pattern for lips, which follows lenses in the ring and leads back to suit.
     */
    private void selectLips(int pageAction) {
        suitSelected = false;
        smileySelected = false;
        placesSelected = false;
        objectsSelected = false;
        symbolsSelected = false;
        natureSelected = false;
        eyeSelected = false;
        lensesSelected = false;
        lipsSelected = true;
        resetAndLoad(pageAction);
    }

    /**
     * Clears the paging state of the previous category so that loadPage's already-loaded tests
     * fail and it refills from the new category's array. Both page icons are restored and the tab
     * tint is redrawn from the flags, which the caller has already set.
     */
    private void resetAndLoad(int pageAction) {
        pageIndex = 0;
        totalCount = 0;
        // Without this clear, the new category's names would be appended after the old ones and
        // the page indexes would point into the wrong category.
        stickerNames.clear();
        resetPrevPageIcon();
        resetNextPageIcon();
        // Has to come after the caller's flag change, since it reads the flags to pick the tinted
        // tab.
        updateSelectionTint();
        loadPage(pageAction);
    }

    /**
     * Moves forward through the ring suit, places, objects, symbols, nature, smiley, eye, lenses,
     * lips and back to suit, each branch passing -2 so the new category opens at page 0. The chain
     * is tested in a different order from the ring, which does not matter while one flag is true;
     * the else branch, which dims the next icon, runs only when no flag is set.
     */
    public void nextCategory() {
        if (suitSelected) {
            Logger.debug(logTag, "suit_emojis_loaded:");
            selectPlaces(-2);
        } else if (objectsSelected) {
            Logger.debug(logTag, "objects_emojis_loaded:");
            selectSymbols(-2);
        } else if (symbolsSelected) {
            Logger.debug(logTag, "symbols_emojis_loaded:");
            selectNature(-2);
        } else if (natureSelected) {
            Logger.debug(logTag, "nature_emojis_loaded:");
            selectSmiley(-2);
        } else if (smileySelected) {
            Logger.debug(logTag, "smiley_emojis_loaded:");
            selectEye(-2);
        } else if (placesSelected) {
            Logger.debug(logTag, "places_emojis_loaded:");
            selectObjects(-2);
        } else if (eyeSelected) {
            Logger.debug(logTag, "eye_emojis_loaded:");
            selectLenses(-2);
        } else if (lensesSelected) {
            Logger.debug(logTag, "lenses_emojis_loaded:");
            selectLips(-2);
        } else if (lipsSelected) {
            Logger.debug(logTag, "lips_emojis_loaded:");
            selectSuit(-2);
        } else {
            dimNextPageIcon();
        }
    }

    /**
     * Walks the same ring backwards, so suit goes to lips and places goes to suit, passing -3 so
     * the new category opens on its last page: with 30 stickers it lands on page 2, which holds
     * entries 24 to 29. The else branch dims the previous icon and runs only when no flag is set.
     */
    public void previousCategory() {
        if (suitSelected) {
            Logger.debug(logTag, "suit_emojis_loaded:");
            selectLips(-3);
        } else if (lipsSelected) {
            Logger.debug(logTag, "lips_emojis_loaded:");
            selectLenses(-3);
        } else if (lensesSelected) {
            Logger.debug(logTag, "lenses_emojis_loaded:");
            selectEye(-3);
        } else if (eyeSelected) {
            Logger.debug(logTag, "eye_emojis_loaded:");
            selectSmiley(-3);
        } else if (smileySelected) {
            Logger.debug(logTag, "smiley_emojis_loaded:");
            selectNature(-3);
        } else if (natureSelected) {
            Logger.debug(logTag, "nature_emojis_loaded:");
            selectSymbols(-3);
        } else if (symbolsSelected) {
            Logger.debug(logTag, "symbols_emojis_loaded:");
            selectObjects(-3);
        } else if (objectsSelected) {
            Logger.debug(logTag, "objects_emojis_loaded:");
            selectPlaces(-3);
        } else if (placesSelected) {
            Logger.debug(logTag, "places_emojis_loaded:");
            selectSuit(-3);
        } else {
            dimPrevPageIcon();
        }
    }

    /**
     * Clears all slots, applies the page step, then shows the page straight from stickerNames when
     * it is held there, or first fills stickerNames from the selected category. pageAction 1 and
     * -1 step pageIndex, 0 resets it, and -2 and -3 leave it as it is, with -3 handled later in
     * showPage. Exceptions are logged rather than passed to the caller.
     */
    public void loadPage(int pageAction) {
        try {
            // reset slots
            clearSlotImages();

            // page number
            if (pageAction == 1) {
                pageIndex++;
            } else if (pageAction == -1) {
                pageIndex--;
            } else if (pageAction == 0) {
                pageIndex = 0;
            }

            // page end index
            int end = (pageIndex * pageSize) + pageSize;

            // this page is already loaded
            if (stickerNames.size() >= end) {
                // end is one past the last index of the page: page 1 needs entries 12 to 23, so
                // end is 24, and a list of 30 names shows it directly.
                showPage(pageAction);
            } else {
                // check if folder loaded before
                if (totalCount != 0 && totalCount == stickerNames.size()) {
                    // A short last page fails the size test above, e.g. 20 names on page 1 against
                    // an end of 24, so this second test shows it when stickerNames already holds
                    // the whole category, which totalCount records after each fill.
                    showPage(pageAction);
                } else {

                    // check which tab is selected
                    // get all stickers for that tab
                    if (suitSelected) {
                        // Every branch only sets the folder and then either starts the listing or
                        // appends the already listed array for that category.
                        stickerFolder = "emoji/suit/";
                        // Until the folders are listed, loadEmojiList lists all nine at once and
                        // then calls loadPage again with the same pageAction. That second run
                        // takes the addAll branch, for an empty folder too. The second run repeats
                        // the page step, so only -2, -3 and 0 leave pageIndex where the first run
                        // put it.
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            // addAll appends the array in its listed order; the clear in
                            // resetAndLoad keeps it from stacking on a previous category's names.
                            Collections.addAll(stickerNames, suitFiles);
                        }
                    } else if (smileySelected) {
                        stickerFolder = "emoji/smiley/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, smileyFiles);
                        }
                    } else if (placesSelected) {
                        stickerFolder = "emoji/places/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, placesFiles);
                        }
                    } else if (objectsSelected) {
                        stickerFolder = "emoji/objects/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, objectsFiles);
                        }
                    } else if (symbolsSelected) {
                        stickerFolder = "emoji/symbols/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, symbolsFiles);
                        }
                    } else if (natureSelected) {
                        stickerFolder = "emoji/nature/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, natureFiles);
                        }
                    } else if (eyeSelected) {
                        stickerFolder = "emoji/eye/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, eyeFiles);
                        }
                    } else if (lensesSelected) {
                        stickerFolder = "emoji/lenses/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, lensesFiles);
                        }
                    } else if (lipsSelected) {
                        stickerFolder = "emoji/lips/";
                        if (!filesListed) {
                            loadEmojiList(pageAction);
                        } else {
                            Collections.addAll(stickerNames, lipsFiles);
                        }
                    }

                    // save page total
                    totalCount = stickerNames.size();

                    // show the page once names are loaded; with none, showPage says so
                    if (filesListed) {
                        // While the listing is still running this is skipped and totalCount has
                        // just been stored as 0, so a page click in the meantime only calls
                        // loadPage(0); onPostExecute later calls loadPage again to fill and show
                        // the page.
                        showPage(pageAction);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Lists all nine category folders from the app's assets inside an AsyncTask, so the asset
     * reads run off the main thread, then on the main thread sets filesListed and calls loadPage
     * with the same action. The loading indicator is shown from onPreExecute until onPostExecute.
     */
    private void loadEmojiList(final int pageAction) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoadingIndicator(true);
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // load files
                    suitFiles = getAssets().list("emoji/suit");
                    smileyFiles = getAssets().list("emoji/smiley");
                    symbolsFiles = getAssets().list("emoji/symbols");
                    placesFiles = getAssets().list("emoji/places");
                    objectsFiles = getAssets().list("emoji/objects");
                    natureFiles = getAssets().list("emoji/nature");
                    eyeFiles = getAssets().list("emoji/eye");
                    lensesFiles = getAssets().list("emoji/lenses");
                    lipsFiles = getAssets().list("emoji/lips");

                } catch (IOException ex) {
                    // The arrays are assigned one after another, so an IOException leaves the ones
                    // not yet reached at their earlier values, empty on a first run; filesListed
                    // is still set afterwards, so those categories show the no-images message.
                    Logger.logException(ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // done
                setLoadingIndicator(false);
                // Set on the main thread before the loadPage call below reads it, so that call
                // fills stickerNames instead of starting another listing; nothing here sets it
                // back to false, so later selections read the arrays directly.
                filesListed = true;

                // load the requested page
                loadPage(pageAction);
            }

        }.execute();
    }

    // progress indicator
    com.android.progressview.ProgressView progressView;

    /**
     * Creates the ProgressView on the first show and reuses it afterwards, recoloring it with the
     * theme color on every show. A hide before any show does nothing because progressView is still
     * null. Exceptions, including a rejected color string, are logged, and the inner try keeps a
     * failure inside logging from escaping.
     */
    private void setLoadingIndicator(boolean visible) {
        try {
            if (visible) {
                if (progressView == null) {
                    progressView = new com.android.progressview.ProgressView(getActivityContext());
                }
                int selectedColor = Color.parseColor(AppUtils.getString(getActivityContext(), "APP_COLOR_THEME", "#AD1457"));
                progressView.setColor(selectedColor);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.hide();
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
     * Fills up to twelve slots from stickerNames starting at pageIndex * pageSize, or shows the
     * no-images message when the list is empty. For each filled slot it stores the file name as
     * the view's tag for the click handler and starts an asynchronous display whose listener shows
     * that slot's loader while it loads. Slots past the end of the list keep the default image and
     * null tag that clearSlotImages left.
     */
    private void showPage(int pageAction) {

        // check if array has any items
        if (stickerNames.size() > 0) {

            // previous category opens on its last page
            if (pageAction == -3) {
                // With 30 names this is 29 / 12 = 2, so start becomes 24 and only slots 1 to 6 are
                // filled.
                pageIndex = ((totalCount - 1) / pageSize);
                Logger.debug(logTag, "page number:" + pageIndex);
            }

            // start is the list index shown in slot 1: page 2 gives 2 * 12 = 24, and slot n shows
            // index start + n - 1.
            final int start = pageIndex * pageSize;

            // update page buttons
            refreshPageButtons();

            // total per page will not be > pageSize

            // set first single photo
            if (stickerNames.size() > start) {
                // The tag is set before the load starts, so the slot opens the editor by name even
                // while its image is still loading.
                stickerView1.setTag(stickerNames.get(start));
                // getAssetUri turns folder and name into the URI the image loader reads; the same
                // call builds the sticker_path extra in openEditor.
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start)),
                        stickerView1, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot1LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot1LoadingVisible(false);
                                // On failure the loader is hidden and the same URI is displayed
                                // once more without a listener, so a second failure is not retried
                                // again and the loader stays hidden.
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start)),
                                        stickerView1);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot1LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot1LoadingVisible(false);
                            }
                        });
            }

            // Slots 2 to 12 repeat slot 1 with offsets 1 to 11, each filled only while
            // stickerNames has an entry at that offset; with 20 names on page 1 (start 12), slots
            // 1 to 8 get entries 12 to 19 and slots 9 to 12 stay empty.
            if (stickerNames.size() > start + 1) {
                stickerView2.setTag(stickerNames.get(start + 1));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 1)),
                        stickerView2, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot2LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot2LoadingVisible(false);
                                // Same single retry without a listener as in slot 1.
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 1)),
                                        stickerView2);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot2LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot2LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 2) {
                stickerView3.setTag(stickerNames.get(start + 2));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 2)),
                        stickerView3, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot3LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot3LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 2)),
                                        stickerView3);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot3LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot3LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 3) {
                stickerView4.setTag(stickerNames.get(start + 3));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 3)),
                        stickerView4, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot4LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot4LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 3)),
                                        stickerView4);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot4LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot4LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 4) {
                stickerView5.setTag(stickerNames.get(start + 4));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 4)),
                        stickerView5, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot5LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot5LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 4)),
                                        stickerView5);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot5LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot5LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 5) {
                stickerView6.setTag(stickerNames.get(start + 5));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 5)),
                        stickerView6, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot6LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot6LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 5)),
                                        stickerView6);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot6LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot6LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 6) {
                stickerView7.setTag(stickerNames.get(start + 6));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 6)),
                        stickerView7, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot7LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot7LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 6)),
                                        stickerView7);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot7LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot7LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 7) {
                stickerView8.setTag(stickerNames.get(start + 7));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 7)),
                        stickerView8, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot8LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot8LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 7)),
                                        stickerView8);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot8LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot8LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 8) {
                stickerView9.setTag(stickerNames.get(start + 8));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 8)),
                        stickerView9, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot9LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot9LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 8)),
                                        stickerView9);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot9LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot9LoadingVisible(false);
                            }
                        });
            }


            if (stickerNames.size() > start + 9) {
                stickerView10.setTag(stickerNames.get(start + 9));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 9)),
                        stickerView10, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot10LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot10LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 9)),
                                        stickerView10);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot10LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot10LoadingVisible(false);
                            }
                        });
            }

            if (stickerNames.size() > start + 10) {
                stickerView11.setTag(stickerNames.get(start + 10));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 10)),
                        stickerView11, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot11LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot11LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 10)),
                                        stickerView11);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot11LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot11LoadingVisible(false);
                            }
                        });
            }

            // The last slot reads start + 11, the final index of the page, which ties the twelve
            // slots to a pageSize of 12.
            if (stickerNames.size() > start + 11) {
                stickerView12.setTag(stickerNames.get(start + 11));
                imageLoader.displayImage(FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 11)),
                        stickerView12, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setSlot12LoadingVisible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setSlot12LoadingVisible(false);
                                imageLoader.displayImage(
                                        FrameImageUri.getAssetUri(getActivityContext(), stickerFolder, stickerNames.get(start + 11)),
                                        stickerView12);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setSlot12LoadingVisible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setSlot12LoadingVisible(false);
                            }
                        });
            }
            // end show page
        } else {
            // Reached when the category listed no files or its listing failed; the slots keep the
            // default image that loadPage's clear put in.
            toaster.showMessage(getActivityContext(), getString(R.string.errorNoImages));
        }
    }

    /**
     * Calls releaseResources(true), then cancels pending image loads and restores default images
     * through clearSlotImages, then removes every drawable with releaseStickerImages, all before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        releaseResources(true);
        // clearSlotImages runs first because it sets the default image and cancels loads; the
        // release step after it removes that default image as well.
        clearSlotImages();
        releaseStickerImages();
        super.onDestroy();
    }

    /**
     * Clears each slot's image in three passes inside separate try blocks, so an exception in one
     * pass does not skip the later passes, while within a pass an exception stops at the slot that
     * threw.
     */
    public void releaseStickerImages() {
        try {
            stickerView1.setImageBitmap(null);
            stickerView2.setImageBitmap(null);
            stickerView3.setImageBitmap(null);
            stickerView4.setImageBitmap(null);
            stickerView5.setImageBitmap(null);
            stickerView6.setImageBitmap(null);
            stickerView7.setImageBitmap(null);
            stickerView8.setImageBitmap(null);
            stickerView9.setImageBitmap(null);
            stickerView10.setImageBitmap(null);
            stickerView11.setImageBitmap(null);
            stickerView12.setImageBitmap(null);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        try {
            stickerView1.setImageResource(0);
            stickerView2.setImageResource(0);
            stickerView3.setImageResource(0);
            stickerView4.setImageResource(0);
            stickerView5.setImageResource(0);
            stickerView6.setImageResource(0);
            stickerView7.setImageResource(0);
            stickerView8.setImageResource(0);
            stickerView9.setImageResource(0);
            stickerView10.setImageResource(0);
            stickerView11.setImageResource(0);
            stickerView12.setImageResource(0);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        try {
            stickerView1.setImageDrawable(null);
            stickerView2.setImageDrawable(null);
            stickerView3.setImageDrawable(null);
            stickerView4.setImageDrawable(null);
            stickerView5.setImageDrawable(null);
            stickerView6.setImageDrawable(null);
            stickerView7.setImageDrawable(null);
            stickerView8.setImageDrawable(null);
            stickerView9.setImageDrawable(null);
            stickerView10.setImageDrawable(null);
            stickerView11.setImageDrawable(null);
            stickerView12.setImageDrawable(null);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Puts every bound slot back to the default grid image with a null tag and cancels its pending
     * display task, then hides every slot loader. The cancel means a load started for the previous
     * page does not finish into a slot that the new page leaves empty. Null checks let it run
     * before the views are bound; one try covers all slots, so an exception skips the rest.
     */
    private void clearSlotImages() {
        try {
            if (stickerView1 != null) {
                stickerView1.invalidate();
                stickerView1.setImageBitmap(null);
                stickerView1.setImageResource(R.drawable.default_grid_image);
                stickerView1.setTag(null);
                imageLoader.cancelDisplayTask(stickerView1);
            }
            if (stickerView2 != null) {
                stickerView2.invalidate();
                stickerView2.setImageBitmap(null);
                stickerView2.setImageResource(R.drawable.default_grid_image);
                stickerView2.setTag(null);
                imageLoader.cancelDisplayTask(stickerView2);
            }
            if (stickerView3 != null) {
                stickerView3.invalidate();
                stickerView3.setImageBitmap(null);
                stickerView3.setImageResource(R.drawable.default_grid_image);
                stickerView3.setTag(null);
                imageLoader.cancelDisplayTask(stickerView3);
            }
            if (stickerView4 != null) {
                stickerView4.invalidate();
                stickerView4.setImageBitmap(null);
                stickerView4.setImageResource(R.drawable.default_grid_image);
                stickerView4.setTag(null);
                imageLoader.cancelDisplayTask(stickerView4);
            }
            if (stickerView5 != null) {
                stickerView5.invalidate();
                stickerView5.setImageBitmap(null);
                stickerView5.setImageResource(R.drawable.default_grid_image);
                stickerView5.setTag(null);
                imageLoader.cancelDisplayTask(stickerView5);
            }
            if (stickerView6 != null) {
                stickerView6.invalidate();
                stickerView6.setImageBitmap(null);
                stickerView6.setImageResource(R.drawable.default_grid_image);
                stickerView6.setTag(null);
                imageLoader.cancelDisplayTask(stickerView6);
            }
            if (stickerView7 != null) {
                stickerView7.invalidate();
                stickerView7.setImageBitmap(null);
                stickerView7.setImageResource(R.drawable.default_grid_image);
                stickerView7.setTag(null);
                imageLoader.cancelDisplayTask(stickerView7);
            }
            if (stickerView8 != null) {
                stickerView8.invalidate();
                stickerView8.setImageBitmap(null);
                stickerView8.setImageResource(R.drawable.default_grid_image);
                stickerView8.setTag(null);
                imageLoader.cancelDisplayTask(stickerView8);
            }
            if (stickerView9 != null) {
                stickerView9.invalidate();
                stickerView9.setImageBitmap(null);
                stickerView9.setImageResource(R.drawable.default_grid_image);
                stickerView9.setTag(null);
                imageLoader.cancelDisplayTask(stickerView9);
            }
            if (stickerView10 != null) {
                stickerView10.invalidate();
                stickerView10.setImageBitmap(null);
                stickerView10.setImageResource(R.drawable.default_grid_image);
                stickerView10.setTag(null);
                imageLoader.cancelDisplayTask(stickerView10);
            }
            if (stickerView11 != null) {
                stickerView11.invalidate();
                stickerView11.setImageBitmap(null);
                stickerView11.setImageResource(R.drawable.default_grid_image);
                stickerView11.setTag(null);
                imageLoader.cancelDisplayTask(stickerView11);
            }
            if (stickerView12 != null) {
                stickerView12.invalidate();
                stickerView12.setImageBitmap(null);
                stickerView12.setImageResource(R.drawable.default_grid_image);
                stickerView12.setTag(null);
                imageLoader.cancelDisplayTask(stickerView12);
            }

            // hide loaders
            if (slot1Loader != null) {
                // The setSlot methods use their loader without a null check, hence the test before
                // each call.
                setSlot1LoadingVisible(false);
            }
            if (slot2Loader != null) {
                setSlot2LoadingVisible(false);
            }
            if (slot3Loader != null) {
                setSlot3LoadingVisible(false);
            }
            if (slot4Loader != null) {
                setSlot4LoadingVisible(false);
            }
            if (slot5Loader != null) {
                setSlot5LoadingVisible(false);
            }
            if (slot6Loader != null) {
                setSlot6LoadingVisible(false);
            }
            if (slot7Loader != null) {
                setSlot7LoadingVisible(false);
            }
            if (slot8Loader != null) {
                setSlot8LoadingVisible(false);
            }
            if (slot9Loader != null) {
                setSlot9LoadingVisible(false);
            }
            if (slot10Loader != null) {
                setSlot10LoadingVisible(false);
            }
            if (slot11Loader != null) {
                setSlot11LoadingVisible(false);
            }
            if (slot12Loader != null) {
                setSlot12LoadingVisible(false);
            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden loader takes no layout space; called from slot 1's
     * load listener in showPage and from clearSlotImages.
     */
    public void setSlot1LoadingVisible(boolean visible) {
        if(visible){
            slot1Loader.setVisibility(View.VISIBLE);
        }else{
            slot1Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 2, called from slot 2's load listener and from
     * clearSlotImages.
     */
    public void setSlot2LoadingVisible(boolean visible) {
        if(visible){
            slot2Loader.setVisibility(View.VISIBLE);
        }else{
            slot2Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 3, called from slot 3's load listener and from
     * clearSlotImages.
     */
    public void setSlot3LoadingVisible(boolean visible) {
        if(visible){
            slot3Loader.setVisibility(View.VISIBLE);
        }else{
            slot3Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 4, called from slot 4's load listener and from
     * clearSlotImages.
     */
    public void setSlot4LoadingVisible(boolean visible) {
        if(visible){
            slot4Loader.setVisibility(View.VISIBLE);
        }else{
            slot4Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 5, called from slot 5's load listener and from
     * clearSlotImages.
     */
    public void setSlot5LoadingVisible(boolean visible) {
        if(visible){
            slot5Loader.setVisibility(View.VISIBLE);
        }else{
            slot5Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 6, called from slot 6's load listener and from
     * clearSlotImages.
     */
    public void setSlot6LoadingVisible(boolean visible) {
        if(visible){
            slot6Loader.setVisibility(View.VISIBLE);
        }else{
            slot6Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 7, called from slot 7's load listener and from
     * clearSlotImages.
     */
    public void setSlot7LoadingVisible(boolean visible) {
        if(visible){
            slot7Loader.setVisibility(View.VISIBLE);
        }else{
            slot7Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 8, called from slot 8's load listener and from
     * clearSlotImages.
     */
    public void setSlot8LoadingVisible(boolean visible) {
        if(visible){
            slot8Loader.setVisibility(View.VISIBLE);
        }else{
            slot8Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 9, called from slot 9's load listener and from
     * clearSlotImages.
     */
    public void setSlot9LoadingVisible(boolean visible) {
        if(visible){
            slot9Loader.setVisibility(View.VISIBLE);
        }else{
            slot9Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 10, called from slot 10's load listener and from
     * clearSlotImages.
     */
    public void setSlot10LoadingVisible(boolean visible) {
        if(visible){
            slot10Loader.setVisibility(View.VISIBLE);
        }else{
            slot10Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 11, called from slot 11's load listener and from
     * clearSlotImages.
     */
    public void setSlot11LoadingVisible(boolean visible) {
        if(visible){
            slot11Loader.setVisibility(View.VISIBLE);
        }else{
            slot11Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setSlot1LoadingVisible for slot 12, called from slot 12's load listener and from
     * clearSlotImages.
     */
    public void setSlot12LoadingVisible(boolean visible) {
        if(visible){
            slot12Loader.setVisibility(View.VISIBLE);
        }else{
            slot12Loader.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the loading indicator whenever a result comes back to this screen, whatever the
     * request or result code; the hide does nothing if the indicator was never created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reset loader
        setLoadingIndicator(false);

    }
}
