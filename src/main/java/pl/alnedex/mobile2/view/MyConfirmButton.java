/*
 * Accent-coloured confirm button with a centred white label. The constructor adds a 1 dp white
 * divider centred horizontally and registers a one-shot global layout listener. After the first
 * layout pass, that listener adds the label, anchored to the start of the divider and centred, and
 * then sets the divider to GONE. The divider is therefore visible only until that first layout.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;

@KeepClass
public class MyConfirmButton extends RelativeLayout {

  private final Context context;
  private View divider;

  public MyConfirmButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    applyBackground();
    addDivider();
    invalidate();

    // Registered on the divider, which is already added to this layout but not yet attached to a
    // window.
    final ViewTreeObserver observer = divider.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        // Fetches the observer again instead of reusing the one captured before attachment,
        // because that earlier observer can stop being alive once merged into the window's.
        // Removing the listener first makes the callback run only once.
        divider.getViewTreeObserver()
            .removeOnGlobalLayoutListener(this);
        // The label must be added before the divider is hidden, since its START_OF rule points at
        // the divider's id.
        addLabel();
        hideDividerAfterLayout();
      }
    });
  }

  @ApplyTheme
  private void applyBackground() {
    this.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
  }

  private void hideDivider() {
    divider.setVisibility(GONE);
  }

  private void addDivider() {
    divider = new View(context);
    divider.setBackgroundColor(Color.WHITE);

    final LayoutParams layoutParams =
        new LayoutParams(AppUtils.dpToPx(1), LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(8), AppUtils.dpToPx(16), AppUtils.dpToPx(8));
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The generated id is what addLabel later anchors the label to.
    divider.setId(View.generateViewId());
    divider.setLayoutParams(layoutParams);
    addView(divider);
  }

  private void addLabel() {
    final TextView label = new TextView(context);
    label.setText(context.getText(R.string.potwierdz));
    label.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(Color.WHITE);
    final LayoutParams layoutParams =
        new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Combined with both centring rules so the label sits in the middle of the button.
    layoutParams.addRule(RelativeLayout.START_OF, divider.getId());
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    label.setLayoutParams(layoutParams);
    addView(label);
  }

  private void hideDividerAfterLayout() { hideDivider(); }
}
