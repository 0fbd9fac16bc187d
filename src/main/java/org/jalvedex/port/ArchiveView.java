/*
 * Shows a full-screen, scrollable grid of story cards built from the ArchiveCatalog passed to
 * state(). Cards sit in rows under a header image for each group, and back and card taps go to the
 * command callback as "archiveBack" or "archivePlay". The grid is rebuilt only when the catalog
 * generation or the column count changes. Thumbnails decode one at a time on a background thread,
 * are cached by name and size, and are applied on the main thread only while their generation
 * token still matches. Hiding takes two steps: a catalog that parses to null marks exiting, and
 * presented(false) then clears the screen.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 物語書庫の一覧画面。 */
final class ArchiveView extends LinearLayout {
    private final BiConsumer<String, String> command;
    private final Function<String, GameAsset> asset;
    /**
     * A single thread, so decodes run one at a time in the order requested; close() shuts it down.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ScrollView scroll;
    private final LinearLayout content;
    private final ImageButton back;
    /**
     * Capped at 8 MiB, because sizeOf below measures each entry in bytes, not in count.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Null means no catalog is shown; active() reports this, and callbacks use it to drop late
     * work.
     */
    private ArchiveCatalog model;
    /**
     * busy blocks a second command until the next state() clears it; exiting records that the
     * catalog vanished while the view was visible.
     */
    private boolean busy, exiting;
    /**
     * Generation of the last built grid, with 0 meaning none; volatile because the decoder thread
     * reads it to skip stale requests.
     */
    private volatile long displayed;
    private int columns;
    /**
     * Volatile so the decoder thread sees close() at once.
     */
    private volatile boolean closed;

