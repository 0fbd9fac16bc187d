package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * An owned, ready installation as the installer leaves it (ownership confirmed, a prepared game folder beside its
 * Steam download folder, activated), holding the stand-in engine's script and the images it names; then the app
 * started from the launcher into the game, with the engine worker and the main looper run until they settle.
 */
final class PlayerHost {
    static final String STEAM_ID = "76561198000000001";
    final Application app = RuntimeEnvironment.getApplication();
    final File root;
    InstallActivity setup;
    ActivityController<MainActivity> game;
    MainActivity activity;
    /** The gesture help the game showed at its first input wait; play() closes it as a user does. */
    ReaderHelpDialog help;

    /** Writes the installation; the script lines become scripts/stand-in.chs. */
    PlayerHost(String... script) throws Exception {
        app.getSharedPreferences("updates", 0).edit().putBoolean("enabled", false).commit();
        ShadowNativeBridge.CALLS.clear();
        Installation installation = new Installation(app);
        installation.confirmOwnership(STEAM_ID);
        File source = installation.downloadSource();
        root = installation.child("game-steam-" + source.getName().substring("steam-download-".length()));
        for (String table : new String[] {"archive-catalog.tsv", "checkpoint-map.tsv", "effects-properties.tsv",
                "effects-window.tsv", "effects.tsv", "gallery-catalog.tsv", "image-layout.tsv", "image-origins.tsv",
                "mask-map.tsv", "music-catalog.tsv", "music-map.tsv", "native-exact-layouts.tsv",
                "native-image-resources.tsv", "wik-choice-layout.tsv", "language-messages.tsv"})
            write("meta/" + table, "");
        write("meta/bitmap-recipes.json", "{\"records\":[]}");
        write("meta/.steam-metadata-v1", "1a9bdcf53a9e6ff181c9312d1c9186cf97bee2db873e39f29ad6b81c1b8b540b");
        for (int palette = 3; palette <= 82; palette++) if (palette == 3 || palette >= 8)
            write("meta/color" + palette + "-rgb.bin", new byte[768]);
        for (int size : new int[] {20, 64, 80, 128, 256, 512}) for (String variant : new String[] {"normal", "inv"})
            image(String.format("meta/window-atlas-%s-%03d.png", variant, size), size, size, 0xff808080);
        image("images/txtwindow00.mzp.png", 1920, 1080, 0xc0182840);
        image("images/linebreak_a.cbg.png", 900, 124, 0xfff0f0f0);
        script(script);
        write("assets.json", new JSONObject().put("schema_version", 1).put("assets", new JSONObject()).toString());
        write(SteamResources.MARKER, new JSONObject().put("schema", 1).put("source", source.getPath())
                .put("buildId", 0).toString());
        installation.activate(root, "vanilla");
    }

    void script(String... lines) throws Exception { write("scripts/stand-in.chs", String.join("\n", lines)); }

    void write(String path, String text) throws Exception { write(path, text.getBytes(StandardCharsets.UTF_8)); }

    void write(String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A PNG of one solid colour at path in the game folder. */
    void image(String path, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        write(path, png.toByteArray());
    }

    /** Starts the launcher entry (with extras, if given) and returns what it started next, or null. */
    Intent launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        setup = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Launches the app and follows its hand-over into the game until the first scene settled. */
    PlayerHost start() throws Exception {
        Intent next = launch(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return play(next);
    }

    /** Starts the game by the intent the launcher handed over. */
    PlayerHost play(Intent next) throws Exception {
        game = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
        settle();
        if (ShadowDialog.getLatestDialog() instanceof ReaderHelpDialog shown && shown.isShowing()) {
            help = shown;
            shown.dismiss();
            settle();
        }
        return this;
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the engine worker and the main looper until neither has work due now (the game may have recreated). */
    void settle() throws Exception {
        Field field = MainActivity.class.getDeclaredField("engine");
        field.setAccessible(true);
        for (int round = 0; round < 500; round++) {
            activity = game.get();
            ExecutorService engine = (ExecutorService) field.get(activity);
            if (!engine.isShutdown()) engine.submit(() -> { }).get();
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            idle();
        }
        fail("The player does not settle");
    }

    /** Lets ms of time pass in steps of a frame, settling after each. */
    void advance(long ms) throws Exception {
        for (long step = 0; step < ms; step += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            settle();
        }
    }

    /** A single-finger tap at view pixels x, y. */
    void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A tap in the middle of the screen. */
    void tap() throws Exception {
        View decor = activity.getWindow().getDecorView();
        tap(decor.getWidth() / 2f, decor.getHeight() / 2f);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks the shown view whose text or description is label (the clickable view holding it). */
    void click(String label) throws Exception {
        click(activity, label);
        settle();
    }

    /** Clicks the shown view of another activity (settings, setup) whose text or description is label. */
    static void click(Activity in, String label) {
        View view = find(in.getWindow().getDecorView(), v -> v instanceof TextView text
                && label.equals(String.valueOf(text.getText())) || label.equals(String.valueOf(v.getContentDescription())));
        if (view == null) fail(label + " not among " + screen(in));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the game's window that matches, or null. */
    View find(Predicate<View> match) { return find(activity.getWindow().getDecorView(), match); }

    static View find(View view, Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown in views of the activity's window. */
    static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.length() > 0) lines.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
    }

    /** The dialogue text as the overlay draws it now (each glyph is drawn outlined, then filled). */
    String dialogue() {
        View overlay = find(view -> view instanceof TextOverlay);
        if (overlay == null) return "";
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < drawn.getTextHistoryCount(); i += 2) text.append(drawn.getDrawnTextEvent(i).text);
        return text.toString();
    }

    /** The message of the error dialog showing, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Commands that reached the engine, as "name payload", ticks left out. */
    static List<String> commands() {
        List<String> sent = new ArrayList<>();
        synchronized (ShadowNativeBridge.CALLS) {
            for (String call : ShadowNativeBridge.CALLS) if (!call.startsWith("tick ")) sent.add(call);
        }
        return sent;
    }
}
