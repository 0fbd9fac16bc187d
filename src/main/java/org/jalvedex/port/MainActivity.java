/*
 * Hosts a game runtime inside an Android activity: it checks the installation, stacks overlay
 * views on a GL surface and creates a native engine handle on a single-thread executor. It drives
 * that engine with named text commands, and each command returns a JSON snapshot. Every reply
 * comes back to the main thread through apply. There it is checked by version, pushed to each
 * overlay, laid out and used to schedule the next tick. The renderer reports each drawn scene to
 * renderCommitted, which sends render-dependent acknowledgements back to the engine. A shared set
 * of flags (paused, slot, error, history and reader-pull state) gates ticks, input and
 * pause/resume. Serial counters let late callbacks from dialogs and background work recognise that
 * they are stale.
 */
package org.jalvedex.port;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity implements SceneRenderer.Assets, MoviePlayer.Assets {
    /**
     * Written on the engine thread once resources load and read from the UI and renderer threads,
     * hence volatile; stays null until loading finishes, and file() throws while it is null.
     */
    private volatile GameResources gameData;
    private GLSurfaceView surface;
    private MoviePlayer moviePlayer;
    private final InputRegionSession inputSession = new InputRegionSession();
    /**
     * Volatile because command() reads it on the engine thread to drop choiceSelect; it starts
     * true so no choice can be sent before updateChoiceInput first runs.
     */
    private volatile boolean choiceBlocked = true;
    private final ReaderGesture readerGesture = new ReaderGesture();
    /**
     * Posted one second after an eligible ACTION_DOWN. If the finger is still eligible and the
     * gesture accepts a long press, child views get a synthetic cancel so the pending tap never
     * fires, and skip mode is switched on until stopHeldSkip sends skip 0.
     */
    private final Runnable startHeldSkip = () -> {
        if (readerGestureEligible(this.holdX, this.holdY) && readerGesture.longPress()) {
            heldSkip = true;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, this.holdX, this.holdY, 0);
            // Goes through the superclass dispatch so the synthetic cancel bypasses this
            // activity's own gesture routing.
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            command("skip", "1");
        }
    };
    private ProgressBar inputHoldProgress;
    private boolean heldSkip;
    /**
     * Last fixed buffer size given to the GL surface holder; layoutScene compares against it so
     * setFixedSize runs only on a change.
     */
    private int surfaceBufferWidth;
    private int surfaceBufferHeight;
    private FrameLayout root;
    private TextOverlay text;
    private ChoiceView choice;
    private SaveTransfer saveTransfer;
    private FrameLayout controls;
    private TeatimeControlsView teatime;
    private ArchiveView archive;
    private GalleryView gallery;
    private MusicView musicRoom;
    private AudioBus audio;
    private DisplayPrefs prefs;
    private ReaderHelpSession readerHelpSession;
    private SettingsPanel readerPullPanel;
    private FrameLayout readerPullLayer;
    private SwipeDialog readerPullDialog;
    /**
     * Incremented for each pull opened and again when a pull is cleared; async callbacks capture
     * it and give up when it no longer matches.
     */
    private long readerPullSerial;
    /**
     * Volatile because readerPullBlocksGame is evaluated on the engine thread inside command().
     */
    private volatile boolean readerPullOpen;
    private boolean readerPullCompleting;
    private volatile boolean readerPullCommit;
    private boolean readerPullOpeningSession;
    private int readerPullAction;
    private float readerPullReveal;
    private ReaderHelpDialog readerHelpDialog;
    /**
     * Bumped when a slot session starts, finishes or is dismissed, so closures from an older
     * session see a mismatch and stop.
     */
    private long slotSessionSerial;
    private Runnable slotCancel;
    private AlertDialog slotConfirmation;
    private Dialog slotDialog;
    /**
     * Generation of the teatime modal whose save the slot UI is serving; empty when none, and
     * apply dismisses the slots once teatime stops reporting that save.
     */
    private String savingModalId = "";
    /**
     * Last particle-ready acknowledgement sent, so the same ack is not resent on every later frame
     * commit.
     */
    private String particleReadyAck = "";
    private SlotThumbnailStore slotThumbnails;
    /**
     * Thumbnail for an in-flight save; owned here until the save reply either hands it to the
     * store or recycles it, and releaseSlotThumbnail recycles it if the session is torn down
     * first.
     */
    private Bitmap pendingSlotThumbnail;
    /**
     * One worker thread, so every native call runs in submission order and never overlaps another.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private File gameRoot;
    /**
     * Zero means no engine exists yet or it has been destroyed; commands then complete with a null
     * scene.
     */
    private long handle;
    /**
     * True until the first onResume, so nothing ticks before the activity is visible.
     */
    private boolean paused = true;
    private boolean destroyed;
    private boolean settingsOpen;
    private boolean slotUiOpen;
    private boolean menu;
    private final MenuGeometry menuGeometry = new MenuGeometry();
    private String activityUiLanguage = "";
    /**
     * The menu default from prefs is recomputed only when the root size changes, so a manual
     * toggle lasts until the next size change.
     */
    private boolean menuInitialized;
    private int menuDefaultWidth;
    private int menuDefaultHeight;
    private boolean hidden;
    private volatile boolean errorModalOpen;
    /**
     * Set on the first snapshot that arrives with a live handle; before that, preference sync
     * sends nothing.
     */
    private boolean playbackPreferencesReady;
    /**
     * While a language switch runs on the GL thread, the newest snapshot and its tick start are
     * parked in the next two fields and applied when the switch ends.
     */
    private boolean languageSwitchPending;
    private String languageSnapshot;
    private long languageTickStarted;
    private AlertDialog errorDialog;
    private boolean historyLoading;
    private boolean historyOpen;
    private boolean historyClosing;
    private HistoryView historyDialog;
    /**
     * Incremented on every history open and close; history callbacks compare it to detect that
     * their session is gone.
     */
    private long historyUiSerial;
    private final Map<String, MenuButton> menuButtons = new LinkedHashMap<>();
    private float touchX;
    private float touchY;
    private float holdX;
    private float holdY;
    private Viewport viewport;
    private Scene scene;
    /**
     * Last scene the renderer reported as drawn while it was still the current scene.
     */
    private Scene committedScene;
    private SceneRenderer renderer;
    private final TwoFingerTap twoFingerTap = new TwoFingerTap();
    private final TransitionHandshake transitionHandshake = new TransitionHandshake();
    private final MainHaltReturn haltReturn = new MainHaltReturn();
    private String lastError = "";
    private String lastStateKey = "";
    /**
     * Count of render callbacks that arrived for superseded scenes; it is only printed by dump.
     */
    private long staleRenderCommits;
    private String historyRevision = "";
    /**
     * The MIN_VALUE sentinels differ from any real preference, so the first sync always sends both
     * values.
     */
    private int appliedTextSpeed = Integer.MIN_VALUE;
    private int appliedAutoDelay = Integer.MIN_VALUE;

    /**
     * Resources and strings resolve in the game's chosen language from the start, because the base
     * context is localized before onCreate.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(GameLanguage.localized(base));
    }

    /**
     * The installation is checked before any view is built; a failure or a not-ready state hands
     * over to InstallActivity and returns early, leaving root null, which later lifecycle methods
     * test.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiText.refresh(this);
        prefs = new DisplayPrefs(this);
        readerHelpSession = new ReaderHelpSession(prefs.values.getBoolean("hideReaderHelp", false));
        immersive();
        // From API 33 back is delivered through the dispatcher; older releases reach the same
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        try {
            Installation installation = new Installation(this);
            // An installation that is not ready or unreadable hands over to InstallActivity; missing
            // game data shows the missing-data screen below.
            if (!installation.ready()) {
                startActivity(new Intent(this, InstallActivity.class));
                finish();
                return;
            }
            gameRoot = installation.dataRoot(installation.read());
        } catch (Exception failure) {
            startActivity(new Intent(this, InstallActivity.class));
            finish();
            return;
        }
        gameRoot.mkdirs();
        // Saves live beside the game data root, while their thumbnails are kept in app-private
        // storage.
        slotThumbnails = new SlotThumbnailStore(
                new File(gameRoot.getParentFile(), "savedata"),
                new File(getFilesDir(), "slot-thumbnails"));
        // SaveTransfer reads the handle through a supplier, so it sees the value the engine task
        // sets later, and feeds imported snapshots back through apply.
        saveTransfer = new SaveTransfer(this, slotThumbnails, engine,
                () -> handle, this::apply);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        surface = new GLSurfaceView(this);
        // GLES 3 context, kept across onPause where the device allows it, so GPU resources need
        // not be rebuilt on every resume.
        surface.setEGLContextClientVersion(3);
        surface.setPreserveEGLContextOnPause(true);
        moviePlayer = new MoviePlayer(this, surface, this::file, this::movieEvent);
        // Renderer callbacks arrive off the main thread and are posted to the UI handler; renderer
        // errors are dropped once the activity is destroyed.
        renderer = new SceneRenderer(surface, this,
                rendered -> ui.post(() -> renderCommitted(rendered)),
                message -> ui.post(() -> {
                    if (!destroyed) error(message);
                }), moviePlayer);
        surface.setRenderer(renderer);
        // Frames are drawn only when requested rather than continuously.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Children are added in z-order: the GL surface at the bottom, then text, choices, menu
        // controls, teatime, archive, gallery and music room on top.
        root.addView(surface, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        text = new TextOverlay(this);
        text.setPanelScale(prefs.dialogueScale());
        // A resize relayouts immediately and persists the new panel scale in prefs.
        text.setOnPanelResize(this::layoutScene, () -> prefs.values.edit()
                .putFloat("dialogueScale", text.panelScale()).apply());
        text.setOnTypographyChange(this::layoutScene, () -> prefs.values.edit()
                .putInt("fontPercent", text.fontPercent())
                .putInt("marginPercent", text.marginPercent()).apply());
        // A tap on the dialogue panel advances the script unless a modal surface owns input; when
        // the text is hidden, the tap only reveals it.
        text.setOnAdvance(() -> {
            if (teatimeActive() || frontendsActive() || choiceActive()) return;
            if (hidden) {
                hidden = false;
                layoutScene();
                return;
            }
            command("advance", "");
        });
        root.addView(text, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        choice = new ChoiceView(this, this::file, this::selectChoice, this::error);
        root.addView(choice, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        controls = new FrameLayout(this);
        root.addView(controls, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        teatime = new TeatimeControlsView(this, this::teatimeAction);
        root.addView(teatime, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        archive = new ArchiveView(this, this::file, this::command);
        root.addView(archive, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        gallery = new GalleryView(this, this::file, this::command, this::error);
        root.addView(gallery, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        musicRoom = new MusicView(this, this::file, this::command, this::error);
        root.addView(musicRoom, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        // Relayout happens only when the root size changes, not on every layout pass.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) layoutScene();
        });
        // Runs after dispatchTouchEvent has let the event through to the surface.
        surface.setOnTouchListener((view, event) -> touch(event));
        // Audio failures and track ends are reported to the engine as commands.
        audio = new AudioBus(this, prefs,
                message -> command("audioError", message),
                name -> command("audioEnded", name));
        audio.setHistoryReplayListener((command, payload) -> command(command, payload));
        // Without game data, only the retry screen is shown; no engine is created and the handle
        // stays zero.
        if (!GameResources.available(this, gameRoot)) {
            missingData();
            return;
        }
        dataProgress = new ProgressBar(this);
        root.addView(dataProgress, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.CENTER));
        // Background load in a fixed order: recover interrupted save transfers, load resources,
        // publish gameData so file() works, then create the native engine. A destroy during
        // loading stops before the handle is created.
        engine.execute(() -> {
            try {
                SaveArchive.recover(slotThumbnails.saves, slotThumbnails.sidecars,
                        new File(getFilesDir(), "save-transfer"));
                GameResources resources = new GameResources(this, gameRoot);
                gameData = resources;
                DialogueArt.load(resources);
                if (destroyed) return;
                long created = NativeBridge.createConfigured(gameRoot.getPath(),
                        GameLanguage.edition(this), GameLanguage.effective(this));
                // Later commands run on this same executor, so they see the handle once it is
                // assigned here.
                handle = created;
                String snapshot = NativeBridge.snapshot(created);
                // The first snapshot is applied on the UI thread, which starts layout, audio and
                // the tick loop.
                ui.post(() -> {
                    if (destroyed) return;
                    dataProgress.setVisibility(android.view.View.GONE);
                    apply(snapshot);
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (destroyed) return;
                    dataProgress.setVisibility(android.view.View.GONE);
                    error(UiText.format(this, "game_data_error", failure.getMessage()));
                });
            }
        });
    }

    /**
     * Serves assets to the renderer, movie player and overlays, throwing IllegalStateException
     * until the background load has published gameData.
     */
    @Override public GameAsset file(String path) {
        GameResources resources = gameData;
        if (resources != null) return resources.file(path);
        throw new IllegalStateException("Game data is not ready");
    }

    /**
     * Returns an empty list before loading finishes, instead of failing.
     */
    @Override public Collection<String> imageFiles() {
        GameResources resources = gameData;
        return resources == null ? Collections.emptyList() : resources.imageFiles();
    }

    private ProgressBar dataProgress;

    /**
     * Retry recreates the activity, so onCreate repeats the installation and data checks.
     */
    private void missingData() {
        LinearLayout empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setPadding(dp(30), dp(25), dp(30), dp(25));
        empty.setGravity(Gravity.CENTER);
        TextView label = new TextView(this);
        label.setText(getString(R.string.setup_missing));
        label.setTextColor(Color.WHITE);
        label.setTextSize(17);
        empty.addView(label);
        Button retry = new Button(this);
        retry.setText(UiText.text(this, "다시 확인"));
        retry.setOnClickListener(view -> recreate());
        empty.addView(retry);
        controls.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * An absent inputRegion maps to inactive flags and "0" for every id. After the update, any
     * history or slot session is closed when the session asks for it.
     */
    private void syncInputRegion(Scene snapshot) {
        JSONObject region = snapshot.json.optJSONObject("inputRegion");
        inputSession.update(
                snapshot.json.optLong("version"),
                region != null && region.optBoolean("active"),
                region != null && region.optBoolean("enabled"),
                region != null && region.optBoolean("readyPending"),
                region == null ? "0" : region.optString("generation", "0"),
                region == null ? "0" : region.optString("request", "0"),
                region == null ? "0" : region.optString("trigger", "0"),
                region == null ? "0" : region.optString("epoch", "0"),
                region == null ? "0" : region.optString("jumpRelease", "0"));
        if (!inputSession.needsClose()) return;
        if (historyOpen || historyLoading) closeHistory(true);
        if (slotUiOpen) dismissSlots();
    }

    /**
     * Removes a pending hold that has not fired yet; skip 0 is sent only if a held skip had
     * actually started, so plain taps send nothing.
     */
    private void stopHeldSkip() {
        ui.removeCallbacks(startHeldSkip);
        if (!heldSkip) return;
        heldSkip = false;
        command("skip", "0");
    }

    /**
     * The input session returns an empty string when no hold is in progress, and then no
     * inputCancel is sent.
     */
    private void cancelInputHold() {
        stopHeldSkip();
        String cancel = inputSession.cancel();
        if (!cancel.isEmpty()) command("inputCancel", cancel);
    }

    /**
     * The bar is created lazily with a maximum of 192. Progress is progressLeft minus 4, so the
     * default 4 yields 0 and 100 yields 96. The bar is shown while elapsedMs is positive and
     * placed 12dp inside the bottom-right corner of the content rect. It needs viewport, which
     * layoutScene sets just before calling this.
     */
    private void layoutInputProgress() {
        if (inputHoldProgress == null) {
            inputHoldProgress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            inputHoldProgress.setMax(192);
            inputHoldProgress.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(inputHoldProgress);
        }
        JSONObject region = scene.json.optJSONObject("inputRegion");
        boolean visible = region != null && region.optInt("elapsedMs") > 0;
        inputHoldProgress.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        int progress = region == null ? 0 : region.optInt("progressLeft", 4) - 4;
        inputHoldProgress.setProgress(progress);
        // The size scales with the viewport but never drops below 80dp by 6dp.
        int width = Math.max(dp(80), Math.round(viewport.scale * 200));
        int height = Math.max(dp(6), Math.round(viewport.scale * 40));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = Math.max(0, Math.round(viewport.content.right) - width - dp(12));
        params.topMargin = Math.max(0, Math.round(viewport.content.bottom) - height - dp(12));
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) inputHoldProgress.getLayoutParams();
        // Params are only replaced when they differ, so repeated layouts do not trigger extra
        // layout passes.
        if (current != null && current.width == params.width && current.height == params.height
                && current.leftMargin == params.leftMargin && current.topMargin == params.topMargin) return;
        inputHoldProgress.setLayoutParams(params);
    }

    /**
     * Picks the fastest refresh mode at the current physical resolution; for example, with 60 and
     * 120 Hz modes at the same size, 120 Hz is preferred. It then hides the system bars with both
     * the legacy flags and, from API 30, the insets controller.
     */
    private void immersive() {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float bestRate = 0f;
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() != current.getPhysicalWidth()
                    || candidate.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            if (candidate.getRefreshRate() > bestRate) {
                bestRate = candidate.getRefreshRate();
                attributes.preferredDisplayModeId = candidate.getModeId();
            }
        }
        // From API 30 the content may extend into any cutout; older releases only use short-edge
        // cutouts.
        attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        // The screen is kept on while the game is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
            window.getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void command(String name, String payload) {
        command(name, payload, null);
    }

    private void command(String name, String payload, Consumer<Scene> done) {
        command(name, payload, done, null);
    }

    /**
     * Posts to the engine thread, where a missing handle, a blocked choice, or a gated command
     * during an error modal or committed pull completes with null. With a halt ticket, the command
     * runs only if haltReturn confirms the engine is still in the same halt; otherwise it returns
     * without calling done. Replies are applied on the UI thread, and a tick passes its start time
     * so the next delay subtracts engine time.
     */
    private void command(String name, String payload, Consumer<Scene> done,
            MainHaltReturn.Ticket haltTicket) {
        if (destroyed) return;
        engine.execute(() -> {
            if (handle == 0) { if (done != null) ui.post(() -> done.accept(null)); return; }
            if (name.equals("choiceSelect") && choiceBlocked) {
                if (done != null) ui.post(() -> done.accept(null));
                return;
            }
            // Only choiceSelect, tick, transitionReady and advance are held back here; pause,
            // resume and other commands still reach the engine.
            if ((errorModalOpen || readerPullBlocksGame()) && (name.equals("choiceSelect") || name.equals("tick")
                    || name.equals("transitionReady") || name.equals("advance"))) {
                if (done != null) ui.post(() -> done.accept(null));
                return;
            }
            String reply;
            long now;
            try {
                if (haltTicket != null) {
                    JSONObject snapshot = new JSONObject(NativeBridge.snapshot(handle));
                    if (!haltReturn.consume(haltTicket, normalMainHalt(snapshot),
                            snapshot.optLong("version", -1),
                            snapshot.optString("module", ""),
                            snapshot.optLong("instructions", -1),
                            snapshot.optLong("modulePc", -1))) return;
                }
                now = SystemClock.uptimeMillis();
                // The engine's wave clock is updated to the current uptime before each command
                // runs.
                NativeBridge.waveClock(handle, now);
                reply = NativeBridge.command(handle, name, payload);
            } catch (Exception failure) {
                ui.post(() -> {
                    error(failure.toString());
                    if (!destroyed && done != null) done.accept(null);
                });
                return;
            }
            ui.post(() -> {
                Scene next = apply(reply,
                        "tick".equals(name) ? now : 0);
                if (!destroyed && done != null) done.accept(next);
            });
        });
    }

    private Scene apply(String snapshot) {
        return apply(snapshot, 0);
    }

    /**
     * Snapshots older than the current one are ignored. A language change is deferred until the
     * renderer has switched. Otherwise the scene is published and fanned out to every overlay,
     * history, audio and movie. Finally, a single tick is scheduled if nothing blocks the game.
     */
    private Scene apply(String snapshot, long tickStartedAt) {
        if (destroyed) return null;
        try {
            Scene next = new Scene(snapshot);
            // Equal versions are accepted; for example, with version 12 current, a late reply
            // carrying 11 returns the existing scene untouched.
            if (scene != null && next.json.optLong("version") < scene.json.optLong("version")) {
                return scene;
            }
            String language = next.json.optString("language", "");
            // Only one switch is queued at a time; snapshots that arrive meanwhile overwrite
            // languageSnapshot, so only the newest is reapplied once the switch completes.
            if (gameData != null && !language.isEmpty() && !language.equals(gameData.language())) {
                languageSnapshot = snapshot;
                languageTickStarted = tickStartedAt;
                if (!languageSwitchPending) {
                    languageSwitchPending = true;
                    // The switch runs on the GL thread, swaps the resource language from there,
                    // and posts completion back to the UI thread.
                    surface.queueEvent(() -> {
                        try {
                            renderer.switchLanguage(language,
                                    () -> gameData.setLanguage(language),
                                    () -> ui.post(() -> {
                                        languageSwitchPending = false;
                                        String pending = languageSnapshot;
                                        long pendingTick = languageTickStarted;
                                        languageSnapshot = null;
                                        if (!destroyed) apply(pending, pendingTick);
                                    }));
                        } catch (Exception failure) {
                            ui.post(() -> {
                                languageSwitchPending = false;
                                error(failure.toString());
                            });
                        }
                    });
                }
                return scene;
            }
            scene = next;
            haltReturn.observe(next);
            syncInputRegion(next);
            archive.state(next.json.optJSONObject("archive"));
            gallery.state(next.json.optJSONObject("gallery"));
            musicRoom.state(next.json.optJSONObject("musicRoom"));
            teatime.state(next.json.optJSONObject("modal"));
            choice.state(next.json.optJSONObject("choice"));
            // A pull still being dragged is abandoned when the game leaves play, a movie or choice
            // appears, teatime starts or input becomes restricted; a committed pull is left alone.
            if (readerPullOpen && !readerPullCommit
                    && (!next.json.optString("scene").equals("play") || next.movie != null
                    || choiceActive() || teatimeActive() || inputSession.restricted())) {
                discardReaderPull(false);
            }
            // The save slots were opened for a teatime modal that no longer wants a save, so they
            // are closed.
            if (!savingModalId.isEmpty() && !teatime.saving(savingModalId)) {
                savingModalId = "";
                dismissSlots();
            }
            syncHistory(next);
            traceState(next);
            // The first snapshot from a live engine pushes text speed and auto delay.
            if (!playbackPreferencesReady && handle != 0) {
                playbackPreferencesReady = true;
                syncPlaybackPreferences(false);
            }
            // The engine asked to exit, so the activity finishes without laying out.
            if ("exit".equals(next.json.optString("waiting"))) {
                finish();
                return next;
            }
            layoutScene();
            audio.update(next.json.optJSONArray("audio"), this::file);
            // History replay audio plays only while the history screen is open, visible and not
            // behind an error.
            audio.updateHistoryReplay(historyOpen && !paused && !errorModalOpen
                    && next.json.optString("scene").equals("history") ? next.json.optJSONObject("historyReplay")
                    : null, this::file);
            updateMovie(next.movie);
            openTeatimeSave();
            maybeShowReaderHelp();
            String error = next.json.optString("error", "");
            if (!error.isEmpty()) error(error);
            String notice = next.json.optString("notice", "");
            if (!notice.isEmpty()) Toast.makeText(this, UiText.text(this, notice), Toast.LENGTH_SHORT).show();
            // Any pending tick is removed first, so at most one tick is ever queued.
            ui.removeCallbacks(tick);
            long delay = next.json.optLong("nextTickMs", 0);
            if (!paused && !readerPullBlocksGame() && !slotUiOpen && !errorModalOpen && !historyLoading && !historyOpen && !historyClosing
                    && error.isEmpty() && delay > 0) ui.postDelayed(tick,
                    TickCadence.delay(delay, tickStartedAt, SystemClock.uptimeMillis()));
            return next;
        } catch (JSONException | IllegalArgumentException failure) {
            error(UiText.format(this, "scene_state_error", failure.getMessage()));
            return null;
        }
    }

    /**
     * The requested delay is clamped to 16–5000 ms, then the time already spent since the tick
     * started is subtracted, with a floor of 1 ms. For example, due 33, started 1000 and completed
     * 1020 gives 13; due 8000 becomes 5000; a start of 0 means no subtraction.
     */
    static final class TickCadence {
        static long delay(long nextDue, long started, long completed) {
            nextDue = Math.max(16, Math.min(nextDue, 5_000));
            long elapsed = started > 0 ? Math.max(0, completed - started) : 0;
            return Math.max(1, nextDue - elapsed);
        }
    }

    /**
     * Logs only when the combined state key changes, so a steady scene does not flood the log.
     */
    private void traceState(Scene next) {
        String key = next.json.optString("module") + ":"
                + next.json.optString("waiting") + ":"
                + next.json.optInt("textLine") + ":"
                + (next.transition == null ? "" : next.transition.id) + ":"
                + (next.movie == null ? "" : next.movie.optString("id")) + ":"
                + next.json.optBoolean("skipping") + ":"
                + paused;
        if (key.equals(lastStateKey)) return;
        lastStateKey = key;
        Log.i("WoH.State", key + " instructions=" + next.json.optLong("instructions")
                + " nextTick=" + next.json.optLong("nextTickMs"));
    }

    /**
     * Ignores frames for scenes that apply has since replaced. Otherwise it records the committed
     * scene, updates the overlays that need a drawn frame, and sends the acknowledgements that
     * depend on a frame being visible.
     */
    private void renderCommitted(Scene rendered) {
        if (destroyed) return;
        if (scene != rendered) {
            staleRenderCommits++;
            return;
        }
        committedScene = rendered;
        archive.presented(rendered.json.optJSONObject("archive") != null);
        gallery.presented(rendered.json.optJSONObject("gallery") != null);
        musicRoom.presented(rendered.json.optJSONObject("musicRoom") != null);
        choice.presented(rendered.json.optJSONObject("choice"));
        text.update(rendered, viewport, hidden);
        updateMenuStates();
        // The input session may return a report, formatted as a command name and its payload
        // separated by the first space, once the frame is visible and input is actually free.
        String inputPixelReport = inputSession.acknowledge(rendered.json.optLong("version"),
                scene == rendered, !paused && !slotUiOpen && !errorModalOpen
                        && !historyLoading && !historyOpen && !historyClosing && !frontendsActive()
                        && !teatimeActive() && !choiceActive(),
                moviePlayer == null || moviePlayer.releasedForInput(),
                root.getWidth(), root.getHeight());
        if (!inputPixelReport.isEmpty()) {
            int space = inputPixelReport.indexOf(' ');
            command(inputPixelReport.substring(0, space), inputPixelReport.substring(space + 1));
        }
        String readyAck = rendered.particles.readyAck(rendered.json.optLong("version", -1));
        // Particles are acknowledged once per distinct ack and only when the renderer is ready and
        // the activity is not paused.
        if (!paused && renderer.ready(rendered) && !readyAck.isEmpty() && !readyAck.equals(particleReadyAck)) {
            particleReadyAck = readyAck;
            command("particlesReady", readyAck);
        }
        // While the game is blocked, the handshake is reset so that the same transition is
        // acknowledged again once play resumes.
        if (paused || readerPullBlocksGame() || slotUiOpen || errorModalOpen || historyLoading || historyOpen || historyClosing) {
            transitionHandshake.signal("", false);
            return;
        }
        String transition = rendered.transition == null ? "" : rendered.transition.id;
        // A prepare acknowledgement, when present and not the literal "null", takes the place of
        // the transition id.
        String alphaRulePrepareAck = rendered.json.optString("alphaRulePrepareAck", "");
        if (!alphaRulePrepareAck.isEmpty() && !alphaRulePrepareAck.equals("null")) {
            transition = alphaRulePrepareAck;
        }
        // Sent only while the engine waits on transitionReady, and only once per id.
        if (transitionHandshake.signal(transition, "transitionReady".equals(rendered.json.optString("waiting")))) {
            command("transitionReady", transition);
        }
        maybeReturnToTitle();
        maybeShowReaderHelp();
    }

    /**
     * True only for a play scene waiting on "end" with no error and a named module, with no movie,
     * transition, choice, modal or frontend open, and an input region that is absent or idle.
     */
    private static boolean normalMainHalt(JSONObject next) {
        if (!"play".equals(next.optString("scene")) || !"end".equals(next.optString("waiting"))
                || !next.optString("error", "").isEmpty()
                || next.optString("module", "").isEmpty()) {
            return false;
        }
        for (String key : new String[] { "movie", "transition", "choice", "modal",
                "archive", "gallery", "musicRoom" }) {
            if (next.optJSONObject(key) != null) return false;
        }
        JSONObject region = next.optJSONObject("inputRegion");
        return region == null || (!region.optBoolean("active")
                && !region.optBoolean("readyPending")
                && "0".equals(region.optString("request", "0"))
                && "0".equals(region.optString("jumpRelease", "0")));
    }

    /**
     * Returns to the title only when the halt is on screen and the user could interact.
     * haltReturn.claim issues at most a ticket for this exact halt identity, and command()
     * re-checks that ticket against a fresh snapshot on the engine thread.
     */
    private void maybeReturnToTitle() {
        Scene snapshot = scene;
        boolean interactive = !destroyed && !paused && !settingsOpen && hasWindowFocus() && !slotUiOpen
                && !errorModalOpen && !historyLoading && !historyOpen && !historyClosing
                && snapshot != null && committedScene == snapshot
                && normalMainHalt(snapshot.json) && !frontendsActive() && !teatimeActive()
                && !choiceActive() && renderer != null && renderer.ready(snapshot)
                && moviePlayer != null && moviePlayer.releasedForInput();
        if (snapshot != null) {
            MainHaltReturn.Ticket ticket = haltReturn.claim(snapshot, interactive,
                    snapshot.json.optLong("version", -1),
                    snapshot.json.optString("module", ""),
                    snapshot.json.optLong("instructions", -1),
                    snapshot.json.optLong("modulePc", -1));
            if (ticket != null) command("title", "", null, ticket);
        }
    }

    /**
     * Any pending halt return is invalidated before leaving; settingsOpen keeps onPause from
     * discarding a pull.
     */
    private void openSettings() {
        settingsOpen = true;
        haltReturn.invalidate();
        startActivity(new Intent(this, SettingsActivity.class),
                ActivityOptions.makeCustomAnimation(
                        this, R.anim.settings_enter_bottom, R.anim.settings_stay).toBundle());
    }

    /**
     * A pull pauses the game only after it is committed; while the user drags, the game keeps
     * running.
     */
    private boolean readerPullBlocksGame() {
        return readerPullOpen && readerPullCommit;
    }

    // Pull actions: 1 history, 2 settings, 3 save slots, 4 load slots.
    private void showReaderPull() {
        // The first call sets up the preview for the gesture's action; later calls during the drag
        // only update the reveal distance and reposition it.
        if (!readerPullOpen) {
            readerPullOpen = true;
            readerPullCommit = false;
            readerPullOpeningSession = false;
            readerPullAction = readerGesture.action();
            long serial = ++readerPullSerial;
            cancelInputHold();
            if (readerPullAction == 2) {
                readerPullLayer = new FrameLayout(this);
                // The inline panel's close callback ends the pull without committing.
                readerPullPanel = new SettingsPanel(this, 0, () -> finishReaderPull(false), () -> {});
                // The preview panel and its children are hidden from accessibility services while
                // it is only a drag preview.
                readerPullPanel.setImportantForAccessibility(
                        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                readerPullLayer.addView(readerPullPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                root.addView(readerPullLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else if (readerPullAction == 1) {
                requestHistoryPullPreview(serial);
            } else {
                // The grid is shown for preview only; its selection callback does nothing until a
                // real slot session rebinds it.
                boolean canSave = scene != null && scene.json.optBoolean("canSave");
                SlotGridDialog slots = new SlotGridDialog(this, slotThumbnails,
                        readerPullAction == 3, canSave, (slot, entry) -> {});
                prepareReaderPullDialog(slots, serial);
                slots.show();
                readerPullDialogShown(serial);
            }
        }
        readerPullReveal = readerGesture.reveal();
        positionReaderPull();
    }

    /**
     * Calls the native command directly, so the preview snapshot never replaces the current scene.
     * The result is dropped if the pull was closed or replaced in the meantime.
     */
    private void requestHistoryPullPreview(long serial) {
        engine.execute(() -> {
            if (handle == 0) return;
            try {
                String snapshot = NativeBridge.command(handle, "historyPreview", "");
                ui.post(() -> {
                    if (!readerPullOpen || serial != readerPullSerial || destroyed) return;
                    try {
                        HistoryView dialog = createHistoryView(HistoryModel.parse(new JSONObject(snapshot)));
                        prepareReaderPullDialog(dialog, serial);
                        dialog.show();
                        readerPullDialogShown(serial);
                    } catch (Exception failure) {
                        discardReaderPull(false);
                        error(failure.toString());
                    }
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (readerPullOpen && serial == readerPullSerial) {
                        discardReaderPull(false);
                        error(failure.toString());
                    }
                });
            }
        });
    }

    /**
     * The one-element array lets the dialog's own callbacks refer to the dialog before its
     * constructor returns.
     */
    private HistoryView createHistoryView(HistoryModel model) {
        final HistoryView[] slot = new HistoryView[1];
        HistoryView dialog = new HistoryView(this, model,
                group -> replayHistory(slot[0], group), this::stopHistoryReplay,
                group -> confirmHistoryRewind(slot[0], group));
        slot[0] = dialog;
        dialog.contentArea(viewport == null ? null : viewport.content,
                root.getWidth(), root.getHeight());
        return dialog;
    }

    /**
     * Null while neither a dialog nor the settings panel exists yet, for example while the history
     * preview is still loading.
     */
    private View readerPullView() {
        if (readerPullDialog != null) return readerPullDialog.pullView();
        return readerPullPanel;
    }

    /**
     * The scrim darkens with reveal distance up to alpha 80; for example, a reveal of 540 on a
     * 1080-pixel root gives 0.5 and alpha 40.
     */
    private void positionReaderPull() {
        View pulled = readerPullView();
        if (pulled == null) return;
        float[] offsets = ReaderGesture.offset(readerPullAction, readerPullReveal,
                root.getWidth(), root.getHeight());
        pulled.setTranslationX(offsets[0]);
        pulled.setTranslationY(offsets[1]);
        if (readerPullLayer != null) {
            float progress = Math.min(1f, readerPullReveal / Math.max(1, root.getHeight()));
            readerPullLayer.setBackgroundColor(Color.argb(Math.round(progress * 80f), 0, 0, 0));
        }
    }

    /**
     * Stale serials are ignored, and a dialog already showing as the pull view is not re-prepared,
     * which happens when the real session reuses the preview dialog.
     */
    private void prepareReaderPullDialog(SwipeDialog dialog, long serial) {
        if (!readerPullOpen || serial != readerPullSerial) return;
        if (readerPullDialog == dialog && dialog.isShowing()) return;
        readerPullDialog = dialog;
        float[] offsets = ReaderGesture.offset(readerPullAction, readerPullReveal,
                root.getWidth(), root.getHeight());
        dialog.preparePull(offsets[0], offsets[1]);
    }

    /**
     * When the committed session has just adopted the preview dialog, pull state is cleared
     * without dismissing the dialog, which then settles into place. Otherwise the newly shown view
     * is positioned and, if the finger already lifted, the finishing animation resumes.
     */
    private void readerPullDialogShown(long serial) {
        if (!readerPullOpen || serial != readerPullSerial) return;
        if (readerPullOpeningSession) {
            SwipeDialog dialog = readerPullDialog;
            clearReaderPullState();
            layoutScene();
            dialog.commitPull();
            return;
        }
        positionReaderPull();
        if (readerPullCompleting) animateReaderPull();
    }

    /**
     * Runs once per pull; a commit pauses the core straight away, and a settings pull also pauses
     * audio.
     */
    private void finishReaderPull(boolean commit) {
        if (!readerPullOpen || readerPullCompleting) return;
        readerPullCompleting = true;
        readerPullCommit = commit;
        if (commit) {
            updateCorePause();
            if (readerPullAction == 2 && audio != null) audio.pause();
        }
        animateReaderPull();
    }

    /**
     * With no view yet, a cancelled pull is discarded at once, while a committed pull waits for
     * readerPullDialogShown to call back here. The view animates fully open (MAX_VALUE reveal) or
     * fully closed. At the end, a committed pull launches settings or starts the real history or
     * slot session.
     */
    private void animateReaderPull() {
        View pulled = readerPullView();
        if (pulled == null) {
            if (!readerPullCommit) discardReaderPull(false);
            return;
        }
        float reveal = readerPullCommit ? Float.MAX_VALUE : 0f;
        float[] offsets = ReaderGesture.offset(readerPullAction, reveal,
                root.getWidth(), root.getHeight());
        pulled.animate().translationX(offsets[0]).translationY(offsets[1])
                .setDuration(readerPullCommit ? 220 : 160)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // Also covers a pull that was cancelled, paused or cleared during the
                    // animation; it is discarded with the game resumed.
                    if (!readerPullCommit || destroyed || paused || !readerPullOpen) {
                        discardReaderPull(true);
                        return;
                    }
                    if (readerPullAction == 2) {
                        final long serial = readerPullSerial;
                        settingsOpen = true;
                        // Settings opens without animation; the pull panel stays on screen until
                        // the settings activity reports through the receiver that its preview is
                        // ready.
                        Intent intent = new Intent(this, SettingsActivity.class)
                                .putExtra("previewReady", new ResultReceiver(ui) {
                                    @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        settingsPreviewReady(serial);
                                    }
                                });
                        startActivity(intent, ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle());
                        overridePendingTransition(0, 0);
                        return;
                    }
                    // The real session then reuses this pull's dialog and serial instead of
                    // opening a new one.
                    readerPullOpeningSession = true;
                    if (readerPullAction == 1) {
                        history(true, readerPullSerial);
                    } else {
                        slots(readerPullAction == 3 ? "save" : "load", () -> {},
                                () -> true, true, readerPullSerial);
                    }
                }).start();
    }

    /**
     * Acts only for the same settings pull while settings is open. The pull is dropped without
     * resuming, because settings now covers the game.
     */
    private void settingsPreviewReady(long serial) {
        if (!settingsOpen || !readerPullOpen || readerPullAction != 2 || serial != readerPullSerial) return;
        discardReaderPull(false);
    }

    /**
     * Clears the flags and bumps the serial so pending callbacks stop. It does not dismiss a
     * dialog, which lets an adopted dialog survive.
     */
    private void clearReaderPullState() {
        View pulled = readerPullView();
        if (pulled != null) pulled.animate().cancel();
        readerPullOpen = false;
        readerPullCompleting = false;
        readerPullCommit = false;
        readerPullOpeningSession = false;
        readerPullSerial++;
        if (readerPullLayer != null) root.removeView(readerPullLayer);
        readerPullLayer = null;
        readerPullPanel = null;
        readerPullDialog = null;
        readerGesture.cancel();
    }

    /**
     * Reads the state before clearing it, then closes any session the pull had already started,
     * dismisses a still-showing dialog, and resumes the core only if a commit had paused it and
     * the caller allows resuming.
     */
    private void discardReaderPull(boolean resumeGame) {
        if (!readerPullOpen) return;
        int action = readerPullAction;
        boolean commit = readerPullCommit;
        boolean openedSession = readerPullOpeningSession;
        SwipeDialog dialog = readerPullDialog;
        clearReaderPullState();
        if (openedSession) {
            if (action == 1) closeHistory(true);
            else if (action == 3 || action == 4) {
                dismissSlots();
            }
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (commit && resumeGame && !paused && !destroyed && !settingsOpen) {
            updateCorePause();
            if (action == 2 && audio != null) audio.resume();
        }
    }

    /**
     * Shown only when the current scene is drawn, ready and waiting for input, and a gesture at
     * the content centre would be eligible. readerHelpSession decides whether it is still due,
     * honouring the hide preference.
     */
    private void maybeShowReaderHelp() {
        Scene snapshot = scene;
        if (snapshot == null || committedScene != snapshot || renderer == null || !renderer.ready(snapshot)
                || !scene.json.optString("waiting").equals("input")) return;
        float cursorX = viewport == null ? 0 : viewport.content.centerX();
        float cursorY = viewport == null ? 0 : viewport.content.centerY();
        if (!readerGestureEligible(cursorX, cursorY)
                || !readerHelpSession.take(prefs.values.getBoolean("hideReaderHelp", false))) return;
        cancelInputHold();
        readerHelpDialog = new ReaderHelpDialog(this);
        readerHelpDialog.setOnDismissListener(dialog -> readerHelpDialog = null);
        readerHelpDialog.show();
    }

    /**
     * Sends only values that changed since the last send, unless force is set, as onResume does.
     */
    private void syncPlaybackPreferences(boolean force) {
        if (!playbackPreferencesReady || prefs == null || destroyed) return;
        int textSpeed = prefs.textSpeed();
        int autoDelay = prefs.autoDelay();
        if (force || textSpeed != appliedTextSpeed) {
            appliedTextSpeed = textSpeed;
            command("textSpeed", Integer.toString(textSpeed));
        }
        if (force || autoDelay != appliedAutoDelay) {
            appliedAutoDelay = autoDelay;
            command("autoDelay", Integer.toString(autoDelay));
        }
    }

    /**
     * The tick is always cancelled, even when the message is then ignored. A message equal to the
     * last one shown is dropped, and a second message replaces the text of an open dialog instead
     * of stacking another.
     */
    private void error(String message) {
        ui.removeCallbacks(tick);
        if (destroyed || isFinishing() || message == null || message.isEmpty() || message.equals(lastError)) return;
        haltReturn.invalidate();
        lastError = message;
        Log.e("WoH.Runtime", message);
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.setMessage(message);
            return;
        }
        errorModalOpen = true;
        stopHistoryReplay();
        transitionHandshake.signal("", false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(UiText.text(this, "호환 런타임"))
                .setMessage(message)
                .setPositiveButton(UiText.text(this, "확인"), null)
                .create();
        errorDialog = dialog;
        // The listener clears state only if this dialog is still the current one, then lets the
        // game resume.
        dialog.setOnDismissListener(ignored -> {
            if (errorDialog == dialog) {
                errorDialog = null;
                errorModalOpen = false;
                updateCorePause();
            }
        });
        dialog.show();
        updateCorePause();
    }

    /**
     * Recomputes the combined blocking state and sends pause or resume with the current uptime,
     * after cancelling any queued tick.
     */
    private void updateCorePause() {
        if (destroyed) return;
        haltReturn.invalidate();
        updateChoiceInput();
        ui.removeCallbacks(tick);
        boolean pause = paused || readerPullBlocksGame() || slotUiOpen || errorModalOpen
                || historyLoading || historyOpen || historyClosing;
        command(pause ? "pause" : "resume", Long.toString(SystemClock.uptimeMillis()));
    }

    /**
     * Handles activity-level gestures (reader pull, two-finger menu tap, held skip, text panel
     * resize and pinch) before the views see events, sending child views a synthetic cancel
     * whenever a gesture takes over.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Any lift ends a held skip before the other routing runs.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) stopHeldSkip();
        // During a pull the activity consumes every event; a lift commits or cancels based on the
        // gesture, while a second finger or a cancel aborts it.
        if (readerPullOpen) {
            int action = event.getActionMasked();
            if (readerPullCompleting) return true;
            if (action == MotionEvent.ACTION_MOVE) {
                readerGesture.move(event.getX(), event.getY());
                readerPullReveal = readerGesture.reveal();
                positionReaderPull();
            } else if (action == MotionEvent.ACTION_UP) {
                readerGesture.move(event.getX(), event.getY());
                readerPullReveal = readerGesture.reveal();
                positionReaderPull();
                boolean commit = readerGesture.committed();
                readerGesture.cancel();
                finishReaderPull(commit);
            } else if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                twoFingerTap.cancel();
                readerGesture.cancel();
                finishReaderPull(false);
            }
            return true;
        }
        // A second finger or a cancel aborts any input-region hold.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancelInputHold();
        }
        // Slot, error and history sessions swallow all touches.
        if (slotUiOpen || errorModalOpen || historyLoading || historyOpen || historyClosing) return true;
        // Teatime and frontend screens get normal dispatch without two-finger tracking.
        if (teatimeActive() || frontendsActive()) { twoFingerTap.cancel(); return super.dispatchTouchEvent(event); }
        // Resizing or pinching the text panel takes the whole gesture and cancels the competing
        // ones.
        if (text != null && text.resizeHandle(event)) {
            cancelInputHold();
            readerGesture.cancel();
            twoFingerTap.cancel();
            return true;
        }
        if (text != null && text.pinch(event)) {
            cancelInputHold();
            readerGesture.cancel();
            twoFingerTap.cancel();
            return true;
        }
        int action = event.getActionMasked();
        int pointer = event.getActionIndex();
        // Remembered so the change from one finger to two can be detected.
        boolean wasMultiTouch = twoFingerTap.multiple();
        if (action == MotionEvent.ACTION_DOWN) {
            twoFingerTap.start(event.getPointerId(pointer), event.getX(pointer), event.getY(pointer),
                    event.getEventTime(), dp(25));
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            twoFingerTap.pointerDown(event.getPointerId(pointer),
                    event.getX(pointer), event.getY(pointer));
        }
        for (int index = 0; index < event.getPointerCount(); index++) {
            twoFingerTap.move(event.getPointerId(index), event.getX(index), event.getY(index));
        }
        // When a second finger first lands, child views receive a cancel so the first finger's tap
        // is not delivered.
        if (!wasMultiTouch && twoFingerTap.multiple()) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            twoFingerTap.pointerUp(event.getPointerId(pointer));
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            boolean multi = twoFingerTap.multiple();
            twoFingerTap.cancel();
            readerGesture.cancel();
            return multi || super.dispatchTouchEvent(event);
        }
        // The last finger up of a two-finger gesture is consumed; only a valid tap toggles the
        // menu.
        if (action == MotionEvent.ACTION_UP) {
            boolean multi = twoFingerTap.multiple();
            boolean tap = twoFingerTap.finish(event.getPointerId(pointer), event.getEventTime());
            if (multi) {
                if (tap) toggleMenu();
                return true;
            }
        }
        // A new touch records the hold point, starts the reader gesture with the text panel's
        // scroll budgets at that point, and schedules the held skip after one second if eligible.
        if (action == MotionEvent.ACTION_DOWN) {
            holdX = event.getX();
            holdY = event.getY();
            boolean eligible = readerGestureEligible(holdX, holdY);
            readerGesture.start(holdX, holdY, getResources().getDisplayMetrics().density,
                    text.backlogScrollBudget(holdX, holdY), text.forwardScrollBudget(holdX, holdY), eligible);
            ui.removeCallbacks(startHeldSkip);
            if (eligible) ui.postDelayed(startHeldSkip, 1_000);
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) readerGesture.cancel();
        // Further multi-touch events are consumed.
        if (twoFingerTap.multiple() && action != MotionEvent.ACTION_DOWN) return true;
        // A move decision of 5 means the gesture opens a reader pull.
        int decision = action == MotionEvent.ACTION_MOVE
                ? readerGesture.move(event.getX(), event.getY()) : 0;
        // The cancel is sent to child views only on the first decision that opens the pull.
        if (decision == 5) {
            if (!readerPullOpen) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            showReaderPull();
            return true;
        }
        // Once the gesture has claimed the touch, children see nothing more until the lift resets
        // it.
        if (readerGesture.claimed()) {
            if (action == MotionEvent.ACTION_UP) readerGesture.cancel();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * True only during unobstructed play with the point inside the content rect: no dialog, movie,
     * transition, choice, hidden text or restricted input, and the window focused.
     */
    private boolean readerGestureEligible(float x, float y) {
        return !paused && !destroyed && !settingsOpen && !readerPullOpen
                && hasWindowFocus()
                && !slotUiOpen && !errorModalOpen && !historyLoading && !historyOpen
                && !historyClosing && scene != null && scene.json.optString("scene").equals("play")
                && scene.movie == null && scene.transition == null && !hidden
                && !inputSession.restricted() && !choiceActive()
                && viewport != null && viewport.content.contains(x, y);
    }

    /**
     * While the input session captures touches, only single-finger down and up are forwarded, with
     * an inside flag. Otherwise a tap (a lift within 25dp of its down) reveals hidden text, hits a
     * scene action, or advances the script.
     */
    private boolean touch(MotionEvent event) {
        if (inputSession.captures()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
                cancelInputHold();
            } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                boolean inside = viewport != null && viewport.content.contains(event.getX(), event.getY());
                String pointer = inputSession.pointer(action == MotionEvent.ACTION_DOWN, inside);
                if (!pointer.isEmpty()) command("inputPointer", pointer);
            }
            return true;
        }
        if (teatimeActive() || frontendsActive() || choiceActive()) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        if (action != MotionEvent.ACTION_UP) return true;
        if (Math.hypot(event.getX() - touchX, event.getY() - touchY) > dp(25)) return true;
        if (hidden) {
            hidden = false;
            layoutScene();
            return true;
        }
        if (scene == null || viewport == null) return true;
        // Converts screen pixels to scene coordinates; for example, viewport.x of 100 and a scale
        // of 2 map a touch at x=300 to 100.
        float x = (event.getX() - viewport.x) / viewport.scale;
        float y = (event.getY() - viewport.y) / viewport.scale;
        for (JSONObject target : scene.actions) {
            float ax = (float) target.optDouble("x");
            float ay = (float) target.optDouble("y");
            float aw = (float) target.optDouble("w");
            float ah = (float) target.optDouble("h");
            // Edges are inclusive and the first matching action wins; settings, config, load and
            // extra are handled locally instead of being sent to the engine.
            if (x >= ax && x <= ax + aw && y >= ay && y <= ay + ah) {
                String id = target.optString("id");
                if (id.equals("settings") || id.equals("config")) openSettings();
                else if (id.equals("load")) slots("load");
                else if (id.equals("extra")) extra();
                else command("action", id);
                return true;
            }
        }
        command("advance", "");
        return true;
    }

    /**
     * Has no effect during restricted input, teatime or frontends.
     */
    private void toggleMenu() {
        if (inputSession.restricted() || teatimeActive() || frontendsActive()) return;
        menu = !menu;
        layoutScene();
    }

    /**
     * The labels are localized in place; the first three items send the matching open command,
     * while the last only closes the dialog.
     */
    private void extra() {
        String[] labels = {"書庫", "図鑑", "楽曲", "戻る"};
        for (int i = 0; i < labels.length; i++) labels[i] = UiText.text(this, labels[i]);
        new AlertDialog.Builder(this).setTitle(UiText.text(this, "閲覧")).setItems(labels, (d, which) -> {
            if (which < 3) command(new String[]{"archiveOpen", "galleryOpen", "musicOpen"}[which], "");
        }).show();
    }

    private boolean frontendsActive() { return (archive != null && archive.active()) || (gallery != null && gallery.active()) || (musicRoom != null && musicRoom.active()); }

    private boolean choiceActive() {
        return choice != null && choice.active();
    }

    /**
     * A choice is also blocked while the scene reports an error or no scene exists yet.
     */
    private void updateChoiceInput() {
        choiceBlocked = destroyed || paused || readerPullBlocksGame() || slotUiOpen
                || errorModalOpen || historyLoading || historyOpen || historyClosing
                || scene == null || !scene.json.optString("error").isEmpty();
        if (choice != null) choice.interactive(!choiceBlocked);
    }

    /**
     * When the game is blocked, the request is completed at once so the view does not wait;
     * otherwise it is completed after the engine reply, even a null one.
     */
    private void selectChoice(ChoiceSession.Request selected) {
        if (destroyed || paused || slotUiOpen || errorModalOpen
                || historyLoading || historyOpen || historyClosing) {
            choice.complete(selected);
            return;
        }
        command("choiceSelect", selected.payload(), snapshot -> {
            if (destroyed) return;
            choice.complete(selected);
            updateChoiceInput();
        });
    }

    /**
     * Valid only for exactly two fingers that each stay within the movement limit (25dp from the
     * caller) and a final lift no more than 700 ms after the first down. For example, two fingers
     * down, one lifted, the other lifted at 400 ms counts as a tap; a third finger or a drag past
     * the limit does not.
     */
    static final class TwoFingerTap {
        private final Map<Integer, float[]> starts = new HashMap<>();
        private final Set<Integer> active = new HashSet<>();
        private long startTime;
        private float movementLimit;
        private int downs;
        private boolean valid;
        private boolean multiple;
        private boolean finished;

        /**
         * Resets all tracking for a new first finger.
         */
        void start(int pointer, float x, float y, long time, float limit) {
            starts.clear();
            active.clear();
            starts.put(pointer, new float[] { x, y });
            active.add(pointer);
            startTime = time;
            movementLimit = limit;
            downs = 1;
            valid = true;
            multiple = false;
            finished = false;
        }

        /**
         * A third down, a reused pointer id, or a down after the gesture finished invalidates the
         * tap.
         */
        void pointerDown(int pointer, float x, float y) {
            multiple = true;
            downs++;
            if (downs != 2 || active.contains(pointer) || finished) valid = false;
            starts.put(pointer, new float[] { x, y });
            active.add(pointer);
        }

        /**
         * An unknown pointer, a non-finite coordinate or movement past the limit invalidates the
         * tap.
         */
        void move(int pointer, float x, float y) {
            float[] start = starts.get(pointer);
            if (start == null || !Float.isFinite(x) || !Float.isFinite(y)
                    || Math.hypot(x - start[0], y - start[1]) > movementLimit) valid = false;
        }

        /**
         * Lifting a pointer that is not tracked invalidates the tap.
         */
        void pointerUp(int pointer) {
            if (!active.remove(pointer)) valid = false;
        }

        boolean multiple() { return multiple; }

        /**
         * The gesture is marked finished whether or not it was a tap; a tap requires that the
         * lifting pointer is the only one still active.
         */
        boolean finish(int pointer, long eventTime) {
            boolean tap = multiple && valid && !finished && downs == 2 && active.size() == 1
                    && active.contains(pointer) && eventTime >= startTime
                    && eventTime - startTime <= 700;
            active.remove(pointer);
            finished = true;
            return tap;
        }

        /**
         * Leaves multiple unchanged so callers can still tell that the cancelled gesture was
         * multi-touch.
         */
        void cancel() {
            valid = false;
            finished = true;
            active.clear();
        }
    }

    /**
     * Fires once per transition id while the engine waits; an empty id resets it. For example, "A"
     * while waiting returns true, "A" again returns false, and after "" the next "A" returns true
     * again.
     */
    static final class TransitionHandshake {
        private String sent = "";

        boolean signal(String id, boolean waitingOnTransition) {
            if (id.isEmpty()) {
                sent = "";
                return false;
            }
            if (!waitingOnTransition || id.equals(sent)) return false;
            sent = id;
            return true;
        }
    }

    /**
     * Remembers the inputs the menu rails were last built from; invalidate forces the next layout
     * to rebuild them, and density is compared by its exact bits.
     */
    static final class MenuGeometry {
        private int width = -1;
        private int height = -1;
        private int bar = -1;
        private boolean menu;
        private int densityBits;

        void invalidate() {
            width = -1;
        }

        boolean changed(int nextWidth, int nextHeight, int nextBar, boolean nextMenu, float density) {
            int densityBits = Float.floatToIntBits(density);
            if (width == nextWidth && height == nextHeight && bar == nextBar
                    && menu == nextMenu && this.densityBits == densityBits) return false;
            width = nextWidth;
            height = nextHeight;
            bar = nextBar;
            menu = nextMenu;
            this.densityBits = densityBits;
            return true;
        }
    }

    /**
     * Each player event becomes an engine command; prepared sends the id and duration, errors send
     * the id and message, and unknown event types are dropped.
     */
    private void movieEvent(MoviePlayer.Event event) {
        if (destroyed) return;
        String name;
        String payload;
        switch (event.type) {
            case "prepared" -> {
                name = "moviePrepared";
                payload = event.id + " " + event.durationMs;
            }
            case "position" -> {
                name = "moviePosition";
                payload = moviePayload(event);
            }
            case "seeked" -> {
                name = "movieSeeked";
                payload = moviePayload(event);
            }
            case "ended" -> {
                name = "movieEnded";
                payload = moviePayload(event);
            }
            case "error" -> {
                name = "movieError";
                payload = event.id + " " + event.message;
            }
            default -> { return; }
        }
        command(name, payload);
    }

    /**
     * Space-separated id, position, duration and seek serial.
     */
    private static String moviePayload(MoviePlayer.Event event) {
        return event.id + " " + event.positionMs + " " + event.durationMs + " " + event.seekSerial;
    }

    /**
     * Sends the current uptime so the engine can advance its clock.
     */
    private final Runnable tick = () -> command("tick", Long.toString(SystemClock.uptimeMillis()));

    /**
     * On a language change, the menu geometry is invalidated so the next layout rebuilds the
     * buttons, and the existing view tree is relabelled.
     */
    private void refreshUiLanguage() {
        UiText.refresh(this);
        String language = UiText.language();
        if (language.equals(activityUiLanguage)) return;
        activityUiLanguage = language;
        menuGeometry.invalidate();
        if (root != null) UiText.refreshTree(root);
    }

    /**
     * Needs a scene and a measured root. Screens wider than 16:9 get two 68dp side rails, others a
     * 58dp bottom bar. For example, 2400×1080 is wider than 1920×1080, so it reserves two side
     * rails. The dialogue panel is sized in the remaining area, then the viewport is computed and
     * pushed to the renderer and overlays.
     */
    private void layoutScene() {
        if (scene == null || root.getWidth() == 0) return;
        int width = root.getWidth();
        int height = root.getHeight();
        int requestedBar = dp(width > height * 16f / 9f ? 68 : 58);
        if (!menuInitialized || menuDefaultWidth != width || menuDefaultHeight != height) {
            menu = prefs.menuVisible(width, height, requestedBar);
            menuInitialized = true;
            menuDefaultWidth = width;
            menuDefaultHeight = height;
        }
        // The GL buffer size follows the render-scale preference and is applied only when it
        // changes.
        int bufferWidth = prefs.renderDimension(width);
        int bufferHeight = prefs.renderDimension(height);
        if (bufferWidth != surfaceBufferWidth || bufferHeight != surfaceBufferHeight) {
            surfaceBufferWidth = bufferWidth;
            surfaceBufferHeight = bufferHeight;
            surface.getHolder().setFixedSize(bufferWidth, bufferHeight);
        }
        boolean landscape = width > height * 16f / 9f;
        float windowDensity = getResources().getDisplayMetrics().density;
        float textDensity = getResources().getDisplayMetrics().scaledDensity;
        boolean frontends = frontendsActive();
        boolean teatimeActive = teatimeActive();
        // Controls reserve space only outside restricted input and frontends, and as
        // TeatimeControlsView.reserve decides for the teatime and menu state.
        boolean playingControls = !inputSession.restricted() && !frontends
                && TeatimeControlsView.reserve(teatimeActive, menu);
        int reservedWidth = playingControls && landscape ? requestedBar * 2 : 0;
        int reservedHeight = playingControls && !landscape ? requestedBar : 0;
        int dialogueHeight = text.panelHeight(scene, prefs, width - reservedWidth,
                height - reservedHeight, windowDensity, textDensity);
        viewport = new Viewport(width, height, requestedBar, playingControls,
                prefs.dynamic(), scene.width, scene.height, dialogueHeight);
        if (historyDialog != null) historyDialog.contentArea(viewport.content, width, height);
        TextOverlay.RenderState rendered = text.prepare(scene, viewport, hidden);
        renderer.update(scene, viewport, prefs, hidden, rendered);
        choice.bounds(viewport.content);
        updateChoiceInput();
        layoutInputProgress();
        text.setVisibility(scene.movie == null && !teatimeActive && !frontends
                ? android.view.View.VISIBLE : android.view.View.GONE);
        // Text is presented only when the renderer has this scene ready, keeping text and frame in
        // step.
        if (renderer.ready(scene)) text.present(scene, viewport, hidden);
        controls.setVisibility(!teatimeActive && !frontends ? android.view.View.VISIBLE : android.view.View.GONE);
        if (frontends) return;
        if (teatimeActive) {
            teatime.layout(width, height, requestedBar, landscape);
            return;
        }
        updateMenuStates();
        // Button states are refreshed on every layout, but the views are rebuilt only when the
        // geometry changed.
        if (!menuGeometry.changed(width, height, requestedBar, playingControls, windowDensity)) return;
        controls.removeAllViews();
        menuButtons.clear();
        if (!playingControls) {
            return;
        }
        // Labels pair by index with ids. Landscape splits them into two rails of four (ids 0–3
        // left, 4–7 right), while portrait puts all eight in one row.
        String[] labels = {"セーブ", "ロード", "履歴", "オート", "スキップ", "非表示", "タイトル", "設定"};
        String[] ids = {"save", "load", "history", "auto", "skip", "hide", "title", "settings"};
        int panels = landscape ? 2 : 1;
        for (int panel = 0; panel < panels; panel++) {
            LinearLayout rail = new LinearLayout(this);
            rail.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            rail.setGravity(Gravity.CENTER);
            GradientDrawable railColor = menuShape(0xcc101e33, landscape ? 16 : 0);
            rail.setBackground(landscape
                    ? new InsetDrawable(railColor, dp(4), dp(8), dp(4), dp(8))
                    : railColor);
            rail.setPadding(dp(landscape ? 8 : 4), dp(landscape ? 16 : 4),
                    dp(landscape ? 8 : 4), dp(landscape ? 16 : 4));
            rail.setClickable(true);
            rail.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(
                    landscape ? requestedBar : MATCH_PARENT, landscape ? MATCH_PARENT : requestedBar);
            container.gravity = landscape ? (panel == 0 ? Gravity.LEFT : Gravity.RIGHT) : Gravity.BOTTOM;
            controls.addView(rail, container);
            int from = landscape ? panel * 4 : 0;
            int to = landscape ? panel * 4 + 4 : 8;
            for (int index = from; index < to; index++) {
                String id = ids[index];
                MenuButton button = new MenuButton(id, labels[index], landscape);
                menuButtons.put(id, button);
                // Landscape items get a fixed height from railItemHeight, while portrait items
                // share the row width equally.
                LinearLayout.LayoutParams lp = landscape
                        ? new LinearLayout.LayoutParams(MATCH_PARENT, railItemHeight(height, windowDensity))
                        : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                if (landscape) {
                    if (index % 4 != 0) lp.topMargin = railGap(height, windowDensity);
                } else lp.setMargins(dp(2), 0, dp(2), 0);
                rail.addView(button, lp);
                button.setOnClickListener(view -> menuAction(id));
            }
        }
        updateMenuStates();
    }

    /**
     * An open pull blocks every button, and restricted input allows only settings. Teatime and
     * frontends ignore the menu, a visible choice disables auto, skip and history, and skip during
     * a movie skips the movie.
     */
    private void menuAction(String id) {
        if (readerPullOpen || (inputSession.restricted() && !id.equals("settings"))) return;
        if (id.equals("settings")) cancelInputHold();
        if (teatimeActive() || frontendsActive()) {
            return;
        }
        if (choiceActive() && (id.equals("auto") || id.equals("skip") || id.equals("history"))) return;
        if (id.equals("skip") && scene != null && scene.movie != null) {
            command("movieSkip", scene.movie.optString("id"));
            return;
        }
        switch (id) {
            case "save", "load" -> slots(id);
            case "history" -> history();
            case "settings" -> openSettings();
            case "hide" -> {
                hidden = !hidden;
                layoutScene();
            }
            // Returning to the title asks for confirmation first.
            case "title" -> new AlertDialog.Builder(this)
                    .setMessage(UiText.text(this, "タイトルに戻りますか？"))
                    .setNegativeButton(UiText.text(this, "キャンセル"), null)
                    .setPositiveButton(UiText.text(this, "戻る"), (d, w) -> command("title", ""))
                    .show();
            default -> command(id, "");
        }
    }

    /**
     * Save follows canSave; auto and skip mirror engine state, with skip shown off during movies,
     * and hide mirrors the local hidden flag.
     */
    private void updateMenuStates() {
        if (scene == null) return;
        for (Map.Entry<String, MenuButton> entry : menuButtons.entrySet()) {
            String id = entry.getKey();
            MenuButton button = entry.getValue();
            button.setEnabled(!id.equals("save") || scene.json.optBoolean("canSave"));
            if (choiceActive() && (id.equals("auto") || id.equals("skip") || id.equals("history"))) {
                entry.getValue().setEnabled(false);
            }
            entry.getValue().active(id.equals("auto") ? scene.json.optBoolean("automatic")
                    : id.equals("skip") ? scene.movie == null && scene.json.optBoolean("skipping")
                    : id.equals("hide") && hidden);
        }
    }

    /**
     * A rail button with an icon over a label, reported to accessibility as a Button; auto, skip
     * and hide are additionally checkable.
     */
    private final class MenuButton extends LinearLayout {
        private final String id;
        private final String title;
        private final TextView label;
        private final ImageView image;
        private boolean active;
        private boolean bound;

        MenuButton(String id, String title, boolean vertical) {
            super(MainActivity.this);
            this.id = id;
            this.title = UiText.text(MainActivity.this, title);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
            StateListDrawable fill = new StateListDrawable();
            fill.addState(new int[] { android.R.attr.state_selected },
                    menuShape(0xcc355f88, 13));
            fill.addState(new int[] { android.R.attr.state_focused },
                    menuShape(0xcc294867, 13));
            // The unselected fill is transparent in the vertical rails and faintly tinted in the
            // horizontal bar.
            fill.addState(new int[] {}, menuShape(vertical ? 0 : 0x402c4668, 13));
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x3fa4c8ee), fill, menuShape(0xffffffff, 13)));
            setPadding(dp(2), dp(3), dp(2), dp(3));
            image = new ImageView(MainActivity.this);
            image.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(image, new LayoutParams(dp(vertical ? 22 : 20), dp(vertical ? 22 : 20)));
            label = new TextView(MainActivity.this);
            label.setTextSize(11);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(vertical ? 5 : 3);
            addView(label, params);
            setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        android.view.View host, AccessibilityNodeInfo information) {
                    super.onInitializeAccessibilityNodeInfo(host, information);
                    information.setClassName(Button.class.getName());
                    boolean checkable = id.equals("auto") || id.equals("skip") || id.equals("hide");
                    information.setCheckable(checkable);
                    if (checkable) information.setChecked(active);
                }
            });
            active(false);
        }

        /**
         * The bound flag makes the first call apply even though false equals the field default.
         * When on, hide swaps to the show label and icon, and auto and skip show the pause icon.
         */
        void active(boolean value) {
            if (bound && active == value) return;
            bound = true;
            active = value;
            setSelected(value);
            String visibleTitle = id.equals("hide") && value ? UiText.text(MainActivity.this, "表示") : title;
            label.setText(visibleTitle);
            label.setTextColor(value ? 0xfff1f6ff : 0xffcfdded);
            image.setImageDrawable(new IconDrawable((value && (id.equals("auto") || id.equals("skip")))
                    ? "pause" : (id.equals("hide") && value) ? "show" : id));
            image.setImageTintList(ColorStateList.valueOf(value ? 0xffd7e9ff : 0xffdcdfff));
            String accessibleTitle = id.equals("hide") ? (value ? "メッセージを表示" : "メッセージを隠す")
                    : id.equals("title") ? "タイトルに戻る" : title + (value ? UiText.text(MainActivity.this, "・オン") : "");
            setContentDescription(UiText.text(MainActivity.this, accessibleTitle));
            setTooltipText(getContentDescription());
        }
    }

    private GradientDrawable menuShape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * 4dp gaps on screens shorter than 300dp, otherwise 8dp; for example, density 2 and height 500
     * gives 4 × 2 = 8 pixels.
     */
    static int railGap(int height, float density) {
        int nominal = height < 300f * density ? 4 : 8;
        return Math.round(nominal * density);
    }

    /**
     * Splits the height left after 32dp of padding and three gaps across four items, capped at
     * 72dp and at least 1. For example, at density 2.625 and height 1080 the gap is 21, leaving
     * 933 for 233 each, which is capped to 189.
     */
    static int railItemHeight(int height, float density) {
        int available = height - Math.round(32f * density) - railGap(height, density) * 3;
        return Math.max(1, Math.min(Math.round(72f * density), available / 4));
    }

    private void slots(String mode) {
        slots(mode, () -> {}, () -> true);
    }

    private void slots(String mode, Runnable done, BooleanSupplier canContinue) {
        slots(mode, done, canContinue, false, 0);
    }

    /**
     * Refuses while a session is open, after destroy, or for a save the scene forbids, releasing
     * any pull it was meant to adopt. It pauses the engine and opens the grid only when the paused
     * reply arrives. SlotSession lets finish run once all screens and operations are closed, then
     * resumes, or keeps the game paused when another blocker remains.
     */
    private void slots(String mode, Runnable done, BooleanSupplier canContinue,
            boolean reusePull, long pullSerial) {
        if (slotUiOpen || destroyed || (mode.equals("save") && (scene == null || !scene.json.optBoolean("canSave")))) {
            if (reusePull) discardReaderPull(true);
            return;
        }
        slotUiOpen = true;
        updateChoiceInput();
        long session = ++slotSessionSerial;
        SlotSession screens = new SlotSession();
        // True only while this exact session is current and the caller still wants it.
        BooleanSupplier current = () -> !destroyed && slotUiOpen
                && session == slotSessionSerial && canContinue.getAsBoolean();
        Runnable finish = () -> {
            if (!screens.finish()) return;
            slotUiOpen = false;
            slotCancel = null;
            slotSessionSerial++;
            releaseSlotThumbnail();
            if (destroyed || paused) {
                done.run();
                return;
            }
            String resumeCommand = errorModalOpen || historyLoading || historyOpen || historyClosing
                    ? "pause" : "resume";
            command(resumeCommand, Long.toString(SystemClock.uptimeMillis()),
                    resumed -> done.run());
        };
        // dismissSlots runs this to force the session closed from outside.
        slotCancel = () -> {
            screens.listClosed();
            screens.operationEnded();
            finish.run();
        };
        // The tick is cancelled so that none runs between the pause request and its reply.
        ui.removeCallbacks(tick);
        command("pause", Long.toString(SystemClock.uptimeMillis()), pausedScene -> {
            if (!current.getAsBoolean() || pausedScene == null) {
                screens.listClosed();
                finish.run();
                if (reusePull && readerPullOpen && pullSerial == readerPullSerial) {
                    discardReaderPull(true);
                }
                return;
            }
            final SlotGridDialog[] screen = new SlotGridDialog[1];
            // The confirmation is marked open before the grid is dismissed, so the grid's dismiss
            // listener cannot end the session.
            BiConsumer<Boolean, SlotThumbnailStore.Entry> select = (save, slot) -> {
                if (!current.getAsBoolean()) return;
                screens.confirmOpened();
                screen[0].dismiss();
                AlertDialog confirmation = new AlertDialog.Builder(this)
                        .setTitle(save ? UiText.text(this, "セーブ") : UiText.text(this, "ロード"))
                        .setMessage(UiText.format(this,
                                save ? (slot.exists ? "confirm_overwrite" : "confirm_save")
                                : "confirm_load", slot.slot))
                        .setNegativeButton(UiText.text(this, "キャンセル"), null)
                        .setPositiveButton(UiText.text(this, "OK"), (dialog, index) -> {
                            if (!current.getAsBoolean()) return;
                            screens.operationStarted();
                            // A save first captures a thumbnail and then saves; only a reply
                            // noticed as Saved hands the bitmap to the store on the engine thread,
                            // and otherwise it is recycled.
                            if (save) {
                                captureSlotPreview(scene, current, thumbnail -> {
                                    if (!current.getAsBoolean()) {
                                        if (thumbnail != null) thumbnail.recycle();
                                        screens.operationEnded();
                                        finish.run();
                                        return;
                                    }
                                    // Kept in a field during the save so teardown can recycle it.
                                    pendingSlotThumbnail = thumbnail;
                                    command("save", Integer.toString(slot.slot), saved -> {
                                        Bitmap captured = pendingSlotThumbnail;
                                        pendingSlotThumbnail = null;
                                        if (current.getAsBoolean() && saved != null
                                                && saved.json.optString("notice").equals("Saved")) {
                                            engine.execute(() -> slotThumbnails.saved(slot.slot, captured));
                                        } else if (captured != null) {
                                            captured.recycle();
                                        }
                                        screens.operationEnded();
                                        finish.run();
                                    });
                                });
                            } else {
                                command("load", Integer.toString(slot.slot), loaded -> {
                                    screens.operationEnded();
                                    finish.run();
                                });
                            }
                        })
                        .create();
                slotConfirmation = confirmation;
                // This also runs after OK; because the operation started first, finish still waits
                // for it to end.
                confirmation.setOnDismissListener(dismissed -> {
                    if (slotConfirmation == confirmation) slotConfirmation = null;
                    screens.confirmClosed();
                    finish.run();
                });
                confirmation.show();
            };
            // In load mode the grid still learns whether saving is allowed, for the paused scene.
            boolean canSave = mode.equals("save") || pausedScene.json.optBoolean("canSave");
            // A pull that previewed a slot grid hands its dialog over; selection and transfer
            // handlers are rebound to the real session.
            SlotGridDialog dialog = reusePull && readerPullDialog instanceof SlotGridDialog
                    ? (SlotGridDialog) readerPullDialog
                    : new SlotGridDialog(this, slotThumbnails,
                    mode.equals("save"), canSave, select);
            screen[0] = dialog;
            dialog.selection(canSave, select);
            dialog.transfers(
                    () -> saveTransfer.choose(screen[0], true),
                    () -> saveTransfer.choose(screen[0], false));
            dialog.deletion(slot -> saveTransfer.delete(screen[0], slot));
            slotDialog = dialog;
            dialog.setOnDismissListener(dismissed -> {
                if (slotDialog == dialog) slotDialog = null;
                screens.listClosed();
                finish.run();
            });
            if (reusePull) prepareReaderPullDialog(dialog, pullSerial);
            if (!dialog.isShowing()) dialog.show();
            if (reusePull) readerPullDialogShown(pullSerial);
        });
    }

    /**
     * No thumbnail is taken when saving is disallowed or a movie or transition is on screen.
     */
    private void captureSlotPreview(Scene source, BooleanSupplier current,
            Consumer<Bitmap> done) {
        if (source == null || !source.json.optBoolean("canSave") || source.movie != null
                || source.transition != null) {
            done.accept(null);
            return;
        }
        awaitSlotFrame(source, current, SystemClock.uptimeMillis() + 1_000, done);
    }

    /**
     * Polls every 16 ms until the scene is drawn and ready, up to a one-second deadline. A
     * GL-thread round trip then runs after earlier queued GL work, with a 1.5 s fallback. The
     * finished flag makes sure done runs once, and the capture rect is clamped to the surface.
     */
    private void awaitSlotFrame(Scene source, BooleanSupplier current, long deadline,
            Consumer<Bitmap> done) {
        if (!current.getAsBoolean() || paused || errorModalOpen || scene != source
                || SystemClock.uptimeMillis() > deadline) {
            done.accept(null);
            return;
        }
        if (committedScene != source || !renderer.ready(source)) {
            ui.postDelayed(() -> awaitSlotFrame(source, current, deadline, done), 16);
            return;
        }
        Viewport sourceViewport = viewport;
        if (sourceViewport == null) { done.accept(null); return; }
        boolean[] finished = new boolean[1];
        Runnable fail = () -> {
            if (!finished[0]) { finished[0] = true; done.accept(null); }
        };
        ui.postDelayed(fail, 1_500);
        surface.queueEvent(() -> ui.post(() -> {
            if (finished[0]) return;
            finished[0] = true;
            ui.removeCallbacks(fail);
            // Checked again right before capture, because the scene, viewport or pause state may
            // have changed during the round trip.
            BooleanSupplier capture = () -> current.getAsBoolean() && !paused
                    && !errorModalOpen && scene == source && committedScene == source
                    && viewport == sourceViewport && renderer.ready(source);
            if (!capture.getAsBoolean()) { done.accept(null); return; }
            RectF area = sourceViewport.content;
            Rect captureRect = new Rect(Math.max(0, Math.round(area.left)),
                    Math.max(0, Math.round(area.top)),
                    Math.min(surface.getWidth(), Math.round(area.right)),
                    Math.min(surface.getHeight(), Math.round(area.bottom)));
            SlotThumbnailCapture.request(surface, text, captureRect, capture, done);
        }));
    }

    private void releaseSlotThumbnail() {
        if (pendingSlotThumbnail == null) return;
        pendingSlotThumbnail.recycle();
        pendingSlotThumbnail = null;
    }

    /**
     * The list counts as open from the start; finish returns true once, and only when the list,
     * confirmation and operation are all closed.
     */
    static final class SlotSession {
        private boolean list = true;
        private boolean confirmation;
        private boolean operation;
        private boolean finished;

        void confirmClosed() { confirmation = false; }
        void confirmOpened() { confirmation = true; }
        void listClosed() { list = false; }
        void operationEnded() { operation = false; }
        void operationStarted() { operation = true; }

        boolean finish() {
            if (finished || list || confirmation || operation) return false;
            finished = true;
            return true;
        }
    }

    /**
     * Active if the controls view says so or the scene itself is teatime, even before the view
     * catches up.
     */
    private boolean teatimeActive() {
        return (teatime != null && teatime.active()) || (scene != null && "teatime".equals(scene.json.optString("scene", "")));
    }

    private void teatimeAction(TeatimeControlsView.Request request) {
        command("modalAction", request.payload(), snapshot -> teatime.complete(request));
    }

    /**
     * takeSave yields a modal waiting for a save. The slot session continues while teatime reports
     * that save generation; on completion, the follow-up request teatime produces is sent.
     */
    private void openTeatimeSave() {
        if (paused || destroyed || isFinishing() || teatime == null) return;
        String modal = teatime.takeSave();
        if (modal == null) return;
        String generation = savingModalId = teatime.generation();
        slots("save", () -> {
            TeatimeControlsView.Request request = teatime.finishSave(modal);
            if (request != null) teatimeAction(request);
        }, () -> teatime.saving(generation));
    }

    /**
     * Fields are cleared before dismissing, so the dismiss listeners do not match them, and the
     * serial bump makes pending closures stale; slotCancel then forces finish.
     */
    private void dismissSlots() {
        slotSessionSerial++;
        AlertDialog confirmation = slotConfirmation;
        Dialog dialog = slotDialog;
        slotConfirmation = null;
        slotDialog = null;
        if (confirmation != null) confirmation.dismiss();
        if (dialog != null) dialog.dismiss();
        Runnable cancel = slotCancel;
        if (cancel != null) cancel.run();
        releaseSlotThumbnail();
    }

    private void history() {
        history(false, 0);
    }

    /**
     * Opens only during plain play with no other session or overlay, pausing the core while the
     * history loads. A late reply for a stale session completes a pending close; a reply that is
     * not history resumes the game; a pause or error meanwhile closes it. Otherwise the dialog
     * opens, reusing a pull's dialog when present.
     */
    private void history(boolean reusePull, long pullSerial) {
        if (scene == null || !scene.json.optString("scene").equals("play")
                || historyLoading || historyOpen || historyClosing || slotUiOpen
                || errorModalOpen || teatimeActive()
                || frontendsActive() || choiceActive()) {
            if (reusePull) discardReaderPull(true);
            return;
        }
        historyLoading = true;
        historyRevision = "";
        long serial = ++historyUiSerial;
        updateCorePause();
        command("history", "", snapshot -> {
            if (serial != historyUiSerial || !historyLoading) {
                if (historyClosing) finishHistoryClose(snapshot);
                return;
            }
            if (snapshot == null || !snapshot.json.optString("scene").equals("history")) {
                historyLoading = false;
                updateCorePause();
                if (reusePull && readerPullOpen && pullSerial == readerPullSerial) {
                    discardReaderPull(true);
                }
                return;
            }
            if (paused || errorModalOpen || isFinishing() || !snapshot.json.optString("error").isEmpty()) {
                closeHistory(true);
                finishHistoryClose(snapshot);
                return;
            }
            HistoryModel model = HistoryModel.parse(snapshot.json);
            historyRevision = model.revision;
            historyLoading = false;
            historyOpen = true;
            HistoryView dialog = reusePull && readerPullDialog instanceof HistoryView
                    ? (HistoryView) readerPullDialog
                    : createHistoryView(model);
            dialog.replaceModel(model);
            historyDialog = dialog;
            historyDialog.setOnDismissListener(dismissed -> {
                if (historyDialog == dialog) closeHistory(true);
            });
            dialog.contentArea(viewport == null ? null : viewport.content, root.getWidth(), root.getHeight());
            if (reusePull) prepareReaderPullDialog(dialog, pullSerial);
            if (!dialog.isShowing()) dialog.show();
            if (reusePull) readerPullDialogShown(pullSerial);
            dialog.replay(snapshot.json.optJSONObject("historyReplay"));
        });
    }

    /**
     * The row's pending state is always cleared, whether the replay is refused or its reply
     * arrives.
     */
    private void replayHistory(HistoryView dialog, HistoryModel.Group group) {
        if (dialog != historyDialog || !historyOpen || paused || errorModalOpen || !group.playable) {
            dialog.pending(false);
            return;
        }
        long serial = historyUiSerial;
        command("historyReplay", group.payload(dialog.model.revision), snapshot -> {
            if (serial != historyUiSerial || historyDialog != dialog) return;
            dialog.pending(false);
            if (snapshot != null) dialog.replay(snapshot.json.optJSONObject("historyReplay"));
        });
    }

    /**
     * Rewinding asks for confirmation first.
     */
    private void confirmHistoryRewind(HistoryView dialog, HistoryModel.Group group) {
        if (dialog != historyDialog || !historyOpen || paused || errorModalOpen || !group.rewindable) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(UiText.key(this, "history_rewind"))
                .setMessage(UiText.key(this, "history_rewind_confirm"))
                .setNegativeButton(UiText.key(this, "cancel"), null)
                .setPositiveButton(UiText.key(this, "history_rewind"),
                        (ignored, which) -> rewindHistory(dialog, group))
                .show();
    }

    /**
     * Replay audio stops and any playing replay is stopped on the engine before the rewind is
     * sent; both steps check that the dialog and session are still current.
     */
    private void rewindHistory(HistoryView dialog, HistoryModel.Group group) {
        if (dialog != historyDialog || !historyOpen || paused || errorModalOpen || !group.rewindable) return;
        long serial = historyUiSerial;
        dialog.rewinding(true);
        if (audio != null) audio.updateHistoryReplay(null, this::file);
        String stopPayload = scene == null ? ""
                : HistoryModel.replayPair(scene.json.optJSONObject("historyReplay"));
        Runnable restore = () -> {
            if (dialog != historyDialog || serial != historyUiSerial) return;
            command("historyRewind", group.payload(dialog.model.revision), snapshot -> {
                if (dialog != historyDialog || serial != historyUiSerial) return;
                dialog.rewinding(false);
            });
        };
        if (stopPayload.isEmpty()) restore.run();
        else command("historyReplayStop", stopPayload, snapshot -> restore.run());
    }

    /**
     * Clears replay audio locally, and sends a stop only when the scene yields a replay pair,
     * marking the dialog pending until the reply.
     */
    private void stopHistoryReplay() {
        if (audio != null) audio.updateHistoryReplay(null, this::file);
        String payload = scene == null ? ""
                : HistoryModel.replayPair(scene.json.optJSONObject("historyReplay"));
        if (payload.isEmpty()) return;
        HistoryView dialog = historyDialog;
        long serial = historyUiSerial;
        if (dialog != null) dialog.pending(true);
        command("historyReplayStop", payload, snapshot -> {
            if (dialog == null || dialog != historyDialog || serial != historyUiSerial) return;
            dialog.pending(false);
            if (snapshot != null) dialog.replay(snapshot.json.optJSONObject("historyReplay"));
        });
    }

    /**
     * If the engine has left history, the dialog closes without notifying it; a changed revision
     * closes it and sends historyClose; otherwise only the replay state is refreshed.
     */
    private void syncHistory(Scene next) {
        if (!historyOpen || historyDialog == null) return;
        if (!next.json.optString("scene").equals("history")) {
            closeHistory(false);
            return;
        }
        if (!next.json.optString("historyRevision").equals(historyRevision)) {
            closeHistory(true);
            return;
        }
        historyDialog.replay(next.json.optJSONObject("historyReplay"));
    }

    /**
     * With notify, historyClosing stays set until the engine acknowledges historyClose, and while
     * a load is still in flight its reply completes the close. Without notify, the game resumes at
     * once.
     */
    private void closeHistory(boolean notify) {
        if (!historyOpen && !historyLoading && !historyClosing) return;
        boolean waitingForSnapshot = historyLoading;
        HistoryView dialog = historyDialog;
        historyDialog = null;
        historyUiSerial++;
        historyLoading = false;
        historyOpen = false;
        historyClosing = notify && !destroyed;
        if (audio != null) audio.updateHistoryReplay(null, this::file);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (!historyClosing) {
            updateCorePause();
        } else if (!waitingForSnapshot) {
            finishHistoryClose(scene);
        }
    }

    /**
     * Sends historyClose with the scene's revision; when the scene is not in history or has no
     * revision, closing just ends locally.
     */
    private void finishHistoryClose(Scene source) {
        if (!historyClosing) return;
        long serial = historyUiSerial;
        String revision = source == null ? "" : source.json.optString("historyRevision");
        if (source == null || !source.json.optString("scene").equals("history") || revision.isEmpty()) {
            historyClosing = false;
            historyRevision = "";
            updateCorePause();
            return;
        }
        command("historyClose", revision, snapshot -> {
            if (serial != historyUiSerial) return;
            historyClosing = false;
            historyRevision = "";
            updateCorePause();
        });
    }

    /**
     * A copy is adjusted, so the scene's JSON stays untouched; the movie volume is scaled by the
     * BGM percentage, for example 0.4 × 50 / 100 = 0.2.
     */
    private void updateMovie(JSONObject movie) {
        if (moviePlayer == null) return;
        JSONObject playback = movie;
        if (movie != null) {
            try {
                playback = new JSONObject(movie.toString());
                double cue = playback.optDouble("volume", 0.4);
                playback.put("volume", cue * prefs.volume("bgm") / 100.0);
            } catch (JSONException failure) {
                error(UiText.format(this, "movie_state_error", failure.getMessage()));
                return;
            }
        }
        moviePlayer.update(playback, paused);
    }

    /**
     * Results from the save import and export pickers go to SaveTransfer.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (saveTransfer != null) saveTransfer.result(request, result, data);
    }

    /**
     * A null root means onCreate redirected, so nothing resumes. A changed or unreadable
     * installation recreates the activity. Otherwise the UI language and preferences are
     * refreshed, resume is sent, and a tick is posted at once when the scene wants one.
     */
    @Override protected void onResume() {
        super.onResume();
        if (root == null) return;
        AppUpdates.launch(this);
        try {
            Installation installation = new Installation(this);
            if (!installation.ready() || gameData != null && !installation.dataAvailable()
                    || !gameRoot.equals(installation.dataRoot(installation.read()))) {
                recreate();
                return;
            }
        } catch (Exception ignored) {
            recreate();
            return;
        }
        discardReaderPull(false);
        refreshUiLanguage();
        paused = false;
        settingsOpen = false;
        immersive();
        if (surface != null) surface.onResume();
        if (audio != null) audio.resume();
        syncPlaybackPreferences(true);
        if (handle != 0) command("language", GameLanguage.effective(this));
        updateCorePause();
        if (scene != null) {
            layoutScene();
            audio.update(scene.json.optJSONArray("audio"), this::file);
            if (!slotUiOpen && !errorModalOpen && !historyLoading && !historyOpen
                    && !historyClosing && scene.json.optString("error", "").isEmpty()
                    && scene.json.optLong("nextTickMs", 0) > 0) ui.post(tick);
        }
        if (moviePlayer != null) moviePlayer.setPaused(false);
        openTeatimeSave();
        maybeReturnToTitle();
    }

    /**
     * A pull survives only while settings is open over it; ticks stop and the engine, audio, movie
     * and GL surface pause.
     */
    @Override protected void onPause() {
        if (root == null) { super.onPause(); return; }
        if (!settingsOpen) discardReaderPull(false);
        haltReturn.invalidate();
        cancelInputHold();
        paused = true;
        updateChoiceInput();
        ui.removeCallbacks(tick);
        command("pause", Long.toString(SystemClock.uptimeMillis()));
        if (audio != null) audio.pause();
        if (moviePlayer != null) moviePlayer.setPaused(true);
        if (surface != null) surface.onPause();
        super.onPause();
    }

    /**
     * Diagnostic dump of the UI flags, the current and rendered snapshots, and audio and renderer
     * state; the tick check needs API 29.
     */
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.println(prefix + "WoHUiError " + JSONObject.quote(lastError));
        writer.println(prefix + "WoHActivity paused=" + paused
                + " destroyed=" + destroyed
                + " menu=" + menu
                + " hidden=" + hidden
                + " historyLoading=" + historyLoading
                + " historyOpen=" + historyOpen
                + " staleRenderCommits=" + staleRenderCommits
                + " transitionAck=" + transitionHandshake.sent
                + " tickScheduled=" + (Build.VERSION.SDK_INT >= 29 && ui.hasCallbacks(tick)));
        if (scene != null) writer.println(prefix + "WoHState " + scene.json);
        if (committedScene != null) writer.println(prefix + "WoHRendered " + committedScene.json);
        if (audio != null) writer.println(prefix + "WoHAudio " + audio.debugState());
        if (renderer != null) {
            writer.println(prefix + "WoHWave " + renderer.waveDebugState());
            writer.println(prefix + "WoHNoise " + renderer.noiseDebugState());
        }
    }

    /**
     * Layout is posted so that it runs after the new size has been applied.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        if (root == null) { super.onConfigurationChanged(config); return; }
        if (!settingsOpen) discardReaderPull(true);
        cancelInputHold();
        super.onConfigurationChanged(config);
        refreshUiLanguage();
        if (handle != 0) command("language", GameLanguage.effective(this));
        immersive();
        if (root != null) root.post(this::layoutScene);
    }

    /**
     * Back is resolved in priority order: reader pull, restricted input (opens settings), slot
     * confirmation, slot grid, history, frontends, teatime, then movie skip; otherwise it toggles
     * the menu.
     */
    private void handleBack() {
        if (root == null) { finish(); return; }
        if (readerPullOpen) {
            if (readerPullCompleting) discardReaderPull(true);
            else finishReaderPull(false);
            return;
        }
        if (inputSession.restricted()) {
            cancelInputHold();
            openSettings();
            return;
        }
        if (slotConfirmation != null && slotConfirmation.isShowing()) {
            slotConfirmation.cancel();
            return;
        }
        if (slotDialog != null && slotDialog.isShowing()) {
            slotDialog.cancel();
            return;
        }
        if (slotUiOpen) return;
        if (historyOpen || historyLoading) {
            closeHistory(true);
        } else if (!historyClosing) {
            if (gallery.active()) gallery.back();
            else if (musicRoom.active()) musicRoom.back();
            else if (archive.active()) archive.back();
            else if (teatimeActive()) teatime.back();
            else if (scene != null && scene.movie != null) command("movieSkip", scene.movie.optString("id"));
            else toggleMenu();
        }
    }

    /**
     * Losing focus drops a pull (unless settings is open), invalidates a pending title return and
     * cancels holds; regaining focus re-runs the focus-dependent checks.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (root == null) return;
        if (!focused) {
            if (!settingsOpen) discardReaderPull(true);
            haltReturn.invalidate();
            cancelInputHold();
            return;
        }
        maybeReturnToTitle();
        maybeShowReaderHelp();
        AppUpdates.focused(this);
    }

    @Override @Deprecated public void onBackPressed() { handleBack(); }

    /**
     * Marks the activity destroyed so later commands are refused, closes every dialog and
     * subsystem, and queues the native destroy before shutdown so it runs after commands already
     * queued.
     */
    @Override protected void onDestroy() {
        AppUpdates.detach(this);
        if (saveTransfer != null) saveTransfer.close();
        if (root == null) {
            destroyed = true;
            ui.removeCallbacksAndMessages(null);
            engine.shutdown();
            super.onDestroy();
            return;
        }
        discardReaderPull(false);
        destroyed = true;
        if (readerHelpDialog != null) readerHelpDialog.dismiss();
        haltReturn.invalidate();
        if (choice != null) choice.close();
        closeHistory(false);
        if (errorDialog != null) errorDialog.dismiss();
        dismissSlots();
        ui.removeCallbacksAndMessages(null);
        if (audio != null) audio.close();
        if (moviePlayer != null) moviePlayer.close();
        if (renderer != null) renderer.shutdown();
        if (archive != null) archive.close();
        if (gallery != null) gallery.close();
        if (musicRoom != null) musicRoom.close();
        engine.execute(() -> {
            long closing = handle;
            if (closing != 0) NativeBridge.destroy(closing);
            handle = 0;
        });
        engine.shutdown();
        if (slotThumbnails != null) slotThumbnails.close();
        super.onDestroy();
    }

    /**
     * Keeps only the part before the bar in each "<a|b>" markup, so "<base|note>" becomes "base".
     */
    static String historyPlainText(String value) {
        return value.replaceAll("<([^<>|]+)\\|[^<>]*>", "$1");
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
