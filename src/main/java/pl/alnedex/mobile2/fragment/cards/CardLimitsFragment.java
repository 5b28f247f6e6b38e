/*
 * Lets the user view and change the spending limits of the card held by CardActivity, then passes
 * the changed limits on to a confirmation screen. onViewCreated finds the views, takes the
 * selected Order2 from the activity, copies its limit lines into originalLimits, fills the header
 * and up to ten fixed limit rows, and wires the submit button. The rows can be edited only when
 * card.getLocked() is true; otherwise they are disabled and the button is hidden. While the user
 * edits, leaving a row checks the entry against that row's maximum, and a new POS entry lowers the
 * e-commerce and MO/TO maxima. On submit, validateLimits checks each row and the POS ordering
 * rules, and buildLimitsQuery turns the rows that differ from the copy into a CODE=value list for
 * the confirm fragment.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.utils.ActivityHelper;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

/**
 * Layout row k (ids card_limit_k...) always shows card.getItems().get(k-1). The switches in
 * setupFocusListeners, validateLimits and buildLimitsQuery repeat that mapping, so lines past the
 * tenth are never shown, checked or sent. The card object is shared with CardActivity, and
 * applyLimitValue edits it in place.
 */
public class CardLimitsFragment extends Fragment {

  /**
   * Cast from getActivity() in onViewCreated. It is used for navigation, dialog styling, reading
   * and storing the selected card, and finishing when no card is available.
   */
  private CardActivity activity;
  /**
   * The view passed to onViewCreated. bindLimitRow and disableLimitRow look up row views in it by
   * id.
   */
  private View rootView;

  private MedicalRecord cardProduct;
  /**
   * The selected card; its items are the limit lines. applyLimitValue rewrites their values and
   * maxima, so after a POS change they no longer match what the fragment received, while
   * originalLimits still does.
   */
  private Order2 card = null;

  private String placeholder = "";

  /**
   * An independent copy of the limit lines, made before any binding. buildLimitsQuery compares the
   * entries against it, so it must not share OrderLine objects with card.
   */
  private ArrayList<OrderLine> originalLimits = new ArrayList<>();
  private Order2 defaultCard = new Order2();
  /**
   * The theme used to read text2pom. LightTheme stays if resolving the activity's theme throws.
   */
  int themeRes = R.style.LightTheme;
  private String secondaryText = "";
  /**
   * bindViews replaces this with the text2pom string of the resolved theme.
   */
  private String textColor = "#414141";
  /**
   * The last alert created by showDialog. It is kept so that no new alert is created while this
   * one is still showing.
   */
  private Dialog dialog = null;
  private ConfirmDialogParams messageDialog = null;
  /**
   * Set in onActivityCreated. showDialog, the submit click and the focus listeners use it to hide
   * the keyboard.
   */
  private InputMethodManager inputMethodManager;

  /**
   * Builds a new OrderLine for each input line, in the same order, carrying only value, max, title
   * and code. Because the copies are separate objects, later setValue or setMax calls on the
   * card's lines leave them unchanged. An empty input gives an empty list.
   */
  private ArrayList<OrderLine> copyLimits(ArrayList<OrderLine> input) {
    ArrayList<OrderLine> result = new ArrayList<>();
    for(int i = 0; i < input.size(); i ++) {
      OrderLine line = new OrderLine();
      line.setValue(input.get(i).getValue());
      line.setMax(input.get(i).getMax());
      line.setTitle(input.get(i).getTitle());
      line.setCode(input.get(i).getCode());
      result.add(line);
    }
    return result;
  }

  private FrameLayout toolbarMenu;
  private ImageView toolbarMenuImage;

