/*
 * Builds a PIN entry widget: a masked text field at the top that takes no direct input, and a
 * four-by-three keypad below it with digit keys, a blank key and a delete key. Touch listeners
 * call performClick on ACTION_DOWN, so input happens on press, and they switch a key's background
 * while it is held. A text watcher recomputes pinComplete on every change against a minimum length
 * read from resources, and getPin returns the text only when that flag is set. The field is built
 * first because the keypad is placed below its generated id.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.utils.AppUtils;

@KeepClass
public class MyDialer extends RelativeLayout {
  /**
   * The only place the PIN is held. Keys change it with setText, and the watcher reacts to every
   * change.
   */
  private final EditText pinField;
  /**
   * Written only by the text watcher. It is true once the text is at least minPinLength long.
   */
  private boolean pinComplete = false;
  private final Context context;
  /**
   * Collects every DialerButton built by buildKeypad, twelve in all, in key-number order.
   */
  private final ArrayList<DialerButton> keys;
  private ArrayList<LinearLayout> rows;
  private final Drawable lightBackground;
  private final Drawable darkBackground;
  private final Drawable inputBackground;
  private String bankKnr = "";
  /**
   * Scratch reference reused while building keys. After buildKeypad it refers to the delete key's
   * view, which that key's touch listener reads on every touch.
   */
  View activeKey = null;
  /**
   * Kept after construction because adjustRowHeights reads attribute index 0 from it later.
   */
  private final TypedArray styleAttrs;
  /**
   * Read from R.integer.minPinLength as the constructor's first step.
   */
  private int minPinLength;


  public MyDialer(Context context, AttributeSet attrs) {
    super(context, attrs);
    minPinLength = context.getResources().getInteger(R.integer.minPinLength);
    this.context = context;
    bankKnr = getResources().getString(R.string.bank_knr);
    styleAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.dialer, 0, 0);
    lightBackground = ContextCompat.getDrawable(context,
        R.drawable.very_light_background_with_border);
    inputBackground = ContextCompat.getDrawable(context,
        R.drawable.very_light_background_with_border);
    darkBackground = ContextCompat.getDrawable(context,
        R.drawable.dark_background_with_border);
    // pinField must exist before buildKeypad, which places the keypad below the field's id. The
    // drawables above must be loaded before either call.
    pinField = createPinField();
    keys = new ArrayList<>();
    buildKeypad();
  }

  /**
   * Used only for the delete key. true on ACTION_UP restores the light background; any other
   * action shows the dark one.
   */
  private void applyBackground(View key,
      boolean pressed) {
    key.setBackground(pressed ? lightBackground : darkBackground);
  }

  /**
   * For digit keys. true (finger lifted) restores the light background and deselects; down, move
   * or cancel darkens the key and selects it.
   */
  private void styleKey(DialerButton key,
      boolean pressed) {
    if (pressed) {
      key.setButtonBackground(lightBackground);
      key.deselect();
    } else {
      key.setButtonBackground(darkBackground);
      key.select();
    }
  }

  private EditText createPinField() {
    final AppCompatEditText editText = new AppCompatEditText(context);
    editText.setId(View.generateViewId());
    // The field takes no keyboard or touch input; text only arrives through setText from the
    // keypad. Until the first change it is disabled, so its text uses the disabled colour.
    editText.setEnabled(false);
    editText.setFocusable(false);
    editText.setFocusableInTouchMode(false);
    editText.setTransformationMethod(new DotMaskTransformation());
    // Input filters also run on setText, so digits appended beyond maxPinLength are cut off.
    editText.setFilters(
        new InputFilter[] { new InputFilter.LengthFilter(context.getResources()
            .getInteger(R.integer.maxPinLength)) });
    editText.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
    editText.setGravity(Gravity.CENTER);
    // This runs before the watcher is attached, so it neither enables the field nor sets
    // pinComplete.
    editText.setText("");
    editText.setHint(R.string.enter_pin);
    editText.setBackgroundDrawable(inputBackground);
    final RelativeLayout.LayoutParams inputFieldLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    inputFieldLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    inputFieldLayoutParams.height = AppUtils.dpToPx(56);
    inputFieldLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    inputFieldLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
    editText.setLayoutParams(inputFieldLayoutParams);
    addView(editText);

    // Paired by index with states: the default text colour when enabled, cancel_color when
    // disabled.
    final int[] colors = new int[] {
        editText.getTextColors().getDefaultColor(),
        ContextCompat.getColor(context, R.color.cancel_color)
    };

    final int[][] states = new int[][] {
        new int[] { android.R.attr.state_enabled }, // enabled
        new int[] { -android.R.attr.state_enabled }, // disabled
    };

    editText.setTextColor(new ColorStateList(states, colors));

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start,
          int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start,
          int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Example with a minimum of 4: "123" gives false, while "1234" and "12345" give true. The
        // upper bound comes only from the length filter.
        pinComplete = minPinLength <= s.length();
        // The first change enables the field for good, switching its text to the enabled colour.
        editText.setEnabled(true);
      }
    });

    return editText;
  }

  private void buildKeypad() {
    final LinearLayout keypadHolder = new LinearLayout(context);
    final RelativeLayout.LayoutParams inputFieldLayoutParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    inputFieldLayoutParams.setMargins(AppUtils.dpToPx(0), AppUtils.dpToPx(0), AppUtils.dpToPx(0), AppUtils.dpToPx(0));
    inputFieldLayoutParams.addRule(RelativeLayout.BELOW, pinField.getId());
    // A fresh drawable from its own getDrawable call, separate from the lightBackground field.
    keypadHolder.setBackground(ContextCompat.getDrawable(context,
        R.drawable.very_light_background_with_border));
    keypadHolder.setOrientation(LinearLayout.VERTICAL);
    keypadHolder.setLayoutParams(inputFieldLayoutParams);

    rows = new ArrayList<>();
    LinearLayout row1 = new LinearLayout(context);
    LinearLayout row2 = new LinearLayout(context);
    LinearLayout row3 = new LinearLayout(context);
    LinearLayout row4 = new LinearLayout(context);
    rows.add(row1);
    rows.add(row2);
    rows.add(row3);
    rows.add(row4);

    // ustawiamy wysokość wierszy na jednakową
    final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // With weight 1 on every row and key, space is split evenly: equal rows in the holder and
    // three equal keys per row.
    rowParams.weight = 1;

    // Read by key number minus one. Only indices 1 to 8 are used, by keys 2 to 9.
    final ArrayList<String> labels = new ArrayList<>();
    labels.add("");
    labels.add("ABC");
    labels.add("DEF");
    labels.add("GHI");
    labels.add("JKL");
    labels.add("MNO");
    labels.add("PQRS");
    labels.add("TUV");
    labels.add("WXYZ");
    labels.add("");
    labels.add("");
    labels.add("");

    // The key number runs across rows: row 1 holds keys 1 to 3, and row 4 holds 10 (blank), 11
    // (zero) and 12 (delete).
    int numberAndroidButton = 1;
    for (final LinearLayout row : rows) {
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setLayoutParams(rowParams);
      for (int i = 1; i <= 3; i++) {
        // Reset per key so the null check below can tell whether the switch built its own view,
        // which only the delete case does.
        activeKey = null;
        final DialerButton button = new DialerButton(null, context);
        keys.add(button);
        switch (numberAndroidButton) {
          case 1:
            button.setNumberText(String.valueOf(numberAndroidButton));
            button.setLettersVisible(true);
            break;
          case 10:
            break;
          case 11:
            button.setNumberText(String.valueOf(0));
            button.setLettersVisible(false);
            break;
          case 12:
            activeKey = button.createDeleteButton(context);
            activeKey.setOnClickListener(new OnClickListener() {
              @Override public void onClick(View v) {

                deleteLastDigit();
              }
            });
            // Reads the activeKey field when a touch arrives. Since the delete key is built last,
            // the field still refers to it.
            activeKey.setOnTouchListener(new OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                applyBackground(activeKey, event.getAction() == MotionEvent.ACTION_UP);
                if (action == MotionEvent.ACTION_DOWN) {
                  // Deletion fires on press. Returning true consumes the events, so the view's own
                  // click handling cannot delete a second time.
                  v.performClick();
                }

                return true;
              }
            });
            break;
          default:
            button.setNumberText(String.valueOf(numberAndroidButton));
            // For example, key 2 reads labels index 1, "ABC", and key 9 reads index 8, "WXYZ".
            button.setLettersText(labels.get(numberAndroidButton - 1));
            break;
        }

        if (activeKey == null) {
          activeKey = button.getRootView();
        }

        // Each key starts with its own drawable instance. Touches then replace it with the shared
        // lightBackground or darkBackground.
        activeKey.setBackground(ContextCompat.getDrawable(context,
            R.drawable.very_light_background_with_border));
        activeKey.setLayoutParams(rowParams);
        row.addView(activeKey);
        numberAndroidButton++;

        // Only LinearLayout key views get the digit listeners. The delete key keeps the listeners
        // set in its case.
        if (activeKey instanceof LinearLayout) {
          activeKey.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

              final int action = event.getAction();
              // Uses the captured final button, so each listener acts on its own key rather than
              // on activeKey.
              styleKey(button, event.getAction() == MotionEvent.ACTION_UP);
              if (action == MotionEvent.ACTION_DOWN) {
                v.performClick();
              }

              return true;
            }
          });

          activeKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

              final int number = button.getNumber();
              // -1 marks a key without a digit
              if (number != -1) {
                // Example: text "12" and key 3 give "123".
                final String newPin = pinField.getText().toString() + number;
                pinField.setText(newPin);
              }
            }
          });
        }
      }

      keypadHolder.addView(row);
    }

    addView(keypadHolder);
    invalidate();
  }

  /**
   * Does nothing on an empty field; "123" becomes "12". The watcher then recomputes pinComplete.
   */
  private void deleteLastDigit() {
    String content = String.valueOf(pinField.getText());
    if (content.length() > 0) {
      pinField.setText(content.subSequence(0, content.length() - 1));
    }
  }

  /**
   * Goes through the watcher, which sets pinComplete to false.
   */
  public void clearPin() { pinField.setText(""); }

  /**
   * Does nothing unless the first attribute of the dialer styleable is true (default false).
   * Otherwise every row's minimum height comes from the app timeout rather than from minRowHeight:
   * the timeout divided by 10, capped at 200. For example, 1500 ms gives 150 and 3000 ms gives
   * 200.
   */
  public void adjustRowHeights(int minRowHeight) {

    final boolean dialerAutoRowHeight = styleAttrs.getBoolean(0, false);

    if (!dialerAutoRowHeight) {
      return;
    }

    final int height = minRowHeight / rows.size();
    for (View row : rows) {
      final int rowHeight = row.getHeight();
      final int rowHeightDiff = Math.abs(rowHeight);
      int maxRowHeight = App.component.app().getTimeoutMs();
      maxRowHeight /= 10;
      if (maxRowHeight > 200) maxRowHeight = 200;
      row.setMinimumHeight(maxRowHeight);
    }
  }

  public EditText getInputEditText() {
    return pinField;
  }

  /**
   * When pinComplete is false, shows the too-short message and returns "". Otherwise returns the
   * field text, trimmed.
   */
  public String getPin() {
    if (!pinComplete) {
      Toast.makeText(context, R.string.to_short_pin_message, Toast.LENGTH_SHORT).show();
      return "";
    }
    return pinField.getText().toString().trim();
  }

  public void setInputHint(String hint) {
    pinField.setHint(hint);
  }

  /**
   * Masks the display: the shown text keeps the real length, but every position reads U+25CF.
   */
  private class DotMaskTransformation extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
      return new DotMaskedText(source);
    }

    private class DotMaskedText implements CharSequence {
      private final CharSequence source;

      DotMaskedText(CharSequence source) {
        this.source = source;
      }

      @Override
      public char charAt(int index) {
        return '\u25CF';
      }

      @Override
      public int length() {
        // Keeping the real length keeps cursor and layout positions matched to the actual text.
        return source.length();
      }

      @Override
      public CharSequence subSequence(int start,
          int end) {
        return source.subSequence(start, end);
      }
    }

  }
}
