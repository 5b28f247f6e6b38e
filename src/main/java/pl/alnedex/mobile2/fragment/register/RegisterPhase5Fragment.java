/*
 * Shows the outcome of device registration on a card, from the arguments wynik and text1 to text3
 * that RegisterPhase4Fragment puts in its bundle. onViewCreated first reads a stored attempt
 * count, then, if arguments exist, finds the views, reads the arguments, and sets up the toolbar,
 * the result card and the button in that order. The card colours depend on success, the bank_knr
 * resource and the theme. Missing arguments or any exception during setup send the user back. The
 * result button restarts the app at SplashActivity and finishes the registration activity.
 */
package pl.alnedex.mobile2.fragment.register;

import android.content.Intent;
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
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class RegisterPhase5Fragment extends Fragment {

   int theme;
   RegisterDeviceActivity activity;
   private View rootView;
   private ImageView toolbarImage;
   private TextView toolbarText;
   private FrameLayout toolbarMenu;
   private RelativeLayout resultLayout;
   private ImageView resultImage;
   private TextView resultText1;
   private TextView resultText2;
   private TextView resultText3;
   private MyNewButton resultButton;


   private boolean success = false;
   private String resultTitle = "";
   private String resultMessage = "";
   private String resultNote = "";
   /**
    * Parsed from SecurePreferences under the session user id plus "15"; any failure, including a
    * missing or non-numeric value, falls back to 1.
    */
   private int attempts;
   private String bankCode = "0000";
   /**
    * Replaced in initViews by the theme's text2pom and text5pom attributes. Some banks use
    * secondaryColor as their success colour.
    */
   private String primaryColor = "#414141";
   private String secondaryColor = "#929090";


   public RegisterPhase5Fragment() {
      theme = R.style.LightTheme;
      bankCode = "0000";
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_register_phase5, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      rootView = view;

      try {
         // For a user id "42", the key read is "4215".
         attempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
      }
      catch (Exception ex) {
         attempts = 1;
      }

     try {
       activity = (RegisterDeviceActivity) getActivity();
       if (getArguments() != null) {
         // bankCode must be set before applyResult, which chooses the colours from it.
         bankCode = getResources().getString(R.string.bank_knr);
         initViews(view);
         success = getArguments().getBoolean("wynik");
         // A missing text key yields null, and applyResult's equalsIgnoreCase on it throws; the
         // catch below then goes back.
         resultTitle = getArguments().getString("text1");
         resultMessage = getArguments().getString("text2");
         resultNote = getArguments().getString("text3");
         setupToolbar();
         applyResult();
         setupButton();
       }
       else {
         activity.onBackPressed();
       }
     }
     catch (Exception ex) {
       ex.printStackTrace();
       activity.onBackPressed();
     }
   }

   private void initViews(View view) {
      theme = R.style.LightTheme;
      try {
         theme = App.component.clock().resolveThemeResId(getActivity());
      }
      catch (Exception ex) {

      }

      // Each attribute is read into its own TypedArray, which is recycled right after use.
      TypedArray types = activity.getTheme().obtainStyledAttributes(theme, new int[] { R.attr.text2pom });
      primaryColor = types.getString(0);
      types.recycle();
      TypedArray types2 = activity.getTheme().obtainStyledAttributes(theme, new int[] { R.attr.text5pom });
      secondaryColor = types2.getString(0);
      types2.recycle();

      toolbarImage = view.findViewById(R.id.new_toolbar_image);
      toolbarText = view.findViewById(R.id.new_toolbar_text);
      toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
      resultText1 = view.findViewById(R.id.register_wynik_text1);
      resultText2 = view.findViewById(R.id.register_wynik_text2);
      resultText3 = view.findViewById(R.id.register_wynik_text3);
      resultLayout = view.findViewById(R.id.register_wynik_cl);
      resultImage = view.findViewById(R.id.register_wynik_image);
      resultButton = view.findViewById(R.id.register_wynik_button);
   }

   private void onBackClick(View view) {
      activity.onBackPressed();
   }

   private void setupToolbar() {
      toolbarText.setText(getString(R.string.potwierdzenie_aktywacji));
      toolbarMenu.setVisibility(View.GONE);
      DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
      toolbarImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackClick(v);
         }
      });
   }

   private void applyResult() {
      // Defaults are #E10A0A for errors and the accent colour for success; the bank codes below
      // swap in their own pair.
      int errorColor = Color.parseColor("#E10A0A");
      int successColor = ThemeColors.getInstance().getAccentColor();
      if (bankCode.equalsIgnoreCase("8762")) {
         errorColor = ThemeColors.getInstance().getAccentColor();
         successColor = Color.parseColor(secondaryColor);
      }
      else if (bankCode.equalsIgnoreCase("9511")) {
         errorColor = Color.parseColor("#780500");
         successColor = Color.parseColor(secondaryColor);
      }
      else if (bankCode.equalsIgnoreCase("9206")) {
         errorColor = Color.parseColor("#E31F25");
         successColor = Color.parseColor(secondaryColor);
      }
      else if (bankCode.equalsIgnoreCase("8149")) {
         errorColor = Color.parseColor("#F39200");
         successColor = ThemeColors.getInstance().getAccentColor();
      }

      int white = Color.parseColor("#F3F5F8");
      // The card base is #F3F5F8 under LightTheme and #3c3c3c otherwise.
      int backColor = theme == R.style.LightTheme ? white : Color.parseColor("#3c3c3c");
      int mixedColor;

      if (success) {
         resultButton.setText(getString(R.string.zaloguj));
         // A ratio of 0.95 keeps 95% of the background and 5% of the status colour, so the card
         // only carries a faint tint.
         mixedColor = ColorUtils.blendARGB(successColor, backColor, 0.95f);
         DrawableCompat.setTint(resultImage.getDrawable(), successColor);
         ((GradientDrawable) resultLayout.getBackground()).setColor(mixedColor);
      }
      else {
         resultButton.setText(getString(R.string.zamknij));
         mixedColor = ColorUtils.blendARGB(errorColor, backColor, 0.95f);
         // On failure the result icon becomes ic_icon_nok, and the error colour tints the toolbar
         // back image, not the result icon.
         resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
         DrawableCompat.setTint(toolbarImage.getDrawable(), errorColor);
         ((GradientDrawable) resultLayout.getBackground()).setColor(mixedColor);
      }

      // An empty string hides its line: a success from RegisterPhase4Fragment passes text3 as "",
      // which hides the third line.
      if (!resultTitle.equalsIgnoreCase("")) {
         resultText1.setText(resultTitle);
      } else {
         resultText1.setVisibility(View.GONE);
      }

      if (!resultMessage.equalsIgnoreCase("")) {
         resultText2.setText(resultMessage);
      } else {
         resultText2.setVisibility(View.GONE);
      }

      if (!resultNote.equalsIgnoreCase("")) {
         resultText3.setText(resultNote);
      } else {
         resultText3.setVisibility(View.GONE);
      }
   }

   private void setupButton() {
      resultButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Starts SplashActivity and then finishes the registration activity, so back does not
            // return to this screen.
            Intent intent = new Intent(activity, SplashActivity.class);
            startActivity(intent);
           if (activity != null) {
             activity.finish();
           }
         }
      });
   }
}
