/*
 * Robolectric tests for the saved-pictures grid and the picture viewer that a tap on the grid
 * opens. Before each test, three 40x30 PNGs filled red, green and blue are saved through
 * AppUtils.saveBitmap, so each grid cell and viewer frame can be told apart by its colour. Most
 * tests go through openFromMyWorks, which taps a cell, takes the intent the tap started and builds
 * ImageViewsActivity from it. They then press the viewer's buttons and check the files on disk,
 * the started intents and the colour shown. Most tests call grantStorage first; the last one
 * leaves it out to check the permission request.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.objects.FrameData;
import com.google.gson.Gson;
import com.pelvavex.photosuit.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** My Works lists the saved pictures; the viewer steps, shares, sets as wallpaper and deletes. */
@Config(shadows = AppTest.Scanner.class)
public class MyWorksTest extends AppTest {

    /**
     * One colour per saved work: works[i] holds the picture filled with COLORS[i], which is how
     * showsWork and the grid test tell the pictures apart.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Filled in saveWorks in the order the grid is expected to list them; some tests delete
     * entries to shape the folder before opening the viewer.
     */
    private File[] works;

    @Before
    public void saveWorks() throws Exception {
        works = new File[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            // Names run work0, work1, work2 to match the array index; PNG at quality 100 is
            // lossless, so the solid colour survives for the colour comparison.
            works[i] = new File(AppUtils.saveBitmap(app(), bitmap, "work" + i, 100, "png"));
        }
    }

