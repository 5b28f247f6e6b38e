/*
 * A BottomNavigationView that paints its own background. The view is made transparent, and onDraw
 * fills a shape whose top edge dips into a curve built from two cubic Béziers. onSizeChanged
 * computes the curve points from the view size and cornerRadius; until it runs, every point sits
 * at the origin. The fill colour comes from the text4pom attribute of the dark or light theme
 * picked from the app setting, and applyTint colours item icons and text from ThemeColors.
 */
package pl.alnedex.mobile2.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class CurvedBottomNavigationView
        extends BottomNavigationView {
    public final int cornerRadius;
    public int contentHeight;
    public int contentWidth;
    private Context context;
    public Point endPoint;
    public Point leftControlEnd;
    public Point leftControlStart;
    public Point midPoint;
    private Path path;
    private Paint paint;
    public Point peakPoint;
    public Point rightControlEnd;
    public Point rightControlStart;
    public Point startPoint;

    public CurvedBottomNavigationView(Context context2, AttributeSet attributeset) {
        super(context2, attributeset);
        // Ten dp in pixels. Every curve offset in onSizeChanged is a multiple of this value.
        cornerRadius = dpToPx(10);
        startPoint = new Point();
        peakPoint = new Point();
        leftControlStart = new Point();
        leftControlEnd = new Point();
        midPoint = new Point();
        endPoint = new Point();
        rightControlStart = new Point();
        rightControlEnd = new Point();
        context = context2;
        initPaint();
        applyTint();
    }

    private int dpToPx(int dp) {
        // Uses xdpi, the physical horizontal density, not the density bucket. On a 320 xdpi
        // screen, 10 dp gives round(10 * 2.0) = 20 px.
        return Math.round(((float) dp) * (getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    private void initPaint() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        String textColor;
        if (context != null) {
            String theme = App.component.clock().getDarkModeSetting();
            // Gives the dark theme when the setting is "true", or when it is empty and the system
            // is in dark mode. Any other value gives the light theme.
            int themeId = !theme.equals("") || !App.component.clock().isSystemDarkMode(context) ? theme.equals("true") ? R.style.DarkTheme : R.style.LightTheme : R.style.DarkTheme;
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(themeId, new int[]{R.attr.text4pom});
            // Read as text because Color.parseColor below takes a colour string.
            textColor = typedArray.getString(0);
            typedArray.recycle();
        } else {
            textColor = "#ffffff";
        }

        paint.setColor(Color.parseColor(textColor));
        // Transparent, so only the painted path shows behind the items, which are drawn after
        // onDraw.
        setBackgroundColor(Color.TRANSPARENT);
    }

    private ColorStateList createTintColors() {
        // The state lists are matched in order: checked items get the accent colour, while
        // unchecked items and the empty catch-all get the text colour.
        return new ColorStateList((int[][]) new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}, new int[0]}, (int[]) new int[]{ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getTextColor(), ThemeColors.getInstance().getTextColor()});
    }

    @ApplyTheme
    public void applyTint() {
        // ThemeColors is read again on each call, so calling applyTint again picks up changed
        // colours.
        ColorStateList tintColors = createTintColors();
        setItemIconTintList(tintColors);
        setItemTextColor(tintColors);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The same Path object is reused on every draw, so it must be cleared first.
        path.reset();
        // The outline runs along the top edge to the curve, down into the dip at peakPoint and
        // back up, on to the top-right corner, down the right side and across the bottom. close()
        // then adds the left edge.
        path.moveTo(0.0F, 0.0F);
        path.lineTo((float) startPoint.x, (float) startPoint.y);
        path.cubicTo((float) leftControlStart.x, (float) leftControlStart.y, (float) leftControlEnd.x, (float) leftControlEnd.y, (float) peakPoint.x, (float) peakPoint.y);
        path.cubicTo((float) rightControlStart.x, (float) rightControlStart.y, (float) rightControlEnd.x, (float) rightControlEnd.y, (float) endPoint.x, (float) endPoint.y);
        path.lineTo((float) contentWidth, 0.0F);
        path.lineTo((float) contentWidth, (float) contentHeight);
        path.lineTo(0.0F, (float) contentHeight);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        contentWidth = getWidth();
        contentHeight = getHeight();
        // Curve is centred over the first of five items.
        int splitPoint = contentWidth / 5 - contentWidth / 10;
        // Example: width 1000 and cornerRadius 20 give splitPoint 200 - 100 = 100. The dip then
        // starts at x 60, reaches y 20 at x 100 and ends at x 140.
        startPoint.set(splitPoint - cornerRadius * 2, 0);
        peakPoint.set(splitPoint, cornerRadius);
        // midPoint becomes the same object as peakPoint, so later calls to peakPoint.set also move
        // midPoint.
        midPoint = peakPoint;
        endPoint.set(splitPoint + cornerRadius * 2, 0);
        // Each control point sits one radius in from an end or the peak and at the same height.
        // With the numbers above, the left pair is (80,0) and (80,20) and the right pair is
        // (120,20) and (120,0).
        leftControlStart.set(startPoint.x + cornerRadius, startPoint.y);
        leftControlEnd.set(peakPoint.x - cornerRadius * 2 + cornerRadius, peakPoint.y);
        rightControlStart.set(midPoint.x + cornerRadius * 2 - cornerRadius, midPoint.y);
        rightControlEnd.set(endPoint.x - cornerRadius, endPoint.y);
    }
}
