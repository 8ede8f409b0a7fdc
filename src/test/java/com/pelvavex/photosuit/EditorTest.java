/*
 * Tests the editor's tools on a 120x80 one-colour PNG. Before each test the picture is written to
 * DCIM, its path is passed in "image_uri", and the test waits until the photo view shows a bitmap.
 * Tests tap tools through a click helper that idles the main looper, and answer the activities the
 * editor starts by passing results back through receiveResult. They then check the shown bitmap's
 * pixels, the sticker container's children, files saved under "PhotoSuit/My Works" and the share
 * dialog's buttons. Back-button tests first add a sticker so there is an edit to save.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hlistview.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The editor's tools on a picture the test makes. */
public class EditorTest extends AppTest {

    /**
     * rgb(200,120,40). Filter 3's table entry for this colour differs from it, so a filtered pixel
     * can be told from the original.
     */
    private static final int PHOTO = Color.rgb(200, 120, 40);

    private File photoFile;
    private DashActivity editor;
    private ImageView photo;

    @Before
    public void openEditor() throws Exception {
        grantStorage();
        // Storage is granted before the editor opens, since the tools otherwise only ask for it,
        // as toolbarAsksForStorageFirst shows.
        photoFile = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"), PHOTO, 120, 80);
        editor = Robolectric.buildActivity(DashActivity.class,
                new Intent(app(), DashActivity.class).putExtra("image_uri", photoFile.getAbsolutePath())).setup().get();
        photo = (ImageView) editor.findViewById(R.id.iv_photo);
        idleUntil("the photo", () -> shown() != null);
    }

