package com.pelvavex.photosuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.stickerview.StickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerTest extends AppTest {

    /**
     * Tab order, also the order the arrows cycle through; each name is also turned into a tab id
     * by category().
     */
    private static final String[] CYCLE = {"suit", "places", "objects", "symbols", "nature", "smiley", "eye", "lenses", "lips"};

    /**
     * Builds a real editor over a 200x150 blue picture in the cache dir, passed as the image_uri
     * extra, so StikerEdit has a sticker container to add to.
     */
    private DashActivity editor() throws Exception {
        File photo = picture(new File(app().getCacheDir(), "photo.png"), Color.BLUE, 200, 150);
        return Robolectric.buildActivity(DashActivity.class,
                new Intent(app(), DashActivity.class).putExtra("image_uri", photo.getAbsolutePath())).setup().get();
    }

    private StickerActivity picker(Intent intent) {
        StickerActivity picker = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        // Slots are filled after setup, so the picker is only returned once the first slot carries
        // a tag.
        idleUntil("stickers listed", () -> tags(picker).get(0) != null);
        return picker;
    }

    /**
     * Slot ids are looked up by name (stickerView1 to stickerView12), so a renamed id makes
     * findViewById return null and the test throw.
     */
    private ImageView slot(StickerActivity picker, int n) {
        return picker.findViewById(picker.getResources().getIdentifier("stickerView" + n, "id", picker.getPackageName()));
    }

    /** The sticker names in the twelve slots, null for an empty slot. */
    private List<Object> tags(StickerActivity picker) {
        List<Object> tags = new ArrayList<>();
        for (int n = 1; n <= 12; n++) {
            tags.add(slot(picker, n).getTag());
        }
        return tags;
    }

    /**
     * Expected slot tags for one page, padded with nulls to twelve; for example, page("p", 1, 2)
     * gives p01.png, p02.png and ten nulls.
     */
    private static List<Object> page(String prefix, int from, int to) {
        List<Object> names = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            names.add(String.format("%s%02d.png", prefix, i));
        }
        while (names.size() < 12) {
            names.add(null);
        }
        return names;
    }

    /** The category whose tab wears the theme tint. */
    private String category(StickerActivity picker) {
        // The selected tab is recognised by an equal colour filter: #AD1457 with MULTIPLY.
        PorterDuffColorFilter selected = new PorterDuffColorFilter(Color.parseColor("#AD1457"), PorterDuff.Mode.MULTIPLY);
        String found = null;
        for (String name : CYCLE) {
            // For example, "places" becomes tabPlaces.
            String id = "tab" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            ImageView tab = picker.findViewById(picker.getResources().getIdentifier(id, "id", picker.getPackageName()));
            if (selected.equals(tab.getColorFilter())) {
                // Fails if a second tab is also tinted, so exactly one selected tab is enforced;
                // no tinted tab returns null.
                assertNull("one tab tinted", found);
                found = name;
            }
        }
        return found;
    }

    private void next(StickerActivity picker) {
        picker.findViewById(R.id.nextPageButton).performClick();
    }

    private void previous(StickerActivity picker) {
        picker.findViewById(R.id.prevPageButton).performClick();
    }

    @Test
    public void emojiButtonOpensSuitWithItsFirstTwelve() throws Exception {
        grantStorage();
        DashActivity editor = editor();
        editor.findViewById(R.id.button_emoji).performClick();

        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // 333 is the request code the editor uses for the sticker picker.
        assertEquals(333, started.requestCode);
        assertEquals(StickerActivity.class.getName(), started.intent.getComponent().getClassName());
        StickerActivity picker = picker(started.intent);
        assertEquals("suit", category(picker));
        assertEquals(page("s", 1, 12), tags(picker));
    }

    @Test
    public void nextArrowShowsTheRestThenPlaces() {
        StickerActivity picker = picker(new Intent());
        next(picker);
        assertEquals(page("s", 13, 24), tags(picker));
        previous(picker);
        assertEquals(page("s", 1, 12), tags(picker));
        next(picker);
        // 24 stickers fill two pages: the next after the second is places
        next(picker);
        assertEquals("places", category(picker));
        assertEquals(page("p", 1, 2), tags(picker));
        // an empty slot opens nothing
        slot(picker, 12).performClick();
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void previousArrowOpensThePreviousCategoryOnItsLastPage() {
        StickerActivity picker = picker(new Intent());
        previous(picker);
        assertEquals("lips", category(picker));
        assertEquals(page("l", 1, 3), tags(picker));

        // a tab opens its category on the first page; before places comes suit, on its second page
        picker.findViewById(R.id.tabPlaces).performClick();
        assertEquals(page("p", 1, 2), tags(picker));
        previous(picker);
        assertEquals("suit", category(picker));
        assertEquals(page("s", 13, 24), tags(picker));
    }

    /** Clicks an arrow until the category changes; returns the new one. */
    private String move(StickerActivity picker, boolean forward) {
        String from = category(picker);
        // Three clicks bound the loop: suit, the largest category here, has two pages. If nothing
        // changes after three clicks, the unchanged category is returned and the cycle assertion
        // fails.
        for (int i = 0; i < 3 && from.equals(category(picker)); i++) {
            picker.findViewById(forward ? R.id.nextPageButton : R.id.prevPageButton).performClick();
        }
        return category(picker);
    }

    @Test
    public void arrowsWalkTheNineCategoriesInTheirCycleBothWays() {
        StickerActivity picker = picker(new Intent());
        List<String> forward = new ArrayList<>();
        List<String> backward = new ArrayList<>();
        // Forward from suit, nine moves visit places through lips and end on suit again.
        for (int i = 0; i < CYCLE.length; i++) {
            forward.add(move(picker, true));
        }
        for (int i = 0; i < CYCLE.length; i++) {
            // Going backward gives lips, lenses, …, places, suit; inserting each at the front
            // reverses that back into CYCLE order.
            backward.add(0, move(picker, false));
        }
        List<String> cycle = new ArrayList<>(Arrays.asList(CYCLE).subList(1, CYCLE.length));
        cycle.add("suit");
        assertEquals(cycle, forward);
        assertEquals(Arrays.asList(CYCLE), backward);
    }

    @Test
    public void tappedStickerLandsOnTheEditor() throws Exception {
        grantStorage();
        DashActivity editor = editor();
        RelativeLayout stickers = editor.findViewById(R.id.stickerContainer);
        int before = stickers.getChildCount();

        StickerActivity picker = picker(new Intent());
        slot(picker, 3).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(StikerEdit.class.getName(), edit.getComponent().getClassName());
        // Slot 3 on suit's first page holds s03.png, so the path names that asset under
        // emoji/suit.
        assertEquals("assets://emoji/suit/s03.png", edit.getStringExtra("sticker_path"));
        assertTrue(picker.isFinishing());

        StikerEdit stikerEdit = Robolectric.buildActivity(StikerEdit.class, edit).setup().get();
        // StikerEdit finishes during setup, yet the sticker only appears later, so the container
        // is polled.
        assertTrue(stikerEdit.isFinishing());
        idleUntil("sticker added", () -> stickers.getChildCount() == before + 1);
        Bitmap shown = ((StickerView) stickers.getChildAt(before)).getBitmap();
        try (InputStream in = app().getAssets().open("emoji/suit/s03.png")) {
            Bitmap asset = BitmapFactory.decodeStream(in);
            // Width, height and the centre pixel are compared in one array, so a scaled or
            // different bitmap fails in a single assertion.
            assertArrayEquals(new int[]{asset.getWidth(), asset.getHeight(), asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2)},
                    new int[]{shown.getWidth(), shown.getHeight(), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)});
        }
    }

    @Test
    public void missingStickerSendsNothing() {
        StikerEdit stikerEdit = Robolectric.buildActivity(StikerEdit.class,
                new Intent(app(), StikerEdit.class).putExtra("sticker_path", "assets://emoji/suit/none.png")).setup().get();
        assertTrue(stikerEdit.isFinishing());
        // An asset that does not exist must produce no broadcast at all, only the loading-failed
        // toast.
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertEquals(app().getString(R.string.image_loading_failed), ShadowToast.getTextOfLatestToast());
    }
}
