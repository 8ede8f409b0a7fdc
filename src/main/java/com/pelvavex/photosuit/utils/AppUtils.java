/*
 * Static helpers that the screens share: typed reads and writes of one private preferences file,
 * ad switches built from two stored flags, connectivity, fonts from assets, package lookups,
 * dates, and the files under the PhotoSuit folder of shared storage. Every storage path comes from
 * appFolder, so the download, works and camera folders sit side by side under one root. A download
 * is named by its image id plus DOWNLOAD_EXTENSION, and getDownloadFile, isDownloaded,
 * getDownloadedPath and getDownloadedImages all depend on that naming. The class keeps no state of
 * its own: what persists lives in preferences or on disk.
 */
package com.pelvavex.photosuit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.android.objects.FrameData;
import com.android.objects.ImageData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Preferences, network state, fonts, dates, the app's storage folders and the ad switches.
 */
public class AppUtils {

    /**
     * Root folder under the external storage directory; the three folders below are created inside
     * it.
     */
    private static final String APP_FOLDER = "PhotoSuit";
    private static final String DOWNLOAD_FOLDER = "Wallpapers";
    private static final String WORKS_FOLDER = "My Works";
    private static final String CAMERA_FOLDER = "Camera";
    /**
     * Added to an id in getDownloadFile and stripped again in getDownloadedImages, so changing it
     * changes which existing downloads are found; id "dl0" maps to "dl0.jpg".
     */
    private static final String DOWNLOAD_EXTENSION = ".jpg";

    /*
     * Preferences
     */

    private static SharedPreferences preferences(Context context) {
        // One file named after the package holds every key, so a value written by a put helper is
        // what the matching get helper returns, such as the "server_url" read for request urls.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is visible to the next get
        // straight away.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /*
     * Ads: the switches come from the flags the server data stored.
     */

    public static boolean isAdViewDisabled(Context context) {
        // Either flag alone turns ads off; with neither stored, both read false and ads show.
        return getBoolean(context, Constants.IS_DISABLEDADS, false)
                || getBoolean(context, Constants.DISABLED_LAYOUT, false);
    }

    public static boolean shouldShowAds(Context context) {
        return !isAdViewDisabled(context);
    }

    /** A menu or toolbar choice after Common_Counter was reset: an interstitial trigger. */
    public static void handleCommonAction(Context context) {
        // Only logs the counter, which reads 0 while it was never stored.
        AdUtils.log(context, "common action, counter " + getInt(context, "Common_Counter", 0));
    }

    /*
     * Device and screen
     */

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The system service can come back null, and getActiveNetworkInfo is null with no active
        // network; both cases give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static Context getDialogContext(Context context) {
        // The activities already wear the app's AppCompat theme, which the dialogs need.
        return context;
    }

    public static Typeface getRegularTypeface(Context context) {
        // Each call builds a new Typeface from the asset file.
        return Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
    }

