/*
 * Shows one image from a paged server list full screen with pinch zoom, lets the user step through
 * the list, and lets them download, delete, share, set as wallpaper or buy the shown image. The
 * list and its total are kept on the MyApplication object, and onCreate copies them into
 * imageList. When the wanted index is not cached yet, loadPage posts a list request. Its
 * ImageListCallback appends the page, writes the list back to the application, copies it in again
 * and calls loadCurrentImage once more. displayImage passes the URL to the shared ImageLoader,
 * whose listener drives the spinner, the action buttons and the nav icons, while downloads go
 * through DownloadTask and queueListener follows up according to the MyQueue flags.
 */
package com.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.ProgressView;
import com.app.wallpaper.DashboardActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.MyApplication;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.download.DownloadListener;
import com.pelvavex.photosuit.download.DownloadTask;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.IntentSharer;
import com.pelvavex.photosuit.utils.Logger;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

/**
 * Arguments are read only in onCreate, so start, total, Category and isHandleimage must be set
 * before the fragment is created. When the host is a DashboardActivity, the fragment reports state
 * changes, permission requests and chosen file paths to it.
 */
public class ImageDetailsFragmant extends Fragment {

    /**
     * Client for the latest list request. loadPage cancels the old client's requests before
     * building a new one, and onDestroy cancels and clears it.
     */
    private com.loopj.android.http.AsyncHttpClient requestClient;
    /**
     * Screen height, set in onCreate and passed to FrameImageUri.getImageUrl so the image is
     * requested at a size that suits the screen.
     */
    private int imageHeight;
    ImageLoader imageLoader;
    ProgressView progressDialog;
    /**
     * Holds the most recently started DownloadTask; each call to startQueueTask replaces it.
     */
    DownloadTask queueTask;

    private ImageView downloadIcon, wallpaperIcon, buyIcon;
    private FrameLayout downloadButton, wallpaperButton, buyButton;
    private ImageView photoView;
    private PhotoViewAttacher photoViewAttacher;
    private TextView messageText;
    private ImageView prevIcon, nextIcon;
    private FrameLayout prevButton, nextButton;

    /**
     * The image being shown and acted on. It comes from the Category argument or from imageList at
     * currentIndex, and the action handlers read its id.
     */
    private ImageData currentImage;
    /**
     * Runtime simple class name, used as the log tag.
     */
    private String tag = getClass().getSimpleName();
    private AlertHelper toaster = new AlertHelper();

    private boolean photoLoaded = false;
    /**
     * Fragment copy of the application-wide list. Each page is requested at offset
     * imageList.size(), so index i holds the server's item at offset i.
     */
    private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
    /**
     * Taken from isHandleimage. It gives the download button a purchase icon, hides wallpaper and
     * buy, and sends finished or existing downloads back to the activity through openInActivity.
     */
    boolean handleImage = false;

    /**
     * Zero-based position in the full server list. Next stops at totalCount - 1, so with a total
     * of 20 the last index is 19.
     */
    private int currentIndex = 0;
    private int totalCount = 0;

