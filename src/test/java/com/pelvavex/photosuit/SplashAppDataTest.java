/*
 * Robolectric tests for how SplashActivity fetches app data from a local server and acts on it.
 * They cover storing the answer and its settings, filling the promoted-app slots, falling back to
 * fixed apps, and showing update or disabled alerts, either on the splash or on the editor and
 * wallpaper screens when the editor is open. Before each test, an app_data.json file and an images
 * folder holding a 16x16 red alpha.png are created in a temporary folder and passed to
 * startServer; serve rewrites the file to change the answer. Screens are started through launch,
 * which records their controllers so destroyScreens can take each one down afterwards. Dialogs are
 * found by both message and owning screen, because several screens can show dialogs in one test.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.wallpaper.DashboardActivity;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app data from the server stand-in, the promoted apps and the update/disabled handover. */
public class SplashAppDataTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file startServer answers app data from; serve overwrites it.
     */
    private File settings;

    @Before
    public void startTheServer() throws IOException {
        settings = tmp.newFile("app_data.json");
        File images = tmp.newFolder("images");
        // Only alpha.png exists, so the beta.png url in appData has no image behind it.
        picture(new File(images, "alpha.png"), Color.RED, 16, 16);
        startServer(settings, images);
    }

    /** Serves this app data from now on (the stand-in reads the file at each request). */
    private void serve(String json) throws IOException {
        Files.write(settings.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the JSON answer: status goes to statuscode, updateApp to update_app and version to
     * current_version_code. Every other field is fixed, so tests can check the stored settings,
     * for example ad ratios 60 and 40 and rate_us_count 9.
     */
    private String appData(int status, int updateApp, int version) {
        // Image urls point at the same local server's images folder, on the port it listens on.
        String images = "http://localhost:" + server.getPort() + "/images/";
        return "{\"statuscode\":" + status + ",\"disabled_ad\":1,\"meta_values\":{\"update_app\":" + updateApp
                + ",\"current_version_code\":" + version + ",\"update_url\":\"https://example.com/update\",\"addDatas\":["
                + "{\"name\":\"Alpha Cam\",\"image\":\"" + images + "alpha.png\",\"package_name\":\"com.example.alpha\"},"
                + "{\"name\":\"Beta Notes\",\"image\":\"" + images + "beta.png\",\"package_name\":\"com.example.beta\"}],"
                + "\"ad_ratio\":{\"google_ad_ratio\":60,\"facebook_ad_ratio\":40},\"rate_us_count\":9,\"rotate_data\":1,"
                + "\"show_progress\":1,\"reload_ad_view\":1,\"interstitial_position\":\"4\",\"direct_position\":\"6\","
                + "\"rotate_position\":\"2\",\"show_ad_after_days\":\"3\"}}";
    }

    /**
     * Every controller launched in a test, for destroyScreens to take down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Local broadcast receivers outlive the test unless their screens are destroyed. */
    @After
    public void destroyScreens() {
        for (ActivityController<?> controller : started) {
            // Pause, stop and destroy run in lifecycle order, because setup left each screen
            // resumed.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private SplashActivity start() {
        return launch(SplashActivity.class, null);
    }

    /** Runs the fetch posted 2 s after start and waits until its answer has been handled. */
    private void fetch(String what, BooleanSupplier handled) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Handling the answer can take further looper work, so the condition is polled instead of
        // checked once.
        idleUntil(what, handled);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Null for dialogs that have no standard message view.
        return message == null ? null : message.getText().toString();
    }

    /** The shown dialog with this message over this screen (other tests' screens may show some too). */
    private static Dialog dialogOf(Activity screen, String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context context = dialog.getContext();
            // Peels off ContextWrapper layers, such as a themed dialog context, until it reaches
            // the screen or a context that is not a wrapper; the dialog belongs to the screen only
            // if the chain leads there.
            while (context instanceof ContextWrapper && context != screen) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == screen && message.equals(message(dialog))) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void freshStartStoresSettingsAndShowsTheTwoServerAppsAndTheFixedThird() throws IOException {
        // Status 1, no update requested, version 1.
        String json = appData(1, 0, 1);
        serve(json);
        SplashActivity splash = start();
        // Before the fetch, the slot still shows the placeholder.
        assertEquals(splash.getString(R.string.default_name_message), text(splash, R.id.first_app_name));

        // The stored raw answer signals that the fetch was handled.
        fetch("app data", () -> !AppUtils.getString(app(), "updateappdata", "").isEmpty());

        assertEquals(json, AppUtils.getString(app(), "updateappdata", ""));
        assertEquals(AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"), AppUtils.getString(app(), "LAST_META_DATE", ""));
        // disabled_ad 1 becomes true; DISABLED_LAYOUT is read with default true, so false proves
        // it was written.
        assertTrue(AppUtils.getBoolean(app(), Constants.IS_DISABLEDADS, false));
        assertFalse(AppUtils.getBoolean(app(), Constants.DISABLED_LAYOUT, true));
        assertEquals(60, AppUtils.getInt(app(), "google_ad_ratio", 0));
        assertEquals(40, AppUtils.getInt(app(), "facebook_ad_ratio", 0));
        assertEquals(9, AppUtils.getInt(app(), "rate_us_count", 0));
        // The test expects rotate_data 1 to be stored as false, while show_progress and
        // reload_ad_view 1 become true.
        assertFalse(AppUtils.getBoolean(app(), "rotate_data", true));
        assertTrue(AppUtils.getBoolean(app(), "show_progress", false));
        assertTrue(AppUtils.getBoolean(app(), "reload_ad_view", false));
        // The quoted position strings are stored as ints, so "4" becomes 4.
        assertEquals(4, AppUtils.getInt(app(), "interstitial_position", 0));
        assertEquals(6, AppUtils.getInt(app(), "direct_position", 0));
        assertEquals(2, AppUtils.getInt(app(), "rotate_position", 0));
        assertEquals(3, AppUtils.getInt(app(), "show_ad_after_days", 0));

        assertEquals("Alpha Cam", text(splash, R.id.first_app_name));
        assertEquals("Beta Notes", text(splash, R.id.second_app_name));
        // The two server apps fill the first two slots; the third keeps the fixed lock_it_app
        // name.
        assertEquals(splash.getString(R.string.lock_it_app), text(splash, R.id.third_app_name));

        // The first app's icon comes from the server through the image loader.
        ImageView firstImage = splash.findViewById(R.id.first_app_image);
        // A red top-left pixel shows that alpha.png itself was loaded into the first slot.
        idleUntil("first app icon", () -> firstImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) firstImage.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);

        // A server app opens its store page; the fixed third app its url.
        firstImage.performClick();
        // A click on a server app's image opens the store page for its package_name.
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), shadowOf(splash).getNextStartedActivity().getData());
        splash.findViewById(R.id.third_app_name).performClick();
        assertEquals(Uri.parse(splash.getString(R.string.lock_it_app_amazon_url)), shadowOf(splash).getNextStartedActivity().getData());
    }

    @Test
    public void status3ShowsTheDisabledAlertThenAndOnTheNextStartUntilAUsableAnswer() throws IOException {
        // Status 3 alone, with no meta values.
        serve("{\"statuscode\":3}");
        SplashActivity first = start();
        // DISABLED_LAYOUT turning true marks that the status was handled.
        fetch("status 3", () -> AppUtils.getBoolean(app(), Constants.DISABLED_LAYOUT, false));
        String disabled = first.getString(R.string.disable_ui_open_ad_message);
        assertNotNull(dialogOf(first, disabled));

        SplashActivity next = start();
        // The next start shows the alert from the stored flag, before any fetch of its own has
        // run.
        Dialog alert = dialogOf(next, disabled);
        // Leaving the alert closes the screen.
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(next.isFinishing());

        serve(appData(1, 0, 1));
        start();
        // A usable answer clears DISABLED_LAYOUT again; reading with default true makes false
        // proof that it was written.
        fetch("usable answer", () -> !AppUtils.getBoolean(app(), Constants.DISABLED_LAYOUT, true));
    }

    @Test
    public void unreachableServerLeavesTheFixedApps() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 asks for a free port; once the socket closes, nothing is listening there.
            port = socket.getLocalPort();
        }
        // The server_url preference points the fetch at that port.
        AppUtils.putString(app(), "server_url", "http://localhost:" + port + "/");
        SplashActivity splash = start();
        // After the failure, the first slot falls back to app_ninja.
        fetch("failure", () -> text(splash, R.id.first_app_name).equals(splash.getString(R.string.app_ninja)));
        assertEquals(splash.getString(R.string.app_nine_name), text(splash, R.id.second_app_name));
        assertEquals(splash.getString(R.string.lock_it_app), text(splash, R.id.third_app_name));
        // The fixed first app's url is kept in its image's tag.
        assertEquals(splash.getString(R.string.app_ninja_amazon_url), splash.findViewById(R.id.first_app_image).getTag());
        // Nothing is stored when the fetch fails.
        assertEquals("", AppUtils.getString(app(), "updateappdata", ""));
    }

    @Test
    public void anAnswerWithoutMetaValuesLeavesTheFixedAppsOnTheNextStart() throws IOException {
        serve("{\"statuscode\":1}");
        start();
        fetch("answer", () -> !AppUtils.getString(app(), "updateappdata", "").isEmpty());
        SplashActivity next = start();
        // The stored answer has no meta_values, so the next start shows the fixed apps.
        assertEquals(next.getString(R.string.app_ninja), text(next, R.id.first_app_name));
    }

    /** Opens the editor the way the gallery does; the splash then waits for it. */
    private DashActivity openEditor(SplashActivity splash) throws IOException {
        grantStorage();
        // openGallery starts a picker; its result is then supplied as a 40x30 blue picture.
        splash.openGallery();
        Intent pick = shadowOf(splash).getNextStartedActivity();
        File photo = picture(tmp.newFile(), Color.BLUE, 40, 30);
        // RESULT_OK with the file's uri makes the splash start DashActivity.
        shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashActivity.class.getName(), edit.getComponent().getClassName());
        // Launched through launch, so the editor is also destroyed after the test.
        return launch(DashActivity.class, edit);
    }

    @Test
    public void onlyANewerVersionShowsTheUpdateDialogHereOrInTheOpenEditor() throws IOException {
        String update = app().getString(R.string.update_message);
        // update_app 1 with version 1; the test expects no update dialog for this version.
        serve(appData(1, 1, 1));
        SplashActivity splash = start();
        fetch("same version", () -> !AppUtils.getString(app(), "updateappdata", "").isEmpty());
        assertNull(dialogOf(splash, update));

        // With version 2, the dialog shows, and its positive button opens update_url.
        serve(appData(1, 1, 2));
        SplashActivity newer = start();
        fetch("newer version", () -> dialogOf(newer, update) != null);
        ((AlertDialog) dialogOf(newer, update)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(newer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://example.com/update"), open.getData());

        // With the editor open, the data goes to it by local broadcast 4 s later.
        serve(appData(1, 2, 2));
        SplashActivity waiting = start();
        DashActivity editor = openEditor(waiting);
        fetch("update answer", () -> AppUtils.getString(app(), "updateappdata", "").equals(appData(1, 2, 2)));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        idleUntil("editor update dialog", () -> dialogOf(editor, update) != null);
        // The waiting splash itself shows no update dialog.
        assertNull(dialogOf(waiting, update));
    }

    @Test
    public void withTheEditorOpenStatus3GoesToTheReceiversOfEditorAndWallpapers() throws IOException {
        serve("{\"statuscode\":3}");
        SplashActivity splash = start();
        DashActivity editor = openEditor(splash);
        // The wallpapers screen is open too, so both screens can receive the broadcast.
        DashboardActivity wallpapers = launch(DashboardActivity.class, null);
        fetch("status 3", () -> AppUtils.getBoolean(app(), Constants.DISABLED_LAYOUT, false));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        String editorMessage = app().getString(R.string.dialog_loaded_by_mistake);
        idleUntil("editor disabled alert", () -> dialogOf(editor, editorMessage) != null);
        // The wallpapers screen's alert is found by the ActionBarTitle string.
        assertNotNull(dialogOf(wallpapers, app().getString(R.string.ActionBarTitle)));
        String splashMessage = app().getString(R.string.disable_ui_open_ad_message);
        // The splash shows no disabled alert of its own while the editor is open.
        assertNull(dialogOf(splash, splashMessage));
        ((AlertDialog) dialogOf(editor, editorMessage)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the editor's alert closes the editor.
        assertTrue(editor.isFinishing());
        // The flag the receivers keep is the one the splash reads at start.
        SplashActivity next = start();
        assertNotNull(dialogOf(next, splashMessage));
    }
}
