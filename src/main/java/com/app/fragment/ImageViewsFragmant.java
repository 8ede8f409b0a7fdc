/*
 * Shows downloaded images full screen, one at a time, with next and previous arrows and delete,
 * share and set-as-wallpaper buttons. onCreate reads the start index, total count, an optional
 * JSON image and a picker flag from the arguments, then posts the build of the image list;
 * onCreateView wires the buttons and shows either the argument image or the list entry at
 * currentIndex. displayImage loads through ImageLoader and, once the load completes, re-enables
 * the action buttons and greys out arrows at either end. Share and wallpaper start a DownloadTask
 * when the image is not yet stored, and downloadCallback finishes the action once the file exists.
 * currentIndex, totalCount, imageList and imageData are shared state that navigation, delete, the
 * posted list build and the download callback all read or change.
 */
package com.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.ProgressView;
import com.app.wallpaper.MyGalleryActivity;
import com.google.gson.Gson;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.analytics.Tracker;
import com.pelvavex.photosuit.alerts.AlertHelper;
import com.pelvavex.photosuit.download.DownloadListener;
import com.pelvavex.photosuit.download.DownloadTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.imageuri.FrameImageUri;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;
import com.pelvavex.photosuit.utils.IntentSharer;
import com.pelvavex.photosuit.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewsFragmant extends Fragment {
    private String tag = getClass().getSimpleName();
    /**
     * Created in initViews to add zoom to photoView; update() is called after each completed load
     * and cleanup() in onDestroyView.
     */
    private PhotoViewAttacher photoViewAttacher;
    private AlertHelper alertHelper = new AlertHelper();
    private ImageView nextIcon;
    private FrameLayout nextLayout;
    private ImageView prevIcon;
    private FrameLayout prevLayout;
    private ImageView shareIcon;
    private FrameLayout shareLayout;
    private ImageView deleteIcon;
    private FrameLayout deleteLayout;
    private ImageView wallpaperIcon;
    private FrameLayout wallpaperLayout;
    private ImageView photoView;
    private ProgressView progressView;
    private boolean imageLoaded = false;
    /**
     * The image on screen: it comes from the "Category" argument or from imageList at
     * currentIndex, and each action reads its id, so null means there is nothing to act on.
     */
    private ImageData imageData;
    /**
     * Set in onCreate after loadImages is called; this still comes in time because loadImages only
     * posts its work.
     */
    private int requiredHeight;
    ImageLoader imageLoader;

    /**
     * Rebuilt from AppUtils.getDownloadedImages by loadImages; indexes into it follow
     * currentIndex.
     */
    private ArrayList<ImageData> imageList = new ArrayList<ImageData>();

    /**
     * Picker mode: the delete button shows a cross and hands the stored path back to the host, and
     * the share and wallpaper buttons are hidden.
     */
    boolean handleImage = false;
    private int currentIndex = 0;
    /**
     * Starts with the "total" argument and is replaced by the list size once the list is built
     * with storage permission.
     */
    private int totalCount = 0;

        /**
         * "start" and "total" arrive as strings and go through Integer.parseInt, so "3" gives
         * index 3 and a non-numeric value throws NumberFormatException out of onCreate.
         */
        private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("start")) {
                currentIndex = Integer.parseInt(args.getString("start"));
            }
            if (args.containsKey("total")) {
                totalCount = Integer.parseInt(args.getString("total"));
            }
            if (args.containsKey("Category")) {
                String imageJson = args.getString("Category");
                Logger.debug(tag, "Category Image Deatails::" + imageJson);
                imageData = new ImageData();
                imageData = new Gson().fromJson(imageJson, ImageData.class);

            }
            if (args.containsKey("isHandleimage")) {
                handleImage = args.getBoolean("isHandleimage", false);
            }

        }
    }


        /**
         * On failure the exception is logged and imageLoader stays null.
         */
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
            // Must run before loadImages, because the posted list build tests imageData to decide
            // whether to show a list image.
            readArguments();
            Tracker.trackScreen(getActivity(), "Image Views");
            initImageLoader();
            // Mode 0 is the first build; the posted runnable runs only after onCreate returns.
            loadImages(0);
            // The screen height is passed to FrameImageUri.getImageUrl as the requested image height in
            // displayImage.
            requiredHeight = IntentSharer.getScreenHeight(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imageview, container, false);
        // A failure while wiring views is logged, and the inflated view is still returned.
        try {
            initViews(view);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        try {
            if (photoViewAttacher != null) {
                photoViewAttacher.cleanup();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroyView();
    }

    private void initViews(View parent) {

        nextIcon = (ImageView) parent.findViewById(R.id.next_icon);
        nextLayout = (FrameLayout) parent.findViewById(R.id.next_layout);
        // Both arrows share one listener, which tells them apart by comparing the clicked view.
        nextLayout.setOnClickListener(navClickListener);

        prevIcon = (ImageView) parent.findViewById(R.id.prev_icon);
        prevLayout = (FrameLayout) parent.findViewById(R.id.prev_layout);
        prevLayout.setOnClickListener(navClickListener);

        shareIcon = (ImageView) parent.findViewById(R.id.share_icon);
        shareLayout = (FrameLayout) parent.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(actionClickListener);

        // deleteIcon is looked up by the favorite_icon id, while its clickable frame is
        // delete_layout.
        deleteIcon = (ImageView) parent.findViewById(R.id.favorite_icon);
        deleteLayout = (FrameLayout) parent.findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(actionClickListener);

        wallpaperIcon = (ImageView) parent.findViewById(R.id.wallpaper_icon);
        wallpaperLayout = (FrameLayout) parent.findViewById(R.id.wallpaper_layout);
        wallpaperLayout.setOnClickListener(actionClickListener);

        if (handleImage) {
            deleteIcon.setImageResource(R.drawable.ic_favorite_cross_white);
            wallpaperLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.INVISIBLE);

        } else {
            deleteIcon.setImageResource(R.drawable.favorite_white);
        }

        photoView = (ImageView) parent.findViewById(R.id.photo_view);
        photoViewAttacher = new PhotoViewAttacher(photoView);
        // CENTER_INSIDE fits the whole image on screen without enlarging small images.
        photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Applies the theme colour to all five icons first; updateNavColors later greys out the
        // arrows at the ends once an image has loaded.
        applyColorTheme();
        // An argument image is shown without a network check. Otherwise the list entry is shown
        // only when online, and on first creation the list is usually still empty, so
        // showCurrentImage finds no entry and the posted build shows it later.
        if (imageData != null) {
            displayImage();
        } else if (AppUtils.isNetworkAvailable(getActivity())) {
            showCurrentImage();
        } else {
            alertHelper.showDialog(getActivity(), getString(R.string.connection_not_found), getString(R.string.no_internet_connection));
        }


    }


    /**
     * Reads the "APP_COLOR_THEME" setting with a fixed default; Color.parseColor throws
     * IllegalArgumentException if the stored string is not a colour. MULTIPLY tints the white
     * icons with that colour.
     */
    public void applyColorTheme() {
        String theme = AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457");
        int color = Color.parseColor(theme);
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        prevIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        shareIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        deleteIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        wallpaperIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Passes the path to the host only when it is a MyGalleryActivity; under any other host it
     * does nothing.
     */
    private void returnImagePath(String path) {
        if (getActivity() instanceof MyGalleryActivity) {
            MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
            if (photosActivity != null) {
                photosActivity.returnResult(path);
            }
        }
    }

    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean handled = false;

            // Without storage permission, the click only asks for permission and is marked
            // handled, so the user must tap again after granting it.
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null && !photosActivity.hasStoragePermission()) {
                    photosActivity.requestStoragePermission(Constants.PERMISSION_REQUEST);
                    handled = true;
                }
            }
            // Without a network and an image argument nothing is shown, so there is nothing to act on.
            if (!handled && imageData != null) {
                // The delete button acts only on an image that is already downloaded; in picker
                // mode it returns the stored path instead of deleting.
                if (v == deleteLayout) {
                    if (AppUtils.isDownloaded(getActivity(), imageData.id)) {
                        if (handleImage) {
                            returnImagePath(AppUtils.getDownloadedPath(getActivity(), imageData.id));
                        } else {
                            Tracker.trackEvent(getActivity(), "Google Play Store", "Image Views", "Delete");
                            File file = new File(imageData.sdcardPath);
                            AppUtils.deleteImage(getActivity(), file);
                            // Mode 1 rebuilds the list, so totalCount drops by one, and then
                            // handleBack picks the next image.
                            loadImages(1);
                        }
                    }
                } else if (v == wallpaperLayout) {
                    Tracker.trackEvent(getActivity(), "Google Play Store", "Image Views", "Set As Wallpaper");
                    setAsWallpaper();
                } else if (v == shareLayout) {
                    Tracker.trackEvent(getActivity(), "Google Play Store", "Image Views", "Share");
                    share();
                }
            }
        }
    };

    /**
     * Called after a delete with totalCount already reduced. If currentIndex equals the new count,
     * the deleted image was the last one: with 0 left, the screen is closed; otherwise it steps
     * back one. With exactly one image left at index 0, that image is shown again in place. At
     * index 0 with more than one left, the image that moved up to index 0 is shown. Any other case
     * steps back one.
     */
    private void handleBack() {
        // Example: with 5 images, deleting index 4 leaves a count of 4, so 4 == 4 and previous()
        // moves to index 3; deleting index 2 of 5 leaves a count of 4 and reaches the last branch,
        // which moves to index 1.
        if (currentIndex == totalCount) {
            if (totalCount == 0) {
                getActivity().onBackPressed();
            } else {
                previous();
            }
        } else if (totalCount == 1 && currentIndex == 0) {
            // The host is notified here as well, because showing the image in place skips the
            // notifications that next and previous send.
            showCurrentImage();
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null) {
                    photosActivity.onImageAction();
                    photosActivity.onImageChanged();
                }
            }
        } else if (totalCount > 1 && currentIndex == 0) {
            showCurrentImage();
        } else {
            previous();
        }
    }

    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every arrow press is refused while offline, even though the list comes from local
            // storage.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showDialog(getActivity(), getString(R.string.connection_not_found), getString(R.string.no_internet_connection));
            } else if (v == nextLayout) {
                next();
            } else if (v == prevLayout) {
                previous();
            }
        }
    };


    /**
     * Only greys arrows out; next and previous restore the theme colour before moving. Example:
     * with a single image at index 0, both arrows are greyed.
     */
    private void updateNavColors() {
        if (currentIndex == totalCount - 1) {
            setNextDisabled();
        }
        if (currentIndex == 0) {
            setPrevDisabled();
        }
    }

    private void setNextDisabled() {
        // A fixed ARGB colour string used in place of the theme colour to show that the arrow is
        // inactive.
        int color = Color.parseColor("#77777777");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    }

    private void setNextEnabled() {
        String theme = AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457");
        int color = Color.parseColor(theme);
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }


    private void setPrevDisabled() {
        int color = Color.parseColor("#77777777");
        prevIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void setPrevEnabled() {
        String theme = AppUtils.getString(getActivity(), "APP_COLOR_THEME", "#AD1457");
        int color = Color.parseColor(theme);
        prevIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Example: at index 3 of 5 it moves to 4; at 4 the index stays put and the arrow is greyed.
     */
    private void next() {
        if (currentIndex < totalCount - 1) {
            currentIndex++;
            setNextEnabled();
            setPrevEnabled();
            showCurrentImage();
            // The host is told that the user acted and that the shown image changed.
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null) {
                    photosActivity.onImageAction();
                    photosActivity.onImageChanged();
                }
            }
        } else {
            setNextDisabled();
        }
    }


    private void previous() {
        if (currentIndex > 0) {
            currentIndex--;
            setNextEnabled();
            setPrevEnabled();
            showCurrentImage();
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null) {
                    photosActivity.onImageAction();
                    photosActivity.onImageChanged();
                }
            }
        } else {
            setPrevDisabled();
        }
    }

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that builds the
     * fragment.
     */
    Handler handler = new Handler();

    /**
     * Builds the list by posting to the main-thread handler, so it runs after the current call
     * returns rather than inline. In onCreate this means the list is still empty while
     * onCreateView first runs, so a screen opened without an image shows the one at the start index
     * once the list is built. Mode 1 is the refresh after a delete: once the list is rebuilt,
     * handleBack picks which image to show next.
     */
    public void loadImages(final int mode) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Clearing first keeps reruns, such as the refresh after a delete, from adding
                // duplicate entries.
                imageList.clear();

                if (getActivity() instanceof MyGalleryActivity) {
                    MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                    // Without a MyGalleryActivity host or storage permission, the list stays empty
                    // and totalCount keeps its earlier value.
                    if (photosActivity != null && photosActivity.hasStoragePermission()) {
                        imageList.addAll(AppUtils.getDownloadedImages());
                        totalCount = imageList.size();

                        if (mode == 1) {
                            handleBack();
                        } else if (imageData == null && AppUtils.isNetworkAvailable(getActivity())) {
                            // Offline, initViews has already said so.
                            showCurrentImage();
                        }
                    }
                }
            }
        });
    }

    private void showCurrentImage() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                // An index past the end of the list shows nothing and gives no message; exceptions
                // from loading are logged.
                if (imageList.size() > currentIndex) {
                    imageData = imageList.get(currentIndex);
                    displayImage();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            alertHelper.showDialog(getActivity(), getString(R.string.connection_not_found), getString(R.string.no_internet_connection));
        }
    }

    private void displayImage() {

        // Clears the previous picture so it does not stay visible while the next one loads.
        photoView.setImageResource(android.R.color.transparent);
        photoView.setImageBitmap(null);
        Logger.debug(tag, "required_height:" + requiredHeight);
        // The final true argument and requiredHeight shape the URI produced by
        // FrameImageUri.getImageUrl.
        imageLoader.displayImage(FrameImageUri.getImageUrl(getActivity(), imageData, requiredHeight, true), photoView, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                try {
                    toggleProgress(false);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    toggleProgress(false);
                    // Lets the zoom attacher measure the new drawable; without this, zoom and
                    // bounds would still follow the previous image.
                    photoViewAttacher.update();
                    imageLoaded = true;
                    enableButtons();
                    updateNavColors();

                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try {
                    toggleProgress(false);
                    // The action buttons stay disabled after a failure, because only
                    // onLoadingComplete enables them again.
                    alertHelper.showMessage(getActivity(), getString(R.string.image_loading_failed));
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Unlike the other callbacks, this one is not wrapped in try, so an exception from
                // the progress view or buttons is not caught here.
                toggleProgress(true);
                disableButtons();
            }
        });

    }

    /**
     * Runs after a download finishes; the icon is chosen by handleImage, and imageData.id is read
     * when the host has storage permission.
     */
    private void updateDeleteIcon() {
        if (handleImage) {
            deleteIcon.setImageResource(R.drawable.ic_favorite_cross_white);
        } else {
            deleteIcon.setImageResource(R.drawable.favorite_white);
        }
        if (getActivity() instanceof MyGalleryActivity) {
            MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
            if (photosActivity != null && photosActivity.hasStoragePermission()) {
                if (!AppUtils.isDownloaded(getActivity(), imageData.id)) {
                    if (handleImage) {
                        deleteIcon.setImageResource(R.drawable.ic_favorite_cross_white);
                    } else {
                        deleteIcon.setImageResource(R.drawable.favorite_white);
                    }
                } else {
                    if (handleImage) {
                        deleteIcon.setImageResource(R.drawable.ic_favorite_cross_white);
                    } else {
                        deleteIcon.setImageResource(R.drawable.favorite_white);
                    }

                }
            }
        }
    }

    /**
     * Only the three action frames are enabled or disabled around a load; the arrows stay
     * clickable.
     */
    private void enableButtons() {
        deleteLayout.setEnabled(true);
        wallpaperLayout.setEnabled(true);
        shareLayout.setEnabled(true);

    }

    private void disableButtons() {
        deleteLayout.setEnabled(false);
        wallpaperLayout.setEnabled(false);
        shareLayout.setEnabled(false);
    }

    /**
     * The ProgressView is created on first use and reused afterwards; its colour is fixed and
     * ignores the theme setting.
     */
    private void toggleProgress(boolean toggle) {
        if (toggle) {
            try {
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                int progressColor = Color.parseColor("#AD1457");
                progressView.setColor(progressColor);
                progressView.run();
            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
        } else {
            try {
                if (progressView != null) {
                    progressView.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
        }
    }

    /**
     * An image that is not yet stored is queued with isShare set, and downloadCallback shares it
     * once the file exists; a stored image is shared from its path at once.
     */
    public void share() {
        if (!AppUtils.isDownloaded(getActivity(), imageData.id)) {
            MyQueue myQueue = new MyQueue();
            myQueue.photo = imageData;
            myQueue.setAsWallpaper = false;
            myQueue.isShare = true;
            startDownload(getActivity(), myQueue);

            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null) {
                    photosActivity.onImageAction();
                }
            }
        } else {
            String path = AppUtils.getDownloadedPath(getActivity(), imageData.id);
            IntentSharer.shareToAll(getActivity(), path, imageData.file);
        }
    }

    /**
     * Works like share, but the queue entry carries setAsWallpaper, so the callback opens the
     * set-as chooser after the download.
     */
    private void setAsWallpaper() {

        if (!AppUtils.isDownloaded(getActivity(), imageData.id)) {
            MyQueue myQueue = new MyQueue();
            myQueue.photo = imageData;
            myQueue.setAsWallpaper = true;
            myQueue.isShare = false;
            startDownload(getActivity(), myQueue);
            if (getActivity() instanceof MyGalleryActivity) {
                MyGalleryActivity photosActivity = (MyGalleryActivity) getActivity();
                if (photosActivity != null) {
                    photosActivity.onImageAction();
                }
            }

        } else {
            openSetAsChooser(AppUtils.getDownloadedPath(getActivity(), imageData.id));
        }
    }

    DownloadTask downloadTask;

    /**
     * Nothing starts when the storage path is null or empty, and the user gets no message. The
     * last task is kept in downloadTask.
     */
    private void startDownload(Activity activity, MyQueue myQueue) {
        try {
            String path = AppUtils.getStoragePath(getActivity(), true);
            if (path != null && path.length() != 0) {
                downloadTask = new DownloadTask(activity, myQueue, 1, downloadCallback);
                downloadTask.execute();
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    DownloadListener downloadCallback = new DownloadListener() {

        @Override
        public void onDownloadFinished(Boolean isSuccess, MyQueue myQueue) {
            // A screen left before the download ended gets no follow-up.
            if (isSuccess && isAdded()) {
                String sdcardPath = AppUtils.getDownloadedPath(getActivity(), myQueue.photo.id);

                // Stops when no stored path is found, even though the download reported success.
                if (sdcardPath == null || sdcardPath.length() == 0) return;

                Logger.debug("sdcardPath", sdcardPath);

                File file = new File(sdcardPath);
                // Makes the new file known to the system gallery before it is shared or set.
                AppUtils.refreshGallery(getActivity(), file);

                updateDeleteIcon();

                try {
                    // A local broadcast tells other components in the app that a new image was
                    // saved.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("image_downloaded"));
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // setAsWallpaper is checked before isShare; when neither is set, a bookmarked
                // message is shown.
                if (myQueue.setAsWallpaper) {
                    openSetAsChooser(sdcardPath);
                } else if (myQueue.isShare) {
                    IntentSharer.shareToAll(getActivity(), sdcardPath, myQueue.photo.file);
                } else {
                    alertHelper.showMessage(getActivity(), getString(R.string.bookmarked));
                }

                // In picker mode, the stored path of the image now on screen is also returned to
                // the host.
                if(handleImage){
                    returnImagePath(AppUtils.getDownloadedPath(getActivity(), imageData.id));
                }

            }
        }
    };

    /**
     * Acts only on a path that names an existing file; the file is scanned first so that the
     * chooser gets a media content URI.
     */
    public void openSetAsChooser(String filePath) {
        try {
            File imageFile = new File(filePath);
            if (imageFile.isFile()) {
                MediaScannerConnection.scanFile(getActivity(), new String[]{
                                imageFile.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                try {
                                    // The scan callback may arrive off the main thread, so the UI
                                    // and activity work is posted to the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toggleProgress(false);
                                            Logger.debug(tag, "picUri : " + uri);
                                            try {
                                                // ACTION_ATTACH_DATA with an image type makes the
                                                // system list apps that can use the picture, such as
                                                // a wallpaper setter.
                                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setDataAndType(uri, "image/*");
                                                intent.putExtra("mimeType", "image/*");
                                                startActivity(Intent.createChooser(intent, "Set as:"));
                                            } catch (Exception e) {
                                                Logger.logException(e);
                                                try {
                                                    // If the chooser cannot start, the image is opened
                                                    // in a plain viewer instead.
                                                    Intent i = new Intent();
                                                    i.setAction(Intent.ACTION_VIEW);
                                                    i.setDataAndType(uri, "image/*");
                                                    startActivity(i);
                                                } catch (Exception e1) {
                                                    Logger.logException(e1);
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    toggleProgress(false);
                                    alertHelper.showMessage(getActivity(), getString(R.string.image_loading_failed));
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Logger.logException(e);
            toggleProgress(false);
            alertHelper.showMessage(getActivity(), getString(R.string.image_loading_failed));
        }
    }
}
