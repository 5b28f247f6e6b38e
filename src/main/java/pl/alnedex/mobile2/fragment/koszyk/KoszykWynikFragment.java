/*
 * Shows the end result of a basket operation: a success or error icon and tint, up to three lines
 * of text, and a close button. onViewCreated reads the arguments "akcja", "wynik" and
 * "text1"–"text3". It calls bindViews first, because it loads the theme colours and views that
 * setupToolbar, applyResultStyle and setupButton then use. Any exception on this path, or missing
 * arguments, closes the host activity. Both the close button and the toolbar icon set the active
 * item's level to 1 before finishing.
 */
package pl.alnedex.mobile2.fragment.koszyk;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class KoszykWynikFragment extends Fragment {

    private View rootView;

    KoszykActivity activity;
    private String action = "";
    private int resultCode;
    private boolean success = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    /**
     * Replaced in onViewCreated by the bank_knr string resource; applyResultStyle picks its
     * colours from it.
     */
    private String bankCode = "0000";

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;


    private TextView text1View;
    private TextView text2View;
    private TextView text3View;
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private MyNewButton closeButton;

    int theme = R.style.LightTheme;
    private String textColor="#414141";
    /**
     * Replaced in bindViews by the theme's text5pom string, which is parsed as the secondary
     * colour for some bank codes.
     */
    private String accentColor="#929090";

    private void setupButton(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level is set before finish, so the change is in place while the activity
                // closes; the toolbar icon does the same.
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_koszyk_wynik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (KoszykActivity) getActivity();

        try {
            // The preference key is the current order's user id with "15" appended. A missing
            // value, a parse error or a missing session falls back to 1.
            resultCode = Integer.parseInt( SecurePreferences.companion.getInstance().getString( App.component.session().getCurrentOrder().getUserId()+"15" ));
        }catch (Exception e){
            resultCode = 1;
        }

        try {
            if (  getArguments() != null) {
                bankCode = getResources().getString( R.string.bank_knr );
                bindViews(view);

                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                text1 = getArguments().getString("text1", "");
                text2 = getArguments().getString("text2", "");
                text3 = getArguments().getString("text3", "");

                // All three steps depend on bindViews having run, and any exception here, such as
                // a failed cast in applyResultStyle, ends in the catch that finishes the activity.
                setupToolbar();
                applyResultStyle();
                setupButton();

            } else {
                if ( activity != null){ activity.finish(); }
            }
        }catch (Exception e){
            e.printStackTrace();
            if ( activity != null){ activity.finish(); }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(View view){
        theme = R.style.LightTheme;

        // Theme resolver errors are ignored, and the LightTheme default stays in place.
        try{ theme = App.component.clock().resolveThemeResId( getActivity());; }catch (Exception e){ }

        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        a = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text5pom});
        accentColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText= view.findViewById(R.id.new_toolbar_text);
        toolbarMenu= view.findViewById(R.id.new_toolbar_menu);

        text1View = view.findViewById(R.id.koszyk_wynik_text1);
        text2View = view.findViewById(R.id.koszyk_wynik_text2);
        text3View = view.findViewById(R.id.koszyk_wynik_text3);
        resultLayout = view.findViewById(R.id.koszyk_wynik_cl);
        resultImage = view.findViewById(R.id.koszyk_wynik_image);
        closeButton = view.findViewById(R.id.koszyk_wynik_button);

    }

    private void onToolbarImageClick(View view){
        App.component.app().findActiveItem().setLevel(1);
        activity.finish();
    }

    private void setupToolbar(){

        toolbarText.setText( getString(R.string.potwierdzenie_operacji));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener((view) -> { onToolbarImageClick(view); });
    }

    /**
     * Picks a status colour (default "#E10A0A") and a secondary colour (default the ThemeColors
     * accent), then tints the icon and background for success or failure. It also hides each text
     * view whose text is empty. resultLayout's background must be a GradientDrawable, or the cast
     * throws.
     */
    private void applyResultStyle(){
        int color = Color.parseColor("#E10A0A");
        int secondColor = ThemeColors.getInstance().getAccentColor();

        // result colours depend on the bank the app is built for
        if (bankCode.equalsIgnoreCase("8762")) {
            color = ThemeColors.getInstance().getAccentColor();
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("9511")) {
            color = Color.parseColor("#780500");
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("9206")) {
            color = Color.parseColor("#E31F25");
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("8149")) {
            color = Color.parseColor("#F39200");
            secondColor = ThemeColors.getInstance().getAccentColor();
        }

        // This local shadows the textColor field and serves only as the blend base: "#F3F5F8" for
        // LightTheme, "#3c3c3c" for any other theme.
        int textColor = Color.parseColor("#F3F5F8");

        if (theme != R.style.LightTheme){
            textColor = Color.parseColor("#3c3c3c");
        }

        if (success) {

            // With ratio 0.95 the result is 95% base and 5% secondary colour, giving a pale wash
            // of the status colour for the background.
            int successResultTintColor = ColorUtils.blendARGB( secondColor, textColor, 0.95f );

            DrawableCompat.setTint(resultImage.getDrawable(), secondColor);
            ((GradientDrawable) resultLayout.getBackground()).setColor(successResultTintColor);
        } else {

            int errorResultTintColor = ColorUtils.blendARGB( color, textColor, 0.95f );

            // Only the failure case swaps in the ic_icon_nok drawable; it is tinted after the swap
            // so the tint applies to the new icon.
            resultImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme())
            );

            DrawableCompat.setTint(resultImage.getDrawable(), color);
            ((GradientDrawable) resultLayout.getBackground()).setColor(errorResultTintColor);
        }

        // getString with a default returns "" for missing or null values, so these texts are never
        // null here.
        if (!text1.equalsIgnoreCase("")){
            text1View.setText(text1);
        }else{
            text1View.setVisibility(View.GONE);
        }

        if (!text2.equalsIgnoreCase("")){
            text2View.setText(text2);
        }else{
            text2View.setVisibility(View.GONE);
        }

        if (!text3.equalsIgnoreCase("")){
            text3View.setText(text3);
        }else{
            text3View.setVisibility(View.GONE);
        }
    }
}
