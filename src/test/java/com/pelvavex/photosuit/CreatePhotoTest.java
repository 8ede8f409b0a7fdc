/*
 * Tests the splash screen's Create flow. Create shows a source dialog; its camera or gallery entry
 * starts another activity for a result, and the picture that comes back is passed to the editor by
 * absolute path. The tests act as the camera by writing a PNG into the file behind the provider
 * uri, and as the gallery by returning a file uri. They then build the editor from the recorded
 * intent and read a pixel of the bitmap it shows. started() skips the permission screens, so the
 * checks see only the app's own intents. Permission answers are given by calling
 * onRequestPermissionsResult directly.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The splash screen's "Create" takes a camera or gallery photo into the editor. */
public class CreatePhotoTest extends AppTest {

    /**
     * The action of the intent the platform starts for a runtime permission request; Robolectric
     * records that intent among the started activities, so it has to be skipped.
     */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Shared storage is mounted, as on a device (Robolectric starts with "removed"). */
    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Taps "Create", then the camera or gallery entry of the photo source dialog. */
    private void choose(SplashActivity splash, int entryId) {
        // The click is followed by an idle so the dialog gets shown. Dialogs from earlier choose
        // calls stay in the shown list, hence the isShowing check: only the open dialog that holds
        // the entry is clicked.
        splash.findViewById(R.id.create_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(entryId) != null) {
                dialog.findViewById(entryId).performClick();
                return;
            }
        }
        throw new AssertionError("no photo source dialog");
    }

    /** The next screen started for a result, past the permission controller's. */
    private static ShadowActivity.IntentForResult started(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Drains permission intents off the queue; returns null when nothing else was started,
        // which the tests use to assert that nothing started.
        while (next != null && PERMISSION_REQUEST.equals(next.intent.getAction())) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    /** The editor the splash screen started, opened; returns it once it shows a picture. */
    private DashActivity editorStartedBy(SplashActivity splash, File expected) {
        ShadowActivity.IntentForResult started = started(splash);
        assertEquals(DashActivity.class.getName(), started.intent.getComponent().getClassName());
        // The editor must be started for the request code 9824 with "image_uri" holding the
        // picture's absolute path. It is then built from that same intent, as the platform would
        // launch it.
        assertEquals(9824, started.requestCode);
        assertEquals(expected.getAbsolutePath(), started.intent.getStringExtra("image_uri"));
        final DashActivity editor = Robolectric.buildActivity(DashActivity.class, started.intent).setup().get();
        final ImageView photo = (ImageView) editor.findViewById(R.id.iv_photo);
        idleUntil("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        return editor;
    }

    private static int shownPixel(DashActivity editor) {
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_photo);
        // Each test picture is one colour, so any pixel inside it, here (5,5), gives that colour.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void cameraPhotoOpensInEditor() throws Exception {
        grantStorage();
        SplashActivity splash = splash();
        choose(splash, R.id.dialog_camera_button_layout);
        ShadowActivity.IntentForResult camera = started(splash);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started for request code 191 and is given a content uri to write to, not a
        // file uri.
        assertEquals(191, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        // The camera writes into the file behind the uri (res/xml/file_paths: "external" is the storage root).
        assertEquals("com.pelvavex.photosuit.provider", output.getAuthority());
        // Maps the provider path onto shared storage: a path "/external/some/name.jpg" becomes the
        // file "some/name.jpg" under the storage root.
        File cameraFile = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // The app must have created the folder before starting the camera, or writing the picture
        // would fail.
        assertTrue(cameraFile.getParentFile().isDirectory());
        picture(cameraFile, Color.RED, 60, 40);
        // The camera answers with no data intent; the picture reaches the app only through the
        // file it was told to write.
        shadowOf(splash).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals(Color.RED, shownPixel(editorStartedBy(splash, cameraFile)));
    }

    @Test
    public void galleryPhotoOpensInEditor() throws Exception {
        grantStorage();
        File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png"), Color.BLUE, 50, 30);
        SplashActivity splash = splash();
        choose(splash, R.id.dialog_gallery_button_layout);
        ShadowActivity.IntentForResult gallery = started(splash);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The gallery pick uses request code 292 and asks for any image type.
        assertEquals(292, gallery.requestCode);

        shadowOf(splash).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(Color.BLUE, shownPixel(editorStartedBy(splash, picked)));
    }

    @Test
    public void missingPictureShowsLoadError() {
        grantStorage();
        SplashActivity splash = splash();
        String error = splash.getString(R.string.image_load_error_message);

        // The camera returns without writing its file.
        choose(splash, R.id.dialog_camera_button_layout);
        ShadowActivity.IntentForResult camera = started(splash);
        // Here the camera's file was never written, so the result must bring the load error toast
        // and no editor.
        shadowOf(splash).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(started(splash));

        // The gallery picks a file that is gone.
        ShadowToast.reset();
        choose(splash, R.id.dialog_gallery_button_layout);
        ShadowActivity.IntentForResult gallery = started(splash);
        File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.png");
        shadowOf(splash).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(started(splash));
    }

    @Test
    public void sourceStartsOnlyOnceStorageIsGranted() {
        SplashActivity splash = splash();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Each pair is a dialog entry and the request code its source must be started with once
        // storage is granted.
        int[][] entries = {{R.id.dialog_camera_button_layout, 191}, {R.id.dialog_gallery_button_layout, 292}};
        for (int[] entry : entries) {
            choose(splash, entry[0]);
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // Until storage is granted, choosing a source only asks for it. A denied answer starts
            // nothing, and a granted one starts the source with its code.
            assertNull(started(splash));

            splash.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(started(splash));

            grantStorage();
            splash.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(entry[1], started(splash).requestCode);
            // Storage is taken back so the next entry goes through the request again.
            shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Without mounted storage the camera only says so.
        grantStorage();
        // With storage granted but unmounted, the camera entry only shows the storage message and
        // starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(splash, R.id.dialog_camera_button_layout);
        assertEquals(splash.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(started(splash));
    }
}
