package pl.alnedex.mobile2.qrcode.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** A view which renders a series of custom graphics to be overlaid on top of an associated preview. */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics set, the image size, facing and the scale factors written in onDraw,
     * because detectors may add graphics off the UI thread while it draws.
     */
    private final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    // The factor of overlay View size to image size. Anything in the image coordinates need to be
    // scaled by this amount to fit with the area of overlay View.
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    // 1 mirrors x coordinates (front camera)
    private int facing = 0;
    private final Set<T> graphics = new HashSet<>();

    /**
     * Base class for a custom graphics object to be rendered within the graphic pane. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element. Note
     * that graphic instances should be a member of a graphic overlay object.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        protected Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /** Draw the graphic on the supplied canvas. */
        protected abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
         */
        float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }

        /** Adjusts a vertical value of the supplied value from the preview scale to the view scale. */
        float scaleY(float vertical) {
            return vertical * overlay.heightScale;
        }

        /** Adjusts the x coordinate from the preview's coordinate system to the view coordinate system. */
        protected float translateX(float x) {
            if (overlay.facing == 1) {
                // The front camera preview is mirrored, so x is measured from the right edge. With
                // a width of 1080 and a scaled x of 200, the result is 880.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /** Adjusts the y coordinate from the preview's coordinate system to the view coordinate system. */
        protected float translateY(float y) {
            return scaleY(y);
        }

        protected void invalidateOverlay() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate is used so callers on any thread can request a redraw, and it is called
        // outside the lock.
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.imageWidth = previewWidth;
            this.imageHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new Vector<T>(graphics);
        }
    }

    public float getHeightScaleFactor() {
        // Read without the lock. This is the value computed by the most recent onDraw.
        return heightScale;
    }

    public float getWidthScaleFactor() {
        return widthScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Scales are recomputed on every draw from the current view size. With a view 1080
            // wide and an image 480 wide, widthScale is 2.25. Until both sizes are nonzero, the
            // previous factors, initially 1.0, stay in use.
            if ((imageWidth != 0) && (imageHeight != 0)) {
                widthScale = (float) getWidth() / (float) imageWidth;
                heightScale = (float) getHeight() / (float) imageHeight;
            }

            for (Graphic graphic : graphics) {
                // Drawing holds the lock, so add and remove calls from other threads wait until
                // the frame is finished.
                graphic.draw(canvas);
            }
        }
    }
}
