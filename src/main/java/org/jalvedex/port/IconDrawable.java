/*
 * Draws one of a fixed set of outline icons, chosen by the string id, as round-capped strokes in
 * one fixed opaque colour. Shapes are written on a 24-by-24 grid, and draw maps that grid onto the
 * drawable's bounds before stroking. An id that matches no case draws nothing. Alpha and
 * colour-filter changes go to the one shared paint, so they apply to every later draw.
 */
package org.jalvedex.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class IconDrawable extends Drawable {
  /**
   * Shared by every draw call, so the alpha and colour filter set through the overrides persist
   * across redraws.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final String id;

  IconDrawable(String id) {
    this.id = id;
    paint.setColor(0xffe9f0e9);
    // The width is in grid units because draw scales the canvas first; in 48-pixel bounds a 1.7
    // stroke becomes 3.4 pixels.
    paint.setStrokeWidth(1.7f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  @Override public void draw(Canvas canvas) {
    canvas.save();
    // Translating before scaling keeps the bounds offset in pixels; with bounds at (10,10) sized
    // 48x48, grid point (12,12) lands at (34,34).
    canvas.translate(getBounds().left, getBounds().top);
    // The axes scale separately, so bounds that are not square stretch the icon.
    canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
    paint.setStyle(Paint.Style.STROKE);
    var path = new Path();
    // A null id makes the string switch throw NullPointerException; the canvas is then never
    // restored.
    switch (id) {
      case "back" -> {
        canvas.drawLine(4, 12, 20, 12, paint);
        path.moveTo(11, 5); path.lineTo(4, 12); path.lineTo(11, 19);
        canvas.drawPath(path, paint);
      }
      case "next" -> {
        canvas.drawLine(4, 12, 20, 12, paint);
        path.moveTo(13, 5); path.lineTo(20, 12); path.lineTo(13, 19);
        canvas.drawPath(path, paint);
      }
      case "previous" -> {
        path.moveTo(18, 5); path.lineTo(8, 12); path.lineTo(18, 19); path.close();
        canvas.drawPath(path, paint); canvas.drawLine(5, 5, 5, 19, paint);
      }
      case "skip" -> { // Two forward arrows.
        // x takes only 3 and 12, giving triangles that span 3–11 and 12–20.
        for (int x = 3; x <= 12; x += 9) {
          // The reset is needed because the path is reused; without it the second pass would
          // stroke the first triangle again.
          path.reset(); path.moveTo(x, 5); path.lineTo(x + 8, 12); path.lineTo(x, 19); path.close();
          canvas.drawPath(path, paint);
        }
      }
      case "pause" -> { canvas.drawLine(8, 5, 8, 19, paint); canvas.drawLine(16, 5, 16, 19, paint); }
      case "stop" -> canvas.drawRoundRect(5, 5, 19, 19, 1, 1, paint);
      case "repeat" -> {
        // The arc sweeps 300 degrees clockwise from three o'clock, leaving a gap at the upper
        // right for the arrowhead.
        canvas.drawArc(4, 6, 20, 18, 0, 300, false, paint);
        path.moveTo(13, 4); path.lineTo(16, 7); path.lineTo(13, 10);
        canvas.drawPath(path, paint);
      }
      case "lock" -> {
        canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
        // The top half of an 8-to-16 oval forms the shackle; it ends at y 9, just above the body's
        // top edge at 10.
        canvas.drawArc(8, 2, 16, 16, 180, 180, false, paint);
        canvas.drawLine(12, 14, 12, 17, paint);
      }
      case "show", "hide" -> {
        path.moveTo(2, 12); path.cubicTo(8, 3, 16, 3, 22, 12); path.cubicTo(16, 21, 8, 21, 2, 12);
        canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 3, paint);
        // "hide" is the "show" eye with a diagonal slash added.
        if (id.equals("hide")) canvas.drawLine(3, 3, 21, 21, paint);
      }
      case "save", "load" -> {
        canvas.drawLine(12, 3, 12, 16, paint);
        // For "save" the head points down to the shaft's end at (12,16), through (7,11) and
        // (17,11); for "load" it points up to (12,3).
        path.moveTo(7, id.equals("save") ? 11 : 8); path.lineTo(12, id.equals("save") ? 16 : 3);
        path.lineTo(17, id.equals("save") ? 11 : 8); canvas.drawPath(path, paint);
        // The reset keeps the arrow from being stroked a second time along with the tray.
        path.reset(); path.moveTo(4, 16); path.lineTo(4, 21); path.lineTo(20, 21); path.lineTo(20, 16);
        canvas.drawPath(path, paint);
      }
      case "settings" -> {
        for (int i = 0; i < 32; i++) {
          // The 32 vertices sit 11.25 degrees apart, starting at -11.25; i%4 of 0 or 3 gives the
          // inner radius and 1 or 2 the outer one, so each run of four makes one tooth, giving
          // eight teeth.
          double a = (i - 1) * Math.PI / 16, r = i % 4 == 0 || i % 4 == 3 ? 8.2 : 10.5;
          float x = 12 + (float) (Math.cos(a) * r), y = 12 + (float) (Math.sin(a) * r);
          if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close(); canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 3.3f, paint);
      }
      case "auto" -> { path.moveTo(7, 4); path.lineTo(20, 12); path.lineTo(7, 20); path.close();
        canvas.drawPath(path, paint); }
      case "sound" -> {
        path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19);
        path.lineTo(7, 15); path.lineTo(3, 15); path.close(); canvas.drawPath(path, paint);
        // Two arcs of 130 degrees centred on three o'clock form the sound waves.
        canvas.drawArc(10, 5, 23, 19, -65, 130, false, paint);
        canvas.drawArc(12, 8, 20, 16, -65, 130, false, paint);
      }
      case "help" -> { canvas.drawCircle(12, 12, 9, paint);
        path.moveTo(9, 8); path.cubicTo(9, 4.5f, 16, 4.5f, 16, 8); path.cubicTo(16, 10.5f, 12, 10.5f, 12, 14);
        canvas.drawPath(path, paint); canvas.drawCircle(12, 17, 0.6f, paint); }
      // Rows at y 6, 12 and 18 each get a dot and a line.
      case "history" -> { for (int y = 6; y <= 18; y += 6) { canvas.drawCircle(4, y, .7f, paint); canvas.drawLine(9, y, 21, y, paint); } }
      case "title" -> { path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
        path.moveTo(5, 10); path.lineTo(5, 21); path.lineTo(19, 21); path.lineTo(19, 10);
        path.moveTo(10, 21); path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21);
        canvas.drawPath(path, paint); }
      case "fit" -> { for (int x : new int[]{4, 20}) for (int y : new int[]{4, 20}) {
          // s and t point inward from each corner; for corner (20,4), s is -1 and t is 1, giving
          // (20,9) to (20,4) to (15,4).
          int s = x == 4 ? 1 : -1, t = y == 4 ? 1 : -1; path.moveTo(x, y + t * 5); path.lineTo(x, y); path.lineTo(x + s * 5, y); }
        canvas.drawPath(path, paint); }
      case "archive" -> { // Book icon.
        path.moveTo(12, 5);
        path.cubicTo(8, 2, 5, 3, 3, 4);
        path.lineTo(3, 20);
        path.cubicTo(6, 18, 9, 18, 12, 21);
        path.cubicTo(15, 18, 18, 18, 21, 20);
        path.lineTo(21, 4);
        path.cubicTo(18, 3, 15, 2, 12, 5);
        path.lineTo(12, 21);
        canvas.drawPath(path, paint);
      }
    }
    canvas.restore();
  }

  /**
   * invalidateSelf asks for a redraw so the new alpha shows.
   */
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
  /**
   * Anti-aliased strokes on an otherwise empty background leave transparent pixels.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
