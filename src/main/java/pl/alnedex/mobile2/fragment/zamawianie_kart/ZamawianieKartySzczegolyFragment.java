/*
 * Builds the card-order details step. onViewCreated binds the views and reads theme colours, then,
 * when an order is present, fills in the selected card type, one row per consent and the
 * description, and attaches the listeners. Every row switch and the select-all switch write
 * straight into the shared consent list of activity.getOrder(). Select-all then rebuilds all rows
 * from that list so the rows match it. The submit button checks the list through validateConsents
 * and either navigates to the confirmation step through the activity's nav host or raises an
 * alert.
 */
package pl.alnedex.mobile2.fragment.zamawianie_kart;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountDetails;
import pl.alnedex.mobile2.model.Contact2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Card-order screen that shows the selected card type and its description and lists the consents
 * with switches. It moves on to the confirmation fragment only when every consent is accepted.
 * Consent state lives in the objects from activity.getOrder(), not in the switches.
 */
public class ZamawianieKartySzczegolyFragment extends Fragment {
   /**
    * Host activity, set in onViewCreated. Its getOrder() supplies the card types, consents and
    * description that this screen reads and writes.
    */
   ZamawianieKartyActivity           activity;
   NavController                     navController;
   private View                      rootView;
   WaitDialog                        viewHelper;
   /**
    * Created in bindViews and dismissed in onStop, so onStop relies on onViewCreated having
    * already run.
    */
   private Dialog                    progressDialog;
   /**
    * Kept so that validateConsents does not build a second alert while the previous one is still
    * showing.
    */
   private Dialog                    consentDialog;

   private ImageView                 toolbarImage;
   private TextView                  toolbarText;
   private FrameLayout               toolbarMenu;
   private ImageView                 toolbarMenuImage;

   private CardView                  typeCard;
   private ConstraintLayout          typeItem;
   private ImageView                 typeImage;
   private TextView                  typeName;

   private CardView                  selectAllCard;
   private MySwitchCompat            selectAllSwitch;

   private LinearLayout              consentsContainer;

   private CardView                  consentLabel;
   private TextView                  consentDescription;

   private MyNewButton               submitButton;

   private String                    title     = "";
   /**
    * Default only; bindViews replaces it with the theme's text2pom attribute.
    */
   private String                    textColor = "#414141";
   int                               themeRes  = R.style.LightTheme;

   private ConfirmDialogParams       messageDialog;

   public ZamawianieKartySzczegolyFragment() {
      messageDialog = null;
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
   }

