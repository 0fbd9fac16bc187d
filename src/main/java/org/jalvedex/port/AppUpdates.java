/*
 * Checks a release feed for a newer build of this app, offers it in a dialog, downloads the APK
 * and hands it to the system installer. Activity lifecycle code calls launch, manual, focused and
 * detach. check runs the HTTP request on the single IO thread and posts results to the main
 * thread, where pending, shown and foreground are read and written. An update found by an
 * automatic check waits in pending, and offerWhenReady polls until the activity has focus and no
 * dialog is up. download streams to a partial file, verifies size, SHA-256 and signing identity,
 * then renames it and calls install.
 */
package org.jalvedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** GitHub Release updater: checks TLS, checksum and APK signer before installing. */
final class AppUpdates {
    /**
     * A single worker thread, so a release check and a download run their network work one after
     * the other and never at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Results from IO are posted here so that views, dialogs and toasts are touched on the main
     * thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * launchChecked limits the automatic check to once per beginLaunch. checking and downloading
     * are guards taken with compareAndSet, so a second check or download started while one runs is
     * turned away.
     */
    private static final AtomicBoolean launchChecked = new AtomicBoolean(), checking = new AtomicBoolean(), downloading = new AtomicBoolean();
    /**
     * Connect limit 6 s, single read 20 s, whole call 180 s. The download path copies this client
     * with the call limit removed.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).callTimeout(180, TimeUnit.SECONDS).build();
    /**
     * Held weakly so a destroyed activity can be collected. foreground is the activity last seen
     * through launch, manual or focused. manualWaiting is an activity that asked for a manual
     * check while another check was already running.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null), manualWaiting = new WeakReference<>(null);
    /**
     * The dialog currently offered (update, progress or permission). It is used to avoid stacking
     * a second dialog and to dismiss it in detach.
     */
    private static WeakReference<Dialog> shown = new WeakReference<>(null);
    /**
     * A release found by an automatic check but not yet shown. offerWhenReady clears it once the
     * dialog goes up, or once the user has opted out or skipped that tag.
     */
    private static ReleaseUpdate pending;
    /** The "releaseUrl" setting may point the check elsewhere, such as a server on this machine. */
    private static final String RELEASES = "https://api.github.com/repos/example-user/jalvedex-steam-android-port/releases/latest";

