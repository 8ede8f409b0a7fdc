/*
 * Tests the wallpaper dashboard against a local server that serves eight one-colour PNGs. Before
 * each test, the pictures and a settings file are written to a temporary folder and the server is
 * started on them. Each test builds the dashboard, in pick mode or not, and waits until the grid's
 * first six cells show the first six colours. It then opens a details screen, by tapping a cell or
 * by calling showImageDetails, and drives next, previous, download, wallpaper, share and back.
 * Loading runs off the main thread, so the tests run the main looper through idleUntil until a
 * visible condition holds. The centre pixel's colour tells which image a view shows.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvavex.photosuit.AppTest;
import com.pelvavex.photosuit.MyApplication;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The server's wallpapers in a grid, the details screen, its actions and pick mode. */
@Config(shadows = AppTest.Scanner.class)
public class WallpaperTest extends AppTest {

    /**
     * A fresh folder for each test, holding the served pictures and the settings file; tests
     * delete pictures from it to make the server fail for those images.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File images;

    /**
     * Gives each index its own colour, so a view's centre pixel names the image it shows: i=0
     * gives rgb(20,200,60) and i=7 gives rgb(230,60,130). For i from 0 to 7, every channel stays
     * within 0..255.
     */
    static int color(int i) {
        return Color.rgb(20 + 30 * i, 200 - 20 * i, 60 + 10 * i);
    }

    @Before
    public void serveEightImages() throws Exception {
        images = tmp.newFolder("images");
        // Files are named img0..img7, and the tests look for downloads under the same base name,
        // such as getDownloadFile("img2").
        for (int i = 0; i < 8; i++) {
            picture(new File(images, "img" + i + ".png"), color(i), 30, 40);
        }
        File settings = tmp.newFile("settings.json");
        Files.write(settings.toPath(), "{\"statuscode\":1}".getBytes("UTF-8"));
        startServer(settings, images);
    }

