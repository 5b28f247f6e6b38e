/*
 * Compound view that shows an amount as three TextViews (zlote, grosze and waluta) inflated from
 * my_amount_text_view into this LinearLayout. The constructor reads text, size and weight for each
 * part from the MyAmountTextView styleable and applies them. On API 26 and later it picks Open
 * Sans fonts; below that it uses a bold or normal default style. Public setters change the views
 * directly.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.alnedex.mobile2.R;

public class MyAmountTextView extends LinearLayout {
    LinearLayout container;
    TextView zloteView;
    TextView groszeView;
    TextView walutaView;
    Context context;
    int zloteSize;
    int groszeSize;
    int walutaSize;
    int zloteWeight;
    int groszeWeight;
    int walutaWeight;
    String zloteLabel;
    String groszeLabel;
    String walutaLabel;
    String textColor;

    public MyAmountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = null;
        zloteView = null;
        groszeView = null;
        walutaView = null;
        this.context = null;
        zloteSize = 0;
        groszeSize = 0;
        walutaSize = 0;
        zloteWeight = 0;
        groszeWeight = 0;
        walutaWeight = 0;
        zloteLabel = "";
        groszeLabel = "";
        walutaLabel = "";
        textColor = "";
        this.context = context;
        Typeface opensansSemibold = null;
        Typeface opensansRegular = null;
        int i = Build.VERSION.SDK_INT;
        // Resources.getFont exists only from API 26, so below that both Typefaces stay null.
        if (i >= 26) {
            opensansRegular = getResources().getFont(R.font.opensans_regular);
            opensansSemibold = getResources().getFont(R.font.opensans_semibold);
        }
        // The numeric indexes below are positions in R.styleable.MyAmountTextView.
        // Reordering that array changes which attribute each index reads.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyAmountTextView);

        // With attachToRoot true, inflate returns the root passed in, so container is this view
        // and the three TextViews are attached to it.
        container = (LinearLayout) ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_amount_text_view, this, true);
        zloteView = container.findViewById(R.id.zloteText);
        groszeView = container.findViewById(R.id.groszeText);
        walutaView = container.findViewById(R.id.walutaText);

        // Attribute values are applied to the views only; the backing fields keep their defaults
        String zloteText = a.getString(8);
        String groszeText = a.getString(1);
        String walutaText = a.getString(5);
        a.getString(4);
        // A missing size attribute reads 0 and is passed on as a 0 sp text size.
        int zloteTextSize = a.getInt(9, 0);
        int groszeTextSize = a.getInt(2, 0);
        int walutaTextSize = a.getInt(6, 0);
        // Weight defaults to 600, so a part with no weight attribute gets the semibold font or
        // bold style.
        int zloteTextWeight = a.getInt(10, 600);
        int groszeTextWeight = a.getInt(3, 600);
        int walutaTextWeight = a.getInt(7, 600);

        zloteView.setText(zloteText);
        groszeView.setText(groszeText);
        walutaView.setText(walutaText);
        zloteView.setTextSize(zloteTextSize);
        groszeView.setTextSize(groszeTextSize);
        walutaView.setTextSize(walutaTextSize);
        if (Build.VERSION.SDK_INT >= 26) {
            // Only 600 and 400 are recognised; any other value leaves the typeface set by the
            // layout.
            if (zloteTextWeight == 600) {
                // Style 0 is Typeface.NORMAL; the weight comes from the font file itself.
                zloteView.setTypeface(opensansSemibold, 0);
            } else if (zloteTextWeight == 400) {
                zloteView.setTypeface(opensansRegular, 0);
            }
            if (groszeTextWeight == 600) {
                groszeView.setTypeface(opensansSemibold, 0);
            } else if (groszeTextWeight == 400) {
                groszeView.setTypeface(opensansRegular, 0);
            }
            if (walutaTextWeight == 600) {
                walutaView.setTypeface(opensansSemibold, 0);
            } else if (walutaTextWeight == 400) {
                walutaView.setTypeface(opensansRegular, 0);
            }
        } else {
            if (zloteTextWeight == 600) {
                // Without the font files, a null typeface with a style picks the default family in
                // that style.
                zloteView.setTypeface(null, Typeface.BOLD);
            } else if (zloteTextWeight == 400) {
                zloteView.setTypeface(null, Typeface.NORMAL);
            }
            if (groszeTextWeight == 600) {
                groszeView.setTypeface(null, Typeface.BOLD);
            } else if (groszeTextWeight == 400) {
                groszeView.setTypeface(null, Typeface.NORMAL);
            }
            if (walutaTextWeight == 600) {
                walutaView.setTypeface(null, Typeface.BOLD);
            } else if (walutaTextWeight == 400) {
                walutaView.setTypeface(opensansSemibold, Typeface.NORMAL);
            }
        }

        // Recycle only after the last attribute read; the TypedArray must not be used afterwards.
        a.recycle();
    }

    public String getGroszeText() {
        // The text getters read the views live, so they reflect both setters and attributes.
        return groszeView.getText().toString();
    }

    public int getGroszeTextSize() {
        return groszeSize;
    }

    public int getGroszeTextWeight() {
        return groszeWeight;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getWalutaText() {
        return walutaView.getText().toString();
    }

    public int getWalutaTextSize() {
        return walutaSize;
    }

    public int getWalutaTextWeight() {
        return walutaWeight;
    }

    public String getZloteText() {
        return zloteView.getText().toString();
    }

    public int getZloteTextSize() {
        return zloteSize;
    }

    public int getZloteTextWeight() {
        return zloteWeight;
    }

    public void setGroszeText(String label) {
        groszeView.setText(label);
    }

    public void setGroszeTextSize(int size) {
        // The int is widened to float, which setTextSize treats as sp.
        groszeView.setTextSize(size);
    }

    public void setGroszeTextWeight(int weight) {
        // Sets this child's LinearLayout weight with WRAP_CONTENT sides, not its font weight.
        // Example: weight 1 here, with the other children at 0, gives this view all the leftover
        // space along the orientation.
        groszeView.setLayoutParams(new LayoutParams(-2, -2, (float) weight));
    }

    public void setTextColor(String color) {
        // parseColor throws IllegalArgumentException on a bad string; the first call fails, so no
        // view changes color.
        zloteView.setTextColor(Color.parseColor(color));
        groszeView.setTextColor(Color.parseColor(color));
        walutaView.setTextColor(Color.parseColor(color));
    }

    public void setWalutaText(String label) {
        walutaView.setText(label);
    }

    public void setWalutaTextSize(int size) {
        walutaView.setTextSize(size);
    }

    public void setWalutaTextWeight(int weight) {
        walutaView.setLayoutParams(new LayoutParams(-2, -2, (float) weight));
    }

    public void setZloteText(String label) {
        zloteView.setText(label);
    }

    public void setZloteTextSize(int size) {
        zloteView.setTextSize(size);
    }

    public void setZloteTextWeight(int weight) {
        zloteView.setLayoutParams(new LayoutParams(-2, -2, (float) weight));
    }
}
