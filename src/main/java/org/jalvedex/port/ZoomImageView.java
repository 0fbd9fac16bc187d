package org.jalvedex.port;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the gallery viewer: each new image is fitted whole, pinch zooms up to four times
 * the fitted scale, and a drag pans while the image keeps the view covered.
 */
final class ZoomImageView extends ImageView {
  private final Matrix matrix = new Matrix();
  private final ScaleGestureDetector pinch;
  private final GestureDetector pan;
  private float base = 1f;

  ZoomImageView(Context context) {
    super(context);
    setScaleType(ScaleType.MATRIX);
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        float scale = matrix.mapRadius(1f);
        float factor = Math.max(base / scale, Math.min(4 * base / scale, detector.getScaleFactor()));
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        clamp();
        return true;
      }
    });
    pan = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
        matrix.postTranslate(-dx, -dy);
        clamp();
        return true;
      }
    });
  }

  @Override public void setImageDrawable(Drawable drawable) { super.setImageDrawable(drawable); fit(); }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fit();
  }

  /** Scales the whole image into the view and centres it. */
  void fit() {
    Drawable image = getDrawable();
    matrix.reset();
    if (image != null && image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0 && getWidth() > 0) {
      base = Math.min((float) getWidth() / image.getIntrinsicWidth(), (float) getHeight() / image.getIntrinsicHeight());
      matrix.setScale(base, base);
      matrix.postTranslate((getWidth() - image.getIntrinsicWidth() * base) / 2, (getHeight() - image.getIntrinsicHeight() * base) / 2);
    }
    setImageMatrix(matrix);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (getDrawable() == null) return false;
    pinch.onTouchEvent(event);
    pan.onTouchEvent(event);
    return true;
  }

  private void clamp() {
    RectF box = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
    matrix.mapRect(box);
    matrix.postTranslate(shift(box.left, box.right, getWidth()), shift(box.top, box.bottom, getHeight()));
    setImageMatrix(matrix);
  }

  // A side shorter than the view is centred; a longer one may not leave a gap at either edge.
  private static float shift(float start, float end, int size) {
    if (end - start <= size) return (size - start - end) / 2;
    return start > 0 ? -start : end < size ? size - end : 0;
  }
}
