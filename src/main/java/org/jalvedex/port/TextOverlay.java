package org.jalvedex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Fixed-size native text renderer, cached paragraph layout, and document scroller. */
final class TextOverlay extends View {
    private static final Typeface NORMAL_FACE =
        Typeface.create("serif", Typeface.NORMAL);
    private static final Typeface ITALIC_FACE =
        Typeface.create("serif", Typeface.ITALIC);
    private final TextPainter painter = new TextPainter();
    private final OverScroller scroller;
    private final ScrollState scroll = new ScrollState();
    private final LinkedHashMap<String, PanelLayout> layouts =
        new LinkedHashMap<>(8, 0.75f, true);
    private final int touchSlop;
    private final int maxFling;
    private final int minFling;
    private Scene scene;
    private Scene preparedScene;
    private Viewport viewport;
    private RenderState renderState;
    private RenderState presentedState;
    private String presentedVisualKey = "";
    private boolean hidden;
    private boolean touching;
    private boolean dragging;
    private boolean pinchEligible;
    private boolean pinchClaimed;
    private boolean handleClaimed;
    private boolean handleChanged;
    private float handleDownY;
    private float handleStartHeight;
    private float handleStartScale;
    private float pinchSpan;
    private float pinchFont;
    private float pinchMargin;
    private VelocityTracker velocity;
    private float downX;
    private float downY;
    private float downScroll;
    private float panelFont;
    private float panelPadding;
    private int preferredPanelHeight;
    private final Runnable cursorFrame = this::invalidate;
    private float fontScale = 1f;
    private float marginScale = 1f;
    private float backdropScale = 1f;
    private float panelScale = 1f;
    private float effectiveScale = 1f;
    private float maximumScale = 2f;
    private float density = 1f;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Runnable advance;
    private Runnable typographyChanged;
    private Runnable typographyFinished;
    private Runnable resized;
    private Runnable resizeFinished;

    TextOverlay(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFling = config.getScaledMaximumFlingVelocity();
        minFling = config.getScaledMinimumFlingVelocity();
    }

    void setOnAdvance(Runnable value) {
        advance = value;
    }

    /** User-adjustable panel-only multiplier; 1.0 is the default. */
    void setPanelScale(float value) {
        panelScale = Float.isFinite(value) ? Math.max(0.6f, value) : 1f;
    }

    float panelScale() { return panelScale; }

    /** Scroll distance left toward earlier text for a point inside the panel. */
    float backlogScrollBudget(float x, float y) {
        return viewport != null && viewport.panel.contains(x, y) ? scroll.offset : 0f;
    }

    float forwardScrollBudget(float x, float y) {
        return viewport != null && viewport.panel.contains(x, y)
            ? Math.max(0, scroll.maximum - scroll.offset) : 0f;
    }

    /**
     * Horizontal text inset: at least the padding, otherwise a share of the panel width.
     */
    static float horizontalInset(float panelWidth, float sceneInset) {
        return horizontalInset(panelWidth, sceneInset, 1f);
    }

    static float horizontalInset(float panelWidth, float sceneInset,
                                 float marginScale) {
        return Math.max(sceneInset, panelWidth * 0.12f * marginScale);
    }

    void setOnPanelResize(Runnable changed, Runnable finished) {
        resized = changed;
        resizeFinished = finished;
    }

    /** Preview typography immediately and report once on release. */
    void setOnTypographyChange(Runnable changed, Runnable finished) {
        typographyChanged = changed;
        typographyFinished = finished;
    }

    int fontPercent() { return Math.round(fontScale * 100f); }

    int marginPercent() { return Math.round(marginScale * 100f); }

    int panelHeight(Scene current, DisplayPrefs prefs, int width, int height,
                    float density, float fontFactor) {
        this.density = density;
        backdropScale = prefs.fullscreenDimPercent() / 100f;
        if (!pinchClaimed) {
            fontScale = prefs.fontPercent() / 100f;
            marginScale = prefs.marginPercent() / 100f;
        }
        effectiveScale = PanelSizing.scale(height, density, fontFactor, panelScale);
        maximumScale = PanelSizing.scale(
            height, density, fontFactor, Float.MAX_VALUE);
        panelFont = PanelSizing.font(height, density, fontFactor) * fontScale;
        panelPadding = 20f * density;
        boolean separate = prefs.separateDialogue(width, height);
        preferredPanelHeight = PanelSizing.height(
            separate, false, "play", height, density, fontFactor, panelScale);
        return current.wholeFrame ? 0
            : PanelSizing.height(separate, current.movie != null,
            current.json.optString("scene", ""), height, density,
            fontFactor, panelScale);
    }

    private boolean typographyEligible(float x, float y) {
        return !hidden && scene != null && scene.movie == null
            && scene.transition == null
            && (preparedScene == null || preparedScene.transition == null)
            && scene.json.optString("scene", "").equals("play")
            && viewport != null && viewport.content.contains(x, y);
    }

