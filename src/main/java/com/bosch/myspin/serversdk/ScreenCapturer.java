package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.ViewTreeObserver;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * <p>
 * The ScreenCapturer draws the
 * {@link ViewSource ViewSource}'s views to the {@link CanvasSurface Surface}.
 * <p>
 * Unless the {@link #useScreenCanvas useScreenCanvas} flag is set, the views are drawn
 * to a temporary bitmap first, which is then copied to the surface's canvas.
 */
final class ScreenCapturer {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;
    static boolean useScreenCanvas = false;
    /** Whether redrawing is enabled. */
    private static boolean enabled = true;

    private final CanvasSurface surface;
    private final ViewSource viewSource;
    private final Paint paint;

    /** Temporary canvas. */
    private Canvas canvas;
    /** Temporary bitmap for drawing view content. */
    private Bitmap bitmap;
    private boolean active;
    /**
     * Written from the handler's thread and read from the draw listener, so it is volatile. It
     * only becomes true while paused, through requestRedraw.
     */
    private volatile boolean redrawPending;
    private Handler handler;

    /**
     * Creates a new ScreenCapturer and requests a redraw whenever the
     * {@link ViewSource ViewSource} draws.
     */
    ScreenCapturer(CanvasSurface surface, ViewSource viewSource,
            Handler dispatcherHandler) {
        this.handler = dispatcherHandler;
        this.surface = surface;
        this.viewSource = viewSource;
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        viewSource.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public final void onDraw() {
                // a redraw is already pending
                if (redrawPending) {
                    return;
                }
                requestRedraw();
            }
        });
    }

    /* Redraw the contents */
    private void redraw() {
        if (!enabled) {
            return;
        }
        if (drawViews()) {
            redrawPending = false;
            surface.publish();
        }
    }

    /**
     * Draws the current content of all pushed views to the framebuffer.
     *
     * @return true if at least one view was drawn
     */
    private boolean drawViews() {
        boolean result = false;
        // reset the canvas states
        surface.getCanvas().restoreToCount(1);
        // allocateBitmap must have run before the first redraw, or this canvas is null.
        canvas.restoreToCount(1);
        // draw all views
        for (ViewItem v : viewSource.getViews()) {
            try {
                (useScreenCanvas ? v.getView() : v.getView())
                        .draw(useScreenCanvas ? surface.getCanvas() : canvas);
            } catch (Exception exception) {
                Logger.logDebug(
                        logComponent,
                        "MySpinServiceClient/Exception while drawing",
                        exception);
            }
            // Counts the view as drawn even if its draw threw above.
            result = true;
        }
        // copy the temporary bitmap to the surface
        if (result && !useScreenCanvas) {
            surface.getCanvas().drawBitmap(bitmap, 0, 0, paint);
        }
        return result;
    }

    final void requestRedraw() {
        if (active) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The capturer may have been paused between posting and running, so the check
                    // is repeated here.
                    if (!active) {
                        return;
                    }
                    redraw();
                }
            });
        } else {
            // While paused, only remember that a redraw is needed. resume performs it once.
            redrawPending = true;
        }
    }

    final void allocateBitmap(int framebufferWidth, int framebufferHeight, float density, Bitmap.Config config, int densityDpi) {
        // Framebuffer size is scaled by density and truncated, e.g. 800 x 480 at 1.5 gives a 1200
        // x 720 bitmap.
        int fbWidth = (int) (framebufferWidth * density);
        int fbHeight = (int) (framebufferHeight * density);
        bitmap = Bitmap.createBitmap(fbWidth, fbHeight, config);
        canvas = new Canvas(bitmap);
        canvas.setDensity(densityDpi);
    }

    final void releaseBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The fields keep the recycled bitmap and its canvas, so allocateBitmap must run again
            // before the next redraw.
            bitmap.recycle();
        }
    }

    final void resume() {
        active = true;
        if (redrawPending) {
            redrawPending = false;
            // Runs on the caller's thread rather than through the handler.
            redraw();
        }
    }

    final void pause() {
        active = false;
    }
}
