/*
 * Animates a Circle's angle linearly from its value at construction to a target angle, and pushes
 * the same size, colors, margin and stroke onto it on every frame before requesting a new layout.
 */
package pl.alnedex.mobile2.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAnimation extends Animation {

  private float startAngle;
  private float endAngle;
  private Circle circle;
  private int dim;
  private String fillColor = "";
  private String backColor = "";
  private int margin = 0;
  private int stroke = 0;

  public CircleAnimation(Circle circle, int endAngle, int dim, String fillColor, String backColor, int margin, int stroke) {
    // The start angle is read here, not when the animation starts, so any change to the circle's
    // angle in between is ignored.
    this.startAngle = circle.getAngle();
    this.endAngle = endAngle;
    this.circle = circle;
    this.dim = dim;
    this.fillColor = fillColor;
    this.backColor = backColor;
    this.margin = margin;
    this.stroke = stroke;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    // For example, start 0, end 360 and interpolatedTime 0.25 give 0 + 360 × 0.25 = 90.
    float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
    circle.setAngle(angle);
    circle.setDim(dim);
    circle.setFillColor(fillColor);
    circle.setBackColor(backColor);
    circle.setMargin(margin);
    circle.setStroke(stroke);
    // Layout is requested on each frame because the other setters may change the circle's size.
    circle.requestLayout();
  }
}
