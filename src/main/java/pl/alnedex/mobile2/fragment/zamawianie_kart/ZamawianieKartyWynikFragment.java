/*
 * Shows the result of a card order. onViewCreated reads a stored status value, then, when
 * arguments are present, binds the views, copies a success flag and three texts from the arguments
 * and styles the screen. applyResultStyle picks the icon and colours from the success flag, a
 * result code taken from a string resource and the current theme, and hides any empty text. The
 * done button updates the app's active item and leaves through onBackPressed. Missing arguments,
 * or any exception during setup, send the user back through activity.navigateBack().
 */
package pl.alnedex.mobile2.fragment.zamawianie_kart;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class ZamawianieKartyWynikFragment extends Fragment {
   ZamawianieKartyActivity activity;
   private View rootView;

   // Toolbar fields
   private ImageView       toolbarImage;
   private TextView        toolbarText;
   private FrameLayout     toolbarMenu;

   private int statusCode;

   private ConfirmDialogParams messageDialog = null;

   private boolean success = false;
   private String headline = "";
   private String subtitle = "";
   private String detailText = "";
   /**
    * Default only; onViewCreated replaces it with the bank_knr string resource before styling.
    */
   private String resultCode = "0000";

   private TextView        headlineView;
   private TextView        subtitleView;
   private TextView        detailView;
   private RelativeLayout  resultContainer;
   private ImageView       resultImage;

   private MyNewButton     doneButton;

   // theme
   int themeRes = R.style.LightTheme;
   private String textColor = "#414141";
   private String secondaryTextColor = "#929090";

   public ZamawianieKartyWynikFragment() {}

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
   }

   @Override
   public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
      return layoutInflater.inflate(R.layout.fragment_zamawianie_karty_wynik, viewGroup, false);
   }

   @Override
   public void onViewCreated(View v, Bundle savedInstanceState) {
      super.onViewCreated(v, savedInstanceState);
      rootView = v;

      try {
         // Reads the value stored under the current order's id followed by "15" and parses it as
         // an int. A missing session, order or value, or a non-numeric one, falls back to 1.
         statusCode = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getId()
               + "15"));
      } catch (Exception e) {
         statusCode = 1;
      }

      try {
         activity = (ZamawianieKartyActivity) getActivity();
         // Without arguments nothing is bound, and activity.navigateBack() is called
         // instead. The same happens for any exception during setup.
         if (getArguments() != null) {
            // The code comes from a resource rather than from the arguments, so it does not depend
            // on the order shown.
            resultCode = getResources().getString(R.string.bank_knr);
            // Binding must come before applyResultStyle, which uses the theme colours and views
            // set here.
            bindViews(v);

            // Argument keys: wynik holds the success flag, and text1 to text3 fill the headline,
            // subtitle and detail views.
            success = getArguments().getBoolean("wynik");
            headline = getArguments().getString("text1");
            subtitle = getArguments().getString("text2");
            detailText = getArguments().getString("text3");

            setupToolbar();
            applyResultStyle();
            setupDoneButton();
         } else {
            activity.navigateBack();
         }
      } catch (Exception e) {
         e.printStackTrace();
         activity.navigateBack();
      }
   }

   private void bindViews(View v) {
      themeRes = R.style.LightTheme;
      // Falls back to LightTheme when theme resolution throws. applyResultStyle compares against
      // LightTheme to choose the dark main background.
      try {
         themeRes = App.component.clock().resolveThemeResId(getActivity());
      } catch(Exception e) {

      }
      TypedArray a = activity.getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text2pom });
      textColor = a.getString(0);
      a.recycle();

      // text5pom is read as a string and later passed to Color.parseColor, so it has to hold a
      // colour string.
      TypedArray a2 = activity.getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text5pom });
      secondaryTextColor = a2.getString(0);
      a2.recycle();

      toolbarImage = v.findViewById(R.id.new_toolbar_image);
      toolbarText = v.findViewById(R.id.new_toolbar_text);
      toolbarMenu = v.findViewById(R.id.new_toolbar_menu);

      headlineView = v.findViewById(R.id.zamawianie_karty_wynik_text1);
      subtitleView = v.findViewById(R.id.zamawianie_karty_wynik_text2);
      detailView = v.findViewById(R.id.zamawianie_karty_wynik_text3);
      resultContainer = v.findViewById(R.id.zamawianie_karty_wynik_cl);
      resultImage = v.findViewById(R.id.zamawianie_karty_wynik_image);

      doneButton = v.findViewById(R.id.zamawianie_karty_wynik_button);
   }

   private void setupToolbar() {
      toolbarText.setText(R.string.potwierdzenie_zamówienia_karty);
      toolbarMenu.setVisibility(View.GONE);
      DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
      toolbarImage.setVisibility(View.GONE);

      toolbarImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            activity.finish();
         }
      });
   }

   private void applyResultStyle() {
      // Defaults used for any code other than the four matched below: a red primary colour and the
      // accent background.
      int primaryColor = Color.parseColor("#E10A0A");
      int backgroundColor = ThemeColors.getInstance().getAccentColor();

      // Each matched code replaces both colours, and three of them use the theme's secondary text
      // colour as the background.
      if(resultCode.equalsIgnoreCase("8762")) {
         primaryColor = ThemeColors.getInstance().getAccentColor();
         backgroundColor = Color.parseColor(secondaryTextColor);

      } else if(resultCode.equalsIgnoreCase("9511")) {
         primaryColor = Color.parseColor("#780500");
         backgroundColor = Color.parseColor(secondaryTextColor);

      } else if(resultCode.equalsIgnoreCase("9206")) {
         primaryColor = Color.parseColor("#E31F25");
         backgroundColor = Color.parseColor(secondaryTextColor);

      } else if(resultCode.equalsIgnoreCase("8149")) {
         primaryColor = Color.parseColor("#F39200");
         backgroundColor = ThemeColors.getInstance().getAccentColor();

      }

      int mainBgColor = Color.parseColor("#F3F5F8");
      // Any theme other than LightTheme gets the dark main background.
      if(themeRes != R.style.LightTheme) {
         mainBgColor = Color.parseColor("#3c3c3c");
      }

      float alpha = 0.95f;
      boolean set16sp = false;
      // blendARGB with ratio 0.95 takes 5% of the first colour and 95% of mainBgColor, which gives
      // a faint tint. For example, #FF0000 blended with #F3F5F8 gives about #F3E8EB.
      if(success) {
         int blendedColor = ColorUtils.blendARGB(backgroundColor, mainBgColor,
               alpha);

         // On success the existing icon is tinted with backgroundColor; on failure it is swapped
         // for the nok icon tinted with primaryColor. Both branches cast the container background
         // to GradientDrawable to set its colour.
         DrawableCompat.setTint(resultImage.getDrawable(), backgroundColor);
         ((GradientDrawable)resultContainer.getBackground()).setColor(blendedColor);

         subtitleView.setTextColor(ThemeColors.getInstance().getAccentColor());
         set16sp = true;
      } else {
         int blendedColor = ColorUtils.blendARGB(primaryColor, mainBgColor, alpha);

         resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
         DrawableCompat.setTint(resultImage.getDrawable(), primaryColor);

         ((GradientDrawable)resultContainer.getBackground()).setColor(blendedColor);
      }

      // Success enlarges the subtitle to 20 sp; failure keeps it at 14 sp.
      if(set16sp) {
         subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      } else {
         subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      }

      // Each text is shown only when non-empty; an empty one is hidden rather than left blank.
      if(!headline.equalsIgnoreCase("")) {
         headlineView.setText(headline);
      } else {
         headlineView.setVisibility(View.GONE);
      }

      if(!this.subtitle.equalsIgnoreCase("")) {
         this.subtitleView.setText(this.subtitle);
      } else {
         this.subtitleView.setVisibility(View.GONE);
      }

      if(!detailText.equalsIgnoreCase("")) {
         detailView.setText(detailText);
      } else {
         detailView.setVisibility(View.GONE);
      }
   }

   private void setupDoneButton() {
      doneButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Sets the app's active item to level 1 first, then leaves through onBackPressed.
            App.component.app().findActiveItem().setLevel(1);
            activity.onBackPressed();
         }
      });
   }
}