    /**
     * All updater settings live in this private preferences file: enabled, skipTag, releaseUrl and
     * pendingInstall.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so updates stay on until the user ticks the never box.
     */
    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", true);
    }

    /**
     * Resets per-launch state so the next launch call performs one automatic check again, and
     * drops any update not yet offered.
     */
    static void beginLaunch() {
        launchChecked.set(false);
        pending = null;
    }

    /**
     * Turns checking back on and forgets a skipped release tag. releaseUrl and pendingInstall are
     * left as they are.
     */
    static void reset(Context context) {
        prefs(context).edit().putBoolean("enabled", true).remove("skipTag").apply();
    }

    static String version(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Order matters here. First an install interrupted by a trip to settings is resumed, then a
     * stored offer is retried. Only the first launch since beginLaunch, with updates enabled,
     * starts a background check.
     */
    static void launch(Activity activity) {
        foreground = new WeakReference<>(activity);
        resumeInstall(activity);
        if (pending != null) offerWhenReady(0);
        if (!enabled(activity) || !launchChecked.compareAndSet(false, true)) return;
        check(activity, false);
    }

    /**
     * Manual checks bypass the enabled flag and skipTag, and they report by toast even when no
     * update exists.
     */
    static void manual(Activity activity) {
        foreground = new WeakReference<>(activity);
        check(activity, true);
    }

    /**
     * Posted rather than run directly so focus is read after the current event. The offer is made
     * only if the activity still has window focus then.
     */
    static void focused(Activity activity) {
        foreground = new WeakReference<>(activity);
        if (pending != null) UI.post(() -> {
            if (alive(activity) && activity.hasWindowFocus()) offerWhenReady(0);
        });
    }

    /**
     * Forgets the activity as foreground, and dismisses the shown dialog only if that dialog
     * belongs to this activity.
     */
    static void detach(Activity activity) {
        if (foreground.get() == activity) foreground.clear();
        Dialog dialog = shown.get();
        if (dialog == null) return;
        Context context = dialog.getContext();
        // A dialog's context may wrap the activity, so the base-context chain is walked until the
        // activity is reached or a wrapper returns itself.
        while (context instanceof ContextWrapper && context != activity) {
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        if (context == activity) {
            dialog.dismiss();
            shown.clear();
        }
    }

    /**
     * Dialogs and toasts are only shown on an activity that exists and is neither finishing nor
     * destroyed.
     */
    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void check(Activity activity, boolean manual) {
        // If a check is already running, a manual request does not start a second one. Instead it
        // registers its activity in manualWaiting so the running check reports there. An automatic
        // request in that case is simply dropped.
        if (!checking.compareAndSet(false, true)) {
            if (manual) {
                manualWaiting = new WeakReference<>(activity);
                toast(activity, "update_checking");
            }
            return;
        }
        if (manual) toast(activity, "update_checking");
        // The background work captures the application context; the activity itself is only held
        // weakly.
        Context appContext = activity.getApplicationContext();
        WeakReference<Activity> manualHost = new WeakReference<>(activity);
        IO.execute(() -> {
            try {
                // The URL comes from the releaseUrl setting when present, else RELEASES. version()
                // may throw NameNotFoundException, which lands in the failure branch.
                Request request = new Request.Builder()
                        .url(prefs(appContext).getString("releaseUrl", RELEASES))
                        .header("Accept", "application/vnd.github+json")
                        .header("User-Agent", "Jalvedex-Android/" + version(appContext))
                        .build();
                ReleaseUpdate update;
                try (Response response = HTTP.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException("Release request failed");
                    // The release JSON is capped at 262144 bytes by bounded. A larger body throws
                    // and sends the check to the failure branch.
                    String body = new String(bounded(response.body().byteStream(), 262_144), StandardCharsets.UTF_8);
                    update = ReleaseUpdate.parse(body);
                }
                boolean available = update.newerThan(version(appContext));
                UI.post(() -> {
                    // checking is released on the main thread, so a manual call made after this
                    // point starts a fresh check instead of waiting.
                    checking.set(false);
                    Activity waiting = manualWaiting.get();
                    manualWaiting.clear();
                    // A result counts as manual if this check was manual or a queued manual
                    // request still has a live activity. The host is, in order: that waiting
                    // activity, then the activity that started a manual check, then foreground.
                    // Example: an automatic check is running and the user taps check, so a found
                    // update is shown directly and ignores skipTag.
                    boolean manualCompleted = manual || alive(waiting);
                    Activity host = alive(waiting) ? waiting : (manual ? manualHost.get() : foreground.get());
                    if (!alive(host)) return;
                    if (!available) {
                        if (manualCompleted) toast(host, "update_current");
                    } else if (manualCompleted) {
                        show(host, update);
                    } else if (enabled(appContext) && !prefs(appContext).getString("skipTag", "").equals(update.tag)) {
                        pending = update;
                        offerWhenReady(0);
                    }
                });
            } catch (Exception ignored) {
                // An automatic check fails silently; only a manual or queued manual request gets a
                // toast.
                UI.post(() -> {
                    checking.set(false);
                    Activity waiting = manualWaiting.get();
                    manualWaiting.clear();
                    Activity host = alive(waiting) ? waiting : manualHost.get();
                    if ((manual || alive(waiting)) && alive(host))
                        toast(host, "update_check_failed");
                });
            }
        });
    }

    /**
     * Retries every 500 ms up to attempt 60, about 30 seconds, while the foreground activity lacks
     * focus, a download runs or another dialog is showing. After the last attempt, or with no live
     * foreground activity, the release stays in pending for a later launch or focused call.
     */
    private static void offerWhenReady(int attempt) {
        if (pending == null) return;
        Activity activity = foreground.get();
        if (!alive(activity)) return;
        // Opting out or skipping this tag after the check drops the offer entirely.
        if (!enabled(activity) || prefs(activity).getString("skipTag", "").equals(pending.tag)) {
            pending = null;
            return;
        }
        Dialog dialog = shown.get();
        if (activity.hasWindowFocus() && !downloading.get() && (dialog == null || !dialog.isShowing())) {
            // pending is cleared before show so a later focus change cannot offer the same release
            // twice.
            ReleaseUpdate update = pending;
            pending = null;
            show(activity, update);
            return;
        }
        if (attempt < 60) UI.postDelayed(() -> offerWhenReady(attempt + 1), 500);
    }

    /**
     * Returns early while a download runs or another dialog is up. The never box writes enabled on
     * each toggle. Every button then runs applyNever, so a checked box leaves enabled false
     * whichever button closes the dialog.
     */
    private static void show(Activity activity, ReleaseUpdate update) {
        if (!alive(activity) || downloading.get()) return;
        Dialog existing = shown.get();
        if (existing != null && existing.isShowing()) return;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(activity, 24), dp(activity, 8), dp(activity, 24), 0);
        TextView info = new TextView(activity);
        try { info.setText(UiText.format(activity, "update_available_info", update.version,
                version(activity), update.size / 1_048_576.0)); } catch (Exception ignored) { return; }
        info.setTextSize(16);
        box.addView(info);
        TextView notes = new TextView(activity);
        notes.setText(UiText.key(activity, "update_release_notes"));
        notes.setTextColor(0xff89b7e0);
        notes.setPadding(0, dp(activity, 12), 0, dp(activity, 10));
        notes.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.page))));
        box.addView(notes);
        CheckBox never = new CheckBox(activity);
        never.setText(UiText.key(activity, "update_never"));
        never.setChecked(!enabled(activity));
        never.setOnCheckedChangeListener((button, checked) -> prefs(activity).edit()
                .putBoolean("enabled", !checked).apply());
        box.addView(never);
        Runnable applyNever = () -> {
            if (never.isChecked()) prefs(activity).edit().putBoolean("enabled", false).apply();
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.key(activity, "update_available"))
                .setView(box)
                .setPositiveButton(UiText.key(activity, "update_install"), (d, which) -> {
                    applyNever.run();
                    download(activity, update);
                })
                .setNegativeButton(UiText.key(activity, "update_later"), (d, which) -> applyNever.run())
                .setNeutralButton(UiText.key(activity, "update_skip"), (d, which) -> {
                    applyNever.run();
                    // Stores the tag, so automatic checks stop offering this release until reset
                    // or until a release with a different tag appears.
                    prefs(activity).edit().putString("skipTag", update.tag).apply();
                })
                .create();
        // Recorded so that detach and offerWhenReady treat this dialog as the one on screen.
        shown = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * The downloading flag stops a second tap or a later offer from starting another download. It
     * is released on the main thread when the worker finishes, on success or failure.
     */
    private static void download(Activity activity, ReleaseUpdate update) {
        if (!downloading.compareAndSet(false, true)) return;
        Context appContext = activity.getApplicationContext();
        WeakReference<Activity> owner = new WeakReference<>(activity);
        // Set by the cancel button or by backing out of the dialog. The worker reads it between
        // buffer reads, and the completion handler skips install when it is set.
        AtomicBoolean cancelled = new AtomicBoolean();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(activity, 24), dp(activity, 16), dp(activity, 24), dp(activity, 8));
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        box.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 12)));
        TextView percent = new TextView(activity);
        percent.setText(UiText.key(activity, "update_downloading"));
        percent.setPadding(0, dp(activity, 10), 0, 0);
        box.addView(percent);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.key(activity, "update_downloading"))
                .setView(box)
                .setNegativeButton(UiText.key(activity, "cancel"), (d, which) -> cancelled.set(true))
                .create();
        // Touching outside does not cancel, so only the button or the back key stop the download.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(d -> cancelled.set(true));
        progressDialog.show();
        shown = new WeakReference<>(progressDialog);
        IO.execute(() -> {
            File destination = UpdateApkProvider.file(appContext);
            // Bytes go to a sibling partial file, which is renamed onto the destination only after
            // every check passes.
            File partial = new File(destination.getParentFile(), "download.partial");
            try {
                destination.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long done = 0, lastProgress = 0;
                Request request = new Request.Builder().url(update.url).header("User-Agent", "Jalvedex-Android").build();
                // The download has no whole-call limit, so a slow link can finish it; a read
                // that stalls for 20 seconds still ends it.
                try (Response response = HTTP.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()
                        .newCall(request).execute();
                     InputStream in = response.body() != null
                             ? response.body().byteStream() : null;
                     FileOutputStream out = new FileOutputStream(partial)) {
                    // Besides an HTTP error or a missing body, a response whose final URL after
                    // redirects is not HTTPS is rejected.
                    if (!response.isSuccessful() || in == null
                            || !response.request().url().isHttps())
                        throw new IOException("APK download failed");
                    byte[] buffer = new byte[65_536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled.get()) throw new InterruptedIOException("Cancelled");
                        // The announced release size is a ceiling. A read that would take the
                        // total past it aborts the download before anything is written.
                        if (n > update.size - done) throw new IOException("APK exceeds release size");
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        done += n;
                        long now = SystemClock.uptimeMillis();
                        // Progress is posted at most every 200 ms. Example: 15728640 of 31457280
                        // bytes gives 100 * 15728640 / 31457280 = 50. Multiplying first keeps the
                        // integer result from truncating to 0.
                        if (now - lastProgress >= 200) {
                            int value = (int) (100 * done / update.size);
                            lastProgress = now;
                            UI.post(() -> {
                                if (alive(owner.get())) { progress.setProgress(value); percent.setText(value + "%"); }
                            });
                        }
                    }
                    // Forces the written bytes to storage before the file is checked and moved.
                    out.getFD().sync();
                }
                // A stream that ends early fails here; the per-chunk ceiling above handles the
                // opposite case.
                if (done != update.size) throw new IOException("APK truncated");
                // Formatted as sha256: plus hex so it compares directly with the release's digest
                // string.
                String digestText = "sha256:" + SlotSaveMetadata.hex(digest.digest());
                if (!update.digest.isEmpty() && !update.digest.equals(digestText))
                    throw new IOException("APK checksum mismatch");
                // Checks package identity and signers before the file is moved into place.
                validateApk(appContext, partial);
                Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                UI.post(() -> {
                    downloading.set(false);
                    if (!alive(owner.get())) return;
                    progressDialog.dismiss();
                    // If the user cancelled after the last byte arrived, the verified file stays
                    // in place but install is not started.
                    if (!cancelled.get()) install(owner.get());
                });
            } catch (Exception ignored) {
                // Any failure, including cancellation, deletes the partial file. A toast appears
                // only when the user did not cancel.
                partial.delete();
                UI.post(() -> {
                    downloading.set(false);
                    if (alive(owner.get())) {
                        progressDialog.dismiss();
                        if (!cancelled.get()) toast(owner.get(), "update_download_failed");
                    }
                });
            }
        });
    }

    /**
     * Accepts only an APK for this same package with a strictly higher long version code, signed
     * by exactly the same set of certificates as the installed app. It runs after download and
     * again in install, which resumeInstall can also reach later.
     */
    static void validateApk(Context context, File path) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || archive.signingInfo == null || installed.signingInfo == null)
            throw new IOException("Invalid update APK identity");
        Set<String> archiveSigners = signers(archive.signingInfo);
        Set<String> installedSigners = signers(installed.signingInfo);
        if (archiveSigners.isEmpty() || !archiveSigners.equals(installedSigners))
            throw new IOException("Update signature differs");
    }

    /**
     * Each signer becomes the hex SHA-256 of its certificate bytes, so the two sets compare by
     * certificate content.
     */
    private static Set<String> signers(SigningInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        for (Signature signature : info.getApkContentsSigners()) result.add(
                SlotSaveMetadata.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * Re-validates the stored APK on every call. Without permission to install unknown apps, it
     * shows a dialog that records pendingInstall and opens this app's settings screen;
     * resumeInstall picks that up on a later launch.
     */
    private static void install(Activity activity) {
        try {
            validateApk(activity, UpdateApkProvider.file(activity));
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                AlertDialog permission = new AlertDialog.Builder(activity)
                        .setMessage(UiText.key(activity, "update_install_permission"))
                        .setPositiveButton(UiText.key(activity, "settings"), (d, which) -> {
                            prefs(activity).edit().putBoolean("pendingInstall", true).apply();
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        })
                        .setNegativeButton(UiText.key(activity, "cancel"), null)
                        .create();
                shown = new WeakReference<>(permission);
                permission.show();
                return;
            }
            // The URI uses this package's .updates authority and the release.apk path. The read
            // grant comes from the flag, and ClipData carries the URI so the grant applies to it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/release.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(android.content.ClipData.newRawUri("APK", uri));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            toast(activity, "update_download_failed");
        }
    }

    /**
     * The flag is removed first, so declining the permission again does not retrigger install on
     * every launch.
     */
    static void resumeInstall(Activity activity) {
        if (prefs(activity).getBoolean("pendingInstall", false)) {
            prefs(activity).edit().remove("pendingInstall").apply();
            if (activity.getPackageManager().canRequestPackageInstalls()) install(activity);
        }
    }

    /**
     * Reads the whole stream, closes it, and throws as soon as a read would exceed max bytes.
     * Example: with max 262144, a 300000-byte body fails during the read that crosses the limit.
     */
    private static byte[] bounded(InputStream in, int max) throws IOException {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (n > max - out.size()) throw new IOException("Metadata exceeds limit");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void toast(Context context, String key) {
        Toast.makeText(context, UiText.key(context, key), Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels; at density 2.0, 24 becomes 48.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private AppUpdates() {}
}
