/*
 * Shows the save slots as a full-screen grid of cards that opens either for saving or for loading,
 * and reports a tapped slot to the selection callback with the saving flag and its entry. onCreate
 * builds the header, the export and import buttons and the grid, then calls reload, which asks
 * SlotThumbnailStore for the entry list asynchronously. reload swaps the result into the shared
 * entries field, which the adapter and the click listeners read. A long press on a slot that holds
 * data goes to the deletion callback. transferring(true) swallows touches, blocks cancelling and
 * disables both transfer buttons until it is called with false. dismiss marks the dialog dead, so
 * store results that arrive later are recycled instead of shown.
 */
package org.jalvedex.port;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class SlotGridDialog extends SwipeDialog {
    private final SlotThumbnailStore store;
    /**
     * Fixed at construction: true is save mode, where any slot is tappable while canSave holds;
     * false is load mode, where only slots holding data are.
     */
    private final boolean saving;
    /**
     * Can be replaced later through selection(), so the click listener reads this and selected at
     * tap time rather than capturing them.
     */
    private boolean canSave;
    private BiConsumer<Boolean, SlotThumbnailStore.Entry> selected;
    private Consumer<SlotThumbnailStore.Entry> deleteAction;
    private Runnable exportAction;
    private Runnable importAction;
    /**
     * Starts empty, is replaced as a whole by reload and is reset by dismiss; grid positions index
     * into whichever list is current, hence the bounds checks in the click listeners.
     */
    private List<SlotThumbnailStore.Entry> entries = Collections.emptyList();
    /**
     * dead is set only by dismiss and never cleared; transferring mirrors the last transferring()
     * call.
     */
    private boolean dead, transferring;
    private GridView grid;
    private TextView subtitle;
    private Button exportButton, importButton;

    SlotGridDialog(Context c, SlotThumbnailStore store, boolean saving, boolean canSave, BiConsumer<Boolean, SlotThumbnailStore.Entry> selected) {
        super(c);
        this.store = store;
        this.saving = saving;
        this.canSave = canSave;
        this.selected = selected;
    }

    /**
     * Takes off 24 dp, the grid's left and right padding together, and fits 160 dp columns,
     * clamped to 1..8; e.g. 360 dp gives floor(336 / 160) = 2 columns, 24 dp gives 1, and 2000 dp
     * gives 12, capped at 8.
     */
    static int columns(float dp) {
        return Math.max(1, Math.min(8, (int) Math.floor(Math.max(1, dp - 24) / 160f)));
    }

    /**
     * Takes effect on the next tap, because the item click listener reads both fields when it
     * runs.
     */
    void selection(boolean canSave, BiConsumer<Boolean, SlotThumbnailStore.Entry> selected) {
        this.canSave = canSave;
        this.selected = selected;
    }

    void deletion(Consumer<SlotThumbnailStore.Entry> action) {
        this.deleteAction = action;
    }

    /**
     * Stores both actions and, once onCreate has created the buttons, enables each one only while
     * its action is non-null and no transfer runs. Before onCreate the buttons are null, and
     * onCreate applies the stored state itself.
     */
    void transfers(Runnable export, Runnable WohImport) {
        exportAction = export;
        importAction = WohImport;
        if (exportButton != null) {
            exportButton.setEnabled(!transferring && export != null);
            importButton.setEnabled(!transferring && WohImport != null);
        }
    }

    /**
     * Turning a transfer on makes the dialog non-cancelable and re-runs transfers so both buttons
     * go disabled; turning it off restores cancelling and the buttons' normal state.
     */
    void transferring(boolean v) {
        transferring = v;
        setCancelable(!v);
        transfers(exportAction, importAction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a transfer runs, all touches are swallowed.
        return transferring || super.dispatchTouchEvent(event);
    }

    /**
     * Clearing the state list animator, the elevation and the background tint lets the rounded
     * shape background draw flat in its own color. Zeroing the minimum sizes lets the 44 dp row
     * height and the 8 dp side padding set the button's size.
     */
    private Button transferButton(String key, Runnable action) {
        final Button b = new Button(getContext());
        b.setStateListAnimator(null);
        b.setElevation(0f);
        b.setBackgroundTintList(null);
        b.setIncludeFontPadding(false);
        b.setText(UiText.key(getContext(), key));
        b.setTextSize(12f);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setTextColor(0xffd4e4f5);
        b.setBackground(shape(0xff20344e, 6));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff0b1423);
        final LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(6), dp(8), dp(6));
        final LinearLayout titles = new LinearLayout(getContext());
        titles.setOrientation(LinearLayout.VERTICAL);
        // The title depends only on the mode; the subtitle shows a loading placeholder until
        // reload's result replaces it.
        TextView title = label(saving ? "セーブ" : "ロード", 20, 0xffeaf1fc);
        title.setTypeface(null, Typeface.BOLD);
        titles.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(38)));
        subtitle = label("保存データを読み込み中…", 12, 0xffa5b8d1);
        titles.addView(subtitle);
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The click reads exportAction when it fires, so later transfers() calls change what a
        // click runs without rebuilding the button, and a null action makes the click do nothing.
        exportButton = transferButton("save_zip_export", () -> {
            if (exportAction != null) exportAction.run();
        });
        importButton = transferButton("save_zip_import", () -> {
            if (importAction != null) importAction.run();
        });
        for (Button b : new Button[]{exportButton, importButton}) {
            final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
            buttonParams.rightMargin = dp(6);
            header.addView(b, buttonParams);
        }
        // Applies the enabled state for actions that were set before the buttons existed.
        transfers(exportAction, importAction);
        TextView close = label("×", 30, 0xffeaf1fc);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(UiText.text(getContext(), "閉じる"));
        close.setBackground(shape(0xb32c4668, 14));
        close.setClickable(true);
        close.setOnClickListener(v -> cancel());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
        grid = new GridView(getContext());
        grid.setPadding(dp(12), dp(6), dp(12), dp(18));
        grid.setClipToPadding(false);
        grid.setHorizontalSpacing(dp(8));
        grid.setVerticalSpacing(dp(8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Starting column count from the screen width in dp; e.g. 1080 px at density 3 is 360 dp,
        // giving 2 columns. The layout listener below corrects this once the grid's real width is
        // known.
        grid.setNumColumns(columns(getContext().getResources().getDisplayMetrics().widthPixels / getContext().getResources().getDisplayMetrics().density));
        grid.setAdapter(adapter);
        // Recompute the column count whenever the grid width changes.
        grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in width, not in height or position, recomputes the count.
            final int width = right - left;
            if (width != oldRight - oldLeft)
                grid.setNumColumns(columns(width / getContext().getResources().getDisplayMetrics().density));
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Guards taps that arrive after entries was replaced by a shorter list or emptied by
            // dismiss.
            if (position >= entries.size()) return;
            final SlotThumbnailStore.Entry entry = entries.get(position);
            // Same rule as adapter.isEnabled: in save mode every slot is tappable while canSave is
            // true, in load mode only slots with data.
            if (saving ? canSave : entry.exists) selected.accept(saving, entry);
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            // Delete by long press is offered only for a slot with data, with no transfer running,
            // outside pullPreview, and only when a deletion callback is set.
            if (!transferring && !pullPreview && deleteAction != null && position >= 0 && position < entries.size() && entries.get(position).exists)
                deleteAction.accept(entries.get(position));
            // Returning true consumes the long press even when nothing is deleted, so it never
            // also counts as a tap.
            return true;
        });
        root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        swipeDismiss(saving ? 3 : 4, () -> true);
        // The first fill has to happen here, because reload returns early while subtitle is still
        // null.
        reload();
    }

    /**
     * Reads the shared entries field directly, so every swap of that list must be followed by
     * notifyDataSetChanged, as reload does.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return entries.size();
        }

        public Object getItem(int p) {
            return entries.get(p);
        }

        public long getItemId(int p) {
            return p;
        }

        // Positions reported disabled here are not clickable in the grid; the rule matches the
        // item click listener.
        public boolean isEnabled(int position) {
            return saving ? canSave : entries.get(position).exists;
        }

        // Must be false so the grid asks isEnabled for each position.
        public boolean areAllItemsEnabled() {
            return false;
        }

        // Builds a fresh card on every call and ignores convertView, so each card always reflects
        // the current entry.
        public View getView(int p, View convertView, ViewGroup parent) {
            final SlotThumbnailStore.Entry entry = entries.get(p);
            final LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(10), dp(9), dp(10), dp(10));
            card.setBackground(shape(entry.exists ? 0xb32a405e : 0x9920324c, 12));
            // Empty slots are dimmed to half opacity only in load mode, where they cannot be
            // chosen.
            card.setAlpha(saving || entry.exists ? 1 : .5f);
            // Slot number padded to two digits, e.g. slot 7 shows "07"; Locale.ROOT keeps the
            // digits ASCII whatever the device locale.
            TextView slot = label(String.format(Locale.ROOT, "%02d", entry.slot), 14, 0xffb4d4f4);
            slot.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Fixed row height of 1.5 times the text size, rounded up; e.g. 28 px text gives a 42
            // px row.
            final int slotHeight = (int) Math.ceil(slot.getTextSize() * 1.5f);
            card.addView(slot, new LinearLayout.LayoutParams(MATCH_PARENT, slotHeight));
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackgroundColor(0xff080f1c);
            thumb.setImageBitmap(entry.thumbnail);
            thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(92));
            thumbParams.topMargin = dp(6);
            thumbParams.bottomMargin = dp(7);
            card.addView(thumb, thumbParams);
            // A slot with data shows its modified time as a short date and time in the UiText
            // language; an empty slot shows a placeholder label.
            TextView date = label(entry.exists ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(UiText.language())).format(new Date(entry.modified)) : "未保存", 11, 0xffa5b8d1);
            date.setSingleLine(true);
            date.setEllipsize(TextUtils.TruncateAt.END);
            final int dateHeight = (int) Math.ceil(date.getTextSize() * 1.5f);
            card.addView(date, new LinearLayout.LayoutParams(MATCH_PARENT, dateHeight));
            // A slot with data shows its text, or a default label when that text is empty; an
            // empty slot shows a save prompt in save mode and nothing in load mode.
            TextView text = label(entry.exists ? (entry.text.isEmpty() ? "保存データ" : entry.text) : saving ? "ここに保存" : "", 13, entry.exists ? 0xffeaf1fc : 0xffa5b8d1);
            // Equal minimum and maximum line counts reserve the same three-line block on every
            // card, even for short text.
            text.setMaxLines(3);
            text.setMinLines(3);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setPadding(0, dp(5), 0, 0);
            int lineHeight = (int) Math.ceil(text.getTextSize() * 1.5f);
            text.setLineHeight(lineHeight);
            // E.g. 26 px text gives 39 px lines, so the block is 117 px plus the 5 dp top padding.
            final int textHeight = lineHeight * 3 + text.getPaddingTop();
            card.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, textHeight));
            // Fixed card height so every grid cell lines up.
            card.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, card.getPaddingTop() + card.getPaddingBottom() + thumbParams.height + thumbParams.topMargin + thumbParams.bottomMargin + slotHeight + dateHeight + textHeight));
            // Joins slot number, date and text into one description, because the thumbnail is
            // hidden from accessibility.
            card.setContentDescription(UiText.format(getContext(), "slot_number", entry.slot) + " · " + date.getText() + "、" + text.getText());
            return card;
        }
    };

    void reload() {
        // Before onCreate has built the views there is nothing to fill, and after dismiss nothing
        // should be.
        if (dead || subtitle == null) return;
        store.list(result -> {
            // A result arriving after dismiss, or while the dialog is hidden outside pullPreview,
            // is handed to SlotThumbnailStore.recycle and not kept.
            if (dead || (!isShowing() && !pullPreview)) {
                SlotThumbnailStore.recycle(result);
                return;
            }
            entries = result;
            // Counts the entries that hold data against SlotThumbnailStore.COUNT and appends the
            // long-press hint.
            subtitle.setText(UiText.format(getContext(), "saves_count", entries.stream().filter(entry -> entry.exists).count(), SlotThumbnailStore.COUNT) + " · " + UiText.key(getContext(), "save_slot_long_press"));
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void show() {
        super.show();
        final Window w = getWindow();
        if (w == null) return;
        // Transparent behind the content in pullPreview, otherwise the same dark fill as the root
        // layout.
        w.setBackgroundDrawable(new ColorDrawable(pullPreview ? Color.TRANSPARENT : 0xff0b1423));
        final WindowManager.LayoutParams attributes = w.getAttributes();
        // Lets the content extend into display cutouts: ALWAYS from API 30, SHORT_EDGES below it.
        attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(attributes);
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        // -1 is MATCH_PARENT in both directions, so the window covers the whole screen.
        w.setLayout(-1, -1);
        w.setStatusBarColor(0xff0b1423);
        w.setNavigationBarColor(0xff0b1423);
        // Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them briefly
        // without changing the layout.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void dismiss() {
        // Set before dismissing so a store callback still pending drops its result.
        dead = true;
        super.dismiss();
        // Detaching the adapter and emptying entries leaves the grid holding no cards or entries.
        if (grid != null) grid.setAdapter(null);
        entries = Collections.emptyList();
    }

    private TextView label(String t, int sp, int c) {
        TextView v = new TextView(getContext());
        // Text passes through UiText.text before display; font padding is off so the fixed row
        // heights are measured from the glyphs.
        v.setText(UiText.text(getContext(), t));
        v.setTextSize(sp);
        v.setTextColor(c);
        v.setIncludeFontPadding(false);
        return v;
    }

    private GradientDrawable shape(int c, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(c);
        d.setCornerRadius(dp(r));
        return d;
    }

    private int dp(float v) {
        // Converts dp to whole pixels by rounding, e.g. 12 dp at density 2.75 is 33 px.
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }
}
