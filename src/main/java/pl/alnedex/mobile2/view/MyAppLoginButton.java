/*
 * Login button built as a RelativeLayout with an accent-colored background, a white 1 dp vertical
 * divider centered horizontally, and a white centered label added after the first layout pass. The
 * label is anchored to the divider by id, so the divider must exist and be laid out first. Once
 * the label is added, the divider is hidden.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;

@KeepClass
public class MyAppLoginButton extends RelativeLayout {

    private View divider;

    private final Context context;

    public MyAppLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyBackground();
        addDivider();
        invalidate();

        // Runs after the first global layout. Removing the listener first keeps the addView call
        // inside it from triggering the listener again.
        divider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                divider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                addLoginLabel();
                onLayoutReady();
            }
        });
    }

    @ApplyTheme
    private void applyBackground() {
        setBackgroundColor(ThemeColors.getInstance().getAccentColor());
    }

    private void hideDivider() {
        divider.setVisibility(GONE);
    }

    private void addDivider() {
        divider = new View(context);
        divider.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(AppUtils.dpToPx(1), LayoutParams.MATCH_PARENT);
        // Margins are converted from dp; the divider fills the parent's height minus the 4 dp top
        // and 8 dp bottom margins.
        params.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(4), AppUtils.dpToPx(16), AppUtils.dpToPx(8));
        params.addRule(CENTER_HORIZONTAL);
        // A generated id lets the label's START_OF rule reference this view.
        divider.setId(View.generateViewId());
        divider.setLayoutParams(params);
        addView(divider);
    }

    private void addLoginLabel() {
        TextView loginLabel = new TextView(context);
        loginLabel.setText(context.getText(R.string.zaloguj));
        loginLabel.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
        loginLabel.setGravity(Gravity.CENTER);
        loginLabel.setTextColor(Color.WHITE);

        // The Poppins font is used only when the bank_knr string resource equals "9511", ignoring
        // case.
        if (context.getString(R.string.bank_knr).equalsIgnoreCase("9511")) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.poppinsregular);
            loginLabel.setTypeface(typeface);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(START_OF, divider.getId());
        params.addRule(CENTER_VERTICAL);
        params.addRule(CENTER_HORIZONTAL);

        loginLabel.setLayoutParams(params);
        addView(loginLabel);
    }

    private void onLayoutReady() {
        // GONE removes the divider from layout, so only the label remains visible.
        hideDivider();
    }
}