  /**
   * Sets the title, tints the back image with the accent color, hides the menu, and makes the back
   * image act like the system back button. bindViews calls it once the toolbar views are assigned;
   * it needs them to be non-null.
   */
  private void setupToolbar() {
    toolbarText.setText(getString(R.string.szczegoly_karty));
    Drawable drawable = toolbarImage.getDrawable();
    DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

    toolbarMenu.setVisibility(View.GONE);

    toolbarImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.onBackPressed();
      }
    });
  }

  /**
   * Takes view ids rather than views and looks each one up again in rootView. The input and
   * currency views become disabled and unfocusable, and the maximum label is removed from the
   * layout, which leaves the row read-only.
   */
  private void disableLimitRow(View rootView, int input, int currency, int max) {
    rootView.findViewById(input).setEnabled(false);
    rootView.findViewById(input).setFocusable(false);
    rootView.findViewById(currency).setEnabled(false);
    rootView.findViewById(currency).setFocusable(false);
    rootView.findViewById(max).setVisibility(View.GONE);
  }

  /**
   * Hides the keyboard first so it does not cover the alert. While the alert from an earlier call
   * is still showing, a new message is dropped rather than stacked.
   */
  private void showDialog(String msg) {
    // getView() supplies the window token, so this works only while the fragment has a view.
    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    if(dialog == null || !dialog.isShowing()) {
      dialog = AppUtils.createAlertDialog(createMessageDialog(msg));
      activity.styleDialog(dialog);
    }
  }

  private ImageView topCardImage;
  private TextView topCardName;
  private TextView topCardNumber;
  private TextView topCardStatus;
  private TextView topCardStatusLabel;
  private CardView topCard;

  /**
   * Fills the header from the card: topCardName gets getUrl(), topCardNumber gets getTitle(),
   * topCardStatus gets getDescription(), and the image comes from getComment(). It then chooses
   * between the limits card and the no-limits card, applies any stored POS limit to the other
   * rows, binds the rows, and shows the submit button only when getLocked() is true. Any exception
   * is printed and stops the rest of the binding.
   */
  private void bindCard(Order2 card) {
    try {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      final Date currentDate = new Date();

      topCardName.setText(card.getUrl());
      topCardNumber.setText(card.getTitle());

      // Fixes the header image box at 110 x 80 dp before any bitmap is set, so the decoded image
      // and the layout image both use that size.
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)topCardImage.getLayoutParams();
      lp.height = AppUtils.dpToPx(80);
      lp.width = AppUtils.dpToPx(110);
      topCardImage.setLayoutParams(lp);

      // getComment() is read as Base64 image data. A blank string skips decoding and keeps the
      // layout's image.
      if(!card.getComment().trim().equalsIgnoreCase("")) {
        // A failure while decoding or rounding is ignored, and the current image stays.
        try {
          byte[] decodedString = Base64.decode(card.getComment(), Base64.DEFAULT);
          Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
          decodedByte = AppUtils.roundBitmapCorners(decodedByte);
          topCardImage.setImageBitmap(decodedByte);
        } catch (Exception e) {
        }
      }

      topCardStatus.setText(card.getDescription());

      // With no lines, only the no-limits card is shown, no rows are bound, and the submit button
      // keeps its layout visibility.
      if(card.getItems().size() <= 0) {
        limitsCard.setVisibility(View.GONE);
        noCardLimits.setVisibility(View.VISIBLE);
      } else {
        noCardLimits.setVisibility(View.GONE);
        limitsCard.setVisibility(View.VISIBLE);

        String posLimit = "";

        // Scans every line. If more than one line has a POS code, the value of the last one wins.
        for(int x = 0; x < card.getItems().size(); x ++) {
          if(card.getItems().get(x).getCode().equalsIgnoreCase("POS_PUR_LMT") || card.getItems().get(x).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            posLimit = card.getItems().get(x).getValue();
          }
        }

        // A stored POS value caps the e-commerce and MO/TO maxima straight away, so the first
        // display already respects it. Example: a POS value of 2000 and an e-commerce max of 5000
        // give an e-commerce max of formatWholeAmount("2000").
        if(!posLimit.trim().equalsIgnoreCase("")) {
          applyLimitValue(posLimit);
        }

        // Binds every row. This also runs after applyLimitValue has bound them, so the rows are
        // bound twice when a POS value exists.
        setupFocusListeners();

        // true is the editable state here. The button is shown, and setupFocusListeners has
        // attached listeners instead of disabling the rows.
        if(card.getLocked())
          cardLimitButton.setVisibility(View.VISIBLE);
        else
          cardLimitButton.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Views of the ten fixed limit rows, found in bindViews. Each row has a label, an input, a
   * currency view and a maximum view, and input k shows the line at index k-1.
   */
  private TextView limit1Label;
  private MyNewEditText limit1Input;
  private TextView limit1Currency;
  private TextView limit1Max;
  private TextView limit2Label;
  private MyNewEditText limit2Input;
  private TextView limit2Currency;
  private TextView limit2Max;
  private TextView limit3Label;
  private MyNewEditText limit3Input;
  private TextView limit3Currency;
  private TextView limit3Max;
  private TextView limit4Label;
  private MyNewEditText limit4Input;
  private TextView limit4Currency;
  private TextView limit4Max;
  private TextView limit5Label;
  private MyNewEditText limit5Input;
  private TextView limit5Currency;
  private TextView limit5Max;
  private TextView limit6Label;
  private MyNewEditText limit6Input;
  private TextView limit6Currency;
  private TextView limit6Max;
  private TextView limit7Label;
  private MyNewEditText limit7Input;
  private TextView limit7Currency;
  private TextView limit7Max;
  private TextView limit8Label;
  private MyNewEditText limit8Input;
  private TextView limit8Currency;
  private TextView limit8Max;
  private TextView limit9Label;
  private MyNewEditText limit9Input;
  private TextView limit9Currency;
  private TextView limit9Max;
  private TextView limit10Label;
  private MyNewEditText limit10Input;
  private TextView limit10Currency;
  private TextView limit10Max;

  /**
   * limitsCard is shown when the card has at least one limit line, and noCardLimits is shown
   * instead when it has none.
   */
  private CardView limitsCard;
  private MyNewButton cardLimitButton;
  private CardView noCardLimits;

  /**
   * Passes a new POS amount on to the other lines. Each line with an e-commerce or MO/TO code
   * whose maximum is greater than the amount gets the amount as its new maximum, and each POS line
   * gets it as its value. Amounts are compared as BigDecimal after commas and whitespace are
   * removed. Example: an amount of "3 000" and an e-commerce max of "10,000" become 3000 and
   * 10000; compareTo returns 1, so the max becomes formatWholeAmount("3 000"). A maximum that is
   * already at or below the amount stays.
   */
  private void applyLimitValue(String amount) {
    for(int i = 0; i < card.getItems().size(); i ++) {
      if(
              card.getItems().get(i).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                      ||
                      card.getItems().get(i).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")
                      ||
                      card.getItems().get(i).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")
              ) {
        try {
          BigDecimal jeden = new BigDecimal(card.getItems().get(i).getMax().replaceAll(",", "").replaceAll("\\s+",""));
          BigDecimal dwa = new BigDecimal(amount.replaceAll(",", "").replaceAll("\\s+",""));
          // compareTo returns 1 only when the current maximum is strictly greater than the amount.
          if(jeden.compareTo(dwa) == 1) {
            card.getItems().get(i).setMax(App.component.clock().formatWholeAmount(amount));
          }
        } catch (Exception e) {
          // If either number fails to parse, for example an empty amount, the maximum is still
          // replaced by the formatted amount.
          e.printStackTrace();
          card.getItems().get(i).setMax(App.component.clock().formatWholeAmount(amount));
        }
      }

      if(
              card.getItems().get(i).getCode().equalsIgnoreCase("POS_PUR_LMT")
                      ||
                      card.getItems().get(i).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")
      ) {

        // The POS line's stored value becomes the formatted amount, so the next rebind shows that
        // text in the POS input.
        card.getItems().get(i).setValue(App.component.clock().formatWholeAmount(amount));
      }
    }

    // Rebinding resets every input to its stored value, so the entries typed in the other rows are
    // put back afterwards. POS rows keep the newly set value.
    MyNewEditText[] inputs = {limit1Input, limit2Input, limit3Input, limit4Input, limit5Input,
            limit6Input, limit7Input, limit8Input, limit9Input, limit10Input};
    // Records all ten inputs, including rows that have no line, before setupFocusListeners
    // overwrites them.
    String[] entered = new String[inputs.length];
    for(int i = 0; i < inputs.length; i ++) {
      entered[i] = inputs[i].getText().toString();
    }

    // Rebinds every row with the updated maxima and values, and attaches new focus listeners. This
    // is also reached from a POS row's own focus listener, so that listener is replaced by a new
    // one.
    setupFocusListeners();

    // Restores only the indexes that have a line; the bound is both the ten inputs and the line
    // count. Example: with lines [ECOMM, POS], index 0 gets its typed text back and index 1 keeps
    // the new POS value.
    for(int i = 0; i < inputs.length && i < card.getItems().size(); i ++) {
      String code = card.getItems().get(i).getCode();
      if(!code.equalsIgnoreCase("POS_PUR_LMT") && !code.equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
        inputs[i].setText(entered[i]);
      }
    }
  }

  private void bindLimitInput(MyNewEditText editText) {
  }

  private void bindInputField(MyNewEditText editText) {
  }

  /**
   * Registers the submit click only when getLocked() is true; otherwise the button has no
   * listener, and bindCard has hidden it. A click hides the keyboard, runs validateLimits, and
   * goes on only if at least one limit has changed.
   */
  private void setupSubmitButton() {
    if(card.getLocked())
      cardLimitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
          // validateLimits runs first, so its alerts appear even when nothing has changed. If
          // validation passes but nothing has changed, the click does nothing more and shows no
          // message.
          if(validateLimits() && !buildLimitsQuery().trim().equalsIgnoreCase("")) {
            Bundle args = new Bundle();
            args.putString("card_action", "zmien_limit");
            args.putParcelable("card_product", cardProduct);
            // The card, already edited in place by applyLimitValue, is handed back to the activity
            // before navigation, so the activity holds the edited card when the confirmation
            // screen opens.
            activity.setSelectedCard(card);
            // limity carries the list from buildLimitsQuery, for example
            // "POS_PUR_LMT=2000;ECOMM_AMT_LMT=1500".
            args.putString("limity", buildLimitsQuery());
            // Navigates through the activity's my_nav_host_card_fragment host to the confirm
            // destination with the bundle built above.
            Navigation.findNavController(activity, R.id.my_nav_host_card_fragment).navigate(R.id.action_cardLimitsFragment_to_cardConfirmFragment, args);
          }
        }
      });
  }

  private TextView toolbarText;
  private ImageView toolbarImage;

  /**
   * Builds the parameters for a one-button alert. The title is the uwaga string upper-cased with
   * Polish locale rules, the message is msg, the positive label is the platform OK string and the
   * negative label is empty. All four callbacks do nothing, so the alert only informs. The result
   * is also stored in messageDialog.
   */
  private ConfirmDialogParams createMessageDialog(String msg) {
    messageDialog = new ConfirmDialogParams(getActivity(),
            getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), msg, getString(android.R.string.ok), "",
            ThemeColors.getInstance().getAccentColor(),
            ThemeColors.getInstance().getAccentColor(),
            true,
            new DialogCallbacks() {
              @Override
              public void onPositiveClick() {
              }

              @Override
              public void onNegativeClick() {
              }

              @Override
              public void onNeutralClick() {
              }

              @Override
              public void onDismiss() {
              }
            });
    return messageDialog;
  }

  /**
   * Binds each limit line to its row through bindLimitRow, passing its value, title and maximum,
   * card.getReference() and the row's view ids. When getLocked() is false the row is disabled;
   * otherwise a focus listener is attached. The switch ignores indexes above 9. The whole loop
   * sits in one try with an empty catch, so an exception on one row leaves the later rows unbound.
   */
  private void setupFocusListeners() {
    try {
      for (int i = 0; i < card.getItems().size(); i++) {
        switch (i) {
          case 0:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_1,
                    R.id.card_limit_1_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_1_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_1_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit1Input.getId(), limit1Currency.getId(), limit1Max.getId());
            } else {
              // On focus gained, the border becomes 2px in the accent color. On focus lost, the
              // keyboard is hidden, the border becomes 3px in the theme's strColor, and the entry
              // is checked. Blank entries, once whitespace is removed, are not checked. Example:
              // an entry of "12 000" with a max of "10 000" compares 12000 > 10000, so the alert
              // is shown and the input goes back to the line's stored value.
              limit1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  // The input background must be a GradientDrawable for the stroke to be changed;
                  // the cast fails otherwise.
                  GradientDrawable border = (GradientDrawable) limit1Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit1Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      // Both sides are parsed as whole numbers after all whitespace is removed, so
                      // a maximum shown as "10 000" reads as 10000.
                      if (Long.valueOf((limit1Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(0).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(0).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(0).getMax() + " " + card.getReference());
                        limit1Input.setText(card.getItems().get(0).getValue());
                      }

                      // Rows 1 to 5 pass a POS entry on to applyLimitValue. The text passed is the
                      // one left after any reset, so an over-limit POS entry passes on the stored
                      // value instead.
                      if(((OrderLine) card.getItems().get(0)).getCode().equalsIgnoreCase("POS_PUR_LMT")
                              ||
                              ((OrderLine) card.getItems().get(0)).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
                        applyLimitValue(limit1Input.getText().toString());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 1:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_2,
                    R.id.card_limit_2_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_2_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_2_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit2Input.getId(), limit2Currency.getId(), limit2Max.getId());
            } else {
              // Same handling as row 1, for line index 1, including POS propagation.
              limit2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit2Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit2Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit2Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(1).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(1).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(1).getMax() + " " + card.getReference());
                        limit2Input.setText(card.getItems().get(1).getValue());
                      }

                      if(((OrderLine) card.getItems().get(1)).getCode().equalsIgnoreCase("POS_PUR_LMT")
                              ||
                              ((OrderLine) card.getItems().get(1)).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
                        applyLimitValue(limit2Input.getText().toString());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 2:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_3,
                    R.id.card_limit_3_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_3_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_3_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit3Input.getId(), limit3Currency.getId(), limit3Max.getId());
            } else {
              // Same handling as row 1, for line index 2.
              limit3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit3Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit3Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit3Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(2).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(2).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(2).getMax() + " " + card.getReference());
                        limit3Input.setText(card.getItems().get(2).getValue());
                      }

                      if(((OrderLine) card.getItems().get(2)).getCode().equalsIgnoreCase("POS_PUR_LMT")
                              ||
                              ((OrderLine) card.getItems().get(2)).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
                        applyLimitValue(limit3Input.getText().toString());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 3:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_4,
                    R.id.card_limit_4_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_4_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_4_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit4Input.getId(), limit4Currency.getId(), limit4Max.getId());
            } else {
              // Same handling as row 1, for line index 3.
              limit4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit4Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit4Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit4Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(3).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(3).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(3).getMax() + " " + card.getReference());
                        limit4Input.setText(card.getItems().get(3).getValue());
                      }

                      if(((OrderLine) card.getItems().get(3)).getCode().equalsIgnoreCase("POS_PUR_LMT")
                              ||
                              ((OrderLine) card.getItems().get(3)).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
                        applyLimitValue(limit4Input.getText().toString());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 4:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_5,
                    R.id.card_limit_5_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_5_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_5_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit5Input.getId(), limit5Currency.getId(), limit5Max.getId());
            } else {
              // Same handling as row 1, for line index 4; this is the last row that passes a POS
              // entry on.
              limit5Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit5Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit5Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit5Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(4).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(4).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(4).getMax() + " " + card.getReference());
                        limit5Input.setText(card.getItems().get(4).getValue());
                      }

                      if(((OrderLine) card.getItems().get(4)).getCode().equalsIgnoreCase("POS_PUR_LMT")
                              ||
                              ((OrderLine) card.getItems().get(4)).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
                        applyLimitValue(limit5Input.getText().toString());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 5:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_6,
                    R.id.card_limit_6_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_6_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_6_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit6Input.getId(), limit6Currency.getId(), limit6Max.getId());
            } else {
              // From row 6 on, the listener checks only the maximum and resets the entry; it never
              // calls applyLimitValue.
              limit6Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit6Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit6Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit6Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(5).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(5).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(5).getMax() + " " + card.getReference());
                        limit6Input.setText(card.getItems().get(5).getValue());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 6:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_7,
                    R.id.card_limit_7_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_7_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_7_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit7Input.getId(), limit7Currency.getId(), limit7Max.getId());
            } else {
              // Same maximum check as row 6, for line index 6.
              limit7Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit7Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit7Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit7Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(6).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(6).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(6).getMax() + " " + card.getReference());
                        limit7Input.setText(card.getItems().get(6).getValue());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 7:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_8,
                    R.id.card_limit_8_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_8_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_8_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit8Input.getId(), limit8Currency.getId(), limit8Max.getId());
            } else {
              // Same maximum check as row 6, for line index 7.
              limit8Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit8Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit8Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit8Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(7).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(7).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(7).getMax() + " " + card.getReference());
                        limit8Input.setText(card.getItems().get(7).getValue());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 8:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_9,
                    R.id.card_limit_9_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_9_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_9_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit9Input.getId(), limit9Currency.getId(), limit9Max.getId());
            } else {
              // Same maximum check as row 6, for line index 8.
              limit9Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit9Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit9Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit9Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(8).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(8).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(8).getMax() + " " + card.getReference());
                        limit9Input.setText(card.getItems().get(8).getValue());
                      }
                    }
                  }
                }
              });
            }
            break;
          case 9:
            App.component.clock().bindLimitRow(
                    rootView,
                    ((OrderLine) card.getItems().get(i)).getValue(),
                    R.id.card_limit_10,
                    R.id.card_limit_10_label,
                    ((OrderLine) card.getItems().get(i)).getTitle(),
                    R.id.card_limit_10_max,
                    ((OrderLine) card.getItems().get(i)).getMax(),
                    card.getReference(),
                    R.id.card_limit_10_waluta);
            if(!card.getLocked()) {
              disableLimitRow(rootView, limit10Input.getId(), limit10Currency.getId(), limit10Max.getId());
            } else {
              // Same maximum check as row 6, for line index 9.
              limit10Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                  GradientDrawable border = (GradientDrawable) limit10Input.getBackground();
                  if (hasFocus) {
                    border.setStroke(2, ThemeColors.getInstance().getAccentColor());
                  } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    border.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                  }

                  if (!hasFocus) {
                    if ((limit10Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
                      if (Long.valueOf((limit10Input.getText().toString().replaceAll("\\s", "").trim())) > Long.valueOf(card.getItems().get(9).getMax().replaceAll("\\s", "").trim())) {
                        showDialog(getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(9).getTitle() + " " + getString(R.string.wynosi) + " " + card.getItems().get(9).getMax() + " " + card.getReference());
                        limit10Input.setText(card.getItems().get(9).getValue());
                      }
                    }
                  }
                }
              });
            }
            break;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Checks the entries in two passes. First, each non-blank entry must not exceed its line's
   * maximum; a breach shows the alert and sets valid to false, but the loop goes on. Then it reads
   * the POS, e-commerce and MO/TO entries and rejects a POS limit below the e-commerce limit or,
   * when that rule does not apply, below the MO/TO limit. It returns false as soon as an ordering
   * rule fails, and otherwise returns the result of the first pass.
   */
  private boolean validateLimits() {
    boolean valid = true;
    for(int i = 0; i < card.getItems().size(); i ++) {
      switch(i) {
        case 0:
            if((limit1Input.getText().toString().replaceAll("\\s", "").trim()).length() > 0) {
              // Both values are parsed as whole numbers after all whitespace is removed, so a max
              // of "10 000" reads as 10000.
              Long dwa = Long.valueOf((limit1Input.getText().toString().replaceAll("\\s","").trim())); // Entered value
              Long jeden = Long.valueOf(card.getItems().get(0).getMax().replaceAll("\\s", "").trim());
              if (dwa > jeden) {
                showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(0).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(0).getMax() + " " + card.getReference());
                // valid stays false while the later rows are still checked, and further alerts go
                // through showDialog's one-at-a-time rule.
                valid = false;
              }
            }
          break;
        case 1:
            if(limit2Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
              Long dwa = Long.valueOf(limit2Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
              Long jeden = Long.valueOf(card.getItems().get(1).getMax().replaceAll("\\s", "").trim());
              if (dwa > jeden) {
                showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(1).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(1).getMax() + " " +card.getReference());
                valid = false;
              }
            }
          break;
        case 2:
          if(limit3Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit3Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(2).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(2).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(2).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 3:
          if(limit4Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit4Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(3).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(3).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(3).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 4:
          if(limit5Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit5Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(4).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(4).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(4).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 5:
          if(limit6Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit6Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(5).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(5).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(5).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 6:
          if(limit7Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit7Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(6).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(6).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(6).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 7:
          if(limit8Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit8Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(7).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(7).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(7).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 8:
          if(limit9Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit9Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(8).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(8).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(8).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
        case 9:
          if(limit10Input.getText().toString().replaceAll("\\s", "").trim().length() > 0) {
            Long dwa = Long.valueOf(limit10Input.getText().toString().replaceAll("\\s","").trim()); // Entered value
            Long jeden = Long.valueOf(card.getItems().get(9).getMax().replaceAll("\\s", "").trim());
            if (dwa > jeden) {
              showDialog(activity.getString(R.string.maksymalna_kwota_limitu) + " " + card.getItems().get(9).getTitle() + " " + activity.getString(R.string.wynosi) + " " + card.getItems().get(9).getMax() + " " + card.getReference());
              valid = false;
            }
          }
          break;
      }
    }
    /**
     * Verify that the POS limit is not lower than the e-commerce or MO/TO limit
     */

    Long pos = -1L;
    // -1 marks a limit type with no row or with an empty entry. Only non-negative values take part in the comparison
    // below.
    Long ecoom = -1L;
    Long moto = -1L;

    /**
     * Find the values
     */
    for(int i = 0; i < card.getItems().size(); i ++) {
      // The try covers one row, so a blank or non-numeric entry leaves only its own type unset and
      // the scan continues. If two lines have the same type, the later one that parses wins.
      try {
      switch(i) {
        case 0:
          if(card.getItems().get(0).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(0).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            // The e-commerce codes here are ECOMM_AMT_LMT and SBI_LMT_E_COMMERCE. SBI_LMT_MO_TO
            // goes to moto and the POS codes go to pos.
            ecoom = Long.valueOf(limit1Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(0).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(0).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit1Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(0).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit1Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 1:
          if(card.getItems().get(1).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(1).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit2Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(1).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(1).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit2Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(1).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit2Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 2:
          if(card.getItems().get(2).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(2).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit3Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(2).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(2).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit3Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(2).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit3Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 3:
          if(card.getItems().get(3).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(3).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit4Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(3).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(3).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit4Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(3).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit4Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 4:
          if(card.getItems().get(4).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(4).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit5Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(4).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(4).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit5Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(4).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit5Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 5:
          if(card.getItems().get(5).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(5).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit6Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(5).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(5).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit6Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(5).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit6Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 6:
          if(card.getItems().get(6).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(6).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit7Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(6).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(6).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit7Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(6).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit7Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 7:
          if(card.getItems().get(7).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(7).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit8Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(7).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(7).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit8Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(7).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit8Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 8:
          if(card.getItems().get(8).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(8).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit9Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(8).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(8).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit9Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(8).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit9Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
        case 9:
          if(card.getItems().get(9).getCode().equalsIgnoreCase("ECOMM_AMT_LMT")
                  ||
                  card.getItems().get(9).getCode().equalsIgnoreCase("SBI_LMT_E_COMMERCE")) {
            ecoom = Long.valueOf(limit10Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(9).getCode().equalsIgnoreCase("POS_PUR_LMT")
                  ||
                  card.getItems().get(9).getCode().equalsIgnoreCase("SBI_LMT_TRAN_POS")) {
            pos = Long.valueOf(limit10Input.getText().toString().replaceAll("\\s","").trim());
          } else if(card.getItems().get(9).getCode().equalsIgnoreCase("SBI_LMT_MO_TO")) {
            moto = Long.valueOf(limit10Input.getText().toString().replaceAll("\\s","").trim());
          }
          break;
      }
      } catch (NumberFormatException e) {
        // An empty entry leaves its limit type at -1.
      }
    }

    // The MO/TO rule is checked only when POS or e-commerce is unset; when both are set, MO/TO is
    // not looked at. Example: pos 3000 and ecoom 5000 give the e-commerce alert and false. pos
    // 3000, ecoom -1 and moto 4000 give the MO/TO alert and false.
    if(pos >= 0 && ecoom >= 0) {
      if (pos < ecoom) {
        showDialog(getString(R.string.limit_kwotowy_transakcji_e_commerce));
        return false;
      }
    } else if(pos >= 0 && moto >= 0) {
      if (pos < moto) {
        showDialog(getString(R.string.limit_kwotowy_transakcji_moto));
        return false;
      }
    }

    // Reached when the ordering rules pass; the result is still false if any row exceeded its
    // maximum.
    return valid;
  }

  /**
   * Walks the copy rather than the card, so stored values changed by applyLimitValue do not count
   * as user changes. A row is included when its entry, with whitespace removed, differs from the
   * original value, also with whitespace removed, ignoring case. Each included row adds
   * CODE=entry; and the final semicolon is cut. Example: originals POS "1 000" and e-commerce
   * "500" with entries "2000" and "500" give "POS_PUR_LMT=2000". A cleared entry differs from a
   * non-blank original and adds the code with nothing after =.
   */
  private String buildLimitsQuery() {
    String result = "";
    for(int i = 0; i < originalLimits.size(); i ++) {
      switch(i) {
        case 0:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit1Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit1Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 1:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit2Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit2Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 2:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit3Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode()  + "=" + limit3Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 3:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit4Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit4Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 4:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit5Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode()  + "=" + limit5Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 5:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit6Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit6Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 6:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit7Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit7Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 7:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit8Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit8Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 8:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit9Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit9Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
        case 9:
          if(!originalLimits.get(i).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit10Input.getText().toString().replaceAll("\\s", "").trim())) {
            result += originalLimits.get(i).getCode() + "=" + limit10Input.getText().toString().replaceAll("\\s", "").trim() + ";";
          }
          break;
      }
    }
    // Removes the trailing ';' only when something was added; an empty result stays empty.
    if(!result.trim().equalsIgnoreCase("")) {
      result = result.substring(0, result.length()-1);
    }
    return result;
  }

  /**
   * Hides the keyboard whenever the fragment pauses, for example on navigating to the confirmation
   * screen.
   */
  @Override
  public void onPause() {
    super.onPause();
    ActivityHelper.hideKeyboard(activity);
  }

  /**
   * Only inflates the layout; views are found later in onViewCreated through bindViews.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_card_limits, container, false);
  }

  /**
   * Reads the text color from the activity's theme, then finds the toolbar, header, ten limit
   * rows, submit button and no-limits card in rootView. It must run before bindCard and
   * setupFocusListeners, which use these fields.
   */
  private void bindViews(View rootView) {
    themeRes = R.style.LightTheme;
    try {
      // If this throws, the LightTheme default set just above is kept.
      themeRes = App.component.clock().resolveThemeResId(activity);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reads one attribute, text2pom, as a string. recycle releases the TypedArray and must come
    // after the read.
    TypedArray a = activity.getTheme().obtainStyledAttributes(themeRes, new int[] {
            R.attr.text2pom
    });
    textColor = a.getString(0);
    a.recycle();

    toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
    toolbarText = rootView.findViewById(R.id.new_toolbar_text);
    toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
    toolbarMenuImage = rootView.findViewById(R.id.new_toolbar_menu_image);

    // Runs after the four toolbar fields are assigned, which setupToolbar needs.
    setupToolbar();

    topCard = rootView.findViewById(R.id.card_limits_top_card);
    topCardImage = rootView.findViewById(R.id.card_limits_top_card_card_image);
    topCardName = rootView.findViewById(R.id.card_limits_top_card_card_name);
    topCardNumber = rootView.findViewById(R.id.card_limits_top_card_card_number);
    topCardStatusLabel = rootView.findViewById(R.id.card_limits_top_card_card_status_label);
    topCardStatus = rootView.findViewById(R.id.card_limits_top_card_card_status);

    limitsCard = rootView.findViewById(R.id.card_limits_card);

    limit1Label = rootView.findViewById(R.id.card_limit_1_label);
    limit1Input = rootView.findViewById(R.id.card_limit_1);
    bindLimitInput(limit1Input);
    limit1Currency = rootView.findViewById(R.id.card_limit_1_waluta);
    limit1Max = rootView.findViewById(R.id.card_limit_1_max);

    limit2Label = rootView.findViewById(R.id.card_limit_2_label);
    limit2Input = rootView.findViewById(R.id.card_limit_2);
    bindLimitInput(limit2Input);
    bindInputField(limit2Input);
    limit2Currency = rootView.findViewById(R.id.card_limit_2_waluta);
    limit2Max = rootView.findViewById(R.id.card_limit_2_max);

    limit3Label = rootView.findViewById(R.id.card_limit_3_label);
    limit3Input = rootView.findViewById(R.id.card_limit_3);
    bindLimitInput(limit3Input);
    bindInputField(limit3Input);
    limit3Currency = rootView.findViewById(R.id.card_limit_3_waluta);
    limit3Max = rootView.findViewById(R.id.card_limit_3_max);

    limit4Label = rootView.findViewById(R.id.card_limit_4_label);
    limit4Input = rootView.findViewById(R.id.card_limit_4);
    bindLimitInput(limit4Input);
    bindInputField(limit4Input);
    limit4Currency = rootView.findViewById(R.id.card_limit_4_waluta);
    limit4Max = rootView.findViewById(R.id.card_limit_4_max);

    limit5Label = rootView.findViewById(R.id.card_limit_5_label);
    limit5Input = rootView.findViewById(R.id.card_limit_5);
    bindLimitInput(limit5Input);
    bindInputField(limit5Input);
    limit5Currency = rootView.findViewById(R.id.card_limit_5_waluta);
    limit5Max = rootView.findViewById(R.id.card_limit_5_max);

    limit6Label = rootView.findViewById(R.id.card_limit_6_label);
    limit6Input = rootView.findViewById(R.id.card_limit_6);
    bindLimitInput(limit6Input);
    bindInputField(limit6Input);
    limit6Currency = rootView.findViewById(R.id.card_limit_6_waluta);
    limit6Max = rootView.findViewById(R.id.card_limit_6_max);

    limit7Label = rootView.findViewById(R.id.card_limit_7_label);
    limit7Input = rootView.findViewById(R.id.card_limit_7);
    bindLimitInput(limit7Input);
    bindInputField(limit7Input);
    limit7Currency = rootView.findViewById(R.id.card_limit_7_waluta);
    limit7Max = rootView.findViewById(R.id.card_limit_7_max);

    limit8Label = rootView.findViewById(R.id.card_limit_8_label);
    limit8Input = rootView.findViewById(R.id.card_limit_8);
    bindLimitInput(limit8Input);
    bindInputField(limit8Input);
    limit8Currency = rootView.findViewById(R.id.card_limit_8_waluta);
    limit8Max = rootView.findViewById(R.id.card_limit_8_max);

    limit9Label = rootView.findViewById(R.id.card_limit_9_label);
    limit9Input = rootView.findViewById(R.id.card_limit_9);
    bindLimitInput(limit9Input);
    bindInputField(limit9Input);
    limit9Currency = rootView.findViewById(R.id.card_limit_9_waluta);
    limit9Max = rootView.findViewById(R.id.card_limit_9_max);

    limit10Label = rootView.findViewById(R.id.card_limit_10_label);
    limit10Input = rootView.findViewById(R.id.card_limit_10);
    bindLimitInput(limit10Input);
    bindInputField(limit10Input);
    limit10Currency = rootView.findViewById(R.id.card_limit_10_waluta);
    limit10Max = rootView.findViewById(R.id.card_limit_10_max);

    cardLimitButton = rootView.findViewById(R.id.card_limit_button);

    noCardLimits = rootView.findViewById(R.id.no_card_limits);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = view;
    // activity must be set before bindViews, which reads its theme.
    activity = (CardActivity)getActivity();
    bindViews(view);

    try{
      // The card comes from the activity's getSelectedCard(). With no card, or on any exception,
      // the activity is closed.
      card = activity.getSelectedCard();
      if(card != null) {
        // The copy is taken before bindCard, whose applyLimitValue call can rewrite the card's
        // lines.
        this.originalLimits = copyLimits(card.getItems());
        bindCard(card);
        // Runs after bindCard so that the click handler works on the card as bound, including any
        // POS capping.
        setupSubmitButton();
      } else {
        activity.finish();
      }
    } catch (Exception e) {
      e.printStackTrace();
      activity.finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Asks the window to show the keyboard on entry and to resize its content when the keyboard
    // appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * Runs after onViewCreated. It obtains the input method service used by the keyboard-hiding
   * calls and then hides the keyboard at once.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }
}
