package com.pelvavex.photosuit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.utils.AppUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import photosuit.server.StubServer;

/**
 * Shared set-up of the app's tests: the app's own server stand-in, pictures, the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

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

    /** Starts the server stand-in on the settings file and image folder and points the app at it. */
    protected void startServer(File settings, File images) throws IOException {
        server = StubServer.start(0, settings, images);
        AppUtils.putString(app(), "server_url", "http://localhost:" + server.getPort() + "/");
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Writes a PNG of one colour. */
    protected static File picture(File file, int color, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