    /**
     * Pick mode is asked for by the "isHandleimage" extra. The dashboard is returned only once the
     * grid has exactly six children showing color(0)..color(5) in order, so every test starts from
     * a loaded first page.
     */
    private DashboardActivity dashboard(boolean pick) {
        Intent intent = new Intent(app(), DashboardActivity.class);
        if (pick) {
            intent.putExtra("isHandleimage", true);
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        GridView grid = dashboard.findViewById(R.id.grid_view);
        idleUntil("first page", () -> {
            for (int i = 0; i < 6; i++) {
                // The child count is checked before each child is read, so a cell is never cast
                // while the page is still being filled.
                if (grid.getChildCount() != 6 || shownColor((ImageView) grid.getChildAt(i)) != color(i)) {
                    return false;
                }
            }
            return true;
        });
        return dashboard;
    }

    private void open(DashboardActivity dashboard, int position) {
        GridView grid = dashboard.findViewById(R.id.grid_view);
        // The list position also serves as the item id, and shows() then waits for that image's
        // details.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shows(dashboard, position);
    }

    static void shows(Activity activity, int i) {
        idleUntil("wallpaper " + i, () -> {
            ImageView photo = activity.findViewById(R.id.fs_image);
            // The details count as ready only once the full-size view exists, shows the image's
            // colour and has its download button enabled. The null check covers the time before
            // the details screen is attached.
            return photo != null && shownColor(photo) == color(i) && activity.findViewById(R.id.fs_download).isEnabled();
        });
    }

    static void menu(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The same action id does different things by screen: in the details it shares the image,
        // and in the grid it opens the gallery. performIdentifierAction must report the item as
        // handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
    }

    /** Waits for the download tasks started so far (they run one after another) and their results. */
    static void downloadsEnded() throws Exception {
        // AsyncTask's serial executor runs tasks in the order they were queued, so this empty task
        // finishes only after every download queued before it. get fails after 15 seconds, and the
        // idle then delivers the results those tasks posted to the main looper.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int drawableOf(Activity activity, int id) {
        // The resource the icon was created from, which is how the tests tell the download, done
        // and pick icons apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gridShowsTheServersFirstPage() {
        DashboardActivity dashboard = dashboard(false);
        // The grid holds one page of six images, while the application records the server's total
        // of eight.
        assertEquals(6, ((GridView) dashboard.findViewById(R.id.grid_view)).getAdapter().getCount());
        assertEquals(8, ((MyApplication) app()).getTotalCount());
    }

    @Test
    public void tapOpensThatImage() {
        open(dashboard(false), 4);
    }

    @Test
    public void nextAsksTheServerForMoreAndShowsTheLastImage() {
        DashboardActivity dashboard = dashboard(false);
        // Position 5 is the last image already fetched, so "next" must fetch the next page, which
        // grows the image list to all eight. At 7, the last image, "next" stays on 7, and
        // "previous" steps back to 6.
        open(dashboard, 5);
        click(dashboard.findViewById(R.id.fs_next));
        shows(dashboard, 6);
        assertEquals(8, ((MyApplication) app()).getImageList().size());
        click(dashboard.findViewById(R.id.fs_next));
        shows(dashboard, 7);
        click(dashboard.findViewById(R.id.fs_next));
        shows(dashboard, 7);
        click(dashboard.findViewById(R.id.fs_prev));
        shows(dashboard, 6);
    }

    @Test
    public void openedPastTheFetchedImagesFetchesThoseBetween() {
        DashboardActivity dashboard = dashboard(false);
        // Opens index "7" of "8" while only six images are fetched; stepping back to 6 shows that
        // the images in between were fetched as well.
        dashboard.showImageDetails("7", "8", null);
        shows(dashboard, 7);
        click(dashboard.findViewById(R.id.fs_prev));
        shows(dashboard, 6);
    }

    @Test
    public void offlineWithoutAnImageTheButtonsDoNothing() {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        // The network goes away only after the first page has loaded, so the details open on an
        // image that was never fetched full size. A download tap then leaves no file behind.
        goOffline();
        dashboard.showImageDetails("0", "8", null);
        shadowOf(Looper.getMainLooper()).idle();
        click(dashboard.findViewById(R.id.fs_download));
        assertFalse(AppUtils.getDownloadFile("img0").exists());
    }

    @Test
    public void pastTheServersEndStepsBackAndRecordsTheEnd() {
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 5);
        // With the last two pictures gone, the server has nothing past index 5. "Next" must then
        // record the end in preferences, stay on 5, show the empty message, and still allow
        // stepping back to 4.
        new File(images, "img6.png").delete();
        new File(images, "img7.png").delete();
        click(dashboard.findViewById(R.id.fs_next));
        idleUntil("end reached", () -> AppUtils.getBoolean(app(), Constants.PREF_END_REACHED, false));
        shows(dashboard, 5);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.empty_message).getVisibility());
        click(dashboard.findViewById(R.id.fs_prev));
        shows(dashboard, 4);
    }

    @Test
    public void downloadWritesTheFileAndASecondTapDeletesIt() {
        // Without the storage grant, the download button only asks for permission, as the test
        // without storage access shows.
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 2);
        File file = AppUtils.getDownloadFile("img2");
        click(dashboard.findViewById(R.id.fs_download));
        // The done icon marks a finished download; the second tap deletes the file and brings back
        // the download icon at once, without waiting.
        idleUntil("download", () -> drawableOf(dashboard, R.id.fs_download_icon) == R.drawable.action_done_white);
        assertTrue(file.isFile());
        assertEquals(dashboard.getString(R.string.txt_image_saved), ShadowToast.getTextOfLatestToast());
        click(dashboard.findViewById(R.id.fs_download));
        assertFalse(file.exists());
        assertEquals(R.drawable.ic_action_download, drawableOf(dashboard, R.id.fs_download_icon));
    }

    @Test
    public void aDownloadEndingAfterBackIsKept() throws Exception {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 2);
        // This task is queued first and blocks the serial executor until the latch opens. The
        // download the click queues therefore cannot run before the details are closed, and then
        // it is released and awaited.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        click(dashboard.findViewById(R.id.fs_download));
        dashboard.onBackPressed();
        // the details leave once their exit animation has run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        held.countDown();
        downloadsEnded();
        assertTrue(AppUtils.getDownloadFile("img2").isFile());
    }

    @Test
    public void aDownloadTheServerCannotServeWritesNothing() throws Exception {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 3);
        // The picture is deleted after its details have loaded, so the view still shows it but the
        // download request fails. No file, no toast and no done icon may follow.
        new File(images, "img3.png").delete();
        click(dashboard.findViewById(R.id.fs_download));
        downloadsEnded();
        assertFalse(AppUtils.getDownloadFile("img3").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_download, drawableOf(dashboard, R.id.fs_download_icon));
    }

    @Test
    public void withoutStorageAccessActionsOnlyAskForIt() {
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 1);
        // Both actions are clicked without the storage grant. The last permission request must be
        // for storage with the ACTION_PROMPT code, and no file may appear.
        click(dashboard.findViewById(R.id.fs_download));
        click(dashboard.findViewById(R.id.fs_wallpaper));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Constants.ACTION_PROMPT, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        assertFalse(AppUtils.getDownloadFile("img1").exists());
    }

    @Test
    public void wallpaperStartsTheAttachChooserForTheDownloadedFile() {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 3);
        click(dashboard.findViewById(R.id.fs_wallpaper));
        // The chooser starts only after the download and the media scan callback, which runs on
        // its own thread, so the test waits for it. The attach uri is then compared with the uri
        // the scanner recorded for the downloaded file.
        idleUntil("chooser", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertAttachChooser(shadowOf(dashboard).getNextStartedActivity(), AppUtils.getDownloadFile("img3"));
    }

    @Test
    public void menuSharesTheShownImage() {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 0);
        menu(dashboard);
        idleUntil("share", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // The share sends the downloaded copy of image 0 through the app's file provider uri,
        // whether directly or inside a chooser.
        assertSendsFile(shadowOf(dashboard).getNextStartedActivity(), AppUtils.getDownloadFile("img0"));
    }

    @Test
    public void backReturnsToTheGridWhereTheMenuOpensTheGallery() {
        grantStorage();
        DashboardActivity dashboard = dashboard(false);
        open(dashboard, 1);
        dashboard.onBackPressed();
        // Back removes the details once their exit has run. The activity stays open with the grid
        // visible, and the menu there starts the gallery for a result.
        idleUntil("details gone", () -> dashboard.findViewById(R.id.fs_image) == null);
        assertFalse(dashboard.isFinishing());
        assertEquals(View.VISIBLE, ((View) dashboard.findViewById(R.id.grid_view)).getVisibility());
        menu(dashboard);
        Intent gallery = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // opened again, the details cover the grid as they did the first time
        open(dashboard, 2);
        // Reopened details hide the grid fragment, found by its tag, rather than laying over it.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("DashBoardFragmant").isHidden());
    }

    @Test
    public void pickModeReturnsTheDownloadedPath() {
        grantStorage();
        DashboardActivity dashboard = dashboard(true);
        open(dashboard, 2);
        // In pick mode the download button carries the pick icon and the wallpaper button is
        // invisible. A tap downloads the image, then finishes with RESULT_OK and the file's
        // absolute path in "sdcardPath".
        assertEquals(R.drawable.iap_icon, drawableOf(dashboard, R.id.fs_download_icon));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.fs_wallpaper).getVisibility());
        click(dashboard.findViewById(R.id.fs_download));
        idleUntil("picked", dashboard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());
        File file = AppUtils.getDownloadFile("img2");
        assertTrue(file.isFile());
        assertEquals(file.getAbsolutePath(), shadowOf(dashboard).getResultIntent().getStringExtra("sdcardPath"));
    }
}
