/*
 * Replaces SurfaceView's holder in Robolectric with one that renders into an in-memory Bitmap. A
 * test calls show to fire the surface callbacks with a size. After that, lockCanvas hands out a
 * Canvas on a Bitmap of that size, and unlockCanvasAndPost records it as the shown frame and
 * counts the post. Size and bitmaps are read and written only under the holder's lock, because
 * drawing and test reads can run on different threads.
 */
package com.telnetec.android.chest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder draws into a Bitmap, kept as the last shown frame when posted. */
@Implements(SurfaceView.class)
public class ShadowCgSurfaceView extends ShadowSurfaceView {
    public final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    public static class Holder extends FakeSurfaceHolder {
        private int w, h, posts;
        private Bitmap bm, shown;

        /** As a device does when the window appears: surfaceCreated, then surfaceChanged(w, h). */
        public void show(int width, int height) {
            synchronized (this) { w = width; h = height; }
            // The loop runs over an array copy of the callbacks, so a callback that changes the
            // list doesn't disturb it.
            for (SurfaceHolder.Callback c : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                c.surfaceCreated(this);
                c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override public synchronized Canvas lockCanvas(Rect dirty) {
            // Before show, or with a zero size, there is nothing to draw on, so null is returned.
            if (w <= 0 || h <= 0) return null;
            // One bitmap is reused across frames and made anew only when the size changes.
            if (bm == null || bm.getWidth() != w || bm.getHeight() != h)
                bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return new Canvas(bm);
        }

        /**
         * shown is the same Bitmap that later frames draw into, which is why frame() returns a
         * copy.
         */
        @Override public synchronized void unlockCanvasAndPost(Canvas c) { shown = bm; posts++; }

        @Override public synchronized Rect getSurfaceFrame() { return new Rect(0, 0, w, h); }

        /** Number of frames posted so far. */
        public synchronized int posts() { return posts; }

        /** A copy of the last shown frame, or null before the first. */
        public synchronized Bitmap frame() { return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false); }
    }
}