    ArchiveView(Context context, Function<String, GameAsset> asset,
            BiConsumer<String, String> command) {
        super(context);
        this.command = command;
        this.asset = asset;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1423);
        setClickable(true);
        setFocusable(true);
        // Stays hidden until state() supplies a catalog.
        setVisibility(GONE);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), 0, dp(16), 0);
        bar.setBackgroundColor(0xE61A2A41);
        back = new ImageButton(context);
        back.setImageDrawable(new IconDrawable("back"));
        back.setImageTintList(ColorStateList.valueOf(0xFFEAF1FC));
        back.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x308DBBE9), shape(0, 24), null));
        back.setContentDescription(
                UiText.text(getContext(), "タイトルに戻る"));
        back.setOnClickListener(v -> back());
        bar.addView(back, new LayoutParams(dp(48), dp(48)));
        TextView bookTitle = new TextView(context);
        bookTitle.setText(UiText.text(getContext(), "書庫"));
        bookTitle.setTextColor(0xFFEAF1FC);
        bookTitle.setTextSize(20);
        bookTitle.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        bar.addView(bookTitle, new LayoutParams(0, WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(MATCH_PARENT, dp(56)));

        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    boolean active() {
        return model != null;
    }

    /**
     * A catalog with a new generation resets scroll and rebuilds the grid. One with the same
     * generation only refreshes the back label and clears busy, so the existing cards, including
     * their selection outlines, are kept.
     */
    void state(JSONObject state) {
        ArchiveCatalog next = ArchiveCatalog.parse(state);
        if (next == null) {
            model = null;
            // Hiding is deferred when visible; presented(false) finishes it.
            if (getVisibility() == VISIBLE) exiting = true;
            return;
        }
        exiting = false;
        boolean rebuild = model == null
                || model.generation != next.generation;
        model = next;
        busy = false;
        back.setContentDescription(
                UiText.text(getContext(), model.backLabel()));
        back.setTooltipText(UiText.text(getContext(), model.backLabel()));
        setVisibility(VISIBLE);
        if (rebuild) {
            // Zeroing forces the rebuild even when the new generation equals the one already
            // built, as when a catalog returns after being cleared without presented(false). It
            // also makes queued decodes for the old token give up.
            displayed = 0;
            scroll.scrollTo(0, 0);
            rebuild();
        }
    }

    /**
     * Acts only on a hide that follows an exiting mark: it removes the cards, resets the built
     * generation and frees cached bitmaps.
     */
    void presented(boolean visible) {
        if (visible || !exiting) return;
        exiting = false;
        setVisibility(GONE);
        content.removeAllViews();
        displayed = 0;
        cache.evictAll();
    }

    void back() {
        ArchiveCatalog current = model;
        // Ignored with no catalog or while a command is pending; busy stays set until state()
        // delivers the response.
        if (current == null || busy) return;
        busy = true;
        command.accept("archiveBack", current.back());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
            int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only width affects the column count; posting lets the rebuild run with the new
        // getWidth().
        if (width != oldWidth) post(this::rebuild);
    }

    /**
     * Subtracts 32 dp for the content's side padding and allows 208 dp per column, clamped to
     * 1..7. For example, width 1000 at density 1 gives (1000 - 32) / 208 = 4.65, so 4 columns.
     */
    static int columns(int width, float density) {
        return Math.max(1, Math.min(7,
                (int) ((width - 32f * density) / (208f * density))));
    }

    private void rebuild() {
        ArchiveCatalog current = model;
        // Width is 0 before the first layout; onSizeChanged calls this again later.
        if (current == null || getWidth() == 0) return;
        int next = columns(getWidth(),
                getResources().getDisplayMetrics().density);
        if (displayed == current.generation && columns == next) return;
        displayed = current.generation;
        columns = next;
        content.removeAllViews();
        // Captured by card clicks, decodes and the scroll post so each can tell that its grid has
        // been replaced.
        long token = displayed;
        if (current.entries.isEmpty()) {
            TextView empty = label("まだ閲覧できる物語はありません", 16);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(60), 0, 0);
            content.addView(empty);
            return;
        }
        LinearLayout rowView = null;
        int inRow = 0;
        int lastGroup = -1;
        View selectedView = null;
        for (int i = 0; i < current.entries.size(); i++) {
            ArchiveCatalog.Entry entry = current.entries.get(i);
            // Only consecutive entries share a group, so a group that reappears later gets a
            // second header; the row count restarts with each group.
            if (lastGroup != entry.group) {
                lastGroup = entry.group;
                inRow = 0;
                ImageView header = new ImageView(getContext());
                header.setScaleType(ImageView.ScaleType.FIT_START);
                header.setAdjustViewBounds(true);
                header.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams hp = new LayoutParams(dp(320), dp(54));
                hp.setMargins(dp(4), dp(12), 0, dp(7));
                content.addView(header, hp);
                image(entry.header, header, token, 640, 108);
            }
            // rowView is never null here, since the first entry always opens a group with inRow 0.
            if (inRow % columns == 0) {
                rowView = new LinearLayout(getContext());
                rowView.setOrientation(HORIZONTAL);
                content.addView(rowView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(6), dp(6), dp(6), dp(10));
            card.setClickable(true);
            card.setFocusable(true);
            GradientDrawable fill = shape(0xB32A405E, 12);
            // The selected card gets a thicker, lighter outline and is remembered for scrolling.
            boolean selected = entry.id == current.selected;
            fill.setStroke(dp(selected ? 2 : 1),
                    selected ? 0xFFB4D4F4 : 0xFF4A6381);
            card.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x408DBBE9), fill, null));
            if (selected) selectedView = card;
            // Zero width with weight 1 splits each row evenly among its cards and spacers.
            LayoutParams cp = new LayoutParams(0, WRAP_CONTENT, 1);
            cp.setMargins(dp(4), dp(4), dp(4), dp(4));
            rowView.addView(card, cp);
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackgroundColor(0xFF080F1C);
            card.addView(thumb, new LayoutParams(MATCH_PARENT, dp(100)));
            image(entry.preview, thumb, token, 400, 200);
            // Unread entries are marked with a leading dot.
            TextView name = label((entry.read ? "" : "● ") + entry.label, 14);
            name.setMinLines(2);
            name.setMaxLines(3);
            name.setPadding(dp(6), dp(8), dp(6), 0);
            card.addView(name, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            card.setContentDescription(entry.label + UiText.text(getContext(), entry.read
                    ? "\u3000既読" : "\u3000未読"));
            card.setOnClickListener(v -> {
                ArchiveCatalog c = model;
                // Taps on a grid whose catalog has since changed generation, or while a command is
                // pending, are dropped.
                if (c != null && c.generation == token && !busy) {
                    busy = true;
                    command.accept("archivePlay", this.model.play(entry.id));
                }
            });
            inRow++;
            // After a group's last card, spacers fill the row: with 3 columns and 4 cards, inRow %
            // columns is 1, so the loop adds spacers for j = 1 and 2 beside the lone card.
            if (i + 1 == current.entries.size() || current.entries.get(
                    i + 1).group != entry.group) {
                // Pad the last row of a group so cards keep their width.
                for (int j = inRow % columns; j != 0 && j < columns; j++) {
                    View spacer = new View(getContext());
                    LayoutParams sp = new LayoutParams(0, 1, 1);
                    sp.setMargins(dp(4), 0, dp(4), 0);
                    rowView.addView(spacer, sp);
                }
            }
        }
        if (selectedView != null) {
            View chosen = selectedView;
            // Posted so layout has placed the rows; scrolls the selected card's row to 64 dp below
            // the top.
            post(() -> {
                ArchiveCatalog c = model;
                if (c == null || c.generation != token) return;
                scroll.smoothScrollTo(0,
                        Math.max(0, ((View) chosen.getParent()).getTop()
                                - dp(64)));
            });
        }
    }

    private void image(String name, ImageView target, long token, int width,
            int height) {
        // Size is part of the key, so one asset requested as a header and as a thumbnail is cached
        // twice.
        String key = name + ":" + width + ":" + height;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        // The tag marks the latest request for this view; an older decode finishing late fails the
        // check below.
        target.setTag(key);
        decoder.execute(() -> {
            // Skipped before any I/O if the view closed or another grid was built meanwhile.
            if (closed || displayed != token) return;
            Bitmap result = null;
            try {
                GameAsset source = asset.apply(name);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // First pass reads only the dimensions, with no pixel memory.
                bounds.inJustDecodeBounds = true;
                source.bitmap(bounds);
                // Zero, negative or over-32768 dimensions leave result null, so nothing is shown.
                if (bounds.outWidth > 0 && bounds.outHeight > 0
                        && bounds.outWidth <= 32768
                        && bounds.outHeight <= 32768) {
                    BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size until the image is at most twice the target. For
                    // example, 4000x2000 for a 400x200 target: 1 gives 4000 > 800, 2 gives 2000 >
                    // 800, 4 gives 1000 > 800, and 8 gives 500 and 250, which fit.
                    while (bounds.outWidth / options.inSampleSize
                            > width * 2 || bounds.outHeight
                            / options.inSampleSize > height * 2) {
                        options.inSampleSize *= 2;
                    }
                    result = source.bitmap(options);
                }
            } catch (Exception ignored) {
            }
            // Null here covers rejected dimensions and any failed decode, since exceptions are
            // swallowed.
            if (result == null || closed) return;
            cache.put(key, result);
            Bitmap ready = result;
            ui.post(() -> {
                // Applied only if the view is open, the catalog generation still matches, and the
                // target still waits for this key.
                if (!closed && model != null && model.generation == token
                        && key.equals(target.getTag())) {
                    target.setImageBitmap(ready);
                }
            });
        });
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(UiText.text(getContext(), text));
        view.setTextColor(0xFFE5EEFB);
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Sets closed first so running decodes stop before caching or posting.
     */
    void close() {
        closed = true;
        // Interrupts the running decode and drops queued ones.
        decoder.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
