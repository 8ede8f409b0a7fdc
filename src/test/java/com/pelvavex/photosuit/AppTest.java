package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import photosuit.server.StubServer;

/**
 * Shared set-up of the app's tests: the app's own server stand-in, pictures, the main looper,
 * the media scanner and the checks of started shares and choosers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Null in tests that never call startServer, so tearDown checks it.
     */
    protected StubServer server;

    /**
     * The media scanner as the system runs it: each scan is recorded, and a callback is answered
     * from another thread with a content uri of its own for that path (Robolectric's shadow never
     * calls back).
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Path to the uri it got, in scan order. Static, so it is cleared before each test.
         */
        public static final Map<String, Uri> scanned = new LinkedHashMap<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       final MediaScannerConnection.OnScanCompletedListener callback) {
            for (final String path : paths) {
                // Numbered by order: the first path scanned gets EXTERNAL_CONTENT_URI/1, the third
                // /3. A path scanned again gets a new uri that replaces its old one.
                final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(scanned.size() + 1));
                scanned.put(path, uri);
                if (callback != null) {
                    // Joined, so the callback has run by the time scanFile returns and the tests
                    // stay in step.
                    Thread thread = new Thread(() -> callback.onScanCompleted(path, uri));
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /** Checks a started "Set as" chooser: ACTION_ATTACH_DATA on the uri the scanner gave the file. */
    public static void assertAttachChooser(Intent chooser, File file) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(Scanner.scanned.containsKey(file.getAbsolutePath()));
        assertEquals(Scanner.scanned.get(file.getAbsolutePath()), attach.getData());
        assertEquals("image/*", attach.getType());
    }

    /** Checks a started share: an image send of the file, straight or inside a chooser. */
    public static void assertSendsFile(Intent intent, File file) {
        // Accepts a send started as it is or wrapped in a chooser.
        Intent send = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".provider".
        assertEquals(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The colour in the middle of the picture the view shows, 0 when none. */
    public static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        // 0 is transparent, and every test colour is opaque, so "none" never matches a colour.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The pictures are one colour, so the centre gives it however the view scaled them: for
        // 30x40, pixel (15, 20).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static void click(View view) {
        // View.performClick runs the listener even on a disabled view, so tests click only what a
        // user could.
        assertTrue("enabled", view.isEnabled());
        assertTrue(view.performClick());
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache, but each test has its own
     * external storage folder: the cache is emptied before each test.
     */
    @Before
    public void resetShared() throws Exception {
        Scanner.scanned.clear();
        // Reads the private field by its name "sCache"; renaming it in the support library makes
        // every test fail here.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDownApp() {
        if (server != null) {
            server.stop();
        }
        // Robolectric makes a new application for each test; the loader is a process singleton.
        ImageLoader.getInstance().destroy();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts the server stand-in on the settings file and image folder and points the app at it. */
    protected void startServer(File settings, File images) throws IOException {
        // The port is read back from the server after start, so the URL uses the one it bound.
        server = StubServer.start(0, settings, images);
        AppUtils.putString(app(), "server_url", "http://localhost:" + server.getPort() + "/");
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock deadline of 15 s, as in downloadsEnded.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                // Gives background threads, such as the loader and the server, time to progress
                // between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Writes a PNG of one colour. */
    protected static File picture(File file, int color, int width, int height) throws IOException {
        // Creates nested folders such as DCIM under the storage root.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour read back is exact; PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
