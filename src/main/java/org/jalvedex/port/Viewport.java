/*
 * Computes where a fixed-size design canvas lands on a device surface: it reserves a menu-bar
 * strip and an optional bottom panel, fits the design into what remains, and records the resulting
 * frame and the four letterbox strips around it. A derived Viewport can re-express another
 * Viewport's rectangles in a different pixel extent; every query on it asks the source Viewport
 * and then maps the answer through normalized(). Instances are immutable, so withPanel and
 * scaledSurface return new objects, or this when nothing would change.
 */
package org.jalvedex.port;

import android.graphics.RectF;

final class Viewport {
    final int width;
    final int height;
    /**
     * Surface minus the menu bar; the origin stays at the surface's top-left corner.
     */
    final RectF content;
    final RectF panel;
    /**
     * Part of content above the panel; the design is fitted into this rectangle.
     */
    final RectF area;
    /**
     * Uniform factor from design units to pixels; x and y are the pixel position of design point
     * (0, 0).
     */
    final float scale;
    final float x;
    final float y;
    /**
     * Design canvas mapped to pixels; it lies inside area, and any gap between the two is filled
     * by the letterboxes.
     */
    final RectF frame;

    private final int bar;
    private final boolean menu;
    private final boolean dynamic;
    private final float designWidth;
    private final float designHeight;
    /**
     * Non-null only for derived viewports; the query methods then forward to it.
     */
    private final Viewport normalizedSource;
    private final boolean surfaceNormalized;
    /**
     * Rectangle in source pixels that is stretched onto 0..width by 0..height: either the whole
     * source surface or only its content.
     */
    private final RectF normalizationArea;
    /**
     * Strips of area above, below, left of and right of the frame, in that order.
     */
    final RectF[] letterboxes;

    Viewport(int width, int height, int bar, boolean menu, boolean dynamic,
             float designWidth, float designHeight) {
        this(width, height, bar, menu, dynamic, designWidth, designHeight, 0);
    }

    Viewport(
        int width,
        int height,
        int bar,
        boolean menu,
        boolean dynamic,
        float designWidth,
        float designHeight,
        int requestedPanelHeight
    ) {
        normalizedSource = null;
        normalizationArea = null;
        surfaceNormalized = false;
        this.width = width;
        this.height = height;
        this.bar = bar;
        this.menu = menu;
        this.dynamic = dynamic;
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        // Wider than 16:9 puts the menu bar at the sides, otherwise at the bottom.
        boolean wide = width > height * 16f / 9f;
        // For 2400x1080, 1080*16/9 = 1920 < 2400, so the bar is taken from both the left and the
        // right; 1920x1080 is not wider, so it loses the bar at the bottom.
        content = new RectF(
            menu && wide ? bar : 0,
            0,
            width - (menu && wide ? bar : 0),
            height - (menu && !wide ? bar : 0)
        );
        // Keeps the panel between 0 and one pixel less than the content height, so area never
        // collapses to zero height.
        int panelHeight = Math.max(
            0, Math.min(requestedPanelHeight, Math.round(content.height()) - 1));
        panel = new RectF(content.left, content.bottom - panelHeight, content.right, content.bottom);
        area = new RectF(content.left, content.top, content.right, panel.top);
        // Fit, not fill: a 1920x1080 design in a 1920x980 area gives min(1, 0.907) = 0.907, so the
        // design is centred horizontally with side strips.
        scale = Math.min(area.width() / designWidth, area.height() / designHeight);
        x = area.centerX() - designWidth * scale / 2;
        // With a panel, the design sits on the panel's top edge; without one, it is centred
        // vertically.
        y = (panelHeight > 0 ? area.bottom : area.centerY()) - (panelHeight > 0
            ? designHeight * scale : designHeight * scale / 2);
        frame = transform(0, 0, designWidth, designHeight);
        letterboxes = letterboxes();
    }

    /**
     * Derived viewport: copies the source's rectangles mapped into width x height and multiplies
     * scale by the smaller axis ratio. It has no bar or menu of its own.
     */
    private Viewport(Viewport source, int width, int height, boolean surfaceNormalized) {
        normalizedSource = source;
        this.surfaceNormalized = surfaceNormalized;
        normalizationArea = surfaceNormalized
            ? new RectF(0, 0, source.width, source.height) : source.content;
        this.width = width;
        this.height = height;
        bar = 0;
        menu = false;
        dynamic = source.dynamic;
        designWidth = source.designWidth;
        designHeight = source.designHeight;
        content = normalized(source.content);
        area = normalized(source.area);
        panel = normalized(source.panel);
        frame = normalized(source.frame);
        scale = source.scale * Math.min(
            width / normalizationArea.width(), height / normalizationArea.height());
        x = frame.left;
        y = frame.top;
        letterboxes = letterboxes();
    }

