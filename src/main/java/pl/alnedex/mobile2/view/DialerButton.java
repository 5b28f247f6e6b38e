/*
 * Wraps one dialer key. It inflates the key layout into a parent and keeps the number and letters
 * text views. It colors both with state lists, so select and deselect switch them between the
 * accent color and the normal text colors. getNumber reads the digit back from the number text,
 * and createDeleteButton builds a separate DeleteButton.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class DialerButton {

  private final TextView numberText;
  private final TextView lettersText;
  private final View rootView;

  DialerButton(ViewGroup parent, Context context) {
    // The inflater uses the application context from App.component, while the font check below
    // uses the context passed in.
    LayoutInflater inflater = LayoutInflater.from(App.component.context());
    // With attachToRoot true, inflate returns parent itself. So rootView, setButtonBackground and
    // getRootView act on parent, and the two lookups below search all of parent.
    rootView = inflater.inflate(R.layout._dialer_button_view, parent, true);
    numberText = rootView.findViewById(R.id.dialer_button_number_text_view);
    lettersText = rootView.findViewById(R.id.dialer_button_letters_text_view);

    // Bank-specific font
    if (context.getString(R.string.bank_knr).equalsIgnoreCase("9511")) {
      final Typeface typeface = ResourcesCompat.getFont(context, R.font.poppinsregular);
      lettersText.setTypeface(typeface);
      numberText.setTypeface(typeface);
    }

    applyTextColors();
  }

  /**
   * Does not change this key; it returns a new DeleteButton with no attributes.
   */
  public View createDeleteButton(Context context) {
    return new DeleteButton(context, null);
  }

  @ApplyTheme
  public void applyTextColors() {
    // ColorStateList takes the first matching entry, so the selected entry must come first; the
    // negated entry then covers every unselected state.
    final int[][] statesArr = new int[][]{
        new int[]{android.R.attr.state_selected},
        new int[]{-android.R.attr.state_selected},
    };
    final int[] colorsNumber = new int[]{
        ThemeColors.getInstance().getAccentColor(),
        ThemeColors.getInstance().getTextColor()
    };
    // When not selected, the letters use the transparent text color, while the number uses the
    // full text color.
    final int[] colorsLetters = new int[]{
        ThemeColors.getInstance().getAccentColor(),
        ThemeColors.getInstance().getTextColorTransparent()
    };
    final ColorStateList colorStateListNumber = new ColorStateList(statesArr, colorsNumber);
    final ColorStateList colorStateListLetters = new ColorStateList(statesArr, colorsLetters);
    numberText.setTextColor(colorStateListNumber);
    lettersText.setTextColor(colorStateListLetters);
  }

  public void setButtonBackground(Drawable drawable) {
    rootView.setBackground(drawable);
  }

  public void setNumberText(String text) {
    numberText.setText(text);
  }

  public void setLettersVisible(boolean visible) {
    // GONE rather than INVISIBLE, so hidden letters take no space in the layout.
    final int visibility = visible ? View.VISIBLE : View.GONE;
    lettersText.setVisibility(visibility);
  }

  public View getRootView() {
    return rootView;
  }

  public void setLettersText(String text) {
    lettersText.setText(text);
  }

  public void select() {
    numberText.setSelected(true);
    lettersText.setSelected(true);
  }

  public void deselect() {
    numberText.setSelected(false);
    lettersText.setSelected(false);
  }

  /**
   * Empty text gives -1 and text "7" gives 7; text that is not an integer makes Integer.valueOf
   * throw NumberFormatException.
   */
  public int getNumber() {
    final String numberString = String.valueOf(numberText.getText());
    if (numberString.length() > 0) {
      return Integer.valueOf(numberString);
    }

    return -1;
  }
}