    public static Typeface getTitleTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans-Bold.ttf");
    }

    public static Typeface getHeaderTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSerif.ttf");
    }

    public static int getVersionCode(Context context) {
        try {
            // Falls back to 0 when the lookup throws, after logging it; FrameImageUri sends this
            // value to the server.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return 0;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // The lookup throws NameNotFoundException for a package that is not installed, which
            // is turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
     * Dates
     */

    public static String formatDate(long millis, String pattern) {
        // Locale.US keeps digits and month names independent of the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String convertDateFormat(String date, String fromPattern, String toPattern) {
        try {
            // Parses with the first pattern and formats with the second; input that does not parse
            // comes back unchanged.
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (ParseException e) {
            Logger.logException(e);
            return date;
        }
    }

    /** Whole days from the first yyyy-MM-dd date to the second. */
    public static int getDaysDifference(String fromDate, String toDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Parsing in UTC keeps every day exactly 24 hours; in a zone with daylight saving, a
            // 23-hour day would give toDays a result of 0.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = format.parse(toDate).getTime() - format.parse(fromDate).getTime();
            // toDays truncates toward zero, and a fromDate later than toDate gives a negative
            // count.
            return (int) TimeUnit.MILLISECONDS.toDays(millis);
        } catch (ParseException e) {
            Logger.logException(e);
            return 0;
        }
    }

    /*
     * Storage: downloads and saved works live in folders of the shared storage.
     */

    public static boolean isStorageAvailable(Context context) {
        // MEDIA_MOUNTED means the storage is both readable and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File appFolder(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), APP_FOLDER), name);
    }

    public static void createAppFolders(Context context, boolean showError) {
        for (String name : new String[]{DOWNLOAD_FOLDER, WORKS_FOLDER, CAMERA_FOLDER}) {
            File folder = appFolder(name);
            // mkdirs runs only for a folder that is not already there; a failure shows the path as
            // a toast only when showError is set and does not stop the remaining folders.
            if (!folder.isDirectory() && !folder.mkdirs() && showError) {
                showToast(context, folder.getAbsolutePath());
            }
        }
    }

    /** The file a camera picture is written to; the camera creates it. */
    public static File createImageFile() {
        File folder = appFolder(CAMERA_FOLDER);
        // The result of mkdirs is ignored and no file is created; the returned file is named from
        // the current time to the second.
        folder.mkdirs();
        return new File(folder, "IMG_" + formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".jpg");
    }

    public static String getStoragePath(Context context, boolean create) {
        File folder = appFolder(DOWNLOAD_FOLDER);
        if (create) {
            folder.mkdirs();
        }
        // Returns an empty string rather than a path when the folder does not exist, for example
        // with create false before any download.
        return folder.isDirectory() ? folder.getAbsolutePath() : "";
    }

    /** Where the downloaded wallpaper with this id is (or would be) stored. */
    public static File getDownloadFile(String imageId) {
        // The path is computed whether or not the file exists.
        return new File(appFolder(DOWNLOAD_FOLDER), imageId + DOWNLOAD_EXTENSION);
    }

    public static boolean isDownloaded(Context context, String imageId) {
        return getDownloadFile(imageId).isFile();
    }

    public static String getDownloadedPath(Context context, String imageId) {
        File file = getDownloadFile(imageId);
        // Null when nothing was downloaded; FrameImageUri.getImageUrl then falls back to the
        // server's url.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    private static File[] listFiles(File folder, final String... extensions) {
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The name is lowercased, so "A.JPG" matches ".jpg"; extensions must be passed in
                // lowercase.
                String name = file.getName().toLowerCase(Locale.US);
                for (String extension : extensions) {
                    // Directories are rejected even when their name ends with an extension.
                    if (file.isFile() && name.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // listFiles returns null for a missing or unreadable folder; the empty array lets callers
        // loop zero times.
        if (files == null) {
            return new File[0];
        }
        // Files sort by path, so dl0, dl1 and dl2 always come back in that order.
        Arrays.sort(files);
        return files;
    }

    public static ArrayList<ImageData> getDownloadedImages() {
        ArrayList<ImageData> images = new ArrayList<ImageData>();
        for (File file : listFiles(appFolder(DOWNLOAD_FOLDER), DOWNLOAD_EXTENSION)) {
            ImageData image = new ImageData();
            image.file = file.getName();
            // The id is the name without the extension, "dl1.jpg" giving "dl1", the reverse of
            // getDownloadFile.
            image.id = image.file.substring(0, image.file.length() - DOWNLOAD_EXTENSION.length());
            image.sdcardPath = file.getAbsolutePath();
            images.add(image);
        }
        return images;
    }

    public static ArrayList<FrameData> getSavedFrames() {
        ArrayList<FrameData> frames = new ArrayList<FrameData>();
        // Both extensions are listed because saveBitmap writes either PNG or JPEG.
        for (File file : listFiles(appFolder(WORKS_FOLDER), ".png", ".jpg")) {
            FrameData frame = new FrameData();
            frame.sdcardPath = file.getAbsolutePath();
            frames.add(frame);
        }
        return frames;
    }

    public static void deleteImage(Context context, File file) {
        // The media store is told only when the delete succeeded.
        if (file.delete()) {
            refreshGallery(context, file);
        }
    }

    /** Tells the media store that the file was written or removed. */
    public static void refreshGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Writes the stream to the file, through a partial file that replaces it when complete. */
    public static void saveStream(InputStream in, File file) throws IOException {
        // Bytes go to a ".part" file first, so the final name never holds half a picture.
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // On a write error the partial file is removed and the error passed on.
            part.delete();
            throw e;
        }
        // The rename puts the finished file in place; when it fails the caller gets an
        // IOException.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the picture in the saved-works folder and returns its path. */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws Exception {
        File folder = appFolder(WORKS_FOLDER);
        folder.mkdirs();
        File file = new File(folder, name + "." + format);
        // Any format other than "png", in any case, is compressed as JPEG, while the file keeps
        // the extension as given; PNG ignores quality.
        Bitmap.CompressFormat compressFormat = "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // An existing file with the same name is overwritten; the stream is closed before the scan
        // below.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat, quality, out);
        }
        // Scanning after the stream is closed lets the media store read the finished file.
        refreshGallery(context, file);
        return file.getAbsolutePath();
    }
}