    private RectF[] letterboxes() {
        RectF[] boxes = new RectF[4];
        // The result is read as left, top, right and bottom pixel edges of the frame, and each
        // strip spans from an area edge to one of these.
        int[] edges = AmbientEdge.rect(
            width, height, frame.left, frame.top, frame.right, frame.bottom);
        boxes[0] = new RectF(area.left, area.top, area.right, edges[1]);
        boxes[1] = new RectF(area.left, edges[3], area.right, area.bottom);
        boxes[2] = new RectF(area.left, edges[1], edges[0], edges[3]);
        boxes[3] = new RectF(edges[2], edges[1], area.right, edges[3]);
        return boxes;
    }

    /**
     * Maps the source's content rectangle onto a capture image of the given size. An empty target
     * or empty content is rejected, because normalized() would divide by zero.
     */
    Viewport normalizedContent(int width, int height) {
        if (width <= 0 || height <= 0 || content.width() <= 0 || content.height() <= 0) {
            throw new IllegalArgumentException("Invalid content capture extent");
        }
        return new Viewport(this, width, height, false);
    }

    /**
     * Returns this for a non-positive size or an unchanged size. Otherwise it always normalizes
     * from the root surface layout, so rescaling a scaled viewport does not compound.
     */
    Viewport scaledSurface(int width, int height) {
        return width < 1 || height < 1 || this.width == width && this.height == height
            ? this : new Viewport(surfaceLayout(), width, height, true);
    }

    /**
     * Walks back through surface-scaled viewports only; a content-normalized viewport counts as
     * its own root.
     */
    Viewport surfaceLayout() {
        return surfaceNormalized ? normalizedSource.surfaceLayout() : this;
    }

    /**
     * Linear map from normalizationArea to the target extent. Example: content left 100 and width
     * 800 with target width 400 send x = 500 to (500-100)*400/800 = 200.
     */
    private RectF normalized(RectF rect) {
        return new RectF(
            (rect.left - normalizationArea.left) * width / normalizationArea.width(),
            (rect.top - normalizationArea.top) * height / normalizationArea.height(),
            (rect.right - normalizationArea.left) * width / normalizationArea.width(),
            (rect.bottom - normalizationArea.top) * height / normalizationArea.height());
    }

    /**
     * A derived viewport rebuilds its source with the new panel and re-derives with the same mode,
     * so the mapping stays consistent.
     */
    Viewport withPanel(int height) {
        if (normalizedSource != null) {
            return new Viewport(normalizedSource.withPanel(height), width, this.height, surfaceNormalized);
        }
        // Compared against the rounded panel height, because the stored value has passed through
        // float rectangles.
        return Math.round(panel.height()) == height ? this : new Viewport(width, this.height,
            bar, menu, dynamic, designWidth, designHeight, height);
    }

    RectF clip(boolean landscape, boolean vertical, boolean textboxSpace) {
        if (normalizedSource != null) {
            return normalized(normalizedSource.clip(landscape, vertical, textboxSpace));
        }

        // Only the textbox-space case outside landscape-horizontal widens the clip from the frame
        // to the whole area.
        return !textboxSpace || landscape && !vertical ? frame : area;
    }

    boolean hasLetterboxes() {
        // A half-pixel tolerance keeps float rounding from reporting slivers as letterboxes.
        return frame.width() < area.width() - .5f || frame.height() < area.height() - .5f;
    }

    /**
     * Maps a rectangle in design units to pixels using scale and the design origin.
     */
    RectF transform(float left, float top, float imageWidth, float imageHeight) {
        if (normalizedSource != null) {
            return normalized(normalizedSource.transform(left, top, imageWidth, imageHeight));
        }

        return new RectF(
            x + left * scale, y + top * scale,
            x + (left + imageWidth) * scale, y + (top + imageHeight) * scale);
    }

    RectF image(
        float left,
        float top,
        float imageWidth,
        float imageHeight,
        boolean windowSizing,
        boolean adaptive,
        boolean viewportAnchor,
        float textureWidth,
        float textureHeight
    ) {
        if (normalizedSource != null) {
            return normalized(normalizedSource.image(
                left, top, imageWidth, imageHeight, windowSizing, adaptive,
                viewportAnchor, textureWidth, textureHeight));
        }
        // Unless both window sizing and viewport anchoring are on, images follow the design
        // transform.
        if (!windowSizing || !viewportAnchor) {
            return transform(left, top, imageWidth, imageHeight);
        }

        float scaleX = area.width() / textureWidth;
        float scaleY = area.height() / textureHeight;
        // Adaptive covers the area, using the larger factor; otherwise the texture fits, using the
        // smaller one. For a 1000x500 area and a 1920x1080 texture, cover uses 0.521 and fit uses
        // 0.463.
        float newScale = adaptive ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        // scaledY is the texture centre: bottom-aligned above the panel when fitting, otherwise at
        // the area centre. Positions are offsets from the texture centre, multiplied by newScale.
        float scaledY = !adaptive && panel.height() > 0
            ? area.bottom - textureHeight * newScale / 2 : area.centerY();
        return new RectF(
            area.centerX() + (left - textureWidth / 2) * newScale,
            scaledY + (top - textureHeight / 2) * newScale,
            area.centerX() + (left + imageWidth - textureWidth / 2) * newScale,
            scaledY + (top + imageHeight - textureHeight / 2) * newScale);
    }
}
