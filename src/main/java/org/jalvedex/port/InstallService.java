/*
 * Runs the game installation as a bound Android service. It drives a SteamSession through password
 * or QR login, guard codes and mobile approval, then downloads into a target folder, verifies and
 * prepares it on a single worker thread and activates the result; importing a patch file is the
 * alternative path. State lives in package-visible fields, and each change is pushed to the bound
 * Observer and, while in the foreground, to an ongoing notification. The `operation` counter is
 * bumped by each new job and by cancel, so late worker results carrying an older value are
 * dropped. An optional LAN page serves the QR image to another device and is guarded the same way
 * by `qrLanGeneration`.
 */
package org.jalvedex.port;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class InstallService extends Service implements SteamSession.Listener {
    private final LocalBinder binder = new LocalBinder();
    /**
     * One thread runs imports, preparation and LAN server start-up in submission order, so two of
     * them never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted here so that state fields and observer callbacks are touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    final TransferStats transfer = new TransferStats();
    private final AuthQrRetry qrRetry = new AuthQrRetry();
    private Observer observer;
    private SteamSession session;
    private CompletableFuture<String> guard;
    private PowerManager.WakeLock wakeLock;
    private Future<?> job;
    private LanQrServer qrLan;
    private boolean qrLanForeground;
    /**
     * Incremented on every LAN start and stop; a start finishing on the worker installs its server
     * only if this value is unchanged.
     */
    private long qrLanGeneration;
    boolean qrLanStarting;
    String qrLanUrl = "";
    String qrLanError = "";
    /**
     * Stages listed in busy() block new actions, while "choose", "error" and "ready" leave the UI
     * free to start one.
     */
    String stage = "choose";
    String error = "";
    String email = "";
    String qrChallenge = "";
    /**
     * Set by InstallRetry.action when a failure is handled, and reset to OPTIONS by new logins and
     * by cancel.
     */
    int retryAction = InstallRetry.OPTIONS;
    private int authMethod = InstallRetry.OPTIONS;
    boolean incorrect;
    long done;
    long total;
    long estimatedDownload;
    /**
     * Fallback installed size until onCreate or estimate() replaces it; download() checks free
     * space against it.
     */
    long estimatedInstall = 17_702_837_564L;
    float fraction;
    private boolean foreground;
    /**
     * Shared by the throttles in progress() and updateProgress(), so updates from the two paths
     * also space each other out.
     */
    private long lastProgress;
    /**
     * Volatile because worker threads compare their captured id against it in updateProgress and
     * activate.
     */
    private volatile long operation;
    /**
     * Kept so that downloaded() can hand the same folder to preparation after the session is
     * closed.
     */
    private File downloadSource;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A profile that cannot be read leaves the service in the error stage from the start.
        try {
            JSONObject source = SteamResources.assetJson(this, "steam-profile/source-profile.json", 1_048_576).getJSONObject("steam");
            estimatedDownload = source.getLong("networkBytes");
            estimatedInstall = source.getLong("installedBytes");
        } catch (Exception cause) {
            failed(cause.getMessage());
        }
    }

    /**
     * Calls changed() at once so a newly attached UI renders the current state; passing null
     * detaches it.
     */
    void observe(Observer value) {
        observer = value;
        if (observer != null) observer.changed();
    }

    boolean busy() {
        return stage.equals("connecting") || stage.equals("authenticating") || stage.equals("ownership") || stage.equals("guard") || stage.equals("mobile") || stage.equals("qr") || stage.equals("downloading") || stage.equals("verifying") || stage.equals("preparing") || stage.equals("importing");
    }

    /**
     * The notification is rebuilt only while in the foreground, because notification() calls
     * startForeground.
     */
    private void changed() {
        if (observer != null) observer.changed();
        if (foreground) notification();
    }

    private SteamSession newSteamSession() throws Exception {
        JSONObject source = SteamResources.assetJson(this, "steam-profile/source-profile.json", 1_048_576).getJSONObject("steam");
        // A profile whose app or depot id differs is rejected before any connection is made; the
        // manifest id is parsed unsigned, so values above Long.MAX_VALUE still fit.
        if (source.getInt("appId") != 2_052_410 || source.getInt("depotId") != 2_052_411) throw new IOException("Unsupported Steam profile");
        return new SteamSession(this, Long.parseUnsignedLong(source.getString("manifestId")), source.getLong("installedBytes"));
    }

    void login(String user, char[] password) {
        // The password array is wiped here when busy or on failure; on success it is passed to
        // session.login and not wiped by this method.
        if (busy()) {
            Arrays.fill(password, (char) 0);
            return;
        }
        authMethod = InstallRetry.PASSWORD;
        retryAction = InstallRetry.OPTIONS;
        // Clearing the QR retry window keeps password failures from being treated as retryable QR
        // attempts.
        qrRetry.clear();
        try {
            // Closes any previous session and LAN page before a new session replaces it.
            disconnect();
            error = "";
            session = newSteamSession();
            stage = "connecting";
            changed();
            session.login(user, password);
        } catch (Exception cause) {
            Arrays.fill(password, (char) 0);
            failed(cause.getMessage());
        }
    }

    void loginQr() {
        if (busy()) return;
        stopQrLan();
        authMethod = InstallRetry.QR;
        retryAction = InstallRetry.OPTIONS;
        // The start time opens the window in which failed() may restart QR login instead of
        // showing an error.
        qrRetry.start(SystemClock.elapsedRealtime());
        qrAttempt();
    }

    /**
     * Reused by failed() for QR retries; only the session side is closed, so a running LAN page
     * survives and is blanked with update(null) until a new challenge arrives.
     */
    private void qrAttempt() {
        try {
            disconnectSteam();
            if (qrLan != null) qrLan.update(null);
            error = "";
            stage = "connecting";
            session = newSteamSession();
            changed();
            session.loginQr();
        } catch (Exception cause) {
            failed(cause.getMessage());
        }
    }

    void submitGuard(String code) {
        // Ignored unless a guard request is pending; the field is cleared before completing, so a
        // second submit does nothing.
        CompletableFuture<String> pending = guard;
        if (pending != null) {
            guard = null;
            stage = "authenticating";
            changed();
            pending.complete(code.trim());
        }
    }

    /**
     * Leaves the LAN page and foreground state alone, unlike disconnect().
     */
    private void disconnectSteam() {
        if (session != null) session.close();
        session = null;
        guard = null;
        qrChallenge = "";
    }

    void disconnect() {
        stopQrLan();
        disconnectSteam();
    }

    @Override
    public void status(String value) {
        // Any stage other than qr or connecting closes the LAN page but keeps foreground work and
        // the wake lock.
        if (!value.equals("qr") && !value.equals("connecting")) stopQrLan(false);
        stage = value;
        changed();
    }

    @Override
    public void guard(String user, boolean mismatch, CompletableFuture<String> response) {
        email = user == null ? "" : user;
        incorrect = mismatch;
        guard = response;
        stage = "guard";
        changed();
    }
    @Override
    public void qr(String challenge) {
        // refreshQrLan pushes the new challenge image to the LAN page when one is running.
        qrChallenge = challenge;
        stage = "qr";
        refreshQrLan();
        changed();
    }

    @Override
    public void mobileApproval() {
        stage = "mobile";
        changed();
    }

    @Override
    public void owned(String token) {
        stopQrLan();
        qrRetry.clear();
        try {
            new Installation(this).confirmOwnership(token);
            stage = "choose";
            changed();
        } catch (Exception cause) {
            failed(cause.getMessage());
        }
    }

    void toggleQrLan() {
        // A call while the page is starting or running stops it. Starting needs the qr stage and a
        // challenge. Foreground work begins on the main thread, the address lookup and server
        // construction run on the worker, and the result is posted back.
        if (qrLan != null || qrLanStarting) {
            stopQrLan();
            changed();
            return;
        }
        if (!stage.equals("qr") || qrChallenge.isEmpty()) return;
        // Captured so the posted result can tell whether a stop or restart happened meanwhile.
        long generation = ++qrLanGeneration;
        qrLanStarting = true;
        qrLanError = "";
        try {
            beginForeground();
            qrLanForeground = true;
        } catch (Exception cause) {
            stopForegroundWork();
            qrLanStarting = false;
            qrLanError = getString(R.string.setup_qr_lan_unavailable);
            changed();
            return;
        }
        changed();
        worker.execute(() -> {
            try {
                LanQrServer server = new LanQrServer(lanAddress(), getString(R.string.setup_qr_lan_page_title), getString(R.string.setup_qr_lan_page_guide), getString(R.string.setup_qr_lan_ended));
                main.post(() -> {
                    // A start superseded by a stop, or one finishing after the flow left the qr
                    // stage, closes its own server instead of installing it.
                    if (generation != qrLanGeneration || !stage.equals("qr")) {
                        server.close();
                        return;
                    }
                    qrLan = server;
                    qrLanStarting = false;
                    qrLanUrl = server.url();
                    refreshQrLan();
                    changed();
                });
            } catch (Exception cause) {
                main.post(() -> {
                    // Errors from superseded starts are ignored so they cannot tear down a newer
                    // page.
                    if (generation != qrLanGeneration) return;
                    stopQrLan();
                    qrLanError = getString(R.string.setup_qr_lan_unavailable);
                    changed();
                });
            }
        });
    }

    /**
     * Throws when no qualifying address exists; toggleQrLan turns that into the unavailable
     * message.
     */
    private InetAddress lanAddress() throws IOException {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            // Only non-VPN Wi-Fi or Ethernet links qualify, and the first usable IPv4 address wins.
            if (capabilities == null || properties == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
            for (LinkAddress address : properties.getLinkAddresses()) {
                InetAddress value = address.getAddress();
                if (!(value instanceof Inet4Address) || value.isLoopbackAddress() || value.isLinkLocalAddress()) continue;
                return value;
            }
        }
        throw new IOException("No LAN IPv4 address");
    }

    /**
     * Converts the QR matrix into opaque black or white ARGB pixels in row-major order. For
     * example, with width 4 the module at x 1, y 2 lands at index 9. The pixels are PNG-encoded
     * for the page, and the bitmap is recycled in finally. On failure it stops the page and sets
     * an error without calling changed(), which both callers do afterwards.
     */
    private void refreshQrLan() {
        if (qrLan == null) return;
        try {
            BitMatrix source = SteamQr.encode(qrChallenge, 512);
            int[] pixels = new int[source.getWidth() * source.getHeight()];
            for (int y = 0; y < source.getHeight(); y++)
                for (int x = 0; x < source.getWidth(); x++)
                    pixels[y * source.getWidth() + x] = source.get(x, y) ? 0xff000000 : 0xffffffff;
            Bitmap image = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("Cannot encode QR image");
                qrLan.update(png.toByteArray());
            } finally {
                image.recycle();
            }
        } catch (Exception cause) {
            stopQrLan();
            qrLanError = getString(R.string.setup_qr_lan_unavailable);
        }
    }

    private void stopQrLan() {
        stopQrLan(true);
    }

    private void stopQrLan(boolean releaseForeground) {
        // Bumping the generation makes any in-flight start discard its server.
        qrLanGeneration++;
        qrLanStarting = false;
        qrLanUrl = "";
        qrLanError = "";
        if (qrLan != null) qrLan.close();
        qrLan = null;
        // Foreground work is released only when the LAN page itself acquired it, so a running
        // download keeps its foreground state.
        if (releaseForeground && qrLanForeground) {
            qrLanForeground = false;
            stopForegroundWork();
        }
    }

    @Override
    public void estimate(long bytes, long installed) {
        // A negative byte count becomes 0, and a non-positive installed size keeps the previous
        // estimate.
        estimatedDownload = bytes > 0 ? bytes : 0;
        if (installed > 0) estimatedInstall = installed;
        changed();
    }

    @Override
    public void progress(float value, long doneBytes, long totalBytes) {
        long now = SystemClock.elapsedRealtime();
        transfer.update(now, doneBytes, totalBytes);
        if (now - lastProgress < 200 && value < 1f) return;
        lastProgress = now;
        fraction = Math.max(fraction, Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : fraction);
        done = transfer.received;
        // With no estimate, total stays at the 0 set by download(), which gives an indeterminate
        // notification bar.
        if (estimatedDownload > 0) total = estimatedDownload;
        changed();
    }

    @Override
    public void downloaded() {
        File source = downloadSource;
        disconnect();
        beginPrepare(source);
    }

    @Override
    public void failed(String value) {
        // The QR retry check runs first and may restart login silently. Otherwise the retry action
        // is derived from the current stage before the stage is overwritten.
        if (qrRetry.retry(SystemClock.elapsedRealtime(), stage, value)) {
            qrAttempt();
            return;
        }
        retryAction = InstallRetry.action(authMethod, stage, value);
        qrRetry.clear();
        disconnect();
        // Known codes map to localized text, a null message becomes "Unknown error" through the
        // null case instead of throwing, and any other message is shown as is.
        error = switch (value) {
            case "STEAM_DISCONNECTED", "STEAM_REQUEST_INTERRUPTED" -> getString(R.string.setup_connection_lost);
            case "PINNED_MANIFEST_UNAVAILABLE" -> getString(R.string.setup_manifest_unavailable);
            case null -> "Unknown error";
            default -> value;
        };
        stage = "error";
        stopForegroundWork();
        changed();
    }

    void importPatch(Uri selection) {
        if (busy()) return;
        // The new id invalidates results from older jobs; this job's progress and errors count
        // only while the id is still current.
        long cancellation = ++operation;
        disconnect();
        beginForeground();
        stage = "importing";
        error = "";
        changed();
        job = worker.submit(() -> {
            try {
                activate(GameInstaller.patch(this, selection, (currentStage, current, total) -> updateProgress(cancellation, currentStage, current, total)), cancellation);
            } catch (Exception cause) {
                main.post(() -> {
                    if (cancellation == operation) failed(cause.getMessage());
                });
            }
        });
    }

    boolean connectedForDownload() {
        return session != null && session.connected();
    }

    /**
     * Requires a connected session, otherwise it fails with the re-login message. Partial files
     * are kept for the new download, progress counters and transfer stats are reset, and the
     * operation id is bumped so that older worker posts are ignored.
     */
    void download() {
        if (busy()) return;
        try {
            if (session == null || !session.connected()) throw new IOException(getString(R.string.setup_relogin));
            Installation installation = new Installation(this);
            File target = installation.downloadSource();
            long allocated = installation.allocatedSteamBytes(target);
            // For example, 20 GiB usable, a 17 GiB estimate and 5 GiB already allocated leaves 12
            // GiB needed, which fits under 20 GiB minus the 512 MiB reserve.
            if (!InstallSpace.enough(target.getUsableSpace(), estimatedInstall, allocated, InstallSpace.STEAM_RESERVE)) throw new IOException(getString(R.string.setup_storage));
            installation.preservePartialSteamFiles(target);
            downloadSource = target;
            operation++;
            beginForeground();
            stage = "downloading";
            error = "";
            fraction = 0;
            total = 0;
            done = 0;
            transfer.reset(SystemClock.elapsedRealtime());
            changed();
            session.download(target);
        } catch (Exception cause) {
            failed(cause.getMessage());
        }
    }

    private void beginPrepare(File source) {
        // A new id means a cancel during preparation makes the worker's results stale.
        long cancellation = ++operation;
        stage = "verifying";
        total = 0;
        done = 0;
        fraction = 0;
        changed();
        job = worker.submit(() -> {
            try {
                if (source == null) throw new IOException("Download source is missing");
                activate(GameInstaller.steam(this, source, (currentStage, current, stepTotal) -> updateProgress(cancellation, currentStage, current, stepTotal)), cancellation);
            } catch (Exception cause) {
                main.post(() -> {
                    if (cancellation == operation) failed(cause.getMessage());
                });
            }
        });
    }

    /**
     * Runs on the worker thread and posts at most once per 200 ms, except when a step completes or
     * the stage name changes. The id is checked before posting and again on the main thread,
     * because a cancel may land in between.
     */
    private void updateProgress(long cancellation, String currentStage, long current, long stepTotal) {
        if (cancellation != operation) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastProgress < 200 && current < stepTotal && currentStage.equals(stage)) return;
        lastProgress = now;
        main.post(() -> {
            if (cancellation != operation) return;
            stage = currentStage;
            done = current;
            total = stepTotal;
            // Example: current 3 of a stepTotal of 4 gives 0.75, and a zero total gives 0.
            fraction = stepTotal > 0 ? (float) current / stepTotal : 0;
            changed();
        });
    }

    /**
     * Synchronized with cancel(), so a cancel either comes first, and the result is discarded, or
     * waits until activation has finished. A stale or failed activation discards the prepared
     * files, and "ready" is posted only if the id is still current.
     */
    private synchronized void activate(GameInstaller.Result result, long cancellation) throws Exception {
        if (cancellation != operation || Thread.currentThread().isInterrupted()) {
            GameInstaller.discard(this, result);
            return;
        }
        try {
            Installation installation = new Installation(this);
            // The previous edition is read before activate, so the comparison is against the old
            // installation; commit() writes the language choice synchronously.
            boolean switchLanguage = result.edition.equals("korean") && !installation.read().optString("edition").equals("korean");
            installation.activate(result.root, result.edition);
            if (switchLanguage) getSharedPreferences("display", MODE_PRIVATE).edit().putString("language", "ko").commit();
        } catch (Exception cause) {
            GameInstaller.discard(this, result);
            throw cause;
        }
        main.post(() -> {
            if (cancellation != operation) return;
            stage = "ready";
            stopForegroundWork();
            changed();
        });
    }

    synchronized void cancel() {
        operation++;
        retryAction = InstallRetry.OPTIONS;
        authMethod = InstallRetry.OPTIONS;
        qrRetry.clear();
        // Cancelling with interruption sets the flag that activate() checks before committing a
        // result.
        if (job != null) job.cancel(true);
        job = null;
        disconnect();
        stage = "choose";
        total = 0;
        done = 0;
        stopForegroundWork();
        changed();
    }

    private void beginForeground() {
        // Starting itself as a foreground service is followed at once by startForeground in
        // notification().
        startForegroundService(new Intent(this, InstallService.class).setAction("install"));
        foreground = true;
        notification();
        if (wakeLock == null) {
            // Not reference-counted, so repeated acquires need only one release; each acquire is
            // capped at 21,600,000 ms, which is six hours.
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":game-install");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(21_600_000L);
    }

    private void notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("game-install", getString(R.string.setup_install_channel), NotificationManager.IMPORTANCE_LOW));
        // The content intent reopens the install screen in manage mode, and the action intent
        // reaches onStartCommand as "cancel".
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, InstallActivity.class).putExtra("manage", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancel = PendingIntent.getService(this, 1, new Intent(this, InstallService.class).setAction("cancel"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "game-install")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(InstallActivity.stageLabel(this, stage))
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, getString(R.string.setup_cancel), cancel).build());
        // The fraction maps to 0..1000, so 0.75 shows as 750; while total is 0 the bar is
        // indeterminate.
        if (total > 0) builder.setProgress(1000, (int) (fraction * 1000), false);
        else builder.setProgress(0, 0, true);
        // Reusing one fixed id makes each call replace the same notification.
        startForeground(2_052_410, builder.build());
    }

    private void stopForegroundWork() {
        // stopSelf ends the service only once no client is still bound.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (foreground) {
            foreground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the cancel action is handled here; the "install" start just keeps the service
        // running, and it is not restarted if killed.
        if (intent != null && "cancel".equals(intent.getAction())) cancel();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the UI leaves and no foreground work runs, the session is closed and the service
        // stops; returning true asks for onRebind on the next bind.
        observer = null;
        if (!foreground) {
            disconnect();
            stopSelf();
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTimeout(int startId, int reason) {
        // Called by the system when foreground work exceeds its allowed time; the transfer is
        // cancelled, then shown as an error with a resume hint.
        cancel();
        failed("Android paused this transfer. Open installation to resume.");
    }

    @Override
    public void onDestroy() {
        // Shuts down the worker with interruption and releases the wake lock even when foreground
        // state was not cleared.
        observer = null;
        disconnect();
        if (job != null) job.cancel(true);
        worker.shutdownNow();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    interface Observer {
        void changed();
    }

    /**
     * Local binding hands clients the service instance itself, so they call its package methods
     * directly.
     */
    final class LocalBinder extends Binder {
        InstallService service() {
            return InstallService.this;
        }
    }
}
