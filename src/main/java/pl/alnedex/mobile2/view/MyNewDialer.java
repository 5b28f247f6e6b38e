/*
 * On-screen PIN pad: ten digit keys and a backspace key edit a masked EditText that cannot be
 * typed into directly, and a fingerprint key is exposed for callers to wire up. The constructor
 * inflates the layout, then configures the field, then attaches the listeners; setupListeners
 * depends on the views that initViews found. Each digit click appends that key's number to the
 * text, backspace drops the last character, and a TextWatcher updates pinValid and enables the
 * field after every change. Callers read the entry through getPin and reset it through clearPin.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;

@KeepClass
public class MyNewDialer extends ConstraintLayout {

    /**
     * Holds the PIN; its text changes through the key listeners, through clearPin, or through
     * callers that hold it via getInputEditText.
     */
    private EditText pinEditText;


    private MyNewDialerButton digitButton0;
    private MyNewDialerButton digitButton1;
    private MyNewDialerButton digitButton2;
    private MyNewDialerButton digitButton3;
    private MyNewDialerButton digitButton4;
    private MyNewDialerButton digitButton5;
    private MyNewDialerButton digitButton6;
    private MyNewDialerButton digitButton7;
    private MyNewDialerButton digitButton8;
    private MyNewDialerButton digitButton9;

    /**
     * Read from the minPinLength integer resource in setupInput; afterTextChanged compares the
     * text length against it.
     */
    private int minPinLength;
    private Drawable background;

    private MyNewBackspaceDialerButton backspaceButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * True once the text holds at least minPinLength characters; starts false and is recomputed
     * after every text change.
     */
    private boolean pinValid = false;
    Context context;


    public MyNewDialer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (!isInEditMode()) {
            initViews();
            setupInput();
            setupListeners();
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.my_new_dialer_layout, this);
        pinEditText = findViewById(R.id.passEditText);
        background = ContextCompat.getDrawable(context, R.drawable.very_light_background_without_border);
        digitButton1 = findViewById(R.id.dialerButton1);
        // Key 1 gets no number here, so its digit comes only from what the layout puts in its
        // number view; with empty text, getNumber returns -1 and a click on this key adds nothing.
        digitButton1.setLetter(" ");
        digitButton2 = findViewById(R.id.dialerButton2);
        digitButton2.setNumber("2");
        digitButton2.setLetter("ABC");
        digitButton3 = findViewById(R.id.dialerButton3);
        digitButton3.setNumber("3");
        digitButton3.setLetter("DEF");
        digitButton4 = findViewById(R.id.dialerButton4);
        digitButton4.setNumber("4");
        digitButton4.setLetter("GHI");
        digitButton5 = findViewById(R.id.dialerButton5);
        digitButton5.setNumber("5");
        digitButton5.setLetter("JKL");
        digitButton6 = findViewById(R.id.dialerButton6);
        digitButton6.setNumber("6");
        digitButton6.setLetter("MNO");
        digitButton7 = findViewById(R.id.dialerButton7);
        digitButton7.setNumber("7");
        digitButton7.setLetter("PQRS");
        digitButton8 = findViewById(R.id.dialerButton8);
        digitButton8.setNumber("8");
        digitButton8.setLetter("TUV");
        digitButton9 = findViewById(R.id.dialerButton9);
        digitButton9.setNumber("9");
        digitButton9.setLetter("WXYZ");
        // dialerButton10 and dialerButton12 are not digit keys: they are bound as the fingerprint
        // and backspace keys, while dialerButton11 is key 0.
        fingerprintButton = findViewById(R.id.dialerButton10);
        digitButton0 = findViewById(R.id.dialerButton11);
        digitButton0.setNumber("0");
        backspaceButton = findViewById(R.id.dialerButton12);
    }

    private void setupInput() {
        // Matched by index with the states below: enabled text uses the field's default color, and
        // disabled text uses cancel_color.
        final int[] colors = new int[]{this.pinEditText.getTextColors().getDefaultColor(), ContextCompat.getColor(context, R.color.cancel_color)};
        // ColorStateList picks the first state set that matches, so an enabled field gets
        // colors[0] and a disabled one gets colors[1].
        final int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled},};
        minPinLength = context.getResources().getInteger(R.integer.minPinLength);

        // Disabled and unfocusable, so the soft keyboard never edits the PIN; while disabled the
        // text shows in cancel_color, until afterTextChanged enables the field.
        pinEditText.setEnabled(false);
        pinEditText.setFocusable(false);
        pinEditText.setFocusableInTouchMode(false);
        pinEditText.setTransformationMethod(new MaskTransformation());

        InputFilter[] FilterArray = new InputFilter[1];
        // The length filter also applies to setText, so the key listeners cannot exceed
        // maxPinLength: with a maximum of 6, appending 7 to "123456" is cut back to "123456".
        FilterArray[0] = new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.maxPinLength));
        pinEditText.setFilters(FilterArray);
        pinEditText.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
        pinEditText.setGravity(Gravity.CENTER);
        // Cleared before the watcher is attached, so this setText neither enables the field nor
        // sets pinValid.
        pinEditText.setText("");
        // "true" forces the dark look, "" follows the system setting
        String darkMode = App.component.clock().getDarkModeSetting();
        // Same dark-mode rule as the keys: "" with a dark system, or "true", picks the dark
        // colors; it is evaluated only once, at construction.
        if (darkMode.equals("") &&App.component.clock().isSystemDarkMode(getContext()) || darkMode.equals("true")){
            pinEditText.setBackgroundColor(Color.parseColor("#313131"));
            pinEditText.setHintTextColor(Color.parseColor("#929090"));
        }else {
            pinEditText.setBackgroundColor(Color.parseColor("#FFFFFF"));
            pinEditText.setHintTextColor(Color.parseColor("#8F8F8F"));
        }
        ColorStateList colorStateList = new ColorStateList(states, colors);
        pinEditText.setTextColor(colorStateList);
        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                pinValid = s.length() >= minPinLength;
                // Enables the field on the first change, which switches the text from cancel_color
                // to the default color; clearPin also counts as a change.
                pinEditText.setEnabled(true);
            }
        });
    }

    private void setupListeners() {

        digitButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each digit listener reads its key's own number text and appends it, e.g. field
                // "12" plus key 3 gives "123"; the other digit listeners follow the same steps.
                int number = digitButton1.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton2.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton3.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton4.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton5.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton6.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton7.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton8.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton9.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });

        digitButton0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = digitButton0.getNumber();
                if (number != -1) {
                    String text = pinEditText.getText().toString() + number;
                    pinEditText.setText(text);
                }
            }
        });


        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current text; for "123" this sets "12", and on empty text nothing
                // happens.
                String text = String.valueOf(pinEditText.getText());
                if (text.length() > 0) {
                    text = (String) text.subSequence(0, text.length() - 1);
                    pinEditText.setText(text);
                }
            }
        });

    }

    /**
     * Setting empty text fires the watcher, so pinValid becomes false unless minPinLength is 0,
     * and the field is enabled.
     */
    public void clearPin() {
        pinEditText.setText("");
    }

    public EditText getInputEditText() {
        return pinEditText;
    }

    public MyNewFingerprintDialerButton getNewFingerprintDialerButton() {
        return fingerprintButton;
    }

    public String getPin() {
        // Returns a trimmed copy of the raw digits, not the bullets that the field displays.
        return pinEditText.getText().toString().trim();
    }

    public void setInputHint(String hint) {
        pinEditText.setHint(hint);
    }



    // Shows every PIN character as a bullet.
    private class MaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence charSequence, View view) {
            // Each call wraps the given text, and its length sets the number of bullets, e.g.
            // "1234" shows four.
            return new MaskedCharSequence(charSequence);
        }


        private class MaskedCharSequence implements CharSequence {

            private final CharSequence source;

            MaskedCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public char charAt(int index) {
                // Every position masks to the same bullet, so the display reveals only the length
                // of the PIN.
                return '\u25CF';
            }

            @Override
            public int length() {
                return source.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }
        }
    }
}
