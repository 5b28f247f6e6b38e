package pl.alnedex.mobile2.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the camera preview around the centred square in which the QR code is to be held.
 */
public class OverlayView extends View {
    private final Paint dimPaint = new Paint();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(128, 0, 0, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // the window is a square of 70 % of the shorter side
        int side = Math.min(width, height) * 7 / 10;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        canvas.drawRect(0, 0, width, top, dimPaint);
        canvas.drawRect(0, top + side, width, height, dimPaint);
        canvas.drawRect(0, top, left, top + side, dimPaint);
        canvas.drawRect(left + side, top, width, top + side, dimPaint);
    }
}