    /**
     * Pinch adjusts typography: spreading grows the text and proportionally
     * reduces the horizontal margin.
     */
    boolean pinch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pinchClaimed = false;
            pinchSpan = 0f;
            pinchEligible = typographyEligible(event.getX(), event.getY());
        }
        if (!pinchEligible || event.getPointerCount() != 2) {
            if (event.getPointerCount() > 2) pinchEligible = false;
            boolean wasClaimed = pinchClaimed;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (wasClaimed && typographyFinished != null) typographyFinished.run();
                pinchClaimed = false;
                pinchEligible = false;
                pinchSpan = 0f;
            }
            return wasClaimed;
        }
        if (pinchSpan == 0f) {
            pinchEligible = typographyEligible(event.getX(1), event.getY(1));
            if (!pinchEligible) return false;
            pinchSpan = (float) Math.hypot(
                event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            pinchFont = fontScale;
            pinchMargin = marginScale;
        }
        float span = (float) Math.hypot(
            event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (pinchEligible && pinchSpan > 0f && action == MotionEvent.ACTION_MOVE) {
            if (Math.abs(span - pinchSpan) > touchSlop * 2f) {
                pinchClaimed = true;
                scroller.abortAnimation();
                endTouch();
            }
            if (pinchClaimed) {
                int nextFont = Math.round(Math.max(0.75f,
                    Math.min(1.5f, pinchFont * span / pinchSpan)) * 100f);
                float fontRatio = nextFont / (pinchFont * 100f);
                int nextMargin = Math.round(Math.max(0f,
                    Math.min(1.6f, pinchMargin + 1f - fontRatio)) * 100f);
                if (nextFont != fontPercent() || nextMargin != marginPercent()) {
                    fontScale = nextFont / 100f;
                    marginScale = nextMargin / 100f;
                    if (typographyChanged != null) typographyChanged.run();
                }
            }
        }
        boolean claimed = pinchClaimed;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (claimed && typographyFinished != null) typographyFinished.run();
            pinchClaimed = false;
            pinchEligible = false;
            pinchSpan = 0f;
        }
        return claimed;
    }

    RectF resizeHandleBounds() {
        return viewport == null ? new RectF()
            : new RectF(Math.max(viewport.panel.left,
                viewport.panel.centerX() - 50f * density),
                viewport.panel.top + 2f * density, Math.min(
                viewport.panel.right, viewport.panel.centerX() + 50f * density),
                Math.min(viewport.panel.bottom,
                    viewport.panel.top + 34f * density));
    }

    boolean resizeHandle(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handleClaimed = typographyEligible(event.getX(), event.getY())
                && viewport.panel.height() > 0f
                && resizeHandleBounds().contains(event.getX(), event.getY());
            handleChanged = false;
            if (handleClaimed) {
                handleDownY = event.getY();
                handleStartHeight = viewport.panel.height();
                handleStartScale = effectiveScale;
                scroller.abortAnimation();
                endTouch();
                invalidate();
            }
        }
        if (!handleClaimed) return false;
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
            && Math.abs(event.getY() - handleDownY) > touchSlop) {
            float desiredHeight = handleStartHeight + handleDownY - event.getY();
            float nextScale = Math.min(maximumScale,
                Math.max(0.6f, handleStartScale * desiredHeight / handleStartHeight));
            if (Math.abs(nextScale - panelScale) > 0.001f) {
                panelScale = nextScale;
                handleChanged = true;
                if (resized != null) resized.run();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (handleChanged && resizeFinished != null) resizeFinished.run();
            handleClaimed = false;
            handleChanged = false;
            invalidate();
        }
        return true;
    }

    private void drawResizeHandle(Canvas canvas) {
        if (viewport.panel.height() <= 0f || scene.movie != null
            || !scene.json.optString("scene", "").equals("play")) return;
        float cx = viewport.panel.centerX();
        float top = viewport.panel.top + 4f * density;
        float scale = 0.85f * density;
        canvas.save();
        canvas.clipRect(viewport.panel);
        handlePaint.setColor(handleClaimed ? 0x99465F7D : 0x55384B64);
        canvas.drawRect(new RectF(cx - 30f * density, top,
            cx + 30f * density, top + 18f * scale), handlePaint);
        handlePaint.setColor(handleClaimed ? 0xCCD9E7F5 : 0x99B5C8DD);
        for (int row = 0; row < 2; row++) {
            float y = top + (5 + row * 6) * scale;
            canvas.drawRect(new RectF(cx - 14f * density, y,
                cx + 14f * density, top + (7 + row * 6) * scale), handlePaint);
        }
        canvas.restore();
    }

    RenderState prepare(
        Scene current, Viewport nextViewport, boolean nextHidden
    ) {
        RenderState previous = presentedState;
        PanelSnapshot oldAtDestination =
            previous == null ? null : previous.current;
        preparedScene = current;
        ScrollState next = scroll.copy();
        if (nextViewport.panel.height() > 0f) {
            float font = panelFont > 0f ? panelFont
                : nextViewport.scale * 40f;
            float padding = panelPadding > 0f ? panelPadding : font * 0.9f;
            PanelLayout layout = layout(current,
                Math.max(1f, nextViewport.panel.width()
                    - horizontalInset(nextViewport.panel.width(), padding,
                        marginScale) * 2f),
                font);
            if (oldAtDestination != null
                && (oldAtDestination.layout.width != layout.width
                || oldAtDestination.layout.font != font)
                && !next.following) {
                next.offset = layout.offsetFor(
                    oldAtDestination.layout.anchor(next.offset));
            }
            next.update(layout.document, Math.max(0f,
                layout.visibleHeight(current)
                    - (nextViewport.panel.height() - padding * 2f)));
            if (oldAtDestination != null
                && !oldAtDestination.source.json.optString("language", "ja")
                .equals(current.json.optString("language", "ja"))) {
                next.following = oldAtDestination.following;
                next.offset = oldAtDestination.following ? next.maximum
                    : Math.min(next.maximum, layout.offsetFor(
                    oldAtDestination.layout.anchor(oldAtDestination.scroll)));
            }
            PanelSnapshot currentSnapshot = new PanelSnapshot(current, layout,
                next.offset, next.following,
                Math.round(nextViewport.panel.height()));
            renderState = new RenderState(currentSnapshot, oldSnapshot(current,
                oldAtDestination, nextViewport, font, padding),
                font, padding, scroll.revision, fontScale, marginScale,
                backdropScale);
        } else {
            float font = panelFont > 0f ? panelFont
                : nextViewport.scale * 40f;
            float padding = panelPadding > 0f ? panelPadding
                : font * 0.9f;
            renderState = new RenderState(null, oldSnapshot(current,
                oldAtDestination, nextViewport, font, padding),
                font, padding, scroll.revision, fontScale, marginScale,
                backdropScale);
        }
        if (nextHidden || current.transition != null) {
            scroller.abortAnimation();
            endTouch();
        }
        return renderState;
    }

    private PanelSnapshot oldSnapshot(
        Scene current, PanelSnapshot oldAtDestination, Viewport nextViewport,
        float font, float padding
    ) {
        if (current.transition == null || current.transition.old == null
            || preferredPanelHeight <= 0 || current.transition.old.movie != null) return null;
        Scene old = current.transition.old;
        String oldKey = contentKey(old);
        PanelSnapshot oldSnapshot = oldAtDestination != null
            && oldAtDestination.key.equals(oldKey)
            ? oldAtDestination
            : renderState == null ? null : renderState.snapshot(old);
        if (oldSnapshot == null) return null;
        PanelLayout layout = layout(old, Math.max(1f, nextViewport.content.width()
            - horizontalInset(nextViewport.content.width(), padding, marginScale) * 2f),
            font);
        float oldScroll = oldSnapshot.layout == layout ? oldSnapshot.scroll
            : layout.offsetFor(oldSnapshot.layout.anchor(oldSnapshot.scroll));
        return new PanelSnapshot(old, layout, Math.min(oldScroll, Math.max(0f,
            layout.visibleHeight(old) - (preferredPanelHeight - padding * 2f))),
            oldSnapshot.following, preferredPanelHeight);
    }

    void present(Scene current, Viewport nextViewport, boolean nextHidden) {
        if (preparedScene != current || renderState == null) {
            prepare(current, nextViewport, nextHidden);
        }
        RenderState nextState = renderState;
        if (nextState.current != null) {
            PanelSnapshot visible = nextState.current;
            boolean preserve = scroll.revision != nextState.revision
                && visible.layout.document.startsWith(scroll.document);
            if (!visible.layout.document.startsWith(scroll.document)) scroller.abortAnimation();
            float previousMaximum = scroll.maximum;
            scroll.update(visible.layout.document, Math.max(0f,
                visible.layout.visibleHeight(current)
                    - (nextViewport.panel.height() - nextState.padding * 2f)));
            if (scroll.following && scroll.maximum > previousMaximum) scroller.abortAnimation();
            if (!preserve) {
                scroll.offset = visible.scroll;
                scroll.following = visible.following;
            }
            nextState = new RenderState(visible.withScroll(scroll.offset,
                scroll.following), nextState.old, nextState.font,
                nextState.padding, scroll.revision, nextState.fontScale,
                nextState.marginScale, nextState.backdropScale);
        } else {
            scroller.abortAnimation();
            scroll.clear();
            endTouch();
        }
        String visualKey = contentKey(current) + ":"
            + fullscreenBackdropAlpha(current) + ":"
            + (current.transition != null) + ":" + nextHidden + ":"
            + nextViewport.area + ":" + nextViewport.frame + ":"
            + nextViewport.panel + ":" + nextViewport.scale + ":"
            + nextState.font + ":" + nextState.padding + ":"
            + nextState.fontScale + ":" + nextState.marginScale + ":"
            + nextState.backdropScale + ":"
            + (nextState.current == null ? "" : nextState.current.scroll
            + ":" + nextState.current.following);
        scene = current;
        viewport = nextViewport;
        hidden = nextHidden;
        presentedState = nextState;
        if (!visualKey.equals(presentedVisualKey)) {
            presentedVisualKey = visualKey;
            invalidate();
        }
    }

    /** Presents the scene and returns the resulting state. */
    RenderState update(Scene current, Viewport nextViewport, boolean nextHidden) {
        present(current, nextViewport, nextHidden);
        return presentedState;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        removeCallbacks(cursorFrame);
        if (scene == null || viewport == null || hidden) return;
        painter.draw(canvas, scene, viewport, presentedState, !touching && scroller.isFinished());
        drawResizeHandle(canvas);
        // Redraw on 50 ms boundaries (20 Hz) while a cursor is shown.
        if (scene.transition == null && !touching
            && (viewport.panel.height() <= 0f || scroll.following)) {
            for (JSONObject text : scene.texts) {
                if (text.optBoolean("cursor", false)) {
                    long now = SystemClock.uptimeMillis();
                    postDelayed(cursorFrame, 50 - (now % 50));
                    break;
                }
            }
        }
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(cursorFrame);
        super.onDetachedFromWindow();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (hidden || scene == null || scene.transition != null
                || (preparedScene != null && preparedScene.transition != null)
                || viewport == null || viewport.panel.height() <= 0f
                || !viewport.panel.contains(event.getX(), event.getY())) return false;
            scroller.abortAnimation();
            touching = true;
            dragging = false;
            downX = event.getX();
            downY = event.getY();
            downScroll = scroll.offset;
            velocity = VelocityTracker.obtain();
            velocity.addMovement(event);
            return true;
        }
        if (!touching) return false;
        if (velocity != null) velocity.addMovement(event);
        if (action == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) dragging = true;
            if (dragging) {
                scroll.manual(downScroll + downY - event.getY());
                publishScroll();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) dragging = true;
            if (dragging && velocity != null) {
                velocity.computeCurrentVelocity(1000, maxFling);
                int yVelocity = Math.round(-velocity.getYVelocity());
                if (Math.abs(yVelocity) >= minFling) {
                    scroller.fling(0, Math.round(scroll.offset), 0, yVelocity,
                        0, 0, 0, Math.round(scroll.maximum));
                    postInvalidateOnAnimation();
                }
            } else performClick();
            endTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) endTouch();
        return true;
    }

    private void endTouch() {
        touching = false;
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        if (advance != null) advance.run();
        return true;
    }

    @Override public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scroll.manual(scroller.getCurrY());
            publishScroll();
            postInvalidateOnAnimation();
        }
    }

    private void publishScroll() {
        if (presentedState != null && presentedState.current != null) {
            presentedState = new RenderState(
                presentedState.current.withScroll(scroll.offset, scroll.following),
                presentedState.old, presentedState.font, presentedState.padding,
                scroll.revision, presentedState.fontScale, presentedState.marginScale,
                presentedState.backdropScale);
        }
        invalidate();
    }

    private PanelLayout layout(Scene current, float layoutWidth, float font) {
        String key = layoutKey(current) + ':' + layoutWidth + ':' + font;
        PanelLayout value = layouts.get(key);
        if (value == null) {
            value = new PanelLayout(current, layoutWidth, font, painter.paint);
            layouts.put(key, value);
            while (layouts.size() > 6) layouts.remove(layouts.keySet().iterator().next());
        }
        return value;
    }

    private static String contentKey(Scene current) {
        return current.json.optString("language", "ja") + ':' + current.texts.toString();
    }

    private static String layoutKey(Scene current) {
        StringBuilder key = new StringBuilder(current.json.optString("language", "ja"));
        for (JSONObject item : current.texts) {
            key.append(item.optString("text", "")).append('\0')
               .append(item.opt("color")).append('\0')
               .append(item.optDouble("fontSize", 40.0)).append('\1');
        }
        return key.toString();
    }

    static Bitmap capture(Scene scene, Viewport viewport,
                          int width, int height) {
        return capture(scene, viewport, width, height, null);
    }

    /**
     * Backdrop alpha for fullscreen play text: the fixed-point window alpha
     * when present, otherwise the first text's alpha.
     */
    static float fullscreenBackdropAlpha(Scene scene) {
        if (scene.movie != null
            || !scene.json.optString("scene", "play").equals("play")) {
            return 0f;
        }
        double fixed = scene.json.optDouble("windowAlphaFixed16", -1d);
        if (fixed >= 0d) return (float) Math.max(0d, Math.min(1d, fixed / 65536d));
        return (float) (scene.texts.isEmpty() ? 0d
            : scene.texts.get(0).optDouble("alpha", 1d));
    }

    /** Two fullscreen play scenes crossfade instead of capturing in the frame. */
    static boolean captureInFrame(Scene oldScene, Viewport oldViewport,
                                  Scene nextScene, Viewport nextViewport) {
        return (oldViewport.panel.height() > 0f || nextViewport == null
            || nextViewport.panel.height() > 0f || oldScene.movie != null
            || nextScene == null || nextScene.movie != null
            || !oldScene.json.optString("scene", "play").equals("play")
            || !nextScene.json.optString("scene", "play").equals("play"))
            || captureInFrame(oldViewport, nextViewport);
    }

    static boolean captureInFrame(Viewport oldViewport,
                                  Viewport nextViewport) {
        return oldViewport.panel.height() > 0f || nextViewport == null
            || nextViewport.panel.height() > 0f;
    }

    static Bitmap capture(Scene scene, Viewport viewport, int width, int height,
                          RenderState renderState) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new TextPainter().draw(new Canvas(bitmap), scene, viewport, renderState);
        return bitmap;
    }

    /** Truncate text by code point count without splitting a surrogate pair. */
    static String visiblePrefix(String text, int characters) {
        int total = text.codePointCount(0, text.length());
        if (characters >= total) return text;
        if (characters <= 0) return "";
        return text.substring(0, text.offsetByCodePoints(0, characters));
    }

    /**
     * Allot whole reading glyphs in proportion to the revealed base, rounding
     * up, and fill the reading once the whole base is visible.
     */
    static int rubyVisibleCharacters(int visibleBases, int baseCharacters,
                                     int readingCharacters) {
        if (visibleBases <= 0 || baseCharacters <= 0 || readingCharacters <= 0) return 0;
        if (visibleBases >= baseCharacters) return readingCharacters;
        return (int) (((long) visibleBases * readingCharacters
            + baseCharacters - 1L) / baseCharacters);
    }

    /** Multiply an ARGB color's alpha by an opacity clamped to 0..1. */
    static int multiplyAlpha(int argb, float alpha) {
        if (!Float.isFinite(alpha)) {
            throw new IllegalArgumentException("Non-finite text opacity");
        }
        alpha = Math.max(0f, Math.min(1f, alpha));
        int alpha8 = Math.round((argb >>> 24) * alpha);
        return (argb & 0x00ffffff) | (alpha8 << 24);
    }

    private static int color(Object value, int fallback) {
        try {
            if (value instanceof Number) {
                int color = ((Number) value).intValue();
                return (color & 0xff000000) == 0 ? color | 0xff000000 : color;
            }
            if (value instanceof String) return Color.parseColor((String) value);
        } catch (IllegalArgumentException ignored) {
            // Unparseable colors use the fallback.
        }
        return fallback;
    }

    /** Scroll position that survives documents which only grow by appending. */
    static final class ScrollState {
        private String document = "";
        float offset;
        float maximum;
        boolean following = true;
        long revision;

        ScrollState copy() {
            ScrollState copied = new ScrollState();
            copied.document = document;
            copied.offset = offset;
            copied.maximum = maximum;
            copied.following = following;
            copied.revision = revision;
            return copied;
        }

        void update(String nextDocument, float nextMaximum) {
            if (!nextDocument.startsWith(document)) {
                offset = 0f;
                following = true;
            }
            document = nextDocument;
            maximum = Math.max(0f, nextMaximum);
            offset = following ? maximum : Math.max(0f, Math.min(maximum, offset));
        }

        void manual(float nextOffset) {
            offset = Math.max(0f, Math.min(maximum, nextOffset));
            following = maximum - offset < 1f;
            revision++;
        }

        void clear() {
            document = "";
            offset = 0f;
            maximum = 0f;
            following = true;
        }
    }

    static final class RenderState {
        final PanelSnapshot current;
        final PanelSnapshot old;
        final float font;
        final float padding;
        final long revision;
        final float fontScale;
        final float marginScale;
        final float backdropScale;

        RenderState(PanelSnapshot current, PanelSnapshot old, float font,
                    float padding, long revision, float fontScale,
                    float marginScale, float backdropScale) {
            this.current = current;
            this.old = old;
            this.font = font;
            this.padding = padding;
            this.revision = revision;
            this.fontScale = fontScale;
            this.marginScale = marginScale;
            this.backdropScale = backdropScale;
        }

        PanelSnapshot snapshot(Scene scene) {
            if (current != null && current.source == scene) return current;
            if (old != null && old.source == scene) return old;
            String key = contentKey(scene);
            if (old != null && old.key.equals(key)) return old;
            if (current != null && current.key.equals(key)) return current;
            return null;
        }

        String captureKey(Scene scene) {
            PanelSnapshot value = snapshot(scene);
            return fontScale + ":" + marginScale + ":" + backdropScale + ":"
                + (value == null ? "" : value.layout.width + ":"
                + font + ":" + padding + ":" + value.scroll + ":"
                + value.panelHeight);
        }

        Viewport viewportFor(Scene scene, Viewport fallback) {
            PanelSnapshot snapshot = snapshot(scene);
            if (scene.movie == null && !scene.wholeFrame && snapshot == null) return fallback;
            int snapshotPanel = scene.movie != null || scene.wholeFrame ? 0
                : snapshot.panelHeight;
            return fallback.withPanel(snapshotPanel);
        }
    }

    private static final class PanelSnapshot {
        final Scene source;
        final String key;
        final PanelLayout layout;
        final float scroll;
        final boolean following;
        final int panelHeight;

        PanelSnapshot(Scene source, PanelLayout layout, float scroll,
                      boolean following, int panelHeight) {
            this(source, contentKey(source), layout, scroll, following, panelHeight);
        }

        private PanelSnapshot(Scene source, String key, PanelLayout layout,
                      float scroll, boolean following, int panelHeight) {
            this.source = source;
            this.key = key;
            this.layout = layout;
            this.scroll = scroll;
            this.following = following;
            this.panelHeight = panelHeight;
        }

        PanelSnapshot withScroll(float nextScroll, boolean nextFollowing) {
            return new PanelSnapshot(source, key, layout, nextScroll,
                nextFollowing, panelHeight);
        }
    }

    static final class PanelSizing {
        static float scale(int shortEdge, float density, float fontFactor,
                           float requested) {
            float max = Float.isFinite(requested) ? Math.max(0.6f, requested) : 1f;
            return Math.max(0f,
                Math.min(max, shortEdge / 3f / baseHeight(
                    shortEdge, density, fontFactor)));
        }

        static int height(boolean separateDialogue, boolean movie, String scene,
                          int shortEdge, float density, float fontFactor) {
            return height(separateDialogue, movie, scene, shortEdge,
                density, fontFactor, 1f);
        }

        /**
         * Separate dialogue panels appear only for play and history scenes
         * without a movie, capped at a third of the short edge.
         */
        static int height(boolean separateDialogue, boolean movie, String scene,
                          int shortEdge, float density, float fontFactor,
                          float userHeightScale) {
            if (!separateDialogue || movie
                || (!scene.equals("play") && !scene.equals("history"))) return 0;
            return Math.max(0, Math.min(shortEdge / 3, Math.round(
                baseHeight(shortEdge, density, fontFactor)
                    * scale(shortEdge, density, fontFactor, userHeightScale))));
        }

        static float baseHeight(int shortEdge, float density,
                                float fontFactor) {
            float font = font(shortEdge, density, fontFactor);
            return (((shortEdge / density >= 600f ? 4 : 3) * 1.65f
                + 0.25f) * font + 40f * density);
        }

        static float font(int shortEdge, float density, float fontFactor) {
            return (shortEdge / density >= 600f ? 24 : 22) * fontFactor;
        }
    }

    private static final class PanelLayout {
        final float width;
        final float font;
        final Paragraph[] paragraphs;
        final String document;
        final float rightEdge;

        PanelLayout(Scene scene, float width, float font,
                    TextPaint paint) {
            paint.setTextLocale(Locale.forLanguageTag(
                scene.json.optString("language", "ja")));
            this.width = width;
            this.font = font;
            ArrayList<Paragraph> all = new ArrayList<>();
            StringBuilder document = new StringBuilder();
            float y = 0f;
            float maximumRight = width;
            for (JSONObject item : scene.texts) {
                String content = item.optString("text", "");
                Paragraph paragraph = new Paragraph(content, y, width, font,
                    (float) item.optDouble("fontSize", 40.0),
                    color(item.opt("color"), Color.WHITE), paint);
                all.add(paragraph);
                maximumRight = Math.max(maximumRight, paragraph.rightEdge);
                y += paragraph.height;
                if (document.length() > 0) document.append('\n');
                document.append(content);
            }
            paragraphs = all.toArray(new Paragraph[0]);
            this.document = document.toString();
            rightEdge = maximumRight;
        }

        float visibleHeight(Scene scene) {
            float result = 0f;
            for (int p = 0; p < paragraphs.length; p++) {
                Paragraph paragraph = paragraphs[p];
                int visible = scene.texts.get(p).optInt(
                    "visibleCharacters", Integer.MAX_VALUE);
                for (int g = paragraph.glyphs.length - 1; g >= 0; g--) {
                    Glyph glyph = paragraph.glyphs[g];
                    if (visible > glyph.start) {
                        result = Math.max(result, paragraph.top
                            + glyph.y + font * 0.25f);
                        break;
                    }
                }
            }
            return result;
        }

        int anchor(float offset) {
            int start = 0;
            for (Paragraph paragraph : paragraphs) {
                for (Glyph glyph : paragraph.glyphs) {
                    if (paragraph.top + glyph.y >= offset + font * 0.8f) {
                        return start + glyph.start;
                    }
                }
                if (paragraph.glyphs.length > 0) {
                    Glyph last = paragraph.glyphs[paragraph.glyphs.length - 1];
                    start += last.start + last.count;
                }
            }
            return start;
        }

        float offsetFor(int anchoredCharacter) {
            int start = 0;
            for (Paragraph paragraph : paragraphs) {
                for (Glyph glyph : paragraph.glyphs) {
                    if (start + glyph.start >= anchoredCharacter) {
                        return Math.max(0f, paragraph.top + glyph.y
                            - paragraph.firstBaseline);
                    }
                }
                if (paragraph.glyphs.length > 0) {
                    Glyph last = paragraph.glyphs[paragraph.glyphs.length - 1];
                    start += last.start + last.count;
                }
            }
            return 0f;
        }
    }

    private static final class Paragraph {
        final float top;
        final float firstBaseline;
        final float rubyTop;
        final float height;
        final float rightEdge;
        final int color;
        final Glyph[] glyphs;

        Paragraph(String text, float top, float wrapWidth, float font,
                  float declaredFont, int declaredColor, TextPaint paint) {
            this.top = top;
            color = declaredColor;
            ArrayList<Glyph> drawn = new ArrayList<>();
            paint.setTypeface(NORMAL_FACE);
            paint.setTextSize(font);
            // Lines are 1.65 em apart; the first baseline sits below the real ascent.
            float baseline = -paint.ascent() + font * 0.65f;
            float rubyScale = font / declaredFont;
            float x = 0f;
            float y = baseline;
            int start = 0;
            float maxRight = wrapWidth;
            float maxRubyTop = Float.POSITIVE_INFINITY;
            Rect bounds = new Rect();
            List<NativeTextToken> tokens = NativeTextToken.parse(text);
            for (int i = 0; i < tokens.size(); i++) {
                NativeTextToken token = tokens.get(i);
                if (token.newline) {
                    y += font * 1.65f;
                    x = 0f;
                    continue;
                }
                String base = token.base;
                String ruby = token.ruby.text;
                paint.setTypeface(token.italic ? ITALIC_FACE : NORMAL_FACE);
                float baseWidth = paint.measureText(base);
                boolean splitRubyExemptsKinsoku = x > 0f
                    && x <= wrapWidth + 0.01f
                    && NativeTextToken.hangingAt(tokens, i);
                if (!token.noWrap && x + baseWidth > wrapWidth && x > 0f
                    && !splitRubyExemptsKinsoku) {
                    x = 0f;
                    y += font * 1.65f;
                }
                if (splitRubyExemptsKinsoku && x + baseWidth > wrapWidth) {
                    maxRight = Math.max(maxRight, x + baseWidth
                        + Math.max(1f, font * 0.065f) / 2f + 1f);
                }
                paint.setTextSize(font * 0.45f);
                float rubyWidth = paint.measureText(ruby);
                float rubyX = token.ruby.left(x, baseWidth, rubyWidth, rubyScale);
                float rubyY = y - font * 1.05f
                    + token.ruby.y * rubyScale;
                if (!ruby.isEmpty()) {
                    paint.getTextBounds(ruby, 0, ruby.length(), bounds);
                    float inkTop = Math.min(paint.getFontMetrics().top, bounds.top);
                    float strokeOutset = Math.max(1f,
                        paint.getTextSize() * 0.065f) / 2f;
                    maxRubyTop = Math.min(maxRubyTop,
                        rubyY + inkTop - strokeOutset - 1f);
                }
                paint.setTextSize(font);
                Glyph glyph = new Glyph(base, ruby, start, x, y, rubyX, rubyY,
                    token.italic, token.color, token.shadow);
                drawn.add(glyph);
                start += glyph.count;
                x += baseWidth;
            }
            glyphs = drawn.toArray(new Glyph[0]);
            firstBaseline = baseline;
            rubyTop = maxRubyTop;
            rightEdge = maxRight;
            // Height includes the last line's leading.
            height = text.isEmpty() ? 0f : y - firstBaseline + font * 1.65f;
        }

        int firstLine(float localY) {
            int lo = 0;
            int hi = glyphs.length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (glyphs[mid].y < localY) lo = mid + 1;
                else hi = mid;
            }
            return lo;
        }
    }

    private static final class Glyph {
        final String base;
        final String reading;
        final int start;
        final int count;
        final float x;
        final float y;
        final float rubyX;
        final float rubyY;
        final boolean italic;
        final Integer color;
        final int shadow;

        Glyph(String base, String reading, int start, float x, float y,
              float rubyX, float rubyY, boolean italic, Integer color,
              int shadow) {
            this.base = base;
            this.reading = reading;
            this.start = start;
            count = base.codePointCount(0, base.length());
            this.x = x;
            this.y = y;
            this.rubyX = rubyX;
            this.rubyY = rubyY;
            this.italic = italic;
            this.color = color;
            this.shadow = shadow;
        }
    }

    private static final class TextPainter {
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            | Paint.SUBPIXEL_TEXT_FLAG);
        private float glossTop = Float.NaN;
        private float glossBottom = Float.NaN;
        private LinearGradient panelGloss;
        private float tailX;
        private float tailBaseline;
        private float rubyOffsetScale = 1f;
        private final LinkedHashMap<String, Paragraph> fullLayouts =
            new LinkedHashMap<>(8, 0.75f, true);
        private boolean italicFace;
        private int outlineColor = Color.BLACK;

        TextPainter() { paint.setTypeface(NORMAL_FACE); }

        private void style(boolean italic) {
            if (italicFace == italic) return;
            paint.setTypeface(italic ? ITALIC_FACE : NORMAL_FACE);
            italicFace = italic;
        }

        void draw(Canvas canvas, Scene scene, Viewport viewport,
                  RenderState renderState) {
            draw(canvas, scene, viewport, renderState, true);
        }

        void draw(Canvas canvas, Scene scene, Viewport viewport,
                  RenderState renderState, boolean pausedForInput) {
            paint.setTextLocale(Locale.forLanguageTag(
                scene.json.optString("language", "ja")));
            if (viewport.panel.height() > 0f) {
                drawPanel(canvas, scene, viewport, renderState, pausedForInput);
                return;
            }
            canvas.save();
            canvas.clipRect(viewport.area);
            float desktopBackdropAlpha = fullscreenBackdropAlpha(scene);
            if (desktopBackdropAlpha > 0f) {
                paint.clearShadowLayer();
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                float scale = renderState == null ? 1f : renderState.backdropScale;
                float alpha = desktopBackdropAlpha * scale;
                if (alpha > 0f) {
                    paint.setColor(multiplyAlpha(0x99000000, alpha));
                    canvas.drawRect(viewport.area, paint);
                }
                DialogueArt.frame(canvas, viewport.area, false, desktopBackdropAlpha);
            }
            for (JSONObject item : scene.texts) {
                String text = item.optString("text", "");
                if (text.isEmpty()) continue;
                float alpha = (float) item.optDouble("alpha", 1.0);
                if (alpha <= 0f) continue;
                float scale = renderState == null ? 1f : renderState.marginScale;
                float x = (float) item.optDouble("x", 150.0);
                float declaredWidth = (float) item.optDouble("w", 1620.0);
                float fontSize = (float) item.optDouble("fontSize", 40.0);
                RectF bounds = viewport.transform(
                    x * scale, (float) item.optDouble("y", 100.0),
                    declaredWidth + x * 2f * (1f - scale),
                    (float) item.optDouble("h", 850.0));
                style(false);
                paint.setTextSize(viewport.scale * fontSize
                    * (renderState == null ? 1f : renderState.fontScale));
                int pixelColor = color(item.opt("color"), Color.WHITE);
                paint.setColor(multiplyAlpha(pixelColor, alpha));
                paint.clearShadowLayer();
                rubyOffsetScale = viewport.scale;
                canvas.save();
                canvas.translate(bounds.left, bounds.top);
                drawFullParagraph(canvas, text, bounds.width(), bounds.height(),
                    fontSize, item.optInt("visibleCharacters",
                        Integer.MAX_VALUE), item.optInt("activeFrom", 0),
                    item.optBoolean("cursor", false), alpha, pausedForInput);
                canvas.restore();
            }
            canvas.restore();
        }

        private void drawPanel(Canvas canvas, Scene scene, Viewport viewport,
                               RenderState state, boolean pausedForInput) {
            float font = state == null ? viewport.scale * 40f : state.font;
            float padding = state == null ? font * 0.9f : state.padding;
            PanelSnapshot source = state == null ? null : state.snapshot(scene);
            PanelLayout layout = source == null ? new PanelLayout(scene,
                Math.max(1f, viewport.panel.width() - horizontalInset(
                    viewport.panel.width(), padding,
                    state == null ? 1f : state.marginScale) * 2f),
                font, paint) : source.layout;
            float offset = source == null ? Math.max(0f,
                layout.visibleHeight(scene) - (viewport.panel.height() - padding * 2f))
                : source.scroll;
            boolean cursor = pausedForInput && source != null && source.following;
            float inset = horizontalInset(viewport.panel.width(), padding,
                state == null ? 1f : state.marginScale);
            paint.setTypeface(NORMAL_FACE);
            italicFace = false;
            paint.clearShadowLayer();
            paint.setColor(Color.WHITE);
            if (panelGloss == null || glossTop != viewport.panel.top
                || glossBottom != viewport.panel.bottom) {
                glossTop = viewport.panel.top;
                glossBottom = viewport.panel.bottom;
                panelGloss = new LinearGradient(0f, glossTop, 0f, glossBottom,
                    new int[] {0xCC1A2435, 0xCC080F1D, 0xCC070E1B, 0xCC0A1221},
                    new float[] {0f, 0.18f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            }
            paint.setShader(panelGloss);
            canvas.drawRect(viewport.panel, paint);
            paint.setShader(null);

            // Outer border, inner hairline, then the decorative frame.
            float unit = font / 22f;
            float border = Math.max(1f, 2f * unit);
            float hairline = 5f * unit;
            paint.setColor(0xFF66748A);
            paint.setStrokeWidth(border);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(new RectF(viewport.panel.left + border / 2f,
                viewport.panel.top + border / 2f,
                viewport.panel.right - border / 2f,
                viewport.panel.bottom - border / 2f), paint);
            paint.setColor(0xFF34435C);
            paint.setStrokeWidth(Math.max(1f, 0.65f * unit));
            canvas.drawRect(new RectF(viewport.panel.left + hairline,
                viewport.panel.top + hairline,
                viewport.panel.right - hairline,
                viewport.panel.bottom - hairline), paint);
            paint.setStyle(Paint.Style.FILL);
            RectF dialogueFrame = new RectF(viewport.panel.left,
                viewport.panel.top + border, viewport.panel.right,
                viewport.panel.bottom - border);
            DialogueArt.frame(canvas, dialogueFrame, true, 1f);

            float clipRight = layout.rightEdge;
            for (JSONObject item : scene.texts) {
                if (item.optBoolean("cursor", false)) {
                    clipRight += 0.7f * font;
                    break;
                }
            }
            canvas.save();
            canvas.clipRect(viewport.panel.left + inset,
                viewport.panel.top + padding,
                Math.min(viewport.panel.right, viewport.panel.left + inset
                    + clipRight),
                viewport.panel.bottom - padding);
            canvas.translate(viewport.panel.left + inset,
                viewport.panel.top + padding - offset);
            float visibleTop = offset - font;
            float visibleBottom = offset + viewport.panel.height()
                - padding * 2f + font * 1.1f;
            for (int p = 0; p < layout.paragraphs.length; p++) {
                Paragraph paragraph = layout.paragraphs[p];
                if (paragraph.top + paragraph.height < visibleTop
                    || paragraph.top > visibleBottom) continue;
                float alpha = (float) scene.texts.get(p).optDouble("alpha", 1.0);
                if (alpha <= 0f) continue;
                int visible = scene.texts.get(p).optInt(
                    "visibleCharacters", Integer.MAX_VALUE);
                style(false);
                paint.setTextSize(font);
                paint.setColor(multiplyAlpha(paragraph.color, alpha));
                paint.clearShadowLayer();
                // While the cursor is shown, skip lines above the first full one.
                float localTop = (cursor
                    ? Math.max(visibleTop, offset - paint.ascent())
                    : visibleTop) - paragraph.top;
                int first = paragraph.firstLine(localTop);
                for (int g = first; g < paragraph.glyphs.length; g++) {
                    Glyph glyph = paragraph.glyphs[g];
                    if (paragraph.top + glyph.y > visibleBottom) break;
                    int count = Math.min(glyph.count,
                        Math.max(0, visible - glyph.start));
                    if (count <= 0) continue;
                    style(glyph.italic);
                    outlineColor = glyph.shadow;
                    paint.setColor(multiplyAlpha(glyph.color == null
                        ? paragraph.color : glyph.color,
                        alpha * (glyph.start < scene.texts.get(p)
                            .optInt("activeFrom", 0) ? 0.45f : 1f)));
                    outlined(canvas, visiblePrefix(glyph.base, count), glyph.x,
                        paragraph.top + glyph.y);
                    if (!glyph.reading.isEmpty()) {
                        paint.setTextSize(font * 0.45f);
                        int rubyCount = rubyVisibleCharacters(count, glyph.count,
                            glyph.reading.codePointCount(0, glyph.reading.length()));
                        if (rubyCount > 0) {
                            outlined(canvas, visiblePrefix(glyph.reading, rubyCount),
                                glyph.rubyX, paragraph.top + glyph.rubyY);
                        }
                        paint.setTextSize(font);
                    }
                }
                if (scene.texts.get(p).optBoolean("cursor", false)
                    && paragraph.glyphs.length > 0) {
                    Glyph last = paragraph.glyphs[paragraph.glyphs.length - 1];
                    style(last.italic);
                    DialogueArt.cursor(canvas,
                        last.x + paint.measureText(last.base),
                        paragraph.top + last.y, font, layout.width, alpha,
                        pausedForInput);
                }
            }
            canvas.restore();

            float contentHeight = viewport.panel.height() - padding * 2f;
            float maximum = Math.max(0f, layout.visibleHeight(scene) - contentHeight);
            if (maximum > 1f) {
                float thumb = Math.max(font * 0.5f,
                    contentHeight * contentHeight
                        / (contentHeight + maximum));
                float thumbY = viewport.panel.top + padding
                    + (contentHeight - thumb) * offset / maximum;
                float thumbWidth = Math.max(2f, 0.07f * font);
                float x = viewport.panel.right - padding * 0.35f;
                paint.clearShadowLayer();
                paint.setColor(0x996C8878);
                canvas.drawRoundRect(x, thumbY, x + thumbWidth, thumbY + thumb,
                    0.035f * font, 0.035f * font, paint);
            }
        }

        /** Lay out each paragraph once, then draw its revealed part with the newest line kept in the box. */
        private void drawFullParagraph(Canvas canvas, String text,
                                       float width, float height, float font,
                                       int visible, int activeFrom, boolean cursor,
                                       float alpha, boolean pausedForInput) {
            float textSize = paint.getTextSize();
            int textColor = paint.getColor();
            String key = paint.getTextLocale().toLanguageTag() + ":"
                + text + '\0' + width + ':' + textSize + ':' + font;
            Paragraph paragraph = fullLayouts.get(key);
            if (paragraph == null) {
                paragraph = new Paragraph(text, 0f, width, textSize, font,
                    textColor, paint);
                fullLayouts.put(key, paragraph);
                while (fullLayouts.size() > 6) {
                    fullLayouts.remove(fullLayouts.keySet().iterator().next());
                }
            }
            paint.setTypeface(NORMAL_FACE);
            italicFace = false;
            paint.setTextSize(textSize);
            float bottom = 0f;
            for (Glyph glyph : paragraph.glyphs) {
                if (visible > glyph.start) {
                    // Bottom of the last revealed line.
                    bottom = glyph.y - textSize * 0.2f + textSize * 0.25f;
                }
            }
            float offset = Math.max(0f, bottom - height);
            canvas.save();
            float rubyTopInset = textSize * 0.2f;
            float rubyClipTop = paragraph.rubyTop - rubyTopInset;
            canvas.clipRect(0f, Math.min(0f, rubyClipTop),
                paragraph.rightEdge + (cursor ? 0.7f * textSize : 0f), height);
            canvas.translate(0f, -offset - rubyTopInset);
            for (Glyph glyph : paragraph.glyphs) {
                int count = Math.min(glyph.count, Math.max(0,
                    visible - glyph.start));
                if (count <= 0) break;
                if (glyph.y - offset < -textSize
                    || glyph.y - offset > height + textSize) continue;
                style(glyph.italic);
                outlineColor = glyph.shadow;
                paint.setColor(multiplyAlpha(glyph.color == null ? textColor
                    : multiplyAlpha(glyph.color, alpha), glyph.start < activeFrom ? 0.45f : 1f));
                outlined(canvas, visiblePrefix(glyph.base, count), glyph.x,
                    glyph.y);
                if (!glyph.reading.isEmpty()) {
                    paint.setTextSize(textSize * 0.45f);
                    int rubyCount = rubyVisibleCharacters(count, glyph.count,
                        glyph.reading.codePointCount(0, glyph.reading.length()));
                    if (rubyCount > 0) {
                        outlined(canvas, visiblePrefix(glyph.reading, rubyCount),
                            glyph.rubyX, glyph.rubyY);
                    }
                    paint.setTextSize(textSize);
                }
            }
            if (cursor && paragraph.glyphs.length > 0) {
                Glyph last = paragraph.glyphs[paragraph.glyphs.length - 1];
                style(last.italic);
                DialogueArt.cursor(canvas,
                    last.x + paint.measureText(last.base), last.y, textSize,
                    width, alpha, pausedForInput);
            }
            canvas.restore();
            paint.setColor(textColor);
        }

        private void outlined(Canvas canvas, String text, float x, float y) {
            int fill = paint.getColor();
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(1f, paint.getTextSize() * 0.065f));
            paint.setColor((outlineColor & 0x00ffffff) | (fill & 0xff000000));
            canvas.drawText(text, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawText(text, x, y, paint);
        }

        private void drawRuby(Canvas canvas, String text, float width,
                              int visibleCharacters) {
            drawRuby(canvas, text, width, visibleCharacters, 0);
        }

        /** Draws tokenized text with ruby, wrapping at the width; lines are 1.65 em apart. */
        private void drawRuby(Canvas canvas, String text, float width,
                              int visibleCharacters, int seenCharacters) {
            float font = paint.getTextSize();
            float ascent = -paint.ascent();
            float scale = 0.45f;
            float y = ascent + font * scale;
            float x = 0f;
            int remaining = Math.max(0, visibleCharacters);
            int seen = 0;
            int fill = paint.getColor();
            List<NativeTextToken> tokens = NativeTextToken.parse(text);
            for (int i = 0; i < tokens.size(); i++) {
                NativeTextToken token = tokens.get(i);
                if (token.newline) {
                    y += font * 1.65f;
                    x = 0f;
                    continue;
                }
                String base = token.base;
                String reading = token.ruby.text;
                style(token.italic);
                float baseWidth = paint.measureText(base);
                if (!token.noWrap && x + baseWidth > width && x > 0f) {
                    y += font * 1.65f;
                    x = 0f;
                }
                int glyphs = base.codePointCount(0, base.length());
                int visible = Math.min(remaining, glyphs);
                outlineColor = token.shadow;
                paint.setColor(multiplyAlpha(token.color == null ? fill
                    : multiplyAlpha(token.color, (fill >>> 24) / 255f),
                    seen < seenCharacters ? 0.45f : 1f));
                if (visible > 0) {
                    outlined(canvas, visiblePrefix(base, visible), x, y);
                }
                if (!reading.isEmpty()) {
                    paint.setTextSize(font * scale);
                    float rubyWidth = paint.measureText(reading);
                    int rubies = rubyVisibleCharacters(visible, glyphs,
                        reading.codePointCount(0, reading.length()));
                    if (rubies > 0) {
                        outlined(canvas, visiblePrefix(reading, rubies),
                            token.ruby.left(x, baseWidth, rubyWidth, rubyOffsetScale),
                            y - font * 1.05f + token.ruby.y * rubyOffsetScale);
                    }
                    paint.setTextSize(font);
                }
                remaining = Math.max(0, remaining - glyphs);
                seen += glyphs;
                x += baseWidth;
            }
            tailX = x;
            tailBaseline = y;
            paint.setColor(fill);
        }
    }

    /** Token model for ruby readings and inline text tags. */
    static final class NativeTextToken {
        final String base;
        final RubyReading ruby;
        final boolean newline;
        final boolean noWrap;
        final boolean italic;
        final Integer color;
        final int shadow;

        NativeTextToken(String base, RubyReading ruby, boolean newline,
                        boolean noWrap, boolean italic, Integer color,
                        int shadow) {
            this.base = base;
            this.ruby = ruby;
            this.newline = newline;
            this.noWrap = noWrap;
            this.italic = italic;
            this.color = color;
            this.shadow = shadow;
        }

        /**
         * A single closing punctuation mark without ruby may hang past the
         * wrap width when only empty tokens follow it before a newline or the end.
         */
        static boolean hangingAt(List<NativeTextToken> tokens, int index) {
            NativeTextToken token = tokens.get(index);
            String base = token.base;
            if (!token.ruby.text.isEmpty()
                || base.codePointCount(0, base.length()) != 1
                || !".,。、，．!?！？:;：；」』\"'”’)]}）］｝〉》】〕〗〙〛…‥".contains(base)) {
                return false;
            }
            int following = index + 1;
            while (following < tokens.size() && !tokens.get(following).newline
                && tokens.get(following).base.isEmpty()) {
                following++;
            }
            return following == tokens.size() || tokens.get(following).newline;
        }

        static List<NativeTextToken> parse(String text) {
            ArrayList<NativeTextToken> result = new ArrayList<>();
            int offset = 0;
            boolean italic = false;
            Integer color = null;
            int shadow = Color.BLACK;
            boolean noWrap = false;
            while (offset < text.length()) {
                char ch = text.charAt(offset);
                if (ch == '\n') {
                    result.add(new NativeTextToken("", new RubyReading("", 0, 0),
                        true, false, italic, color, shadow));
                    offset++;
                    noWrap = false;
                    continue;
                }
                if (text.startsWith("@o", offset)) {
                    noWrap = true;
                    offset += 2;
                    continue;
                }
                if (text.startsWith("@i", offset)) {
                    italic = true;
                    offset += 2;
                    continue;
                }
                if (text.startsWith("@r", offset)) {
                    // A reset also drops the color and shadow.
                    italic = false;
                    color = null;
                    shadow = Color.BLACK;
                    offset += 2;
                    continue;
                }
                if (text.startsWith("@z", offset)) {
                    offset += 2;
                    continue;
                }
                if (offset + 2 < text.length() && text.startsWith("@a", offset)
                    && (text.charAt(offset + 2) == '1' || text.charAt(offset + 2) == '2')) {
                    offset += 3;
                    continue;
                }
                if (offset + 2 < text.length() && text.startsWith("@c", offset)
                    && text.charAt(offset + 2) >= '0'
                    && text.charAt(offset + 2) <= '9') {
                    int id = text.charAt(offset + 2) - '0';
                    // Slots 0-4 set the text color.
                    if (id <= 4) {
                        color = id == 0 ? Color.WHITE
                            : id == 1 ? 0xffff0000 : 0xff646464;
                    }
                    // Slot 0 and slots 5 and up set the outline color.
                    if (id == 0 || id >= 5) {
                        shadow = id == 5 ? 0xff002142
                            : id == 6 ? Color.RED : Color.BLACK;
                    }
                    offset += 3;
                    continue;
                }
                int close = ch == '<' ? text.indexOf('>', offset) : -1;
                int pipe = close > offset ? text.indexOf('|', offset) : -1;
                String base;
                RubyReading ruby;
                if (pipe > offset && pipe < close) {
                    base = text.substring(offset + 1, pipe);
                    ruby = RubyReading.parse(text.substring(pipe + 1, close));
                    offset = close + 1;
                    if (base.indexOf('\n') >= 0) {
                        throw new IllegalArgumentException(
                            "Unsupported native ruby base with explicit newline");
                    }
                    if (base.contains("@o")) {
                        base = base.replace("@o", "");
                        noWrap = true;
                    }
                } else {
                    if (close > offset) {
                        String tag = text.substring(offset + 1, close)
                            .toLowerCase(Locale.ROOT);
                        if (tag.startsWith("/i")) {
                            italic = false;
                            offset = close + 1;
                            continue;
                        }
                        if (tag.startsWith("i")) {
                            italic = true;
                            offset = close + 1;
                            continue;
                        }
                        if (tag.startsWith("fr")) {
                            italic = false;
                            color = null;
                            shadow = Color.BLACK;
                            offset = close + 1;
                            continue;
                        }
                    }
                    // Unknown angle-bracket text and a lone '<' are kept as typed.
                    int end = offset + Character.charCount(
                        text.codePointAt(offset));
                    base = text.substring(offset, end);
                    ruby = new RubyReading("", 0, 0);
                    offset = end;
                }
                result.add(new NativeTextToken(base, ruby, false, noWrap,
                    italic, color, shadow));
            }
            return result;
        }
    }

    static final class RubyReading {
        final String text;
        final int x;
        final int y;
        final boolean fixedLeft;

        RubyReading(String text, int x, int y) {
            this(text, x, y, false);
        }

        RubyReading(String text, int x, int y, boolean fixedLeft) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.fixedLeft = fixedLeft;
        }

        /**
         * '@_' pins the reading to a fixed left edge; '@p' carries X and Y
         * offsets before '/'. Other readings are centered over the base.
         */
        static RubyReading parse(String source) {
            if (source.startsWith("@_")) {
                return new RubyReading(source.substring(2), 0, 0, true);
            }
            if (!source.startsWith("@p")) return new RubyReading(source, 0, 0);
            int slash = source.indexOf('/');
            if (slash < 0) {
                throw new IllegalArgumentException(
                    "Native ruby @p requires '/': " + source);
            }
            int comma = source.indexOf(',');
            // X follows "@p"; Y follows the first comma.
            return new RubyReading(source.substring(slash + 1),
                nativeLong(source, 2), comma >= 0 ? nativeLong(source, comma + 1) : 0);
        }

        float left(float baseLeft, float baseWidth, float rubyWidth, float scale) {
            return fixedLeft ? 73f * scale
                : baseLeft + (baseWidth - rubyWidth) / 2f + x * scale;
        }

        /** atol-style parse of a leading integer, clamped to the int range. */
        private static int nativeLong(String source, int start) {
            int i = start;
            // Only ASCII whitespace is skipped.
            while (i < source.length()
                && " \t\n\r\f\u000b".indexOf(source.charAt(i)) >= 0) i++;
            boolean negative = i < source.length() && source.charAt(i) == '-';
            if (i < source.length() && (source.charAt(i) == '+'
                || source.charAt(i) == '-')) i++;
            long limit = negative ? -(long) Integer.MIN_VALUE : Integer.MAX_VALUE;
            long value = 0L;
            while (i < source.length()) {
                char c = source.charAt(i++);
                int digit = c >= '0' && c <= '9' ? c - '0'
                    : c >= '\uff10' && c <= '\uff19' ? c - '\uff10' : -1;
                if (digit < 0) break;
                if (value > (limit - digit) / 10) {
                    return negative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                }
                value = value * 10 + digit;
            }
            return (int) (negative ? -value : value);
        }
    }
}
