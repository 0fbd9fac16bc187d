/*
 * Runs the setup and management screen that either launches the game straight away or builds a
 * setup panel in code. On create it reads the installation record. If the game is owned, ready and
 * its data is present, and no "manage" extra was passed, it syncs the language and hands off to
 * MainActivity. Otherwise it binds InstallService and registers as its observer. Each stage change
 * then either rebuilds the single vertical panel in render() or refreshes progress, QR and LAN
 * widgets in place through updateProgress(). Logins, guard codes, patch zips and retry choices go
 * from the panel back to the service, and onDestroy releases the observer and binding.
 */
package org.jalvedex.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class InstallActivity extends Activity implements InstallService.Observer {
  /**
   * Request code for the zip picker started by patchButton; onActivityResult forwards the picked
   * URI to the service only when the request matches it.
   */
  private static final int PATCH = 502;

  private Installation installation;
  private LinearLayout panel;
  private InstallService service;
  /**
   * bound records whether bindService succeeded, so onDestroy unbinds only then. ready is cached
   * as owned plus the record's ready flag plus available data, so it is never true while owned is
   * false.
   */
  private boolean bound, owned, ready;
  /**
   * screen is the stage the panel was last built for, and setting it to empty forces the next
   * render() to rebuild. shownQr holds the challenge currently drawn, so the QR is re-encoded only
   * when the challenge changes.
   */
  private String screen = "", shownQr = "";
  private EditText username, password, guard;
  /**
   * render() nulls these widget references before every rebuild, so a non-null value tells
   * updateProgress() that the current screen shows that widget.
   */
  private ProgressBar progress;
  private TextView progressText;
  private TextView steamInfo;
  private ImageView qrView;
  private Button qrLanToggle;
  private Button qrSteamOpen;
  private TextView qrLanInfo;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is the service's in-process LocalBinder, so the service object is called
      // directly. Screen is cleared before observing so the next render rebuilds rather than only
      // refreshing.
      service = ((InstallService.LocalBinder) binder).service();
      screen = "";
      service.observe(InstallActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // With the service gone, render's target falls back to "choose". Clearing screen forces a
      // rebuild, which shows only the preparing message.
      service = null;
      screen = "";
      render();
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The launch-time update check starts only on a fresh launcher start: not on recreation, where
    // state is non-null, and not when the activity is opened with the "manage" extra.
    if (state == null && Intent.ACTION_MAIN.equals(getIntent().getAction())
        && !getIntent().getBooleanExtra("manage", false))
      AppUpdates.beginLaunch();
    installation = new Installation(this);
    systemBars();
    try {
      var info = installation.read();
      owned = info.optBoolean("owned");
      ready = owned && info.optBoolean("ready") && installation.dataAvailable();
      // Fast path straight into the game. Returning here leaves panel null and the service
      // unbound, so render(), onWindowFocusChanged and onPostResume do nothing and bound stays
      // false.
      if (ready && !getIntent().getBooleanExtra("manage", false)) {
        installation.syncLanguage(info);
        play();
        return;
      }
    } catch (Exception e) {
      // A failed read shows a dialog that finishes the activity; panel stays null.
      showFatal(e.getMessage());
      return;
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff0b1423);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24), dp(22), dp(24), dp(28));
    FrameLayout centeringFrame = new FrameLayout(this);
    // The panel width is capped at 700dp. For example, a 1080px screen at density 3 gives
    // dp(700)=2100, so the panel takes the full 1080px.
    centeringFrame.addView(panel, new FrameLayout.LayoutParams(
            Math.min(getResources().getDisplayMetrics().widthPixels, dp(700)),
            WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    scroll.addView(centeringFrame);
    root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
    applyInsetPadding(root);
    // Reruns only when the root's width changes. The panel takes that width minus the inset
    // padding, clamped at 0 and capped at 700dp. Example: width 1200, padding 60 on each side,
    // density 1.5 gives min(1080, 1050) = 1050px.
    root.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> {
      int width = right - left;
      if (width == oldRight - oldLeft)
        return;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
      params.width = Math.min(Math.max(0,
              width - root.getPaddingLeft() - root.getPaddingRight()), dp(700));
      panel.setLayoutParams(params);
    });
    // BIND_AUTO_CREATE starts the service if needed. The render() that follows runs before the
    // connection arrives and shows the preparing message.
    bound = bindService(new Intent(this, InstallService.class), connection,
            BIND_AUTO_CREATE);
    render();
  }

  @SuppressWarnings("deprecation")
  private void systemBars() {
    Window window = getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    window.setStatusBarColor(0xff0b1423);
    window.setNavigationBarColor(0xff0b1423);
    if (Build.VERSION.SDK_INT >= 30) {
      window.setDecorFitsSystemWindows(false);
      var controller = window.getInsetsController();
      if (controller != null) {
        controller.show(WindowInsets.Type.systemBars());
        controller.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    }
    // Lets the window resize when the keyboard opens, so the scroll view can bring the input
    // fields into view.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  private void applyInsetPadding(View content) {
    // Turns system bar and display cutout insets into padding on the root so content stays clear
    // of them. The insets are returned unconsumed. Before API 30 the older system-window inset
    // getters supply the same four values.
    content.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      int left, top, right, bottom;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets inset = windowInsets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        left = inset.left;
        top = inset.top;
        right = inset.right;
        bottom = inset.bottom;
      } else {
        left = windowInsets.getSystemWindowInsetLeft();
        top = windowInsets.getSystemWindowInsetTop();
        right = windowInsets.getSystemWindowInsetRight();
        bottom = windowInsets.getSystemWindowInsetBottom();
      }
      view.setPadding(left, top, right, bottom);
      return windowInsets;
    });
    // Asks for a fresh insets pass so the new listener runs at once instead of waiting for the
    // next change.
    content.requestApplyInsets();
  }

  /**
   * Maps a service stage to its label. Any stage not listed, such as "choose" or "error", gets the
   * choose label.
   */
  static String stageLabel(Context context, String stage) {
    switch (stage) {
      case "qr": return context.getString(R.string.setup_qr);
      case "guard": return context.getString(R.string.setup_guard);
      case "mobile": return context.getString(R.string.setup_mobile);
      case "ownership": return context.getString(R.string.setup_ownership);
      case "authenticating": return context.getString(R.string.setup_authenticating);
      case "connecting": return context.getString(R.string.setup_connecting);
      case "downloading": return context.getString(R.string.setup_downloading);
      case "importing": return context.getString(R.string.setup_importing);
      case "verifying": return context.getString(R.string.setup_verifying);
      case "preparing": return context.getString(R.string.setup_preparing);
      case "ready": return context.getString(R.string.setup_ready);
      default: return context.getString(R.string.setup_choose);
    }
  }

  @Override
  public void changed() {
    // The observer callback may arrive off the main thread, and render touches views, so it is
    // posted to the UI thread.
    runOnUiThread(this::render);
  }

  private void render() {
    if (panel == null)
      return;
    String target = service == null ? "choose" : service.stage;
    // A repeat of the same stage only refreshes values. "error" and "guard" always rebuild because
    // their content can change without a stage change: a wrong guard code keeps the stage at
    // "guard" but must add the warning line.
    if (screen.equals(target) && !target.equals("error") && !target.equals("guard")) {
      updateProgress();
      return;
    }
    try {
      // The record is read again on every rebuild, because a download or import in the service may
      // have changed owned or ready.
      var info = installation.read();
      owned = info.optBoolean("owned");
      ready = owned && info.optBoolean("ready") && installation.dataAvailable();
    } catch (Exception e) {
      showFatal(e.getMessage());
      return;
    }
    screen = target;
    panel.removeAllViews();
    progress = null;
    progressText = null;
    steamInfo = null;
    qrView = null;
    qrLanToggle = null;
    qrSteamOpen = null;
    qrLanInfo = null;
    // Clearing shownQr makes updateProgress encode the challenge into the newly created qrView.
    shownQr = "";
    heading();
    space(18);
    if (service == null) {
      panel.addView(text(getString(R.string.setup_preparing), 16, 0xffdce6f3));
      return;
    }
    if (target.equals("error")) {
      panel.addView(text(getString(R.string.setup_failure), 19, 0xffedf3fa));
      panel.addView(text(service.error, 14, 0xffc5d2e2));
      space(12);
      // A retryAction of OPTIONS offers a return to the install screen; any other value offers a retry,
      // which retry() interprets.
      button(service.retryAction == InstallRetry.OPTIONS ? R.string.setup_back_install : R.string.setup_retry,
          this::retry);
      if (ready)
        emphasize(button(R.string.setup_play, this::play));
      return;
    }
    // While the service is busy, "qr" shows the code and LAN controls, "guard" a code field, and
    // "mobile" only its label. Every other busy stage gets a progress bar with a text line. All of
    // them end with a cancel button.
    if (service.busy()) {
      panel.addView(text(stageLabel(this, target), 18, 0xffedf3fa));
      if (target.equals("qr")) {
        panel.addView(text(getString(R.string.setup_qr_guide), 15, 0xffb7cce1));
        qrLanControls();
        qrView = new ImageView(this);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(240));
        imageParams.topMargin = dp(12);
        panel.addView(qrView, imageParams);
      } else if (target.equals("guard")) {
        if (service.incorrect)
          panel.addView(text(getString(R.string.setup_guard_wrong), 14, 0xffd5b887));
        guard = input(getString(R.string.setup_guard), InputType.TYPE_CLASS_TEXT);
        // The guard field is read when submit is pressed, not when the screen is built.
        button(R.string.setup_submit, () -> service.submitGuard(guard.getText().toString()));
      } else if (!target.equals("mobile")) {
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        panel.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(12)));
        progressText = text("", 14, 0xffb8c9dd);
        panel.addView(progressText);
      }
      space(18);
      button(R.string.setup_cancel, () -> service.cancel());
      // Fills the new widgets with the current values at once instead of waiting for the next
      // change.
      updateProgress();
      return;
    }
    // Without ownership, only the login form is offered.
    if (!owned) {
      loginForm();
      return;
    }
    boolean steam;
    boolean korean;
    try {
      var info = installation.read();
      // steam requires both ready and the "steam" backend, and korean requires steam, so neither
      // is ever true on an unfinished install.
      steam = ready && info.optString("backend").equals("steam");
      korean = steam && info.optString("edition").equals("korean");
    } catch (Exception e) {
      showFatal(e.getMessage());
      return;
    }
    // A device whose first locale language is "ko" gets the patch button near the top, styled as
    // primary; other steam installs get it at the bottom.
    boolean koreanDevice = steam
            && getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ko");
    if (ready) {
      panel.addView(text(getString(R.string.setup_offline), 15, 0xffb7cce1));
      emphasize(button(R.string.setup_play, this::play));
      if (koreanDevice)
        patchButton(true, korean);
      space(20);
    } else
      panel.addView(text(getString(R.string.setup_missing), 15, 0xffb7cce1));
    panel.addView(text(getString(ready ? R.string.setup_manage : R.string.setup_choose), 20,
            0xffedf3fa));
    space(8);
    // Label choice: ready with steam shows the installed label, ready without steam shows the
    // ready label, and not ready shows the steam label. When ready, the button is disabled just
    // below.
    Button steamButton = button(ready
            ? (steam ? R.string.setup_steam_installed : R.string.setup_ready)
            : R.string.setup_steam, () -> {
      if (service == null || service.busy())
        return;
      // Android 13+ needs the runtime permission to show the progress notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 11);
      // requestPermissions does not block, so the download or relogin goes ahead without waiting
      // for the permission answer. Without a download-capable connection, the relogin form is
      // shown instead.
      if (!connectedForDownload())
        loginFormScreen();
      else
        service.download();
    });
    if (ready)
      disable(steamButton);
    else
      emphasize(steamButton);
    if (!ready) {
      // A non-null steamInfo tells updateProgress to fill in the estimated sizes and free space.
      steamInfo = text("", 14, 0xff9cb2ca);
      panel.addView(steamInfo);
      updateProgress();
      String hint = getString(R.string.setup_patch_hint);
      // An empty hint string adds no extra line.
      if (!hint.isEmpty())
        panel.addView(text(hint, 14, 0xff9cb2ca));
    }
    if (steam && !koreanDevice) {
      space(18);
      patchButton(false, korean);
    }
  }

  private void disable(Button button) {
    // Replaces the button's background with a flat grey one and dims the text, so it reads as
    // disabled.
    button.setEnabled(false);
    button.setTextColor(0xff788798);
    var background = new GradientDrawable();
    background.setColor(0xff1b2838);
    background.setCornerRadius(dp(7));
    button.setBackground(background);
  }

  private void emphasize(Button button) {
    button.setTextSize(17);
    button.setTypeface(null, Typeface.BOLD);
    var background = new GradientDrawable();
    background.setColor(0xff39749d);
    background.setCornerRadius(dp(7));
    button.setBackground(background);
    // Changes the height through the existing layout params, which works only because button() has
    // already added the view to the panel.
    button.getLayoutParams().height = dp(56);
  }

  private void patchButton(boolean primary, boolean installed) {
    // Opens the system document picker for zip files. The chosen URI arrives in onActivityResult
    // under PATCH. An installed patch gets a disabled button and no info text; a primary, not yet
    // installed one gets an outlined style.
    Button patch = button(installed ? R.string.setup_patch_installed : R.string.setup_patch,
            () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("application/zip")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PATCH));
    if (installed)
      disable(patch);
    else if (primary) {
      var background = new GradientDrawable();
      background.setColor(0xff315a78);
      background.setStroke(dp(1), 0xff6591b0);
      background.setCornerRadius(dp(7));
      patch.setBackground(background);
    }
    if (!installed)
      panel.addView(text(getString(R.string.setup_patch_info), 14, 0xff9cb2ca));
  }

  private void qrLanControls() {
    // button() appends to the panel, so the toggle is taken out and re-added inside a row that
    // keeps its original margins. Weight 1 gives the toggle the space left beside the 48dp help
    // icon.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (
        qrLanToggle = button(R.string.setup_qr_lan_start, () -> service.toggleQrLan())
    ).getLayoutParams();
    panel.removeView(qrLanToggle);
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(qrLanToggle, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    ImageButton help = new ImageButton(this);
    help.setImageDrawable(new IconDrawable("help"));
    help.setContentDescription(getString(R.string.setup_qr_lan_title));
    help.setBackgroundColor(Color.TRANSPARENT);
    help.setPadding(dp(12), dp(12), dp(12), dp(12));
    help.setOnClickListener(view -> new AlertDialog.Builder(this)
            .setTitle(R.string.setup_qr_lan_title)
            .setMessage(getString(R.string.setup_qr_lan_help,
                    getString(R.string.setup_qr_lan_start),
                    getString(R.string.setup_steam_authenticator)))
            .setPositiveButton(android.R.string.ok, null)
            .show());
    row.addView(help, new LinearLayout.LayoutParams(dp(48), dp(48)));
    panel.addView(row, params);
    qrLanInfo = text("", 14, 0xffb7cce1);
    // Selectable so the shown LAN address can be copied.
    qrLanInfo.setTextIsSelectable(true);
    panel.addView(qrLanInfo);
    // Hidden by updateProgress until a LAN URL exists.
    qrSteamOpen = button(R.string.setup_steam_authenticator, this::openSteamAuthenticator);
  }

  private void openSteamAuthenticator() {
    // Does nothing unless the service is in the "qr" stage and has a challenge.
    if (service == null || !service.stage.equals("qr") || service.qrChallenge.isEmpty())
      return;
    try {
      // The encoded matrix is discarded. An exception from encode, or from startActivity when no
      // activity in that package handles the link, ends in the same toast.
      SteamQr.encode(service.qrChallenge, 128);
      startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse(service.qrChallenge)).setPackage("com.valvesoftware.android.steam.community"));
    } catch (Exception missingSteamApp) {
      Toast.makeText(this, R.string.setup_steam_app_missing, Toast.LENGTH_LONG).show();
    }
  }

  private boolean connectedForDownload() {
    return service != null && service.connectedForDownload();
  }

  private void retry() {
    // The action is captured before cancel(), and screen is cleared so a rebuild follows. Action
    // QR restarts QR login, PASSWORD shows the relogin form, and anything else lets render()
    // choose from the current stage.
    int action = service.retryAction;
    service.cancel();
    screen = "";
    if (action == InstallRetry.QR) service.loginQr();
    else if (action == InstallRetry.PASSWORD) loginFormScreen();
    else render();
  }

  private void loginFormScreen() {
    // Builds the relogin form by hand instead of through render(), marking the panel as "login".
    screen = "login";
    panel.removeAllViews();
    heading();
    panel.addView(text(getString(R.string.setup_relogin), 15, 0xffb7cce1));
    loginForm();
  }

  private void loginForm() {
    button(R.string.setup_qr, () -> {
      if (service != null)
        service.loginQr();
    });
    space(12);
    panel.addView(text(getString(R.string.setup_intro), 15, 0xffb7cce1));
    space(12);
    username = input(getString(R.string.setup_user),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    password = passwordInput();
    button(R.string.setup_login, () -> {
      // Ignores a blank or whitespace-only username and an empty password; the username is passed
      // on untrimmed.
      if (service == null || username.getText().toString().trim().isEmpty()
          || password.length() == 0)
        return;
      // The password is copied into a char array and the field is cleared before the service call,
      // so this class never holds it as a String.
      char[] secret = new char[password.length()];
      password.getText().getChars(0, password.length(), secret, 0);
      var user = username.getText().toString();
      password.setText("");
      service.login(user, secret);
    });
  }

  private void updateProgress() {
    if (service == null)
      return;
    // Re-encodes only when the challenge differs from the one drawn.
    if (qrView != null && !service.qrChallenge.equals(shownQr)) {
      try {
        shownQr = service.qrChallenge;
        // The code is encoded at 240dp and copied row-major into pixels at y*width+x. A 720 by 720
        // matrix, for example, fills 518,400 entries.
        BitMatrix matrix = SteamQr.encode(shownQr, dp(240));
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
          for (int x = 0; x < width; x++)
            pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        qrView.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
      } catch (Exception malformed) {
        qrView.setImageDrawable(null);
        // An encoding failure clears the image and opens the dialog that finishes the activity.
        showFatal(malformed.getMessage());
      }
    }
    if (qrLanToggle != null) {
      // Label order: starting first, then start when there is no URL, otherwise stop. The toggle
      // stays disabled while starting.
      qrLanToggle.setText(service.qrLanStarting ? R.string.setup_qr_lan_starting
              : service.qrLanUrl.isEmpty() ? R.string.setup_qr_lan_start
              : R.string.setup_qr_lan_stop);
      qrLanToggle.setEnabled(!service.qrLanStarting);
      // An error message takes priority over the address; an empty status hides the line.
      String lanStatus = !service.qrLanError.isEmpty() ? service.qrLanError
              : service.qrLanUrl.isEmpty() ? ""
              : getString(R.string.setup_qr_lan_address, service.qrLanUrl);
      qrLanInfo.setText(lanStatus);
      qrLanInfo.setVisibility(lanStatus.isEmpty() ? View.GONE : View.VISIBLE);
      qrSteamOpen.setVisibility(service.qrLanUrl.isEmpty() ? View.GONE : View.VISIBLE);
    }
    if (progress != null) {
      // Indeterminate while the total is unknown. Otherwise the fraction is capped at 1 and scaled
      // to 0–1000, so 0.4567 becomes 456.
      progress.setIndeterminate(service.total <= 0);
      if (service.total > 0) {
        progress.setMax(1000);
        progress.setProgress((int) (Math.min(1f, service.fraction) * 1000f));
      }
    }
    // While downloading, the line shows transfer details with sizes in GB and speed in MB/s. Other
    // stages show percent and done/total: total 8e9 with done 2e9 and fraction 0.25 gives "25.0% ·
    // 2.00 / 8.00 GB". With an unknown total it shows only done, and an empty line when nothing is
    // done.
    if (progressText != null && service.stage.equals("downloading"))
      progressText.setText(getString(R.string.setup_transfer_info,
              service.fraction * 100f, service.transfer.received / 1e9,
              service.transfer.unpacked / 1e9,
              service.transfer.bytesPerSecond(SystemClock.elapsedRealtime()) / 1e6,
              service.estimatedInstall / 1e9));
    else if (progressText != null)
      progressText.setText(service.total > 0
              ? String.format(Locale.getDefault(), "%.1f%% · %.2f / %.2f GB",
              service.fraction * 100f, service.done / 1e9, service.total / 1e9)
              : service.done > 0
              ? String.format(Locale.getDefault(), "%.2f GB", service.done / 1e9) : "");
    if (steamInfo != null) {
      // When getExternalFilesDir returns null, free space is shown as 0.
      File root = getExternalFilesDir(null);
      steamInfo.setText(getString(R.string.setup_steam_info,
              String.format(Locale.getDefault(), "%.1f", service.estimatedInstall / 1e9))
              + (service.estimatedDownload > 0
              ? String.format(Locale.getDefault(), "\n↓ %.2f GB", service.estimatedDownload / 1e9)
              : "")
              + "\n" + getString(R.string.setup_available,
              root == null ? 0.0 : root.getUsableSpace() / 1e9));
    }
  }

  private void play() {
    try {
      // Readiness is checked again because the record may have changed since it was cached. The
      // service is disconnected before MainActivity starts, and CLEAR_TOP plus finish() leaves no
      // setup screen behind.
      if (!installation.ready() || !installation.dataAvailable())
        throw new IllegalStateException(getString(R.string.setup_missing));
      installation.syncLanguage(installation.read());
      if (service != null)
        service.disconnect();
      startActivity(new Intent(this, MainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
    } catch (Exception e) {
      showFatal(e.getMessage());
    }
  }

  private void showFatal(String message) {
    // Every fatal path ends here; pressing OK finishes the activity.
    new AlertDialog.Builder(this)
            .setTitle(R.string.setup_failure).setMessage(message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show();
  }

  // Password field with a show/hide toggle; the text is not saved with the view state.
  private EditText passwordInput() {
    // input() has already added the field, so it is moved into a frame that keeps its original
    // layout params. The extra 52dp of right padding keeps text from running under the 48dp reveal
    // button.
    EditText input = input(getString(R.string.setup_password),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    input.setSaveEnabled(false);
    input.setAutofillHints("password");
    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) input.getLayoutParams();
    panel.removeView(input);
    FrameLayout row = new FrameLayout(this);
    input.setPadding(input.getPaddingLeft(), input.getPaddingTop(),
            input.getPaddingRight() + dp(52), input.getPaddingBottom());
    row.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    ImageButton reveal = new ImageButton(this);
    reveal.setImageDrawable(new IconDrawable("show"));
    reveal.setContentDescription(getString(R.string.setup_password_show));
    reveal.setBackgroundColor(Color.TRANSPARENT);
    reveal.setPadding(dp(12), dp(12), dp(12), dp(12));
    row.addView(reveal, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END));
    reveal.setOnClickListener(view -> {
      // Changing the transformation method can reset the cursor, so the old selection is saved and
      // restored, clamped to the text length.
      int start = input.getSelectionStart(), end = input.getSelectionEnd();
      boolean hidden = input.getTransformationMethod() instanceof PasswordTransformationMethod;
      input.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
      if (start >= 0 && end >= 0)
        input.setSelection(Math.min(start, input.length()), Math.min(end, input.length()));
      reveal.setImageDrawable(new IconDrawable(hidden ? "hide" : "show"));
      reveal.setContentDescription(getString(hidden
          ? R.string.setup_password_hide : R.string.setup_password_show));
    });
    panel.addView(row, params);
    return input;
  }

  private EditText input(String hint, int type) {
    // Each field is appended to the panel at once, 52dp tall with a 10dp top margin, and returned
    // to the caller.
    EditText input = new EditText(this);
    input.setTextColor(0xffedf3fa); input.setHintTextColor(0xff91a6bf); input.setHint(hint);
    input.setSingleLine(true); input.setInputType(type); input.setTextSize(16);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
    params.topMargin = dp(10); panel.addView(input, params); return input;
  }

  private TextView text(String value, int size, int color) {
    // Unlike button() and input(), this does not add the view; callers place it themselves.
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(size); view.setTextColor(color);
    view.setPadding(0, dp(6), 0, dp(6)); view.setLineSpacing(dp(3), 1f); return view;
  }

  private Button button(int label, Runnable action) {
    // The default state animator and tint are cleared so the flat rounded drawable shows
    // unchanged. The button is added to the panel at once, so callers that need another position
    // remove and re-add it.
    Button button = new Button(this);
    button.setText(label); button.setTextSize(15); button.setTextColor(0xffffffff);
    button.setAllCaps(false); button.setStateListAnimator(null);
    button.setBackgroundTintList(null);
    var background = new GradientDrawable();
    background.setColor(0xff284563); background.setCornerRadius(dp(7));
    button.setBackground(background);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
    params.topMargin = dp(10); params.bottomMargin = dp(4);
    panel.addView(button, params);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private void heading() {
    // Kept on one line, with the text shrinking from 22sp down to 12sp when the title is too wide.
    TextView title = text(getString(R.string.app_name) + " "
            + getString(R.string.setup_unofficial), 22, 0xffedf3fa);
    title.setTypeface(null, Typeface.BOLD);
    title.setSingleLine(true);
    title.setAutoSizeTextTypeUniformWithConfiguration(12, 22, 1,
            TypedValue.COMPLEX_UNIT_SP);
    panel.addView(title);
  }

  private void space(int height) {
    // A 1px-wide blank view used only for vertical spacing.
    panel.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }

  private int dp(float value) {
    // Rounds to whole pixels: 7dp at density 2.625 is 18.375, which becomes 18.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Cancelled picks, empty results, or a missing service end here with nothing imported.
    if (result != RESULT_OK || data == null || data.getData() == null || service == null)
      return;
    var uri = data.getData();
    try {
      // Asks for a persistable read grant, and ignores a provider that refuses it; the import
      // still goes ahead.
      getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ignored) {}
    if (request == PATCH) service.importPatch(uri);
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Runs only for changes handled without recreation, where bar colours and flags are applied
    // again.
    systemBars();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // panel is null on the fast path into the game, so these update hooks run only while the setup
    // screen is showing.
    if (focused && panel != null)
      AppUpdates.focused(this);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (panel != null)
      AppUpdates.launch(this);
  }

  @Override
  protected void onDestroy() {
    AppUpdates.detach(this);
    // Stops the service from calling back into a destroyed activity, then unbinds only if binding
    // succeeded.
    if (service != null)
      service.observe(null);
    if (bound)
      unbindService(connection);
    super.onDestroy();
  }
}
