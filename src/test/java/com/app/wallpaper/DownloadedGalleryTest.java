/*
 * Robolectric tests of the downloaded-wallpaper gallery. Before each test three 30 by 40 pictures,
 * red, green and blue, are written as downloads dl0 to dl2, and because the download list is
 * sorted by name they fill grid positions 0 to 2. Tests open a position, wait until the viewer
 * shows that colour, press a viewer button, then check the files on disk and the intents started.
 * The last test runs a pick from the dashboard through the gallery and back.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvavex.photosuit.AppTest;
import com.pelvavex.photosuit.R;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The downloaded wallpapers, their viewer and its actions, and a pick handed back through the dashboard. */
@Config(shadows = AppTest.Scanner.class)
public class DownloadedGalleryTest extends AppTest {

    /**
     * Index i is both the colour of download i and its grid position.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so tests can check whether a file still exists after an action.
     */
    private File[] downloads = new File[COLORS.length];

    @Before
    public void downloadThree() throws Exception {
        for (int i = 0; i < COLORS.length; i++) {
            // getDownloadFile puts each picture in the download folder under ids dl0, dl1 and dl2.
            downloads[i] = picture(AppUtils.getDownloadFile("dl" + i), COLORS[i], 30, 40);
        }
    }

    private MyGalleryActivity gallery(Intent intent) {
        // setup runs create, start and resume; a null intent opens the plain gallery.
        return Robolectric.buildActivity(MyGalleryActivity.class, intent).setup().get();
    }

    private GridView grid(Activity gallery) {
        return gallery.findViewById(R.id.grid_view);
    }

    private void open(MyGalleryActivity gallery, int position) {
        // Waits until every adapter item has a child view, so getChildAt(position) is not null.
        idleUntil("list", () -> grid(gallery).getChildCount() == grid(gallery).getAdapter().getCount());
        grid(gallery).performItemClick(grid(gallery).getChildAt(position), position, position);
        shows(gallery, position);
    }

    private void shows(Activity gallery, int i) {
        idleUntil("download " + i, () -> {
            ImageView photo = gallery.findViewById(R.id.photo_view);
            // The viewer counts as ready when the photo shows colour i and the delete button is
            // enabled, so a click that follows acts.
            return photo != null && shownColor(photo) == COLORS[i] && gallery.findViewById(R.id.delete_layout).isEnabled();
        });
    }

    private MyGalleryActivity openGallery(int position) {
        // Storage is granted before the activity starts, so actions act instead of asking for
        // permission.
        grantStorage();
        MyGalleryActivity gallery = gallery(null);
        open(gallery, position);
        return gallery;
    }

    @Test
    public void galleryListsTheDownloads() {
        MyGalleryActivity gallery = gallery(null);
        // The count is known right after setup, but the cells are drawn later, hence the wait.
        assertEquals(3, grid(gallery).getAdapter().getCount());
        idleUntil("three shown", () -> grid(gallery).getChildCount() == 3
                && shownColor((ImageView) grid(gallery).getChildAt(0)) == Color.RED
                && shownColor((ImageView) grid(gallery).getChildAt(2)) == Color.BLUE);
    }

    @Test
    public void tapShowsOneAndNextAnother() {
        MyGalleryActivity gallery = openGallery(1);
        // From position 1, next shows 2 and prev returns to 1.
        click(gallery.findViewById(R.id.next_layout));
        shows(gallery, 2);
        click(gallery.findViewById(R.id.prev_layout));
        shows(gallery, 1);
    }

    @Test
    public void openedWithoutAnImageShowsTheStartOne() {
        grantStorage();
        MyGalleryActivity gallery = gallery(null);
        // Called with a null image, the viewer is expected to show download 1.
        gallery.showImageViews("1", "3", null);
        shows(gallery, 1);
    }

    @Test
    public void offlineWithoutAnImageTheButtonsDoNothing() {
        grantStorage();
        MyGalleryActivity gallery = gallery(null);
        goOffline();
        gallery.showImageViews("1", "3", null);
        // Runs the work posted to the main thread before the click, so the click meets the offline
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        click(gallery.findViewById(R.id.delete_layout));
        assertTrue(downloads[1].exists());
    }

