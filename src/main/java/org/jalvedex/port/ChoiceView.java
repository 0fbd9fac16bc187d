/*
 * Shows a modal menu of choices over the game view. state() parses a revisioned JSON model into
 * ChoiceSession, presented() asks the session which model to show, and render() builds either a
 * ListView of drawn text captions (profile "text161") or a GridView of picture cards. Both are fed
 * by one adapter that reads the rendered model. The session decides enablement: a tap calls
 * select(), which starts a request and passes it to the selected callback, while complete() and
 * interactive() change session state and rebind the cells. bounds() places the inner host and
 * resize() sizes the list inside it.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class ChoiceView extends FrameLayout {
    private static final Typeface NORMAL = Typeface.create("serif", Typeface.NORMAL);
    private static final Typeface ITALIC = Typeface.create("serif", Typeface.ITALIC);

    /**
     * session decides which model is shown and whether cells accept taps; selected receives each
     * request a tap starts.
     */
    private final ChoiceSession session = new ChoiceSession(); private final Consumer<ChoiceSession.Request> selected;
    /**
     * host is positioned by bounds() and holds the single list that render() creates; list stays
     * null until a model is shown.
     */
    private final FrontendImages images; private final FrameLayout host; private AbsListView list;
    /**
     * rendered is the model the adapter reads, compared by identity in render(); bounds stays
     * empty until bounds() is first called.
     */
    private ChoiceModel rendered; private RectF bounds = new RectF();
    // Access-ordered cache of the 32 most recently used caption layouts.
    private String revision = ""; private final LinkedHashMap<String, CaptionLayout> layouts = new LinkedHashMap<String, CaptionLayout>(32, 0.75f, true) { @Override protected boolean removeEldestEntry(Map.Entry<String, CaptionLayout> eldest) { return size() > 32; } };

    /**
     * Starts hidden, with a translucent backdrop that is clickable and focusable so touches
     * outside the list stop at this view; failed is handed on to FrontendImages.
     */
    ChoiceView(Context context, Function<String, GameAsset> resolver, Consumer<ChoiceSession.Request> selected, Consumer<String> failed) {
        super(context); this.selected = selected; images = new FrontendImages(resolver, failed);
        setClickable(true); setFocusableInTouchMode(true); setBackgroundColor(0x70101E33); setVisibility(GONE);
        host = new FrameLayout(context); addView(host, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * A null value maps to the empty revision, which is also the initial one, so a repeated
     * revision, or a clear before anything was set, returns before parsing. Every caption is
     * validated before revision is recorded, so if parsing throws, the old revision stays and the
     * same state is parsed again next time.
     */
    void state(JSONObject value) {
        String next = value == null ? "" : value.optString("revision");
        if (value != null && next.isEmpty()) throw new IllegalArgumentException("Missing choice revision");
        if (next.equals(revision)) return; ChoiceModel model = ChoiceModel.parse(value);
        if (model != null) for (ChoiceModel.Item item : model.items) validateCaption(item.label);
        revision = next; if (session.state(model)) refresh();
    }

    /**
     * Rendering waits until the session accepts the presented revision; render() then returns at
     * once if the shown model is already rendered.
     */
    void presented(JSONObject value) { if (session.presented(value == null ? "" : value.optString("revision"))) render(); }
    boolean active() { return session.active(); }

    /**
     * interactive(false) blocks the session; a true result means enablement changed, so the cells
     * are rebound.
     */
    void interactive(boolean value) { if (session.blocked(!value)) refresh(); }
    void complete(ChoiceSession.Request request) { if (session.complete(request)) refresh(); }

    /**
     * An equal rectangle does nothing; otherwise a copy is kept and rounded into margins and a
     * size of at least 1 pixel for host before the list is resized.
     */
    void bounds(RectF next) {
        if (bounds.equals(next)) return;
        bounds = new RectF(next);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, Math.round(next.width())), Math.max(1, Math.round(next.height())));
        params.leftMargin = Math.round(next.left); params.topMargin = Math.round(next.top); host.setLayoutParams(params);
        resize();
    }

    /**
     * Any change of shown model rebuilds from scratch: image loads, cached layouts and the old
     * list are dropped first, and a null model hides the whole view.
     */
    private void render() {
        ChoiceModel next = session.shown();
        if (rendered == next) return;
        rendered = next; images.invalidate(); layouts.clear(); host.removeAllViews(); list = null;
        if (next == null) { setVisibility(GONE); return; }
        setVisibility(VISIBLE); requestFocus();
        if (next.profile.equals("text161")) {
            ListView text = new ListView(getContext()); text.setDivider(new ColorDrawable(Color.TRANSPARENT));
            text.setDividerHeight(dp(8)); text.setCacheColorHint(Color.TRANSPARENT);
            text.setSelector(new ColorDrawable(Color.TRANSPARENT)); text.setItemsCanFocus(true);
            text.setPadding(dp(8), dp(8), dp(8), dp(8)); text.setClipToPadding(false); list = text;
        } else {
            GridView grid = new GridView(getContext()); grid.setHorizontalSpacing(dp(8)); grid.setVerticalSpacing(dp(8));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setPadding(dp(8), dp(8), dp(8), dp(8)); grid.setClipToPadding(false); list = grid;
        }
        // resize() sets the list's size, and for grids the column count, before refresh() rebinds
        // the cells.
        list.setAdapter(adapter); host.addView(list); resize(); refresh();
    }

    private void resize() {
        if (list == null || rendered == null) return;
        // 24dp of margin is taken from the bounds, and the list may use at most 80% of the
        // remaining height.
        int availableWidth = Math.max(1, Math.round(bounds.width()) - dp(24));
        int maximumHeight = Math.max(1, (int) ((bounds.height() - dp(24)) * 0.8f));
        int height = maximumHeight;
        if (rendered.profile.equals("text161")) {
            // Text lists are capped at 720dp wide and sized to their rows. The starting 16dp is
            // the list's top and bottom padding, each row adds its height plus an 8dp divider, and
            // the last divider is removed after the loop. With bounds 600x400 at density 1 the
            // width is 576 and the limit 300; three 30-pixel captions give rows of 52, so 16 + 3 ×
            // 60 − 8 = 188.
            availableWidth = Math.min(dp(720), availableWidth); height = dp(16);
            // Grow to fit the captions, stopping once the height limit is reached.
            for (ChoiceModel.Item item : rendered.items) {
                // The width removes the list's 8dp side paddings, matching the width each Caption
                // is measured at, so both use the same cache entry; a row is the caption height
                // plus 20dp of cell padding, at least 52dp.
                int row = Math.max(dp(52), (int) Math.ceil(caption(item, Math.max(1, availableWidth - dp(16))).height) + dp(20));
                height += row + dp(8); if (height >= maximumHeight) break;
            }
            height = Math.min(maximumHeight, Math.max(1, height - dp(8)));
        } else {
            // Grids keep the full height limit and take their column count from the available
            // width and screen density.
            float density = getResources().getDisplayMetrics().density;
            ((GridView) list).setNumColumns(ChoiceModel.columns(availableWidth, density));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(availableWidth, height, Gravity.CENTER);
        list.setLayoutParams(params); list.setBackground(shape(0xD51A2A41, 16));
    }

    /**
     * Reads rendered directly, so notifyDataSetChanged re-runs isEnabled and getView after each
     * session change. A recycled view is reused only when it is already the type the profile
     * needs.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rendered == null ? 0 : rendered.items.size(); }
        @Override public Object getItem(int position) { return rendered.items.get(position); }
        @Override public long getItemId(int position) { return rendered.items.get(position).ordinal; }
        @Override public boolean isEnabled(int position) { return session.enabled() && rendered.items.get(position).enabled; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            ChoiceModel.Item item = rendered.items.get(position);
            if (rendered.profile.equals("text161")) {
                Caption view = recycled instanceof Caption ? (Caption) recycled : new Caption(getContext());
                view.bind(item); return view;
            }
            Picture picture = recycled instanceof Picture ? (Picture) recycled : new Picture(getContext());
            picture.bind(item); return picture;
        }
    };

    /**
     * Card with a monochrome image beneath a colour image of the same size, both hidden from
     * accessibility since the card carries the description.
     */
    private final class Picture extends FrameLayout {
        boolean ready; final ImageView mono; final ImageView color; ChoiceModel.Item item; String key = "";
        boolean colorReady; String colorKey = "";
        Picture(Context context) {
            super(context); setBackground(card()); setPadding(dp(8), dp(8), dp(8), dp(8));
            mono = new ImageView(context); color = new ImageView(context);
            for (ImageView view : Arrays.asList(mono, color)) { view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }
            setOnFocusChangeListener((view, focused) -> appearance());
        }
        void bind(ChoiceModel.Item value) {
            // button() enables the card from session and item, but it stays disabled until its
            // mono image has loaded.
            item = value; button(this, value); setEnabled(isEnabled() && ready); retainCellLayout();
            // Loads are tied to revision and ordinal, so rebinding the same item keeps its images,
            // while a new item or revision resets both and reloads the mono image.
            String nextKey = rendered.revision + ":" + value.ordinal;
            if (!nextKey.equals(key)) {
                key = nextKey; colorKey = ""; colorReady = false; ready = false; color.setVisibility(GONE); setEnabled(false);
                // A load that finishes after the recycled card was bound to another item is
                // ignored; otherwise enablement is recomputed from the current session.
                images.bind(value.image, null, mono, dp(200), dp(360), () -> {
                    if (item != value) return;
                    ready = mono.getDrawable() != null; setEnabled(session.enabled() && value.enabled && ready);
                });
            }
            appearance();
        }
        /**
         * Keeps every grid cell full width and 320dp high (-1 is MATCH_PARENT), returning early
         * when it already is so that setLayoutParams does not request layout again.
         */
        private void retainCellLayout() {
            ViewGroup.LayoutParams current = getLayoutParams();
            int height = dp(320);
            if (current == null) current = new AbsListView.LayoutParams(MATCH_PARENT, height);
            else if (current.width == -1 && current.height == height) return;
            else { current.width = MATCH_PARENT; current.height = height; }
            setLayoutParams(current);
        }
        /**
         * color is still null if this runs before the constructor has assigned it.
         */
        @Override public void setPressed(boolean value) { super.setPressed(value); if (color != null) appearance(); }
        // The colour image is loaded lazily and only shown while pressed or focused.
        private void appearance() {
            if (item == null) return;
            if (!isPressed() && !isFocused()) { color.setVisibility(GONE); return; }
            // colorKey records the key the colour load was started for, so it is requested once
            // per item; the callback shows it only if the card is still pressed or focused when it
            // arrives.
            if (!colorKey.equals(key)) {
                colorKey = key; ChoiceModel.Item value = item;
                images.bind(item.colorImage, null, color, dp(200), dp(360), () -> {
                    if (item != value) return; colorReady = color.getDrawable() != null;
                    color.setVisibility(colorReady && (isPressed() || isFocused()) ? VISIBLE : GONE);
                });
            }
            // Until that load succeeds colorReady is false and the colour image stays hidden.
            color.setVisibility(colorReady ? VISIBLE : GONE);
        }
    }

    /**
     * Draws a caption from a cached CaptionLayout and reports itself to accessibility as a button.
     */
    private final class Caption extends View {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        ChoiceModel.Item item; CaptionLayout layout;
        Caption(Context context) {
            super(context); setBackground(card()); setPadding(dp(16), dp(10), dp(16), dp(10));
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); }
            });
        }
        /**
         * A new item drops the layout and asks for measuring, since height depends on the text;
         * button() runs on every bind to pick up session changes.
         */
        void bind(ChoiceModel.Item value) { if (item != value) { item = value; layout = null; requestLayout(); } button(this, value); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Height is the layout height plus the 10dp top and bottom padding, at least 52dp; an
            // empty caption is described by its number counted from 1.
            int width = Math.max(1, MeasureSpec.getSize(widthSpec)); layout = caption(item, width);
            setContentDescription(layout.caption.isEmpty() ? UiText.format(getContext(), "choice_number", item.ordinal + 1) : layout.caption);
            setMeasuredDimension(width, Math.max(dp(52), (int) Math.ceil(layout.height) + getPaddingTop() + getPaddingBottom()));
        }
        @Override protected void onDraw(Canvas canvas) {
            // Draws inside the padding at 18 scaled pixels, each mark with its own typeface and
            // colour and a shadow offset downward by 2.5% of the size; ruby is drawn at 45% of
            // that size.
            super.onDraw(canvas); if (layout == null) return; canvas.save(); canvas.translate(getPaddingLeft(), getPaddingTop()); float scale = getResources().getDisplayMetrics().scaledDensity; float size = 18 * scale;
            for (Mark mark : layout.marks) {
                paint.setTypeface(mark.italic ? ITALIC : NORMAL); paint.setTextSize(size); paint.setColor(mark.color);
                paint.setShadowLayer(Math.max(1, size * 0.04f), 0, size * 0.025f, mark.shadow);
                canvas.drawText(mark.base, mark.x, mark.y, paint);
                if (!mark.ruby.isEmpty()) { paint.setTextSize(size * 0.45f); canvas.drawText(mark.ruby, mark.rx, mark.ry, paint); }
            } canvas.restore();
        }
    }

    /**
     * Keys combine revision, ordinal, width and text size, so a new width or font scale makes a
     * new entry; the 32dp removed is the Caption's left and right padding. At scaledDensity 2 the
     * size is 36.
     */
    private CaptionLayout caption(ChoiceModel.Item item, int width) {
        float size = 18 * getResources().getDisplayMetrics().scaledDensity;
        String key = rendered.revision + ":" + item.ordinal + ":" + width + ":" + size;
        CaptionLayout value = layouts.get(key);
        if (value == null) {
            value = new CaptionLayout(item.label, Math.max(1, width - dp(32)), size, new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG));
            layouts.put(key, value);
        }
        return value;
    }

    /**
     * Disabled items are drawn at 45% opacity but stay focusable; the description is the caption
     * without markup or ruby.
     */
    private void button(View view, ChoiceModel.Item item) {
        view.setEnabled(session.enabled() && item.enabled); view.setAlpha(item.enabled ? 1 : 0.45f);
        view.setContentDescription(item.label.isEmpty() ? UiText.format(getContext(), "choice_number", item.ordinal + 1) : plainCaption(item.label));
        view.setOnClickListener(value -> select(item)); view.setFocusable(true);
    }

    /**
     * A null request means the session won't start this choice now; otherwise cells are rebound
     * from the session's new state before the request is passed on.
     */
    private void select(ChoiceModel.Item item) { ChoiceSession.Request request = session.begin(item.ordinal); if (request == null) return; refresh(); selected.accept(request); }
    private void refresh() { if (list != null) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); }
    private GradientDrawable shape(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
    private Drawable card() { return new RippleDrawable(ColorStateList.valueOf(0x558DBBE9), shape(0xB32C4A6B, 12), null); }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Releases the session and image loads, drops cached layouts and the host's views, and hides
     * the overlay.
     */
    void close() { session.close(); images.close(); layouts.clear(); host.removeAllViews(); setVisibility(GONE); }

    static void validateCaption(String caption) { for (HistoryModel.Run run : HistoryModel.runs(caption, false, -1)) TextOverlay.NativeTextToken.parse((run.italic ? "@i" : "") + run.text); }

    private static String plainCaption(String value) {
        StringBuilder text = new StringBuilder();
        for (HistoryModel.Run run : HistoryModel.runs(value, false, -1))
            for (TextOverlay.NativeTextToken part : TextOverlay.NativeTextToken.parse(run.text))
                text.append(part.newline ? "\n" : part.base);
        return text.toString();
    }

    /**
     * Lays tokens out left to right with a line pitch of 1.65 × size. The first baseline sits 0.7
     * × size below the ascent, leaving room for ruby, which is placed 1.05 × size above its
     * baseline plus the token's own offset in size/48 units. A token wraps only when it isn't
     * first on its line, so an over-wide token overflows instead. At size 20 and width 100, tokens
     * 60 and 50 wide wrap, moving the second down 33.
     */
    static final class CaptionLayout {
        final String caption; final float height; final List<Mark> marks;
        CaptionLayout(String source, float width, float size, TextPaint measure) {
            ArrayList<Mark> laid = new ArrayList<>(); StringBuilder text = new StringBuilder();
            measure.setTextSize(size); measure.setTypeface(NORMAL); float x = 0, y = -measure.ascent() + size * 0.7f;
            for (HistoryModel.Run run : HistoryModel.runs(source, false, 0xFFF0EEE5)) for (TextOverlay.NativeTextToken part : TextOverlay.NativeTextToken.parse((run.italic ? "@i" : "") + run.text)) {
                if (part.newline) { y += size * 1.65f; x = 0; text.append('\n'); continue; }
                // The size is reset for each token because measuring the ruby shrinks it to 45%.
                measure.setTextSize(size); measure.setTypeface(part.italic ? ITALIC : NORMAL); float advance = measure.measureText(part.base);
                if (x > 0 && x + advance > width) { y += size * 1.65f; x = 0; }
                measure.setTextSize(size * 0.45f); laid.add(new Mark(part, x, y, part.ruby.left(x, advance, measure.measureText(part.ruby.text), size / 48), y - size * 1.05f + part.ruby.y * size / 48, run.color, run.shadow));
                text.append(part.base); x += advance;
            }
            // Height reaches 0.35 × size below the last baseline but is at least one line pitch;
            // caption is the plain text used for accessibility.
            marks = Collections.unmodifiableList(laid); height = Math.max(size * 1.65f, y + size * 0.35f); caption = text.toString();
        }
    }

    /**
     * One positioned token: base text at x, y and its ruby at rx, ry, with the run's colour and
     * shadow.
     */
    static final class Mark {
        final String base, ruby; final float x, y, rx, ry; final int color, shadow; final boolean italic;
        Mark(TextOverlay.NativeTextToken part, float x, float y, float rx, float ry, int color, int shadow) { this.base = part.base; this.ruby = part.ruby.text; this.x = x; this.y = y; this.rx = rx; this.ry = ry; this.color = color; this.shadow = shadow; this.italic = part.italic; }
    }
}