   @Override
   public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
      return layoutInflater.inflate(R.layout.fragment_zamawianie_karty_szczegoly, viewGroup, false);
   }

   @Override
   public void onViewCreated(View v, Bundle savedInstanceState) {
      super.onViewCreated(v, savedInstanceState);
      rootView = v;
      activity = ((ZamawianieKartyActivity) getActivity());
      // Must run before populateViews and the listener setup, which use the views and the
      // navController assigned here.
      bindViews(v);

      // Without the data from getOrder() nothing can be shown, so the screen leaves at
      // once. Its views are bound but get no listeners.
      if(activity.getOrder() != null) {
         populateViews();
         setupSelectAllListener();
         setupSubmitListener();
      } else {
         activity.onBackPressed();
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();
      progressDialog.dismiss();
   }

   private void bindViews(View v) {
      // Looks up the controller of the activity's nav host, which the submit button uses to reach
      // the confirmation step.
      navController = Navigation.findNavController(activity, R.id.zamawianie_karty_nav_host_fragment);
      viewHelper = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
      progressDialog = AppUtils.createWaitDialog(getActivity(), false);

      // theme
      themeRes = R.style.LightTheme;
      // Falls back to LightTheme if resolving the theme throws, so the attribute lookup below
      // always has a style to read.
      try {
         themeRes = App.component.clock().resolveThemeResId(activity);
      } catch(Exception e) {

      }
      // Reads text2pom from the chosen style as a string, and the TypedArray is recycled straight
      // after.
      TypedArray a = activity.getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text2pom });
      textColor = a.getString(0);
      a.recycle();

      toolbarImage = v.findViewById(R.id.new_toolbar_image);
      toolbarText = v.findViewById(R.id.new_toolbar_text);
      toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
      toolbarMenuImage = v.findViewById(R.id.new_toolbar_menu_image);
      setupToolbar();

      typeCard = v.findViewById(R.id.zamawianie_karty_szczegoly_typ);
      typeItem = v.findViewById(R.id.zamawianie_karty_szczegoly_typ_item);
      typeImage = v.findViewById(R.id.zamawianie_karty_szczegoly_typ_image);
      typeName = v.findViewById(R.id.zamawianie_karty_szczegoly_typ_name);

      selectAllCard = v.findViewById(R.id.zamawianie_karty_szczegoly_zaznacz_wszystkie_card);
      selectAllSwitch = v.findViewById(R.id.zamawianie_karty_szczegoly_zaznacz_wszystkie_switch);
      // Reset before any listener is attached, so this call does not change any consent.
      selectAllSwitch.setChecked(false);

      consentsContainer = v.findViewById(R.id.zamawianie_karty_szczegoly_zgody);

      consentLabel = v.findViewById(R.id.zamawianie_karty_szczegoly_zgody_label);
      consentDescription = v.findViewById(R.id.zamawianie_karty_szczegoly_zgody_opis);

      submitButton = v.findViewById(R.id.zamawianie_karty_szczegoly_button);
   }

   private void setupToolbar() {
      toolbarText.setText(getString(R.string.zamow_karte));
      toolbarMenu.setVisibility(View.GONE);
      DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

      toolbarImage.setOnClickListener(view -> onToolbarBackClick(view));
   }

   private void onToolbarBackClick(View view) {
      activity.onBackPressed();
   }

   private void populateViews() {
      showCardType();
      showConsents();
      showCardTypeDescription();
   }

   private int dpToPx(int i) {
      // Converts dp to px from the horizontal physical dpi rather than the density bucket. For
      // example, with xdpi 320, 16 dp gives round(16 * 2.0) = 32 px.
      return Math.round((float) i * (getResources().getDisplayMetrics().xdpi / 160.0f));
   }

   private void showCardTypeDescription() {
      if(activity.getOrder() != null) {
         // A blank or whitespace-only description hides the label; a non-blank one shows both the
         // label and the text.
         if(!activity.getOrder().getDescription().trim().equalsIgnoreCase("")) {
            consentLabel.setVisibility(View.VISIBLE);
            consentDescription.setVisibility(View.VISIBLE);
            consentDescription.setText(activity.getOrder().getDescription());
         } else {
            consentLabel.setVisibility(View.GONE);
         }
      }
   }

   private boolean validateConsents() {
      // Counts the accepted consents and compares the count with the list size. With 3 consents
      // and 2 accepted, 2 != 3, so the alert is prepared and false is returned. An empty list
      // gives 0 == 0 and passes.
      int i = 0;

      for(Contact2 contact : activity.getOrder().getConsents()) {
         if(contact.isAccepted()) {
            i++;
         }
      }

      if(i == activity.getOrder().getConsents().size()) {
         return true;
      } else {
         // A new alert is built only when none exists or the previous one is closed, so repeated
         // taps do not stack dialogs.
         if(consentDialog == null || !consentDialog.isShowing()) {
            consentDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.zaakceptuj_zgody)));
            activity.styleDialog(consentDialog);
         }
         return false;
      }
   }

   private void setupSelectAllListener() {
      selectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Writes the switch state into every consent, so turning select-all off also clears
            // consents that were accepted one by one.
            Iterator<Contact2> it = activity.getOrder().getConsents().iterator();

            if(!isChecked) {
               while(it.hasNext()) {
                  Contact2 c = it.next();
                  c.setAccepted(false);
               }
            } else {
               while(it.hasNext()) {
                  Contact2 c = it.next();
                  c.setAccepted(true);
               }
            }

            // Rows are rebuilt from the updated list because their switches would otherwise keep
            // their old states. showConsents sets each new switch before attaching its listener,
            // so the rebuild triggers no row listener.
            consentsContainer.removeAllViews();
            showConsents();
         }
      });
   }

   private void setupSubmitListener() {
      submitButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Navigation to the confirmation step happens only when validateConsents finds every
            // consent accepted.
            if(validateConsents()) {
               navController.navigate(R.id.action_zamawianieKartySzczegolyFragment_to_zamawianieKartyPotwierdzFragment);
            }
         }
      });
   }

   private void showCardType() {
      if(activity.getOrder() != null) {
         // Only the first card type marked selected is shown. If none is selected, the type views
         // are left untouched.
         for(AccountDetails account : activity.getOrder().getCardTypes()) {
            if(account.isSelected()) {
               ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) typeImage.getLayoutParams();
               // The image box is sized to 70 x 44 dp even when the card type has no image.
               layoutParams.height = AppUtils.dpToPx(44);
               layoutParams.width = AppUtils.dpToPx(70);
               typeImage.setLayoutParams(layoutParams);

               if(!account.getImage().trim().equalsIgnoreCase("")) {
                  // An exception while decoding the Base64 image is swallowed, and the name is
                  // still set below.
                  try {
                     byte[] imgBytes = Base64.decode(account.getImage(), Base64.DEFAULT);
                     Bitmap image = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                     typeImage.setImageBitmap(AppUtils.roundBitmapCorners(image));
                  } catch(Exception e) {
                  }
               }

               typeName.setText(account.getName());

               break;
            }
         }
      }
   }

   private void showConsents() {
      // An exception anywhere stops the loop and is only printed; rows already added stay in the
      // container.
      try {
         for(int i = 0; i < activity.getOrder().getConsents().size(); i++) {
            // Copied into a final local so that each row's listeners refer to their own consent.
            final int position = i;

            View v = LayoutInflater.from(activity).inflate(R.layout.zgoda_list_item, null);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Each row gets 16 dp margins on the
            // left, top and right, and none at the bottom.
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(-1, -2);
            viewParams.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0);

            TextView itemText = v.findViewById(R.id.zgoda_list_item_text);

            MySwitchCompat switchCompat = v.findViewById(R.id.zgoda_list_item_switch);
            // The switch is set before its listener is attached, so restoring the saved state does
            // not run the listener.
            switchCompat.setChecked(activity.getOrder().getConsents().get(position).isAccepted());
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                  ArrayList<Contact2> consents = activity.getOrder().getConsents();

                  if(!isChecked) {
                     consents.get(position).setAccepted(false);

                     // Unchecking one row clears select-all with its listener detached, because
                     // that listener would otherwise set every consent to false; a fresh listener
                     // is attached afterwards. Checking all rows one by one does not turn
                     // select-all on.
                     if(selectAllSwitch.isChecked()) {
                        selectAllSwitch.setOnCheckedChangeListener(null);
                        selectAllSwitch.setChecked(false);
                        setupSelectAllListener();
                     }
                  } else {
                     consents.get(position).setAccepted(true);
                  }
               }
            });

            TextView consentLink = v.findViewById(R.id.zgoda_list_item_link);
            consentLink.setTextColor(ThemeColors.getInstance().getAccentColor());

            itemText.setText(activity.getOrder().getConsents().get(position).getText());
            consentLink.setText(activity.getOrder().getConsents().get(position).getLinkText());

            final String url = activity.getOrder().getConsents().get(position).getUrl();
            // A blank URL hides the link. Otherwise tapping the link opens the URL with
            // ACTION_VIEW, and a failure such as no app handling the intent is ignored.
            if(!url.trim().equalsIgnoreCase("")) {
               consentLink.setVisibility(View.VISIBLE);

               consentLink.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));

                        startActivity(intent);
                     } catch(Exception e) {
                     }
                  }
               });
            } else {
               consentLink.setVisibility(View.GONE);
            }

            consentsContainer.addView(v, viewParams);
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

   }

   private ConfirmDialogParams createMessageDialog(String message) {
      // Builds alert parameters with a title upper-cased under Polish locale rules, an OK button,
      // an empty second button label and callbacks that do nothing. The result is also stored in
      // messageDialog.
      return messageDialog = new ConfirmDialogParams(activity, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok),
            "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
               @Override
               public void onPositiveClick() {
               }

               @Override
               public void onNegativeClick() {
               }

               @Override
               public void onDismiss() {
               }

               @Override
               public void onNeutralClick() {
               }
            });
   }
}