    @Test
    public void deletingTheFirstShowsTheOneAfterIt() {
        MyGalleryActivity gallery = openGallery(0);
        // With no earlier picture, deleting position 0 shows the one at index 1.
        click(gallery.findViewById(R.id.delete_layout));
        assertFalse(downloads[0].exists());
        shows(gallery, 1);
    }

    @Test
    public void deleteRemovesTheFileShowsANeighbourAndBackReloadsTheList() {
        MyGalleryActivity gallery = openGallery(1);
        click(gallery.findViewById(R.id.delete_layout));
        assertFalse(downloads[1].exists());
        // Deleting the middle picture shows the one before it.
        shows(gallery, 0);
        gallery.onBackPressed();
        // Back from the viewer returns to the reloaded list, now two entries, without finishing
        // the activity.
        idleUntil("list again", () -> gallery.findViewById(R.id.photo_view) == null);
        assertEquals(2, grid(gallery).getAdapter().getCount());
        assertFalse(gallery.isFinishing());
        // opened again, the viewer covers the list as it did the first time
        open(gallery, 0);
        // The tag is used as it stands; the list fragment stays hidden while the viewer is open
        // again.
        assertTrue(gallery.getSupportFragmentManager().findFragmentByTag("DownLoadFragmant").isHidden());
    }

    @Test
    public void deletingTheLastDownloadGoesBackToTheEmptyList() {
        // Only dl0 remains before the gallery opens.
        downloads[1].delete();
        downloads[2].delete();
        MyGalleryActivity gallery = openGallery(0);
        click(gallery.findViewById(R.id.delete_layout));
        assertFalse(downloads[0].exists());
        idleUntil("back on the list", () -> gallery.findViewById(R.id.photo_view) == null);
        // The list comes back empty and the activity stays open.
        assertEquals(0, grid(gallery).getAdapter().getCount());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void wallpaperStartsTheAttachChooserForTheFile() {
        MyGalleryActivity gallery = openGallery(2);
        click(gallery.findViewById(R.id.wallpaper_layout));
        idleUntil("chooser", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        assertAttachChooser(shadowOf(gallery).getNextStartedActivity(), downloads[2]);
    }

    @Test
    public void shareSendsTheFile() {
        MyGalleryActivity gallery = openGallery(0);
        click(gallery.findViewById(R.id.share_layout));
        assertSendsFile(shadowOf(gallery).getNextStartedActivity(), downloads[0]);
    }

    @Test
    public void withoutStorageAccessAnActionOnlyAsksForIt() {
        // Without grantStorage, the delete click requests WRITE_EXTERNAL_STORAGE with
        // PERMISSION_REQUEST and leaves the file in place.
        MyGalleryActivity gallery = gallery(null);
        open(gallery, 1);
        click(gallery.findViewById(R.id.delete_layout));
        assertTrue(downloads[1].exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Constants.PERMISSION_REQUEST, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pickModePathComesBackOutOfTheDashboard() throws Exception {
        grantStorage();
        startServer(tmp.newFile("settings.json"), tmp.newFolder("images"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app(), DashboardActivity.class).putExtra("isHandleimage", true).putExtra("action", Intent.ACTION_GET_CONTENT)).setup().get();
        WallpaperTest.menu(dashboard);
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        // In pick mode the dashboard opens the next screen for result with code 9824 and passes
        // the action extra on.
        assertEquals(9824, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getStringExtra("action"));

        // The gallery is built from that forwarded intent, so it runs in pick mode.
        MyGalleryActivity gallery = gallery(request.intent);
        open(gallery, 1);
        // In pick mode share is hidden and the favourite icon shows the cross drawable.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.share_layout).getVisibility());
        assertEquals(R.drawable.ic_favorite_cross_white, shadowOf(((ImageView) gallery.findViewById(R.id.favorite_icon)).getDrawable()).getCreatedFromResId());
        // Here the delete button returns the picture: the gallery finishes with RESULT_OK and the
        // file stays.
        click(gallery.findViewById(R.id.delete_layout));
        assertTrue(gallery.isFinishing());
        assertTrue(downloads[1].exists());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        // Handing the gallery's result to the dashboard makes it finish with download 1's path in
        // "sdcardPath".
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertTrue(dashboard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());
        assertEquals(downloads[1].getAbsolutePath(), shadowOf(dashboard).getResultIntent().getStringExtra("sdcardPath"));
    }
}