    /**
     * start and total arrive as strings and go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException out of onCreate, because nothing here catches it. Category
     * carries ImageData JSON that Gson decodes into currentImage, which lets the first image show
     * without a list request. A missing key keeps its default: index 0, total 0, no image,
     * handleImage false.
     */
    private void readIntentData() {
        Logger.debug(tag, "getIntentData:1:");
        Bundle bData = getArguments();
        if (bData != null) {
            Logger.debug(tag, "getIntentData:2:");
            if (bData.containsKey("start")) {
                currentIndex = Integer.parseInt(bData.getString("start"));
            }
            if (bData.containsKey("total")) {
                totalCount = Integer.parseInt(bData.getString("total"));
            }
            if (bData.containsKey("Category")) {
                String data = bData.getString("Category");
                Logger.debug(tag,"Category Image Deatails::"+data);
                currentImage = new ImageData();
                Gson gson = new Gson();
                currentImage = gson.fromJson(data, ImageData.class);
            }
            if (bData.containsKey("isHandleimage")) {
                handleImage = bData.getBoolean("isHandleimage", false);
            }
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag, "onCreate::");
        readIntentData();
        Tracker.trackScreen(getActivity(), "Image Details");
        initImageLoader();
        // This runs after readIntentData, so whenever the copy succeeds the application's total
        // replaces the total argument; currentIndex keeps the argument value.
        loadImagesFromApp(getActivity());
        // Height is read once here. A rotation would keep this value until a new fragment is
        // created.
        imageHeight =  IntentSharer.getScreenHeight(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(tag, "onCreateView::");
        View view = inflater.inflate(R.layout.fragment_image_details, container, false);
        try {
            // If binding fails partway, for example on a theme colour that cannot be parsed, the
            // failure is logged and the partly bound view is still returned.
            bindViews(view);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        try {
            Logger.debug(tag, "onDestroyView::");
            // The attacher is null when bindViews failed before creating it. cleanup releases its
            // hold on the ImageView before the view is destroyed.
            if (null != photoViewAttacher) {
                photoViewAttacher.cleanup();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag, "onDestroyView::");
    }

    /**
     * Binds views and listeners, applies the mode and the theme, then shows the argument image or
     * fetches the image at currentIndex.
     */
    private void bindViews(View view) {
        messageText = (TextView) view.findViewById(R.id.empty_message);
        messageText.setText(R.string.image_none);
        messageText.setVisibility(View.GONE);

        nextIcon = (ImageView) view.findViewById(R.id.fs_next_icon);
        nextButton = (FrameLayout) view.findViewById(R.id.fs_next);
        nextButton.setOnClickListener(navClickListener);
        prevIcon = (ImageView) view.findViewById(R.id.fs_prev_icon);
        prevButton = (FrameLayout) view.findViewById(R.id.fs_prev);
        prevButton.setOnClickListener(navClickListener);
        downloadIcon = (ImageView) view.findViewById(R.id.fs_download_icon);
        downloadButton = (FrameLayout) view.findViewById(R.id.fs_download);
        downloadButton.setOnClickListener(actionClickListener);
        wallpaperIcon = (ImageView) view.findViewById(R.id.fs_wallpaper_icon);
        wallpaperButton = (FrameLayout) view.findViewById(R.id.fs_wallpaper);
        wallpaperButton.setOnClickListener(actionClickListener);

        buyIcon = (ImageView) view.findViewById(R.id.fs_buy_icon);
        buyButton = (FrameLayout) view.findViewById(R.id.fs_buy);
        buyButton.setOnClickListener(actionClickListener);

        // In handle mode the download button also serves as the purchase entry. Wallpaper and buy
        // become INVISIBLE and keep their space, while in normal mode buy is GONE and its space
        // collapses.
        if (handleImage) {
            downloadIcon.setImageResource(R.drawable.iap_icon);
            wallpaperButton.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
        } else {
            downloadIcon.setImageResource(R.drawable.ic_action_download);
            buyButton.setVisibility(View.GONE);
        }

        photoView = (ImageView) view.findViewById(R.id.fs_image);
        // The attacher has to exist before displayImage runs, because onLoadingComplete calls
        // update on it.
        photoViewAttacher = new PhotoViewAttacher(photoView);
        photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        applyColorTheme();
        // An argument image is shown without a network check. Otherwise loadCurrentImage reads
        // imageList or requests a page.
        if (currentImage != null) {
            displayImage();
        } else {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadCurrentImage();
            } else {
                toaster.showDialog(getActivity(), getString(R.string.txt_no_internet), getString(R.string.txt_enable_internet_connection_message));
            }
        }
    }

    /**
     * The colour comes from the APP_COLOR_THEME preference, with a fixed default. MULTIPLY blends
     * each icon pixel with that colour. A string Color.parseColor cannot read throws
     * IllegalArgumentException.
     */
    public void applyColorTheme() {
        int color = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
        prevIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        downloadIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        wallpaperIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        buyIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void buyImage() {
        if (currentImage != null) {
            IntentSharer.openPurchase(getActivity(), currentImage);
        }
    }

    /**
     * The path goes back only when the host is a DashboardActivity; under any other host the call
     * does nothing.
     */
    private void openInActivity(String path) {
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
            if (dashboardActivity != null) {
                dashboardActivity.returnResult(path);
            }
        }
    }

    /**
     * This method only dims icons; showNextImage and showPrevImage put the theme colour back
     * before loading. With one image (total 1, index 0) both icons get dimmed.
     */
    private void updateNavIcons() {
        if (currentIndex == (totalCount - 1)) {
            dimNextIcon();
        }
        if (currentIndex == 0) {
            dimPrevIcon();
        }
    }

    private void dimNextIcon() {
        // A fixed dim colour replaces the theme colour. tintNextIcon restores the theme colour
        // from the preference.
        int dimColor = Color.parseColor("#77777777");
        nextIcon.setColorFilter(dimColor, PorterDuff.Mode.MULTIPLY);
    }

    private void tintNextIcon() {
        int themeColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
        nextIcon.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
    }

    private void dimPrevIcon() {
        int dimColor = Color.parseColor("#77777777");
        prevIcon.setColorFilter(dimColor, PorterDuff.Mode.MULTIPLY);
    }

    private void tintPrevIcon() {
        int themeColor = Color.parseColor(AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457"));
        prevIcon.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Both icons are tinted first, and the end checks dim them again. Example: total 5, index 3
     * moves to 4, both icons are tinted, and loadCurrentImage dims next because 4 == 5 - 1. At
     * index 4, only next is dimmed.
     */
    private void showNextImage() {
        if (currentIndex < (totalCount - 1)) {
            currentIndex++;
            tintNextIcon();
            tintPrevIcon();
            loadCurrentImage();
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                if (dashboardActivity != null) {
                    dashboardActivity.onImageChanged();
                }
            }
        } else {
            dimNextIcon();
        }
    }

    /**
     * Mirror of showNextImage. At index 0 nothing moves and prev is dimmed; otherwise the index
     * goes down, both icons are tinted and the new index is loaded.
     */
    private void showPrevImage() {
        if (currentIndex > 0) {
            currentIndex--;
            tintNextIcon();
            tintPrevIcon();
            loadCurrentImage();
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                if (dashboardActivity != null) {
                    dashboardActivity.onImageChanged();
                }
            }
        } else {
            dimPrevIcon();
        }
    }

    /**
     * Any index below imageList.size() is shown from the cache; an index past the cache sends
     * loadPage(1). Example: with 6 cached items (indices 0 to 5), index 6 requests offset 6 with
     * count 6.
     */
    private void loadCurrentImage() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                // At the last index the next icon is dimmed, and the last image still shows.
                if (currentIndex == (totalCount - 1)) {
                    dimNextIcon();
                }
                if (imageList.size() > currentIndex) {
                    currentImage = imageList.get(currentIndex);
                    displayImage();
                    if (getActivity() instanceof DashboardActivity) {
                        DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                        if (dashboardActivity != null) {
                            dashboardActivity.updateState();
                        }
                    }
                } else {
                    // The image is not cached yet, so request the next page
                    loadPage(1);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            toaster.showDialog(getActivity(), getString(R.string.txt_no_internet), getString(R.string.txt_enable_internet_connection_message));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (requestClient != null) {
                // Passing true also interrupts requests already running. Clearing the field stops
                // loadPage from cancelling on a dead client.
                requestClient.cancelRequests(getActivity(), true);
                requestClient = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The number of items asked for per list request. The offset sent with it is the list's size,
     * so each page is added where it belongs, and loadCurrentImage asks again until currentIndex
     * is covered.
     */
    private int pageSize = 6;

    /**
     * Starts one list request. requestMode is passed on to the callback, where it decides how
     * currentIndex is adjusted when the server reports no data.
     */
    private void loadPage(final int requestMode) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                // The offset is imageList.size() and the count is pageSize, both sent as strings.
                com.loopj.android.http.RequestParams imageListRequest = FrameImageUri.getListParams(getActivity(), String.valueOf(imageList.size()), String.valueOf(pageSize));
                // Requests still pending on the previous client are cancelled before a new client
                // is built.
                if (requestClient != null) {
                    requestClient.cancelRequests(getActivity(), true);
                }
                requestClient = new com.loopj.android.http.AsyncHttpClient();
                // Timeout is 60000 ms (60 s), redirects are followed, and the user agent comes
                // from the User_Agent preference, which defaults to an empty string.
                requestClient.setTimeout(60000);
                requestClient.setEnableRedirects(true);
                requestClient.setUserAgent(AppUtils.getString(getActivity(), "User_Agent", ""));
                // requestMode is handed to the callback, where it decides how currentIndex moves
                // when no data comes back.
                requestClient.post(getActivity(), FrameImageUri.getListUrl(getActivity()), imageListRequest, new ImageListCallback(requestMode));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            toaster.showDialog(getActivity(), getString(R.string.txt_no_internet), getString(R.string.txt_enable_internet_connection_message));
        }
    }

    /**
     * Publishes the list and total on the application object. loadImagesFromApp reads them back,
     * here and in later instances of this fragment.
     */
    public void saveImages(Context context, ArrayList<ImageData> images, int totalCnt) {
        try {
            final MyApplication app = ((MyApplication) context.getApplicationContext());
            app.setImageList(images);
            app.setTotalCount(totalCnt);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The list is cleared first so repeated calls do not duplicate items. If the application cast
     * fails, nothing changes; if the copy fails after the clear, imageList is left empty.
     */
    public void loadImagesFromApp(Context context) {
        try {
            final MyApplication app = ((MyApplication) context.getApplicationContext());
            imageList.clear();
            imageList.addAll(app.getImageList());
            totalCount = app.getTotalCount();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    private void displayImage() {
        // Clearing the bitmap first stops the previous image from showing while the next one
        // loads.
        photoView.setImageBitmap(null);
        Logger.debug(tag, "required_height:" + imageHeight);
        imageLoader.displayImage(FrameImageUri.getImageUrl(getActivity(), currentImage, imageHeight, false), photoView, new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                try {
                    setLoading(false);
                    refreshDownloadIcon();
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                          Bitmap loadedImage) {
                try {
                    setLoading(false);
                    // update re-reads the new drawable so the zoom and pan matrix fits the new
                    // bitmap.
                    photoViewAttacher.update();
                    photoLoaded = true;
                    enableButtons();
                    refreshDownloadIcon();
                    // Nav icons are dimmed only after a successful load, so an end icon stays
                    // tinted while its image is loading.
                    updateNavIcons();
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                          FailReason failReason) {
                try {
                    // On failure only the spinner is stopped and a message is shown.
                    setLoading(false);
                    toaster.showMessage(getActivity(), getString(R.string.txt_no_image_found));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                setLoading(true);
                // The action buttons stay disabled until the load completes or is cancelled, so no
                // action can target a half-loaded image.
                disableButtons();
            }
        });
    }

    /**
     * The icon is first set by mode alone. The download state is checked only under a
     * DashboardActivity that holds storage permission, and only in normal mode does a downloaded
     * image switch to the done icon. currentImage must be non-null here.
     */
    private void refreshDownloadIcon() {
        if (handleImage) {
            downloadIcon.setImageResource(R.drawable.iap_icon);
        } else {
            downloadIcon.setImageResource(R.drawable.ic_action_download);
        }
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
            if (dashboardActivity != null && dashboardActivity.hasStoragePermission()) {
                if (!AppUtils.isDownloaded(getActivity(), currentImage.id)) {
                    if (handleImage) {
                        downloadIcon.setImageResource(R.drawable.iap_icon);
                    } else {
                        downloadIcon.setImageResource(R.drawable.ic_action_download);
                    }
                } else {
                    if (handleImage) {
                        downloadIcon.setImageResource(R.drawable.iap_icon);
                    } else {
                        downloadIcon.setImageResource(R.drawable.action_done_white);
                    }
                }
            }
        }
    }

    private void enableButtons() {
        downloadButton.setEnabled(true);
        wallpaperButton.setEnabled(true);
        buyButton.setEnabled(true);
    }

    private void disableButtons() {
        downloadButton.setEnabled(false);
        wallpaperButton.setEnabled(false);
        buyButton.setEnabled(false);
    }

    /**
     * One ProgressView is created lazily and reused. It always uses a fixed colour, not the theme
     * colour, and dismiss is called only if it was ever created.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressView(getActivity());
                }
                int color = Color.parseColor("#AD1457");
                progressDialog.setColor(color);
                progressDialog.run();

            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Shared by the download, wallpaper and buy buttons; v decides which action runs.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity may hold the action back and show its prompt instead
            boolean actionHeldBack = false;
            // Outside a DashboardActivity no permission check happens, and actionHeldBack stays
            // false.
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                if (dashboardActivity != null) {
                    if (dashboardActivity.hasStoragePermission()) {
                        actionHeldBack = false;
                    } else {
                        actionHeldBack = true;
                        // The permission request carries ACTION_PROMPT, and this click is not
                        // replayed afterwards, so the user taps again once permission is granted.
                        dashboardActivity.requestStoragePermission(Constants.ACTION_PROMPT);
                    }
                }
            }
            // Without a network and an image argument nothing is shown, so there is nothing to act on.
            if (!actionHeldBack && currentImage != null) {
                // The download button toggles. A missing file is downloaded. An existing file is
                // handed to the activity in handle mode, and deleted otherwise.
                if (v == downloadButton) {
                    if (!AppUtils.isDownloaded(getActivity(), currentImage.id)) {
                        Tracker.trackEvent(getActivity(), "Google Play Store", "Image Details", "Download");
                        downloadImage();
                    } else {
                        if (handleImage) {
                            openInActivity(AppUtils.getDownloadedPath(getActivity(), currentImage.id));
                        } else {
                            Tracker.trackEvent(getActivity(), "Google Play Store", "Image Details", "Delete");
                            String sdcardPath = AppUtils.getDownloadedPath(getActivity(), currentImage.id);
                            if (sdcardPath != null) {
                                File outputFile = new File(sdcardPath);
                                AppUtils.deleteImage(getActivity(), outputFile);
                                // After the delete, the icon goes back to the download icon
                                // because isDownloaded now reports false.
                                refreshDownloadIcon();
                            }
                        }
                    }

                } else if (v == wallpaperButton) {
                    Tracker.trackEvent(getActivity(), "Google Play Store", "Image Details", "Set As Wallpaper");
                    setAsWallpaper();
                } else if (v == buyButton) {
                    Tracker.trackEvent(getActivity(), "Google Play Store", "Image Details", "Buy");
                    buyImage();
                }
            }
        }
    };

    /**
     * The network is checked before any move, so the index never changes while offline.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                toaster.showDialog(getActivity(), getString(R.string.txt_no_internet), getString(R.string.txt_enable_internet_connection_message));
            } else {
                if (v == nextButton) {
                    showNextImage();
                } else if (v == prevButton) {
                    showPrevImage();
                }
            }
        }
    };

    /**
     * An unsaved image is downloaded first with isShare set, and onDownloadFinished shares it when
     * the file exists. A saved image is shared straight away.
     */
    public void shareImage() {
        // currentImage must be non-null, because its id is read straight away.
        if (!AppUtils.isDownloaded(getActivity(), currentImage.id)) {
            MyQueue mCurrentQueue = new MyQueue();
            mCurrentQueue.photo = currentImage;
            mCurrentQueue.setAsWallpaper = false;
            mCurrentQueue.isShare = true;
            startQueueTask(getActivity(), mCurrentQueue);
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                if (dashboardActivity != null) {
                    dashboardActivity.updateState();
                }
            }
        } else {
            final String sdcardPath = AppUtils.getDownloadedPath(getActivity(), currentImage.id);
            IntentSharer.shareToAll(getActivity(), sdcardPath, currentImage.file);
        }
    }

    /**
     * Same pattern as shareImage. setAsWallpaper makes onDownloadFinished open the "Set as" chooser
     * once the download finishes.
     */
    private void setAsWallpaper() {
        if (!AppUtils.isDownloaded(getActivity(), currentImage.id)) {
            MyQueue mCurrentQueue = new MyQueue();
            mCurrentQueue.photo = currentImage;
            mCurrentQueue.setAsWallpaper = true;
            mCurrentQueue.isShare = false;
            startQueueTask(getActivity(), mCurrentQueue);
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                if (dashboardActivity != null) {
                    dashboardActivity.updateState();
                }
            }
        } else {
            final String sdcardPath = AppUtils.getDownloadedPath(getActivity(), currentImage.id);
            showSetAsChooser(sdcardPath);
        }
    }

    /**
     * No isDownloaded check happens here; the download button's handler makes that check before
     * calling.
     */
    private void downloadImage() {
        MyQueue mCurrentQueue = new MyQueue();
        mCurrentQueue.photo = currentImage;
        mCurrentQueue.setAsWallpaper = false;
        mCurrentQueue.isShare = false;
        startQueueTask(getActivity(), mCurrentQueue);
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
            if (dashboardActivity != null) {
                dashboardActivity.updateState();
            }
        }
    }

    /**
     * Runs when a DownloadTask started by startQueueTask finishes. isAdded guards every later
     * getActivity call.
     */
    DownloadListener queueListener = new DownloadListener() {
        @Override
        public void onDownloadFinished(Boolean success, MyQueue currentQueue) {
            // A screen left before the download ended gets no follow-up.
            if (success && isAdded()) {
                // The path is rebuilt from the queued photo's id, not from currentImage, so the
                // follow-up acts on the downloaded image even after the user has moved on.
                String sdcardPath = AppUtils.getDownloadedPath(getActivity(), currentQueue.photo.id);
                if (sdcardPath != null && sdcardPath.length() != 0) {
                    Logger.debug("sdcardPath", sdcardPath);
                    File file = new File(sdcardPath);
                    // The file is added to the gallery, then local receivers get the
                    // image_downloaded broadcast.
                    AppUtils.refreshGallery(getActivity(), file);
                    try {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("image_downloaded"));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    refreshDownloadIcon();
                    // When several flags are set, setAsWallpaper wins over isShare. With neither
                    // flag, only the saved toast is shown.
                    if (currentQueue.setAsWallpaper) {
                        showSetAsChooser(sdcardPath);
                    } else if (currentQueue.isShare) {
                        IntentSharer.shareToAll(getActivity(), sdcardPath, currentQueue.photo.file);
                    } else {
                        toaster.showMessage(getActivity(), getString(R.string.txt_image_saved));
                    }
                    // The downloaded image is opened, even if another one is showing by now.
                    if (handleImage) {
                        openInActivity(AppUtils.getDownloadedPath(getActivity(), currentQueue.photo.id));
                    }

                }
            }
        }
    };


    /**
     * A download starts only when a storage path exists. With an empty or null path nothing
     * happens and no message is shown.
     */
    private void startQueueTask(Activity mContext, MyQueue mCurrentQueue) {
        try {
            String sdcard = AppUtils.getStoragePath(getActivity(), true);
            if (sdcard != null && sdcard.length() != 0) {
                queueTask = new DownloadTask(mContext, mCurrentQueue, 1, queueListener);
                queueTask.execute();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Only runs when the path is an existing regular file. Any other path does nothing and shows
     * no message.
     */
    public void showSetAsChooser(String sdcardPath) {
        try {
            final File file = new File(sdcardPath);
            if (file.isFile()) {
                // Scanning registers the file with the media store and returns a content Uri. The
                // callback arrives off the main thread, so the intent is started inside
                // runOnUiThread.
                MediaScannerConnection.scanFile(getActivity(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                    Uri picUri = uri;
                                    Logger.debug(tag, "picUri : " + String.valueOf(picUri));
                                    try {
                                        // ACTION_ATTACH_DATA with an image type is the intent that
                                        // apps offering "Set as" listen for. The chooser lets the
                                        // user pick one.
                                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setDataAndType(picUri, "image/*");
                                        intent.putExtra("mimeType", "image/*");
                                        startActivity(Intent.createChooser(intent, "Set as:"));
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                        // If the chooser cannot be started, the image is opened
                                        // for plain viewing instead.
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(picUri, "image/*");
                                            startActivity(intent);
                                        } catch (Exception e2) {
                                            Logger.logException(e2);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(e);
                            setLoading(false);
                            toaster.showMessage(getActivity(), getString(R.string.txt_no_image_found));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
            setLoading(false);
            toaster.showMessage(getActivity(), getString(R.string.txt_no_image_found));
        }
    }

    /**
     * Handles one list response. It merges the page into the shared list and then calls
     * loadCurrentImage again, so paging repeats until the index is cached or the server reports no
     * data.
     */
    private class ImageListCallback extends com.loopj.android.http.AsyncHttpResponseHandler {

        /**
         * On a no-data reply, 1 steps the index back one, -1 steps it forward one, and 0 resets it
         * to 0. The only loadPage call here passes 1.
         */
        private int requestMode;

        public ImageListCallback(int requestMode) {
            this.requestMode = requestMode;
        }

        @Override
        public void onStart() {
            super.onStart();
            try {
                disableButtons();
                setLoading(true);
                // A transparent placeholder replaces the old image while the list loads.
                photoView.setImageResource(android.R.color.transparent);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onSuccess(int status, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

            try {
                String result = new String(responseBody, "UTF-8");
                // An empty body does nothing: no index change and no reload.
                if (result.length() > 0) {
                    Logger.debug(tag, "getImages response:" + result);
                    Gson gson = new Gson();
                    Category category = gson.fromJson(result, Category.class);
                    // Status 0 means no items. The empty message is shown and the index moves by
                    // requestMode; with mode 1, index 6 becomes 5, which is cached again.
                    if (category != null && category.statuscode == 0) {
                        if (messageText.getVisibility() == View.GONE) {
                            messageText.setVisibility(View.VISIBLE);
                        }
                        if (requestMode == 1) {
                            currentIndex--;
                        } else if (requestMode == -1) {
                            currentIndex++;
                        } else if (requestMode == 0) {
                            currentIndex = 0;
                        }
                    } else if (category != null && category.statuscode == 3) {
                        if (messageText.getVisibility() == View.GONE) {
                            messageText.setVisibility(View.VISIBLE);
                        }
                        if (requestMode == 1) {
                            currentIndex--;
                        } else if (requestMode == -1) {
                            currentIndex++;
                        } else if (requestMode == 0) {
                            currentIndex = 0;
                        }
                        AppUtils.putBoolean(getActivity(), Constants.PREF_END_REACHED, true);
                    } else if (category != null && (category.statuscode == 1 || category.statuscode == 2)
                            && category.imageData != null && !category.imageData.isEmpty()) {
                        if (messageText.getVisibility() == View.VISIBLE) {
                            messageText.setVisibility(View.GONE);
                        }
                        AppUtils.putBoolean(getActivity(), Constants.PREF_END_REACHED, false);
                        // Status 2 also sets PREF_STATUS_FLAG and tells the activity; status 1
                        // clears the flag.
                        if (category.statuscode == 2) {
                            AppUtils.putBoolean(getActivity(), Constants.PREF_STATUS_FLAG, true);
                            if (getActivity() instanceof  DashboardActivity) {
                                DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                                if (dashboardActivity != null) {
                                    dashboardActivity.onStatusFlagSet();
                                }
                            }
                        } else {
                            AppUtils.putBoolean(getActivity(), Constants.PREF_STATUS_FLAG, false);
                        }
                        totalCount = Integer.valueOf(category.total_count);
                        // Items are appended in server order, which keeps index i matched to
                        // offset i.
                        for (int i = 0; i < category.imageData.size(); i++) {
                            imageList.add(category.imageData.get(i));
                        }

                    } else {
                        if (messageText.getVisibility() == View.VISIBLE) {
                            messageText.setVisibility(View.GONE);
                        }
                    }
                    // Write back, copy in, then retry. Example: index 6 with 6 cached items; a
                    // page of 6 brings the list to 12, and loadCurrentImage shows index 6.
                    saveImages(getActivity(), imageList, totalCount);
                    loadImagesFromApp(getActivity());
                    loadCurrentImage();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

        }

        @Override
        public void onFinish() {
            // The library calls onFinish after onSuccess or onFailure. It stops the spinner,
            // enables the buttons and reports the new state to the activity.
            super.onFinish();
            try {
                setLoading(false);
                enableButtons();
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = ((DashboardActivity) getActivity());
                    if (dashboardActivity != null) {
                        dashboardActivity.updateState();
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFailure(int status, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            try {
                // error is dereferenced directly. A null throwable throws inside this try, so
                // setLoading(false) is skipped and the dialog is left open.
                Logger.debug(tag, "error:" + error.getMessage());
                setLoading(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
