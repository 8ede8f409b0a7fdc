/*
 * Exercises the text tool: the editor's text button starts TextActivity for result 444. The text
 * is typed in a dialog whose buttons act through a handler, so the main looper is idled after each
 * click. Colour and font are chosen from galleries. The PNG returned in text_path is checked pixel
 * by pixel for red ink as wide as the text in the chosen font. It is then fed back to the editor
 * as a sticker. Further tests cover cancel, the storage permission request, the shadow-offset bar
 * and the four-item style dialog.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.stickerview.StickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class TextTest extends AppTest {

    /**
     * The looper is idled after setup so work the activity posts has run before the test reads its
     * views.
     */
    private TextActivity text(Intent intent) {
        TextActivity text = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /**
     * Depth-first search that checks the root first, then the children in index order. It returns
     * the first view of the type, or null when none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The shadow keeps the latest dialog of any kind; the cast assumes the support-library
     * AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the text dialog and presses one of its buttons (their clicks go through a handler). */
    private static void edit(TextView preview, String typed, int button) {
        preview.performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText(typed);
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the item view straight from the adapter with no convertView and clicks it with the
     * position as id, so the gallery needs no layout pass.
     */
    private static void pick(Activity activity, int galleryId, int position) {
        Gallery gallery = activity.findViewById(galleryId);
        View item = gallery.getAdapter().getView(position, null, gallery);
        gallery.performItemClick(item, position, position);
    }

    @Test
    public void typedTextInChosenColourAndFontLandsOnTheEditor() throws Exception {
        grantStorage();
        File photo = picture(new File(app().getCacheDir(), "photo.png"), Color.BLUE, 200, 150);
        DashActivity editor = Robolectric.buildActivity(DashActivity.class,
                new Intent(app(), DashActivity.class).putExtra("image_uri", photo.getAbsolutePath())).setup().get();
        RelativeLayout stickers = editor.findViewById(R.id.stickerContainer);
        int before = stickers.getChildCount();
        editor.findViewById(R.id.button_text).performClick();
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // 444 is the editor's request code for the text tool.
        assertEquals(444, started.requestCode);
        TextActivity text = text(started.intent);
        TextView preview = text.findViewById(R.id.previewText);

        // Cancel in the text dialog keeps the text, Done sets it
        edit(preview, "Lost", DialogInterface.BUTTON_NEGATIVE);
        // After Cancel the preview still shows the default string, not the typed "Lost".
        assertEquals(text.getString(R.string.preview_text_default), preview.getText().toString());
        edit(preview, "Hello", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hello", preview.getText().toString());

        pick(text, R.id.colorGallery, 1); // #FF0000
        pick(text, R.id.fontGallery, 2); // fonts/DejaVuSerif.ttf
        shadowOf(Looper.getMainLooper()).idle();
        text.findViewById(R.id.confirmButton).performClick();

        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        Intent result = shadowOf(text).getResultIntent();
        Bitmap png = BitmapFactory.decodeFile(result.getStringExtra("text_path"));
        // left starts at the width and right at -1, so the first red pixel sets both bounds.
        int red = 0, other = 0, left = png.getWidth(), right = -1;
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                int p = png.getPixel(x, y);
                // Pixels under half alpha are background and are skipped.
                if (Color.alpha(p) < 128) {
                    continue;
                }
                // Strong red counts as ink. Other opaque pixels with red under 128 count as a
                // wrong colour; light or mid-red edge pixels are ignored.
                if (Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60) {
                    red++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                } else if (Color.red(p) < 128) {
                    other++;
                }
            }
        }
        assertTrue("text pixels in red", red > 100);
        assertEquals("pixels of another colour", 0, other);
        // the red ink is as wide as "Hello" in the chosen serif font (the first font, sans, is 9 px narrower)
        Paint serif = new Paint(preview.getPaint());
        serif.setTypeface(Typeface.createFromAsset(text.getAssets(), "fonts/DejaVuSerif.ttf"));
        Rect ink = new Rect();
        serif.getTextBounds("Hello", 0, 5, ink);
        // The ink span must match the measured bounds of "Hello" in DejaVuSerif within 1 px.
        assertEquals(ink.width(), right - left + 1, 1);

        // The result is delivered by hand to the editor's onActivityResult with the original
        // request intent.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(before + 1, stickers.getChildCount());
        Bitmap sticker = ((StickerView) stickers.getChildAt(before)).getBitmap();
        // The sticker keeps the PNG's exact size.
        assertEquals(png.getWidth() + "x" + png.getHeight(), sticker.getWidth() + "x" + sticker.getHeight());
    }

    @Test
    public void cancelReturnsCanceled() {
        grantStorage();
        TextActivity text = text(new Intent());
        text.findViewById(R.id.cancelView).performClick();
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
    }

    @Test
    public void withoutStorageAccessConfirmAsksForItAndStays() {
        TextActivity text = text(new Intent());
        text.findViewById(R.id.confirmButton).performClick();
        assertFalse(text.isFinishing());
        // Without grantStorage, confirm asks for permission under ACCESS_REQUEST and the activity
        // does not finish.
        assertEquals(com.pelvavex.photosuit.utils.Constants.ACCESS_REQUEST, shadowOf(text).getLastRequestedPermission().requestCode);
    }

    @Test
    public void offsetBarMapsToShadowOffset() {
        TextActivity text = text(new Intent());
        TextView preview = text.findViewById(R.id.previewText);
        SeekBar offset = text.findViewById(R.id.offsetSeekBar);
        // The two points checked are progress 0, giving a shadow offset of -10, and progress 50,
        // giving 0, on both axes.
        offset.setProgress(0);
        assertEquals(-10f, preview.getShadowDx(), 0);
        assertEquals(-10f, preview.getShadowDy(), 0);
        offset.setProgress(50);
        assertEquals(0f, preview.getShadowDx(), 0);
        assertEquals(0f, preview.getShadowDy(), 0);
    }

    /**
     * Returns the item that was checked before the click. This lets the test see that the dialog
     * remembers the last choice.
     */
    private static int chooseStyle(TextActivity text, int which) {
        text.findViewById(R.id.styleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        assertEquals(4, list.getCount());
        int checked = list.getCheckedItemPosition();
        // Clicking getChildAt(which) needs the list rows to exist, so this holds for the four
        // items only while all are laid out.
        list.performItemClick(list.getChildAt(which), which, which);
        assertFalse(dialog.isShowing());
        return checked;
    }

    @Test
    public void styleDialogSetsTheChosenStyle() {
        grantStorage();
        TextActivity text = text(new Intent());
        TextView preview = text.findViewById(R.id.previewText);
        // Index 0 is normal, 1 bold, 2 italic and 3 bold italic; each call also checks that the
        // previous choice was remembered, ending with 3 before the return to 0.
        assertEquals(0, chooseStyle(text, 1));
        assertTrue(preview.getTypeface().isBold());
        assertEquals(1, chooseStyle(text, 2));
        assertEquals(Typeface.ITALIC, preview.getTypeface().getStyle());
        chooseStyle(text, 3);
        assertEquals(Typeface.BOLD_ITALIC, preview.getTypeface().getStyle());
        assertEquals(3, chooseStyle(text, 0));
        assertEquals(Typeface.NORMAL, preview.getTypeface().getStyle());
    }
}
