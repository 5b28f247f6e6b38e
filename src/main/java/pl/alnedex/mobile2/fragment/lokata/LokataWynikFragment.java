/*
 * Shows the outcome of opening or closing a deposit: a title chosen by the action, an icon and
 * background coloured by success and bank code, and up to three message lines. onViewCreated first
 * lets initViews resolve the theme colours and find the views, then reads "akcja", "wynik" and
 * "text1" to "text3" from the arguments. It then runs setupToolbar, applyResultColors and
 * setOkButtonListener in that order. Both the toolbar image and the OK button leave through
 * activity.onBackPressed. The OK button, and a successful result, also set the level of
 * App.component.app().findActiveItem() to 1.
 */
package pl.alnedex.mobile2.fragment.lokata;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class LokataWynikFragment extends Fragment {

    private View rootView;
    LokataActivity activity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private String action = "";
    private boolean success = false;
    private String firstMessage = "";
    private String secondMessage = "";
    private String thirdMessage = "";
    private TextView resultText1;
    private TextView resultText2;
    private TextView resultText3;
    private ImageView resultImage;
    private RelativeLayout resultLayout;
    private MyNewButton okButton;
    private String bankKnr = "0000";
    private int configValue;
    /**
     * This is kept as a field because applyResultColors compares it with LightTheme to choose the
     * light or dark base colour.
     */
    int themeResource = R.style.LightTheme;
    private String textColor = "#414141";
    private String accentColor = "#929090";

    private void setOkButtonListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the active item's level to 1, then leaves this screen through the
                // activity's back handling.
                App.component.app().findActiveItem().setLevel(1);
                activity.onBackPressed();
            }
        });
    }

    private void initViews(View view) {

        themeResource = R.style.LightTheme;
        try {
            // The theme id comes from the clock component. If that throws, LightTheme stays, and
            // both colour attributes below are read from it.
            themeResource = App.component.clock().resolveThemeResId(getActivity());
        }catch (Exception ex){}
        int[] themeAttrs = {R.attr.text2pom};
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResource, themeAttrs);
        textColor = a.getString(0);
        a.recycle();

        int[] themeAttrs2 = {R.attr.text5pom};
        TypedArray b = activity.getTheme().obtainStyledAttributes(themeResource, themeAttrs2);
        // text5pom is kept as a string and later parsed with Color.parseColor for some bank codes,
        // so it must hold a colour string such as "#RRGGBB".
        accentColor = b.getString(0);
        b.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        resultText1 = view.findViewById(R.id.lokata_wynik_text1);
        resultText2 = view.findViewById(R.id.lokata_wynik_text2);
        resultText3 = view.findViewById(R.id.lokata_wynik_text3);
        resultLayout = view.findViewById(R.id.lokata_wynik_cl);
        resultImage = view.findViewById(R.id.lokata_wynik_image);
        okButton = view.findViewById(R.id.lokata_wynik_button);
    }

    private void setupToolbar() {
        // trim lets the action carry surrounding spaces. A value other than "zamknij" or "otworz"
        // leaves the layout's own title unchanged.
        if(action.trim().equals("zamknij")){
            toolbarText.setText(R.string.potwierdzenie_zamkniecia_lokaty);
        }else if(action.trim().equals("otworz")){
            toolbarText.setText(R.string.potwierdzenie_otwarcia_lokaty);
        }
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * This needs bankKnr, accentColor, themeResource, success and the three messages already set
     * by onViewCreated and initViews. The background of resultLayout must be a GradientDrawable;
     * otherwise the cast throws, and the catch in onViewCreated navigates back.
     */
    private void applyResultColors(){
        // Bank-specific colours for the result icon and its background
        int iconColor = Color.parseColor("#E10A0A");
        int backgroundColor = ThemeColors.getInstance().getAccentColor();
        // For example, bank "9511" gets the failure icon colour "#780500" and a success background
        // parsed from text5pom. An unknown code keeps "#E10A0A" and the accent colour.
        if(bankKnr.equalsIgnoreCase("8762")){
            iconColor = ThemeColors.getInstance().getAccentColor();
            backgroundColor = Color.parseColor(accentColor);
        }else if(bankKnr.equalsIgnoreCase("9511")){
            iconColor = Color.parseColor("#780500");
            backgroundColor = Color.parseColor(accentColor);
        }else if(bankKnr.equalsIgnoreCase("9206")){
            iconColor = Color.parseColor("#E31F25");
            backgroundColor = Color.parseColor(accentColor);
        }else if(bankKnr.equalsIgnoreCase("8149")){
            iconColor = Color.parseColor("#F39200");
            backgroundColor = ThemeColors.getInstance().getAccentColor();
        }

        int androidMainLightColor = Color.parseColor("#F3F5F8");
        int androidMainDarkColor = Color.parseColor("#3c3c3c");
        int androidMainColor = androidMainLightColor;
        // Any theme id other than LightTheme selects the dark base colour.
        if(themeResource != R.style.LightTheme){
            androidMainColor = androidMainDarkColor;
        }

        if(success){
            if(success) {
                try {
                    App.component.app().findActiveItem().setLevel(1);
                }catch(Exception ex){}
            }
            // On success the layout's own image is kept and tinted with backgroundColor. The panel
            // gets a blend that is 95% base colour and 5% backgroundColor.
            int backColor = ColorUtils.blendARGB(backgroundColor, androidMainColor, 0.95f);
            DrawableCompat.setTint(resultImage.getDrawable(), backgroundColor);

            GradientDrawable gradientDrawable = (GradientDrawable) resultLayout.getBackground();
            gradientDrawable.setColor(backColor);
        }else{
            // Here is a worked example with the default icon colour. Blending "#E10A0A" into the
            // light base "#F3F5F8" gives per channel 225*0.05+243*0.95 ≈ 242, 10*0.05+245*0.95 ≈
            // 233 and 10*0.05+248*0.95 ≈ 236, which is a faint red tint.
            int backColor = ColorUtils.blendARGB(iconColor, androidMainColor, 0.95f);
            // On failure the ic_icon_nok drawable replaces the layout's image before it is tinted
            // with iconColor.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            DrawableCompat.setTint(resultImage.getDrawable(), iconColor);
            GradientDrawable gradientDrawable = (GradientDrawable) resultLayout.getBackground();
            gradientDrawable.setColor(backColor);
        }

        // Each message line is shown only when non-empty and is hidden with GONE otherwise. A
        // missing argument leaves a null string here, which throws and is caught in onViewCreated.
        if (!firstMessage.equalsIgnoreCase("")) {
            resultText1.setText(firstMessage);
        } else {
            resultText1.setVisibility(View.GONE);
        }

        if (!secondMessage.equalsIgnoreCase("")) {
            resultText2.setText(secondMessage);
        } else {
            resultText2.setVisibility(View.GONE);
        }

        if (!thirdMessage.equalsIgnoreCase("")) {
            resultText3.setText(thirdMessage);
        } else {
            resultText3.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_lokata_wynik, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;
        try {
            // The preference key is the current order id with "15" appended. Any failure,
            // including a missing or non-numeric value, falls back to 1.
            configValue = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getId()+"15"));
        } catch (Exception e) {
            configValue = 1;
        }
        try{
            activity = (LokataActivity) getActivity();
            if(getArguments() != null) {
                bankKnr = getResources().getString(R.string.bank_knr);
                // initViews runs before the arguments are read because it needs only the activity
                // and the view. The three calls below need both the views and the argument values.
                initViews(view);
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                firstMessage = getArguments().getString("text1");
                secondMessage = getArguments().getString("text2");
                thirdMessage = getArguments().getString("text3");

                setupToolbar();
                applyResultColors();
                setOkButtonListener();
            }else{
                activity.navigateBack();
            }
        } catch (Exception e) {
            // Failures such as a missing argument string or an unparseable colour end here and
            // send the user back.
            e.printStackTrace();
            activity.navigateBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