    private Bitmap shown() {
        // Null until the view holds a bitmap drawable, which is what the set-up waits for.
        return photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    private void click(int id) {
        // Unlike the base class's click(View), this does not assert that the view is enabled or
        // that the click was handled. It idles the main looper afterwards so posted work has run.
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    private int stickers() {
        return ((ViewGroup) editor.findViewById(R.id.stickerContainer)).getChildCount();
    }

    @Test
    public void cropResultIsLoadedFittedToWidth() {
        click(R.id.button_frame);
        ShadowActivity.IntentForResult crop = started();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is started with request code 393 and gets the photo's path in
        // "image-path"; it answers with the cropped file's path in "cropp_path".
        assertEquals(393, crop.requestCode);
        assertEquals(photoFile.getAbsolutePath(), crop.intent.getStringExtra("image-path"));

        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropActivity.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        Intent result = shadowOf(cropActivity).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("cropp_path"));
        // Unzoomed, the whole photo at its own size, with no transparent band around it.
        assertEquals(120, cropped.getWidth(), 1);
        assertEquals(80, cropped.getHeight(), 1);
        // Every pixel must be the photo colour, so a transparent border left by the crop would
        // fail here.
        int[] pixels = new int[cropped.getWidth() * cropped.getHeight()];
        cropped.getPixels(pixels, 0, cropped.getWidth(), 0, 0, cropped.getWidth(), cropped.getHeight());
        for (int pixel : pixels) {
            assertEquals(PHOTO, pixel);
        }

        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, result);
        RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) photo.getLayoutParams();
        // The loaded crop must fill the width between the photo's margins, with its height scaled
        // to match. For example, a 120x80 crop at a width of 480 gets a height of 80*480/120 =
        // 320.
        int width = editor.getWindowManager().getDefaultDisplay().getWidth() - margins.leftMargin - margins.rightMargin;
        idleUntil("the cropped photo", () -> shown().getWidth() == width);
        assertEquals(cropped.getHeight() * width / cropped.getWidth(), shown().getHeight(), 1);
    }

    @Test
    public void filterThreeUsesLookupTwoAndFilterZeroRestores() {
        click(R.id.button_filter);
        HListView list = (HListView) editor.findViewById(R.id.filter_list);
        // The filter row is ready when its first child holds all 21 entries.
        idleUntil("the filters", () -> list.getChildCount() > 0 && ((ViewGroup) list.getChildAt(0)).getChildCount() == 21);
        ViewGroup row = (ViewGroup) list.getChildAt(0);

        // The standard 512x512 table: blue picks one of 8x8 tiles, red and green the cell in it.
        Bitmap table = BitmapFactory.decodeResource(editor.getResources(), R.drawable.lookup2);
        // Shifting right by 2 maps each channel from 0..255 to 0..63. For the photo, r=50, g=30
        // and b=10, so the pixel is read at x=(10%8)*64+50=178 and y=(10/8)*64+30=94. OR-ing
        // 0xFF000000 makes the expected colour opaque.
        int r = Color.red(PHOTO) >> 2, g = Color.green(PHOTO) >> 2, b = Color.blue(PHOTO) >> 2;
        int expected = table.getPixel((b % 8) * 64 + r, (b / 8) * 64 + g) | 0xFF000000;
        assertNotEquals(PHOTO, expected);

        row.getChildAt(3).performClick();
        // Entry 3 must give the table's colour for the photo, and entry 0 must bring back the
        // original pixel.
        idleUntil("filter 3", () -> shown().getPixel(10, 10) == expected);
        row.getChildAt(0).performClick();
        idleUntil("the original", () -> shown().getPixel(10, 10) == PHOTO);
    }

    @Test
    public void resetRemovesStickers() throws Exception {
        click(R.id.button_text);
        ShadowActivity.IntentForResult text = started();
        // The text tool uses request code 444 and returns a rendered PNG in "text_path", which the
        // editor adds as one sticker.
        assertEquals(444, text.requestCode);
        File textPicture = picture(new File(editor.getCacheDir(), "text.png"), Color.BLACK, 30, 10);
        shadowOf(editor).receiveResult(text.intent, Activity.RESULT_OK,
                new Intent().putExtra("text_path", textPicture.getAbsolutePath()));
        assertEquals(1, stickers());

        // Reset must drop every sticker and leave the photo's pixels as they were.
        click(R.id.button_reset);
        assertEquals(0, stickers());
        assertEquals(PHOTO, shown().getPixel(10, 10));
    }

    @Test
    public void saveWritesCanvasAndSharesToAll() {
        // Saving writes exactly one PNG the size of the canvas layout. The photo pixel is read at
        // the photo's own offset inside the canvas, plus 5.
        click(R.id.button_save);
        idleUntil("the share dialog", () -> shareDialog() != null);
        String[] works = savedWorks();
        assertEquals(1, works.length);
        BitmapFactory.Options png = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "PhotoSuit/My Works/" + works[0]).getPath(), png);
        assertEquals("image/png", png.outMimeType);
        View canvas = editor.findViewById(R.id.canvas_layout);
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(canvas.getHeight(), saved.getHeight());
        assertEquals(PHOTO, saved.getPixel(photo.getLeft() + 5, photo.getTop() + 5));

        Dialog share = shareDialog();
        // Without that app installed its share button is hidden. "All" starts a chooser whose send
        // stream ends in the saved file's name.
        assertEquals(View.GONE, share.findViewById(R.id.sharer_whatsapp).getVisibility());
        share.findViewById(R.id.sharer_all).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(works[0], stream.getLastPathSegment());
    }

    private Dialog shareDialog() {
        // Returns the first dialog still showing that holds the share-all button, or null while
        // none is open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.sharer_all) != null) {
                return dialog;
            }
        }
        return null;
    }

    private AlertDialog backPrompt() {
        // a sticker is an edit to save
        editor.addSticker(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        editor.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        TextView message = (TextView) prompt.findViewById(android.R.id.message);
        assertEquals(editor.getString(R.string.do_you_save_image), message.getText().toString());
        return prompt;
    }

    private String[] savedWorks() {
        String[] names = new File(Environment.getExternalStorageDirectory(), "PhotoSuit/My Works").list();
        // list() returns null when the folder does not exist; that is mapped to an empty array, so
        // "nothing saved" reads as length 0.
        return names == null ? new String[0] : names;
    }

    @Test
    public void backAfterEditAsksToSaveThenCloses() {
        // Yes saves once, then finishes the editor.
        backPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("save and close", () -> editor.isFinishing());
        assertEquals(1, savedWorks().length);
    }

    @Test
    public void backPromptNoLeavesWithoutSaving() {
        // No finishes the editor straight away, with nothing saved.
        backPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, savedWorks().length);
    }

    @Test
    public void aSaveThatFailsSaysSoAndStays() throws Exception {
        // A plain file where the works folder belongs makes the save fail. The editor must show
        // the failure toast and stay open.
        File works = new File(Environment.getExternalStorageDirectory(), "PhotoSuit/My Works");
        // a file where the works folder goes
        works.getParentFile().mkdirs();
        assertTrue(works.createNewFile());
        backPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the failure", () -> editor.getString(R.string.failed_to_save).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void shareDialogOffersInstalledAppsOnly() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing only this package must hide the other app's button and show this one. Its
        // button sends straight to that package, with the saved file as the stream.
        shadowOf(editor.getPackageManager()).installPackage(whatsapp);
        click(R.id.button_save);
        idleUntil("the share dialog", () -> shareDialog() != null);
        Dialog share = shareDialog();
        assertEquals(View.GONE, share.findViewById(R.id.sharer_facebook).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.sharer_whatsapp).getVisibility());

        share.findViewById(R.id.sharer_whatsapp).performClick();
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(savedWorks()[0], ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void addPhotoLoadsPickedPictureOrSaysItCannot() throws Exception {
        File other = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/other.png"), Color.GREEN, 40, 40);
        click(R.id.button_add_photo);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked picture replaces the shown one. A pick of a missing file only shows the
        // load-failure toast.
        assertEquals(292, pick.requestCode);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        idleUntil("the added photo", () -> shown().getPixel(10, 10) == Color.GREEN);

        click(R.id.button_add_photo);
        pick = started();
        File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.png");
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertEquals(editor.getString(R.string.unable_to_load_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockMakesTouchesMoveThePhoto() {
        click(R.id.help_layout);
        click(R.id.button_lock);
        // With the lock on, a drag moves the photo by the pointer's change: (30-10, 25-10) gives
        // (20, 15). After the second tap a drag leaves the translation at 20.
        drag(10, 10, 30, 25);
        assertEquals(20f, photo.getTranslationX(), 0.01f);
        assertEquals(15f, photo.getTranslationY(), 0.01f);

        click(R.id.button_lock);
        drag(10, 10, 50, 50);
        assertEquals(20f, photo.getTranslationX(), 0.01f);
    }

    /** A drag through the screen, from and to points given inside the photo. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        // Points are given inside the photo, so they are offset by its window position. Down, move
        // and up follow each other at 0, 10 and 20 ms.
        photo.getLocationInWindow(at);
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + fromX, at[1] + fromY, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + toX, at[1] + toY, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
    }

    @Test
    public void toolbarAsksForStorageFirst() {
        // With storage denied, the frame tool must request storage and start nothing but
        // permission screens.
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.button_frame);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent next; (next = shadowOf(editor).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        }
    }
}
