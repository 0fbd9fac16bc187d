/*
 * Shows a full-screen dialog that lists the groups of a HistoryModel, newest at the bottom, with
 * play or stop and rewind buttons on each row. The adapter builds GroupView rows, and each row's
 * MessageView lays out the group's text with small readings above it, keeping the layouts in a
 * shared LayoutCache. Button taps go to the three callbacks given to the constructor. The owner
 * drives the display through pending, replay, rewinding, replaceModel and contentArea. The shared
 * playing key and pending flag are read by every row on bind, so each of these calls ends with
 * notifyDataSetChanged to rebind the visible rows.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class HistoryView extends SwipeDialog {
  private static final Typeface NORMAL = Typeface.create("serif", Typeface.NORMAL);
  private static final Typeface ITALIC = Typeface.create("serif", Typeface.ITALIC);
  /**
   * Each tap callback receives the tapped group. selected runs for a playable group that is not
   * playing, stop runs when the playing group is tapped again, and rewind runs for a rewindable
   * group.
   */
  private final Consumer<HistoryModel.Group> selected;
  private final Runnable stop;
  private final Consumer<HistoryModel.Group> rewind;
  HistoryModel model;
  private LinearLayout contentRoot;
  private FrameLayout restoreOverlay;
  private boolean rewinding;
  /**
   * These are fractions of the source size, not pixels. Right and bottom are edge positions, so
   * the defaults of 0, 0, 1, 1 give no padding until contentArea is called.
   */
  private float safeLeft, safeTop, safeRight = 1, safeBottom = 1;
  private int sourceWidth, sourceHeight;
  private final LayoutCache layouts = new LayoutCache();
  /**
   * Holds the key of the highlighted group, compared with group.key on bind. An empty string means
   * no group is playing.
   */
  private String playing = "";
  /**
   * While true, both buttons on every row are disabled and their taps are ignored. A play tap sets
   * it; the owner clears it through pending(false), rewinding(false) or replaceModel.
   */
  private boolean pending;
  private ListView list;
  private final BaseAdapter adapter = new BaseAdapter() {
    @Override public int getCount() { return model.groups.size(); }
    @Override public Object getItem(int index) { return model.groups.get(index); }
    // Each row's id is its group's start value.
    @Override public long getItemId(int index) { return model.groups.get(index).start; }
    @Override public View getView(int index, View convert, ViewGroup parent) {
      // Only GroupView instances are reused; any other recycled view is replaced.
      GroupView view = convert instanceof GroupView ? (GroupView) convert : new GroupView();
      view.bind(model.groups.get(index));
      return view;
    }
  };

  HistoryView(Context context, HistoryModel model, Consumer<HistoryModel.Group> selected, Runnable stop,
      Consumer<HistoryModel.Group> rewind) {
    super(context);
    this.model = model;
    this.selected = selected;
    this.stop = stop;
    this.rewind = rewind;
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // pullPreview comes from the superclass; when it is set, 0 turns window animations off. show()
    // applies the same choice again.
    getWindow().setWindowAnimations(pullPreview ? 0 : R.style.HistoryMotion);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(getContext());
    contentRoot = root;
    // Padding is a fraction of the root's real size, so it is recomputed whenever the root is laid
    // out again.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
      applySafeArea());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xb30b1423);

    LinearLayout top = new LinearLayout(getContext());
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(12), dp(6), dp(12), dp(6));
    ImageButton back = button("back", "履歴を閉じる");
    back.setOnClickListener(view -> cancel());
    top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title = new TextView(getContext());
    title.setText(UiText.text(getContext(), "履歴"));
    title.setTextColor(0xffeaf1fc);
    title.setTextSize(20);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    title.setPadding(dp(14), 0, 0, 0);
    top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    ImageButton close = button("close", "閉じる");
    close.setOnClickListener(view -> cancel());
    top.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

    FrameLayout listFrame = new FrameLayout(getContext());
    list = new ListView(getContext());
    list.setBackgroundColor(Color.TRANSPARENT);
    list.setDivider(null);
    list.setItemsCanFocus(true);
    list.setSelector(new ColorDrawable(Color.TRANSPARENT));
    // Rows stack from the bottom, so a short history sits at the bottom edge, and the last group
    // is selected at the end of onCreate.
    list.setStackFromBottom(true);
    list.setPadding(dp(12), dp(4), dp(12), dp(20));
    list.setClipToPadding(false);
    list.setCacheColorHint(Color.TRANSPARENT);
    list.setAdapter(adapter);
    listFrame.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    TextView empty = new TextView(getContext());
    empty.setText(UiText.text(getContext(), "履歴はまだありません"));
    empty.setTextSize(18);
    empty.setTextColor(0xffafc2dc);
    empty.setGravity(Gravity.CENTER);
    listFrame.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // ListView shows this text instead of the list whenever the adapter count is zero.
    list.setEmptyView(empty);

    root.addView(listFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    FrameLayout frame = new FrameLayout(getContext());
    frame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    restoreOverlay = new FrameLayout(getContext());
    restoreOverlay.setBackgroundColor(0xcc000000);
    // Being clickable, the overlay takes taps that would otherwise reach the list beneath it while
    // a rewind runs.
    restoreOverlay.setClickable(true);
    restoreOverlay.setVisibility(View.GONE);
    frame.addView(restoreOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout busy = new LinearLayout(getContext());
    busy.setOrientation(LinearLayout.VERTICAL);
    busy.setGravity(Gravity.CENTER);
    busy.setPadding(dp(24), dp(24), dp(24), dp(24));
    restoreOverlay.addView(busy, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
    ProgressBar spinner = new ProgressBar(getContext());
    spinner.setIndeterminate(true);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffa8c8ec));
    busy.addView(spinner, new LinearLayout.LayoutParams(dp(56), dp(56)));
    TextView busyText = new TextView(getContext());
    busyText.setText(UiText.key(getContext(), "history_rewind_busy"));
    busyText.setTextColor(0xffeaf1fc);
    busyText.setTextSize(22);
    busyText.setGravity(Gravity.CENTER);
    busyText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    busyText.setPadding(0, dp(18), 0, 0);
    busyText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    busy.addView(busyText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setContentView(frame);
    applySafeArea();
    // The predicate allows the swipe only when the list cannot scroll further down, or when there
    // is no list.
    swipeDismiss(1, () -> list == null || !list.canScrollVertically(1));
    // Posted so the selection runs after the list is attached and laid out.
    if (!model.groups.isEmpty()) list.post(() -> list.setSelection(model.groups.size() - 1));
  }

  /**
   * Stores the area as fractions of the given source size, so it can scale to any root size. For
   * example, a 1000-wide source with left 100 and right 900 gives 0.1 and 0.9, which on a
   * 2000-wide root is 200 px of padding on each side. A null area or a size of zero or less is
   * ignored, which avoids dividing by zero.
   */
  void contentArea(RectF area, int width, int height) {
    if (area == null || width <= 0 || height <= 0) return;
    sourceWidth = width;
    sourceHeight = height;
    safeLeft = area.left / width;
    safeTop = area.top / height;
    safeRight = area.right / width;
    safeBottom = area.bottom / height;
    applySafeArea();
  }

  private void applySafeArea() {
    if (contentRoot == null) return;
    // Before the first layout the root's size is 0, so the source size is used instead.
    int width = contentRoot.getWidth() > 0 ? contentRoot.getWidth() : sourceWidth;
    int height = contentRoot.getHeight() > 0 ? contentRoot.getHeight() : sourceHeight;
    contentRoot.setPadding(Math.round(width * safeLeft), Math.round(height * safeTop),
      Math.round(width * (1f - safeRight)), Math.round(height * (1f - safeBottom)));
  }

  @Override public void show() {
    super.show();
    Window window = getWindow();
    if (window == null) return;
    window.setWindowAnimations(pullPreview ? 0 : R.style.HistoryMotion);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0);
    WindowManager.LayoutParams attrs = window.getAttributes();
    // API 30 and above use the ALWAYS cutout mode; older versions use SHORT_EDGES.
    attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
      ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    window.setAttributes(attrs);
    if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
    window.setStatusBarColor(0xff0b1423);
    window.setNavigationBarColor(0xff0b1423);
    // -1 is MATCH_PARENT, so the window fills the screen in both directions.
    window.setLayout(-1, -1);
    // Immersive sticky: status and navigation bars stay hidden while the history is shown.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * true makes the dialog non-cancelable, disables every row, shows the overlay and hides the
   * content from accessibility services; false reverses all of these. Passing false also clears a
   * pending flag set by a play tap.
   */
  void rewinding(boolean busy) {
    rewinding = busy;
    setCancelable(!busy);
    pending(busy);
    if (restoreOverlay != null) restoreOverlay.setVisibility(busy ? View.VISIBLE : View.GONE);
    if (contentRoot != null) {
      contentRoot.setImportantForAccessibility(busy ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // While rewinding, every touch is reported as consumed and never reaches the views.
    return rewinding || super.dispatchTouchEvent(event);
  }

  void pending(boolean busy) {
    // Skips the rebind when the flag does not change.
    if (pending == busy) return;
    pending = busy;
    adapter.notifyDataSetChanged();
  }

  /**
   * Resets the playing and pending state for the new model. The layout cache is cleared because
   * its keys come from group keys, and a new model could reuse a key for different rows.
   */
  void replaceModel(HistoryModel model) {
    this.model = model;
    playing = "";
    pending = false;
    layouts.clear();
    adapter.notifyDataSetChanged();
    // Jumps to the newest group, as onCreate does.
    if (list != null && !this.model.groups.isEmpty()) list.setSelection(this.model.groups.size() - 1);
  }

  /**
   * Asks the model which group the state belongs to. A null result clears the highlight. Rows are
   * rebound only when the key changes.
   */
  void replay(JSONObject state) {
    HistoryModel.Group group = model.playingGroup(state);
    String key = group == null ? "" : group.key;
    if (key.equals(playing)) return;
    playing = key;
    adapter.notifyDataSetChanged();
  }

  /**
   * Detaches the adapter and drops the cached layouts once the dialog is gone.
   */
  @Override public void dismiss() {
    super.dismiss();
    if (list != null) list.setAdapter(null);
    layouts.clear();
  }

  /**
   * The label goes through UiText.text for both the content description and the tooltip.
   */
  private ImageButton button(String symbol, String label) {
    ImageButton button = new ImageButton(getContext());
    button.setImageDrawable(new Symbol(symbol));
    button.setContentDescription(UiText.text(getContext(), label));
    button.setTooltipText(UiText.text(getContext(), label));
    button.setPadding(dp(11), dp(11), dp(11), dp(11));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xb32c4a6b);
    background.setCornerRadius(dp(12));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448dbbe9), background, null));
    return button;
  }

  /**
   * Converts dp to pixels. For example, at density 2.5, dp(12) = round(30) = 30.
   */
  private int dp(float value) {
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Holds the message and note in a weighted column, with a fixed 54 dp column of buttons on the
   * right. Its state comes entirely from bind, because the adapter reuses rows.
   */
  private final class GroupView extends LinearLayout {
    HistoryModel.Group group;
    final MessageView message;
    final ImageButton playback, rewindButton;
    final TextView note;

    GroupView() {
      super(HistoryView.this.getContext());
      setOrientation(HORIZONTAL);
      setGravity(Gravity.TOP);
      setPadding(dp(14), dp(14), dp(10), dp(14));

      LinearLayout body = new LinearLayout(getContext());
      body.setOrientation(VERTICAL);
      message = new MessageView(getContext(), layouts);
      body.addView(message, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      note = new TextView(getContext());
      note.setTextSize(11);
      note.setTextColor(0xffa8bdd7);
      note.setPadding(0, dp(7), 0, 0);
      body.addView(note);
      addView(body, new LayoutParams(0, WRAP_CONTENT, 1));

      playback = button("play", "音声を再生");
      LinearLayout controls = new LinearLayout(getContext());
      controls.setOrientation(VERTICAL);
      controls.addView(playback, new LayoutParams(dp(44), dp(44)));
      rewindButton = button("rewind", UiText.key(getContext(), "history_rewind"));
      LayoutParams rewindParams = new LayoutParams(dp(44), dp(44));
      rewindParams.topMargin = dp(8);
      controls.addView(rewindButton, rewindParams);
      addView(controls, new LayoutParams(dp(54), WRAP_CONTENT));
      rewindButton.setOnClickListener(view -> {
        // Checked again at tap time, in addition to the enabled state set in bind.
        if (group != null && !pending && group.rewindable) rewind.accept(group);
      });
      // Tapping the playing group always stops it, even when the group is not playable. Any other
      // group must be playable. pending is set before selected runs, so further taps are ignored
      // until the owner clears it.
      playback.setOnClickListener(view -> {
        if (group == null || pending) return;
        if (group.key.equals(playing)) {
          stop.run();
          return;
        }
        if (!group.playable) return;
        pending(true);
        selected.accept(group);
      });
    }

    /**
     * Highlights the playing group with a tint and a 1 dp stroke. The layout params are replaced
     * because ListView children need AbsListView.LayoutParams.
     */
    void bind(HistoryModel.Group group) {
      this.group = group;
      boolean playingGroup = group.key.equals(playing);
      GradientDrawable background = new GradientDrawable();
      background.setColor(playingGroup ? 0x442d5178 : Color.TRANSPARENT);
      background.setCornerRadius(0);
      if (playingGroup) background.setStroke(dp(1), 0xff88b1da);
      setBackground(background);
      setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      message.group(group);

      rewindButton.setEnabled(!pending && group.rewindable);
      // The faded look depends only on rewindable, not on pending, so a row disabled by pending
      // still looks fully opaque.
      rewindButton.setAlpha(group.rewindable ? 1 : .4f);
      rewindButton.setTooltipText(UiText.key(getContext(), group.rewindable ? "history_rewind" : "history_rewind_unavailable"));
      // The play button is hidden for groups without voice.
      playback.setVisibility(group.hasVoice ? View.VISIBLE : View.GONE);
      // A playing group stays enabled even when it is not playable, so that it can still be
      // stopped.
      playback.setEnabled(!pending && (playingGroup || group.playable));
      playback.setAlpha(!playingGroup && !group.playable ? .4f : 1);
      playback.setImageDrawable(new Symbol(playingGroup ? "stop" : "play"));
      // The label is chosen in order: stop for the playing group, play for a playable one,
      // otherwise the group's reason text.
      String playbackName = playingGroup ? "音声を停止" : group.playable ? "音声を再生" : group.reason;
      playback.setContentDescription(UiText.text(getContext(), playbackName));
      playback.setTooltipText(UiText.text(getContext(), playbackName));
      // The reason is shown as a note only when the group has voice that cannot be played.
      note.setText(group.hasVoice && !group.playable ? UiText.text(getContext(), group.reason) : "");
      note.setVisibility(!group.hasVoice || group.playable ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Draws one group's text. onMeasure gets the layout from the shared cache or builds it, and
   * onDraw paints only the glyphs near the visible clip.
   */
  private static final class MessageView extends View {
    HistoryModel.Group group;
    final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    final Rect clip = new Rect();
    Layout layout;
    final LayoutCache cache;

    MessageView(Context context, LayoutCache cache) {
      super(context);
      this.cache = cache;
      paint.setTypeface(NORMAL);
      paint.setTextLocale(Locale.forLanguageTag(UiText.language()));
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void group(HistoryModel.Group group) {
      // Checks identity, not key: a different object with the same key still clears the layout,
      // but onMeasure may find it again in the cache.
      if (this.group == group) return;
      this.group = group;
      layout = null;
      requestLayout();
      invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // The width is at least 1, so a zero measure spec never produces a zero-width layout.
      int width = Math.max(1, View.MeasureSpec.getSize(widthSpec));
      float size = 18f * getResources().getDisplayMetrics().scaledDensity;
      paint.setTextLocale(Locale.forLanguageTag(UiText.language()));
      // The key includes the language, group key, width and text size bits, so a change to any of
      // them builds a new layout. With no group the key is empty and no layout is stored.
      String cacheKey = group == null ? "" : UiText.language() + ':'
          + group.key + ':' + width + ':' + Float.floatToIntBits(size);
      layout = cache.get(cacheKey);
      if (layout == null && group != null) cache.put(cacheKey, layout = new Layout(group, width, size, paint));
      setContentDescription(layout != null ? layout.caption : "");
      // With no layout, the height is one line, 1.65 × size.
      setMeasuredDimension(width, Math.max(1,
          (int) Math.ceil(layout == null ? size * 1.65 : layout.height)));
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (layout == null) return;
      float size = 18f * getResources().getDisplayMetrics().scaledDensity;
      canvas.getClipBounds(clip);
      // The range is widened by 1.5 × size on both sides, so glyphs whose baseline lies just
      // outside the clip still draw the parts that reach into it, including readings 1.05 × size
      // above the baseline.
      float visibleTop = clip.top, visibleBottom = clip.bottom + size * 1.5f;
      boolean styled = false, italic = false;
      int color = 0, shadow = 0;
      paint.setTypeface(NORMAL);
      paint.setTextSize(size);
      int start = layout.first(visibleTop - size * 1.5f);
      for (int i = start; i < layout.glyphs.length; i++) {
        Glyph glyph = layout.glyphs[i];
        // Glyph baselines never decrease in Layout, so the first glyph past the bottom ends the
        // loop. first() depends on the same ordering.
        if (glyph.y > visibleBottom) break;
        if (italic != glyph.italic) {
          italic = glyph.italic;
          paint.setTypeface(italic ? ITALIC : NORMAL);
        }
        // The paint is restyled only when the color or shadow changes. styled forces this for the
        // first glyph.
        if (!styled || color != glyph.color || shadow != glyph.shadow) {
          styled = true;
          color = glyph.color;
          shadow = glyph.shadow;
          paint.setColor(color);
          // The shadow blur is at least 1 px, and the offset is 2.5% of the text size.
          paint.setShadowLayer(Math.max(1f, size * .04f), 0, size * .025f, shadow);
        }
        canvas.drawText(glyph.base, glyph.x, glyph.y, paint);
        if (!glyph.reading.isEmpty()) {
          // Readings are drawn at 45% size, then the size is restored for the next base glyph.
          paint.setTextSize(size * .45f);
          canvas.drawText(glyph.reading, glyph.rx, glyph.ry, paint);
          paint.setTextSize(size);
        }
      }
    }
  }

  // Access-ordered LRU cache of the 32 most recently used layouts.
  static final class LayoutCache
      extends LinkedHashMap<String, Layout> {
    /**
     * With access order on, get() moves an entry to the end, and after each put the entry used
     * longest ago is dropped once there are 33.
     */
    LayoutCache() { super(32, .75f, true); }
    @Override protected boolean removeEldestEntry(Map.Entry<String, Layout> eldest) {
      return size() > 32;
    }
  }

  static final class Layout {
    final Glyph[] glyphs;
    final float height;
    final String caption;

    /**
     * Walks the rows, then runs, then tokens, placing each token on a baseline and wrapping to
     * width. The tokens' base text, with newlines, becomes the accessibility caption.
     */
    Layout(HistoryModel.Group group, float width, float size, TextPaint paint) {
      ArrayList<Glyph> drawn = new ArrayList<>();
      StringBuilder spoken = new StringBuilder();
      paint.setTypeface(NORMAL);
      paint.setTextSize(size);
      // ascent() is negative, so the first baseline sits one ascent plus 0.7 × size down, which
      // leaves room for readings above the first line.
      float x = 0, y = -paint.ascent() + size * .7f;
      for (HistoryModel.Row row : group.rows) {
        // Each leading break adds one line height. For example, 2 breaks at size 40 move y down by
        // 132.
        y += row.leadingBreaks * size * 1.65f;
        if (row.leadingBreaks > 0) { spoken.append('\n'); x = 0; }
        for (HistoryModel.Run run : HistoryModel.runs(row)) {
          List<TextOverlay.NativeTextToken> tokens;
          try {
            // An "@i" prefix marks the run italic for the parser. If the parser rejects the text,
            // it is parsed again with the markup stripped by plain.
            tokens = TextOverlay.NativeTextToken.parse((run.italic ? "@i" : "") + run.text);
          } catch (IllegalArgumentException rejected) {
            tokens = TextOverlay.NativeTextToken.parse((run.italic ? "@i" : "") + plain(run.text));
          }
          for (TextOverlay.NativeTextToken token : tokens) {
            if (token.newline) { spoken.append('\n'); y += size * 1.65f; x = 0; continue; }
            spoken.append(token.base);
            paint.setTypeface(token.italic ? ITALIC : NORMAL);
            paint.setTextSize(size);
            float advance = paint.measureText(token.base);
            // Wraps only when x > 0, so a token wider than the whole width sits alone at the start
            // of a line instead of wrapping forever. For example, with width 300, x 250 and
            // advance 80, the token moves to a new line.
            if (x > 0 && x + advance > width) { y += size * 1.65f; x = 0; }
            paint.setTextSize(size * .45f);
            // The reading's left edge comes from the base position, its advance and the reading's
            // width. size / row.nativeFont scales the token's offsets to this view's text size.
            float rubyX = token.ruby.left(x, advance, paint.measureText(token.ruby.text), size / row.nativeFont);
            float rubyY = y - size * 1.05f + token.ruby.y * size / row.nativeFont;
            drawn.add(new Glyph(token, x, y, rubyX, rubyY, run.color, run.shadow));
            x += advance;
          }
        }
      }
      glyphs = drawn.toArray(new Glyph[0]);
      // Adds 0.35 × size below the last baseline, with a minimum of one line height.
      height = Math.max(size * 1.65f, y + size * .35f);
      caption = spoken.toString();
    }

    // Binary search for the first glyph whose baseline is at or below top.
    int first(float top) {
      int lo = 0, hi = glyphs.length;
      while (lo < hi) {
        // + binds tighter than >>>, so this is (lo + hi) >>> 1, and the unsigned shift stays
        // non-negative even if the sum overflows. For example, baselines 10, 10, 50, 50, 90 with
        // top 40 give 2.
        int mid = lo + hi >>> 1;
        if (glyphs[mid].y < top) lo = mid + 1; else hi = mid;
      }
      return lo;
    }

    private static String plain(String text) {
      // The first pass turns each <base|reading> into its base text, and the second removes any
      // tags that remain. For example, "<ab|cd>x" becomes "abx".
      return text.replaceAll("<([^<>|]+)\\|[^<>]*>", "$1").replaceAll("<[^>]*>", "");
    }
  }

  /**
   * Stores one token with its base and reading positions, so drawing needs no measuring.
   */
  static final class Glyph {
    final String base, reading;
    final float x, y, rx, ry;
    final int color, shadow;
    final boolean italic;

    Glyph(TextOverlay.NativeTextToken token, float x, float y, float rx, float ry, int color, int shadow) {
      base = token.base;
      reading = token.ruby.text;
      this.x = x;
      this.y = y;
      this.rx = rx;
      this.ry = ry;
      this.color = color;
      this.shadow = shadow;
      italic = token.italic;
    }
  }

  /**
   * Draws one vector icon chosen by kind. The kinds are play, rewind, stop and close; any other
   * kind, such as "back", draws a left arrow.
   */
  static final class Symbol extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String kind;

    Symbol(String kind) {
      this.kind = kind;
      paint.setColor(0xffe5eefb);
      // The stroke width is in 24-unit grid coordinates, so it grows with the button size.
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
      canvas.save();
      // Icons are drawn on a 24x24 grid scaled to the bounds.
      canvas.translate(getBounds().left, getBounds().top);
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      Path path = new Path();
      paint.setStyle(Paint.Style.FILL);
      if (kind.equals("play")) {
        path.moveTo(7, 4);
        path.lineTo(20, 12);
        path.lineTo(7, 20);
        path.close();
        canvas.drawPath(path, paint);
      } else if (kind.equals("rewind")) {
        paint.setStyle(Paint.Style.STROKE);
        // An open arc that is 285 degrees long, starting at -135 degrees, with a hook drawn at the
        // top left as the arrowhead.
        canvas.drawArc(4, 4, 20, 20, -135, 285, false, paint);
        path.moveTo(3, 4);
        path.lineTo(3, 11);
        path.lineTo(10, 11);
        canvas.drawPath(path, paint);
      } else if (kind.equals("stop")) {
        canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint);
      } else {
        paint.setStyle(Paint.Style.STROKE);
        if (kind.equals("close")) {
          canvas.drawLine(6, 6, 18, 18, paint);
          canvas.drawLine(18, 6, 6, 18, paint);
        } else {
          path.moveTo(14, 5);
          path.lineTo(7, 12);
          path.lineTo(14, 19);
          canvas.drawPath(path, paint);
          canvas.drawLine(7, 12, 20, 12, paint);
        }
      }
      canvas.restore();
    }

    /**
     * Alpha and color filter go to the shared paint, so they apply to every later draw of this
     * icon.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter); invalidateSelf();
    }
    /**
     * Reported as translucent because the icon leaves most of its bounds transparent.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }
}
