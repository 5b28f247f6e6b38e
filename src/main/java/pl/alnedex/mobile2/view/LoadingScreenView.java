/*
 * A frame overlay that holds a centered circular progress spinner. Because it is clickable and
 * focusable, it takes touches and focus itself, so views it covers do not receive taps.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.utils.AppUtils;

@KeepClass
public final class LoadingScreenView extends FrameLayout {

  public Map<Integer, View> childViews = new LinkedHashMap<>();

  public LoadingScreenView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setupLoadingView();
  }

  @ApplyTheme
  public void setupLoadingView() {
    // The spinner is 56dp square. CENTER puts it in the middle of this FrameLayout.
    final MyCircleProgressBar progressWidget = new MyCircleProgressBar(getContext(), null);
    // Converted from dp to pixels so the spinner keeps the same physical size at every screen
    // density.
    final int size = AppUtils.dpToPx(56);
    LayoutParams layoutParams = new LayoutParams(size, size);
    layoutParams.gravity = Gravity.CENTER;
    progressWidget.setLayoutParams(layoutParams);
    addView(progressWidget);
    // The tag lets other code find this overlay with findViewWithTag.
    setTag("loading-screen");
    setClickable(true);
    setFocusable(true);
  }
}