    /** Taps a picture in My Works and starts the viewer with the intent the tap started. */
    private ImageViewsActivity openFromMyWorks(int position) {
        MyWorksActivity myWorks = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
        GridView grid = myWorks.findViewById(R.id.grid_view);
        // getChildAt only has children because setup() has already laid the grid out; the same
        // number serves as position and id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // getNextStartedActivity removes the intent from the queue, so the viewer is built from
        // exactly what the tap launched, extras included.
        Intent intent = shadowOf(myWorks).getNextStartedActivity();
        assertEquals(ImageViewsActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewsActivity viewer = Robolectric.buildActivity(ImageViewsActivity.class, intent).setup().get();
        // Confirms the tapped picture is on screen before the caller presses any button.
        showsWork(viewer, position);
        return viewer;
    }

    private void showsWork(ImageViewsActivity viewer, int index) {
        ImageView frame = viewer.findViewById(R.id.img_frame);
        // The frame may not show the picture right after setup or a click, so the colour check is
        // repeated through idleUntil until it matches.
        idleUntil("work " + index + " shown", () -> shownColor(frame) == COLORS[index]);
    }

    @Test
    public void myWorksListsTheSavedPictures() {
        MyWorksActivity myWorks = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
        GridView grid = myWorks.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        // Child views and their pictures may appear only after further looper work, so the count
        // and colours are polled rather than read once.
        idleUntil("three works shown", () -> grid.getChildCount() == 3
                && shownColor((ImageView) grid.getChildAt(0)) == Color.RED
                && shownColor((ImageView) grid.getChildAt(1)) == Color.GREEN
                && shownColor((ImageView) grid.getChildAt(2)) == Color.BLUE);
    }

    @Test
    public void tappingTheSecondOpensItInTheViewer() {
        grantStorage();
        MyWorksActivity myWorks = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
        GridView grid = myWorks.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(myWorks).getNextStartedActivity();
        // Both extras are strings: start is the zero-based tapped position and total the number of
        // works, so tapping the second of three gives "1" and "3".
        assertEquals("1", intent.getStringExtra("start"));
        assertEquals("3", intent.getStringExtra("total"));
        // FrameCategory carries a FrameData serialised as JSON, and its sdcardPath must name the
        // tapped file.
        assertEquals(works[1].getAbsolutePath(), new Gson().fromJson(intent.getStringExtra("FrameCategory"), FrameData.class).sdcardPath);
        ImageViewsActivity viewer = Robolectric.buildActivity(ImageViewsActivity.class, intent).setup().get();
        showsWork(viewer, 1);
    }

    @Test
    public void nextShowsTheThirdAndStopsThere() {
        grantStorage();
        ImageViewsActivity viewer = openFromMyWorks(1);
        click(viewer.findViewById(R.id.btn_arrow_next));
        showsWork(viewer, 2);
        // At the last work, next must leave the picture where it is, so index 2 is still shown
        // afterwards.
        viewer.findViewById(R.id.btn_arrow_next).performClick();
        showsWork(viewer, 2);
        click(viewer.findViewById(R.id.btn_arrow_back));
        showsWork(viewer, 1);
    }

    @Test
    public void shareOtherStartsAChooserWithTheFile() {
        grantStorage();
        ImageViewsActivity viewer = openFromMyWorks(1);
        click(viewer.findViewById(R.id.btn_share));
        // The share button opens a dialog of share targets.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The "other" row closes the dialog and starts a share for result.
        dialog.findViewById(R.id.iv_share_list_other).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult share = shadowOf(viewer).getNextStartedActivityForResult();
        assertSendsFile(share.intent, works[1]);
        // The progress shown meanwhile goes once the share comes back, which it only does for a
        // start for result (request code 0 or more).
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(share.requestCode >= 0);
        // A cancelled result with no data is enough to close the progress dialog.
        shadowOf(viewer).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareDialogOffersOnlyInstalledApps() {
        grantStorage();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Only this one package is installed, so of the app rows only the whatsapp row should
        // show; the "other" row shows regardless.
        shadowOf(app().getPackageManager()).installPackage(whatsapp);
        ImageViewsActivity viewer = openFromMyWorks(0);
        click(viewer.findViewById(R.id.btn_share));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_share_list_item_facebook).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_share_list_item_twitter).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_share_list_other).getVisibility());
        View target = dialog.findViewById(R.id.iv_share_list_item_whatsapp);
        assertEquals(View.VISIBLE, target.getVisibility());
        target.performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity();
        // The direct row sends straight to the installed package instead of going through a
        // chooser.
        assertEquals("com.whatsapp", send.getPackage());
        assertSendsFile(send, works[0]);
    }

    @Test
    public void setAsWallpaperStartsTheAttachChooserForTheFile() {
        grantStorage();
        ImageViewsActivity viewer = openFromMyWorks(2);
        click(viewer.findViewById(R.id.btn_set_as_wallpaper));
        // The chooser is started later, so the test polls with peek, which leaves the intent
        // queued for the next line to take.
        idleUntil("chooser", () -> shadowOf(viewer).peekNextStartedActivity() != null);
        assertAttachChooser(shadowOf(viewer).getNextStartedActivity(), works[2]);
    }

    @Test
    public void deleteRemovesTheFileAndShowsANeighbour() {
        grantStorage();
        ImageViewsActivity viewer = openFromMyWorks(1);
        click(viewer.findViewById(R.id.btn_delete));
        assertFalse(works[1].exists());
        // After the middle work is deleted, the viewer moves to the one before it.
        showsWork(viewer, 0);
        // The list follows the folder: next now steps to the third work.
        click(viewer.findViewById(R.id.btn_arrow_next));
        showsWork(viewer, 2);
    }

    @Test
    public void deletingTheFirstShowsTheOneAfterIt() {
        grantStorage();
        ImageViewsActivity viewer = openFromMyWorks(0);
        click(viewer.findViewById(R.id.btn_delete));
        assertFalse(works[0].exists());
        // There is no work before the first one, so the viewer moves to the one after it.
        showsWork(viewer, 1);
    }

    @Test
    public void openedWithoutAWorkShowsTheStartOne() {
        grantStorage();
        // No FrameCategory extra, only start and total, so the viewer must find the picture from
        // the start index alone.
        ImageViewsActivity viewer = Robolectric.buildActivity(ImageViewsActivity.class,
                new Intent(app(), ImageViewsActivity.class).putExtra("start", "2").putExtra("total", "3")).setup().get();
        showsWork(viewer, 2);
    }

    @Test
    public void deletingTheLastWorkClosesTheViewer() {
        grantStorage();
        works[1].delete();
        // Only work0 remains, so deleting it leaves nothing to show.
        works[2].delete();
        ImageViewsActivity viewer = openFromMyWorks(0);
        click(viewer.findViewById(R.id.btn_delete));
        assertFalse(works[0].exists());
        idleUntil("viewer closed", viewer::isFinishing);
    }

    @Test
    public void withoutStorageAccessAnActionOnlyAsksForIt() {
        // No grantStorage here, unlike the other viewer tests.
        ImageViewsActivity viewer = openFromMyWorks(1);
        click(viewer.findViewById(R.id.btn_delete));
        assertTrue(works[1].exists());
        // The delete does not happen; WRITE_EXTERNAL_STORAGE is requested instead, and the viewer
        // stays open.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(viewer.isFinishing());
    }
}
