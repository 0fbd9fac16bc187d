/*
 * Hosts InstallActivity the way Android would start it. The constructor turns update checks off,
 * binds a live InstallService, launches the activity through the package's launcher intent, and
 * idles the main looper. Tests then read the screen as text lines and press buttons or fill fields
 * by their visible labels. They wait with until, which polls in real time. accounts and wifi
 * prepare the surroundings before construction, and close must run afterwards to cancel the
 * service and call drop on SteamStandIn.
 */
package org.jalvedex.port;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.dragonbra.javasteam.SteamStandIn;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts InstallActivity through the launcher intent, with InstallService bound to it as Android binds a
 * local service, and reads or drives its screen. Automatic update checks are turned off: no outside network.
 */
final class SetupHost {
    final InstallService service;
    final ActivityController<InstallActivity> controller;
    final InstallActivity activity;

    SetupHost() {
        this(null);
    }

    /** Launches with these extras (such as "manage") added to the launcher intent. */
    SetupHost(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the flag is written before the service and activity read it.
        app.getSharedPreferences("updates", 0).edit().putBoolean("enabled", false).commit();
        service = Robolectric.setupService(InstallService.class);
        Intent bind = new Intent(app, InstallService.class);
        // Makes bindService for this intent connect to this service instance, as a local bind
        // would on a device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, InstallService.class), service.onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The extras are merged into the launcher intent, so the activity sees them as its start
        // extras.
        if (extras != null) launch.putExtras(extras);
        controller = Robolectric.buildActivity(InstallActivity.class, launch).setup();
        activity = controller.get();
        // Runs work posted during setup, so the first screen is in place when the constructor
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the stand-in Steam server's account list and names it in its setting. */
    static void accounts(File folder, String lines) throws Exception {
        File list = new File(folder, "steam-accounts.txt");
        Files.writeString(list.toPath(), lines);
        // The path goes through a system property, so it holds for the whole test JVM until set
        // again.
        System.setProperty("javasteam.accounts", list.getPath());
    }

    /**
     * A connected Wi-Fi network with the wildcard address: the LAN share skips loopback addresses, and tests reach
     * its server through loopback only.
     */
    static void wifi() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Registered as connected Wi-Fi with matching capabilities and link properties, so lookups
        // through ConnectivityManager find it.
        Network wifi = ShadowNetwork.newInstance(77);
        shadowOf(manager).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByAddress(new byte[4]), 0));
        shadowOf(manager).setLinkProperties(wifi, link);
    }

    /** Each shown text: buttons as [label], fields as <hint> or their text. */
    List<String> screen() {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // isShown covers the ancestors too, so a hidden group drops its whole subtree.
        if (!view.isShown()) return;
        // Order matters: Button and EditText are both TextViews, so they are checked before the
        // plain TextView case. Empty plain texts are left out, and an EditText with no text shows
        // its hint; a blank field hinted Password reads <Password>.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        else if (view instanceof Button button) lines.add("[" + button.getText() + "]");
        else if (view instanceof EditText field)
            lines.add(field.length() > 0 ? "<" + field.getText() + ">" : "<" + field.getHint() + ">");
        else if (view instanceof TextView text && text.length() > 0) lines.add(text.getText().toString());
    }

    /**
     * Depth-first, and the first match wins. Only leaves are matched: an EditText by its hint, any
     * other TextView by its text, and hidden views are skipped. Returns null when nothing matches.
     */
    private <T extends View> T find(View view, Class<T> type, String label) {
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        } else if (type.isInstance(view) && view.isShown() && view instanceof TextView text
                && label.equals(String.valueOf(view instanceof EditText ? text.getHint() : text.getText())))
            return type.cast(view);
        return null;
    }

    void click(int label) {
        // A missing button makes find return null, so the call fails with a NullPointerException.
        find(activity.getWindow().getDecorView(), Button.class, activity.getString(label)).performClick();
        // Idles so the click's posted work has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int hint, String value) {
        // Sets the text without idling; the next click idles.
        find(activity.getWindow().getDecorView(), EditText.class, activity.getString(hint)).setText(value);
    }

    void until(BooleanSupplier condition) throws InterruptedException {
        // Robolectric's clock stands still here: the wait counts real sleeps (20 s in all).
        for (int wait = 0; wait < 1000; wait++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The looper is idled before each check, so the screen reflects finished background
            // work.
            if (condition.getAsBoolean()) return;
        }
        // On timeout the failure message lists the current screen.
        fail("Screen stayed at " + screen());
    }

    void untilShown(String text) throws InterruptedException {
        // Substring match against any line, bracketed buttons and hinted fields included.
        until(() -> screen().stream().anyMatch(line -> line.contains(text)));
    }

    void untilShown(int text) throws InterruptedException {
        untilShown(activity.getString(text));
    }

    void close() {
        service.cancel();
        SteamStandIn.INSTANCE.drop();
    }
}
