/*
 * Custom view that paints a circular progress ring: a faint full circle as the track, then a
 * rounded arc starting at the top and swept clockwise by angle degrees. Both are drawn in the same
 * square of side dim, offset by margin, with stroke width stroke. Setters only store values; the
 * view draws them on its next onDraw.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import pl.alnedex.mobile2.di.App;

public class Circle extends View {
    private String backColor;
    private float angle;
    private String fillColor;
    private int dim;
    private int margin;
    private int stroke;
    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        backColor = "";
        fillColor = "";
        margin = 0;
        stroke = 0;
    }

    private void drawBackground(Canvas canvas){
        try{
            int stroke = this.getStroke();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Color.parseColor throws on an unparsable string, such as the initial empty one. The
            // catch logs it, and the track is skipped for that frame.
            paint.setColor(Color.parseColor(this.getBackColor()));
            // Alpha 50 of 255 (about 20% opacity) must come after setColor, which would otherwise
            // reset the alpha.
            paint.setAlpha(50);
            // Example: margin 10 and dim 100 give the oval (10,10)-(110,110). The stroke is
            // centered on that path, so half of it extends past these bounds.
            RectF oval = new RectF(this.getMargin(), this.getMargin(), this.getDim() + this.getMargin(), this.getDim() + this.getMargin());

            // Start angle 270 is the top of the circle; a sweep of 360 closes the ring.
            canvas.drawArc(oval, 270, 360, false, paint);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void drawProgress(Canvas canvas){
        try{
            int stroke = this.getStroke();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);

            int fillSecondColor = App.component.clock().brightenColorValue(Color.parseColor(this.getFillColor()));

            // Vertical gradient from the fill color at the top to its brightened form at the
            // view's bottom edge, mirrored beyond it.
            paint.setShader(new LinearGradient(0,0,0, this.getHeight(),Color.parseColor(this.getFillColor()),fillSecondColor, Shader.TileMode.MIRROR));

            RectF oval = new RectF(this.getMargin(), this.getMargin(), this.getDim() + this.getMargin(), this.getDim() + this.getMargin());

            // Example: an angle of 90 ends at the 3 o'clock point, and the round caps extend both
            // ends slightly.
            canvas.drawArc(oval, 270, this.getAngle(), false, paint);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public float getAngle() {
        return angle;
    }

    public String getBackColor() {
        return backColor;
    }

    public int getDim() {
        return dim;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getMargin() {
        return margin;
    }

    public int getStroke() {
        return stroke;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is drawn first so that the progress arc paints over it.
        this.drawBackground(canvas);
        this.drawProgress(canvas);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }
}
