/*
 * Stand-in for GLSurfaceView's GL thread under Robolectric, which has no OpenGL (registered in
 * robolectric.properties). Once the view has a size, the renderer's onSurfaceCreated,
 * onSurfaceChanged, queued events and onDrawFrame run on the main looper whenever a render or an
 * event is requested, at the size set by setFixedSize (else the view's), which the holder's surface
 * frame also tells; the GLES calls they make draw nothing here.
 */
package org.jalvedex.stubs;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Each request sets a dirty flag and posts at most one pending run, and in continuous mode each
 * run posts the next one 16 ms later.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlThread extends ShadowSurfaceView {
    @RealObject private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final Holder holder = new Holder();
    private GLSurfaceView.Renderer renderer;
    private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width, height;
    private boolean created, dirty, scheduled;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer value) {
        renderer = value;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> requestRender());
        requestRender();
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void setRenderMode(int value) {
        mode = value;
        requestRender();
    }

    @Implementation
    protected synchronized void requestRender() {
        dirty = true;
        schedule(0);
    }

    @Implementation
    protected synchronized void queueEvent(Runnable event) {
        events.add(event);
        schedule(0);
    }

    /**
     * This does nothing here, unlike GLSurfaceView, which pauses its GL thread so that no frames
     * are drawn until onResume.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
        requestRender();
    }

    private void schedule(long delay) {
        if (scheduled) return;
        scheduled = true;
        handler.postDelayed(this::run, delay);
    }

    private void run() {
        boolean draw;
        synchronized (this) {
            scheduled = false;
            if (renderer == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
            draw = dirty || mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
            dirty = false;
        }
        if (!created) {
            created = true;
            // The GL10 and EGLConfig arguments are null here, unlike GLSurfaceView, which gives
            // the renderer real ones.
            renderer.onSurfaceCreated(null, null);
        }
        Rect frame = holder.getSurfaceFrame();
        if (frame.width() != width || frame.height() != height) {
            width = frame.width();
            height = frame.height();
            renderer.onSurfaceChanged(null, width, height);
            draw = true;
        }
        for (Runnable event = next(); event != null; event = next()) event.run();
        if (draw) renderer.onDrawFrame(null);
        synchronized (this) {
            if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) schedule(16);
        }
    }

    private synchronized Runnable next() {
        return events.poll();
    }

    private final class Holder extends FakeSurfaceHolder {
        private int fixedWidth, fixedHeight;

        @Override public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
            requestRender();
        }

        @Override public Rect getSurfaceFrame() {
            return fixedWidth > 0 && fixedHeight > 0 ? new Rect(0, 0, fixedWidth, fixedHeight)
                    : new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
