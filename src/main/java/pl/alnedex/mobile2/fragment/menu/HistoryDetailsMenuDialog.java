/*
 * Shows a centred popup menu of actions for one history entry and hands the chosen action to the
 * target fragment. onViewCreated reads the record, history and payment from the arguments. It then
 * binds and tints the views, colours the header for the current theme, decides which action rows
 * are visible and attaches click listeners, in that order. Each action calls one HistoryCallback
 * method on getTargetFragment() with the record and history, then dismisses. Touching outside does
 * not cancel the dialog, back is handled through the activity dispatcher, and onStop or a failed
 * setup dismisses it.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.HistoryCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;

public class HistoryDetailsMenuDialog extends DialogFragment {

    //variables
    private MedicalRecord product = null;
    /**
     * Filled from the "historia" argument; if it, product or payment is null,
     * updateButtonVisibility dismisses the dialog instead of showing rows.
     */
    private History history = null;
    /**
     * Read from the "payment" argument; in this class it is used only in the non-null check of
     * updateButtonVisibility.
     */
    private Payment payment = null;

    /**
     * Initial colour hex; applyTheme overwrites it with the style's text2pom attribute, and
     * bindViews prefixes it with an alpha byte for the root background.
     */
    String textColorHex = "#414141";

    //fields
    private View rootView;

    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout menuHeader;
    private TextView headerText;
    private ImageView closeButton;

    private ConstraintLayout menuBody;
    private ImageView repeatIcon;
    private TextView repeatText;
    private ImageView addRecipientIcon;
    private TextView addRecipientText;
    private ImageView addTemplateIcon;
    private TextView addTemplateText;
    private ImageView mailIcon;
    private TextView mailText;
    private ImageView pdfIcon;
    private TextView pdfText;

    //lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view itself;
        // the same view then reaches onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_historia_szczegoly_menu, container, false);
        return rootView;
    }

    //back button handling
    OnBackPressedCallback backCallback;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                HistoryDetailsMenuDialog.this.dismiss();
            }
        };

        // Registered with this fragment as lifecycle owner, so the dispatcher uses the callback
        // only while the fragment is started and removes it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before content is set, which is why this is done on
        // the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        // Together with the touch-outside flag, this stops the back key from cancelling the
        // dialog. Closing is left to the close button, the actions, the back callback and onStop.
        setCancelable(false);

        ColorDrawable dt = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 px on every side gives the window a margin around
        // the layout instead of the default dialog frame.
        InsetDrawable insetDrawable = new InsetDrawable(dt, 20);
        dialog.getWindow().setBackgroundDrawable(insetDrawable);

        // Returning true consumes the back key's release, so the dialog's own key handling never
        // acts on it; other keys pass through unconsumed.
        dialog.setOnKeyListener((dia, keyCode, event) -> isBackKey(dia, keyCode, event));

        return dialog;
    }

    @Override
    public void onResume() {
        // getDialog() is non-null here because onCreateDialog ran before the fragment resumed; the
        // size is set before super.onResume.
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // 90% of the display width, truncated to int: a 1080 px wide display gives 972 px.
        int width = (int) (size.x * 0.9);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    /**
     * True only for the release of the back key, so the press (ACTION_DOWN) and all other keys are
     * not consumed.
     */
    private static boolean isBackKey(DialogInterface dia, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // If no arguments were set, args is null and the next line throws, which the catch
            // turns into a dismissal.
            Bundle args = getArguments();

            // A missing key yields null, and a null product, history or payment makes
            // updateButtonVisibility dismiss the dialog.
            product = args.getParcelable("product");
            history = args.getParcelable("historia");
            payment = args.getParcelable("payment");

            //binding view fields with xml layout
            bindViews(view);

            //theme customization
            applyTheme();

            //modify component visibility depending on history item parameters
            updateButtonVisibility();

            //listeners for components
            bindClickListeners();

        } catch (Exception e) {
            // Any failure during setup is printed and the remaining steps are skipped, so a
            // failure in bindViews leaves no click listeners and the dialog is dismissed.
            e.printStackTrace();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Scans the active item's accounts and returns true at the first one with type RA, currency
     * PLN, restricted set and a matching number. Spaces are removed from the account number only,
     * so an account "12 34" matches the argument "1234", but an argument containing spaces never
     * matches. A null argument returns false.
     */
    private boolean isOwnAccount( String numerUwierzytelnienia) {

        for (MedicalRecord re : App.component.app().findActiveItem().getAccounts()) {
            //own PLN account whose number matches the one from history
            if (re.getNumber().replace(" ", "").equalsIgnoreCase(numerUwierzytelnienia)
                    && re.getType().equalsIgnoreCase("RA")
                    && re.getCurrency().equalsIgnoreCase("PLN")
                    && re.isRestricted())
                return true;
        }

        return false;
    }

    /**
     * Writes to the row views, so bindViews must have run first; with any of the three arguments
     * null it dismisses instead.
     */
    private void updateButtonVisibility() {
        if (!(this.history == null || this.product == null || this.payment == null)) {

            //ponów operacje
            if (this.history.isCzyPonow() && !product.isRestricted() && product.getCurrency().equalsIgnoreCase("PLN")
                    && (product.canTransfer() || product.canTransferInternal())
                    && !this.history.getRodzaj().trim().equalsIgnoreCase("Operacja kartowa")
                    && !isOwnAccount(this.history.getRachunekNadawcy()) && !isOwnAccount(this.history.getRachunekOdbiorcy())) {

                // Reached only for a PLN, non-restricted record that can transfer and a repeatable
                // entry that is not "Operacja kartowa", where neither the sender nor the recipient
                // is an own restricted RA PLN account.
                repeatIcon.setVisibility(View.VISIBLE);
                repeatText.setVisibility(View.VISIBLE);

                // Entries with isWn false get przelew_zwrotny, entries with isWn true get
                // wykonaj_ponownie.
                if (!this.history.isWn())
                    repeatText.setText(getActivity().getString(R.string.przelew_zwrotny));
                else repeatText.setText(getActivity().getString(R.string.wykonaj_ponownie));
            }

            // Below API version 5 the else branch hides repeat even if the block above showed it,
            // and the recipient, template, mail and pdf rows are left as the layout set them.
            if (App.component.app().getApiVersion() >= 5) {

                //dodaj kontrahenta/zapisz definicje
                MedicalRecord re = null;
                for (MedicalRecord rea : App.component.app().findActiveItem().getAccounts()) {
                    //account matching the sender (wn) or the recipient (ma) of the history item
                    if (this.history.isWn()) {
                        // Both numbers are trimmed and stripped of spaces before the
                        // case-insensitive compare, and the loop stops at the first match, so re
                        // is that account or null.
                        if (rea.getNumber().trim().replaceAll(" ", "").equalsIgnoreCase(this.history.getRachunekNadawcy().trim().replaceAll(" ", ""))) {
                            re = rea;
                            break;
                        }
                    } else {
                        if (rea.getNumber().trim().replaceAll(" ", "").equalsIgnoreCase(this.history.getRachunekOdbiorcy().trim().replaceAll(" ", ""))) {
                            re = rea;
                            break;
                        }
                    }
                }


                // The recipient and template rows change only when the entry is repeatable, the
                // matched account has type RA and the active item is not limited; otherwise they
                // keep their current visibility.
                if (this.history.isCzyPonow() && re != null && re.getType().equalsIgnoreCase("RA") && App.component.app().getApiVersion() >= 5 && !App.component.app().findActiveItem().isLimited()) {
                    //wn
                    if (this.history.isWn()) {
                        //dodaj odbiorce
                        if (!this.history.getTyp().equalsIgnoreCase("ME")) {
                            addRecipientIcon.setVisibility(View.VISIBLE);
                            addRecipientText.setVisibility(View.VISIBLE);
                            addRecipientText.setText(getString(R.string.zapisz_odbiorce));
                        } else {
                            addRecipientIcon.setVisibility(View.GONE);
                            addRecipientText.setVisibility(View.GONE);
                        }

                        //zapisz definicje
                        if (re.canSaveTemplate()) {
                            addTemplateIcon.setVisibility(View.VISIBLE);
                            addTemplateText.setVisibility(View.VISIBLE);
                        } else {
                            addTemplateIcon.setVisibility(View.GONE);
                            addTemplateText.setVisibility(View.GONE);
                        }
                    }
                    //ma
                    else {
                        //dodaj nadawce
                        if (!this.history.getTyp().equalsIgnoreCase("ME")) {
                            addRecipientIcon.setVisibility(View.VISIBLE);
                            addRecipientText.setVisibility(View.VISIBLE);
                            addRecipientText.setText(getString(R.string.zapisz_nadawce));
                        } else {
                            addRecipientIcon.setVisibility(View.GONE);
                            addRecipientText.setVisibility(View.GONE);
                        }
                    }
                }

                //mail+pdf
                if (this.history.getRodzaj().trim().equalsIgnoreCase("Blokada kartowa") || this.history.getRodzaj().trim().equalsIgnoreCase("Blokada BLIK")) {
                    mailIcon.setVisibility(View.GONE);
                    mailText.setVisibility(View.GONE);
                    pdfIcon.setVisibility(View.GONE);
                    pdfText.setVisibility(View.GONE);
                } else {
                    mailIcon.setVisibility(View.VISIBLE);
                    mailText.setVisibility(View.VISIBLE);
                    pdfIcon.setVisibility(View.VISIBLE);
                    pdfText.setVisibility(View.VISIBLE);
                }


            } else {
                repeatIcon.setVisibility(View.GONE);
                repeatText.setVisibility(View.GONE);
            }

            // This runs after the rodzaj check above, so when mail confirmation is enabled the
            // mail row is shown even for Blokada kartowa and Blokada BLIK entries, while their pdf
            // row stays hidden.
            if (!App.component.app().isMailConfirmationEnabled()) {
                mailIcon.setVisibility(View.GONE);
                mailText.setVisibility(View.GONE);
            } else {
                mailIcon.setVisibility(View.VISIBLE);
                mailText.setVisibility(View.VISIBLE);
            }

        } else
            dismiss();
    }

    /**
     * Every row view is dereferenced here, so bindViews must have run first. Repeat maps to
     * onOpen, recipient to onMark, template to onShare, mail to onMove and pdf to onRemove, and
     * each listener dismisses after its callback returns.
     */
    private void bindClickListeners() {

        // Close only dismisses, without calling any HistoryCallback method.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each icon and its text call the same HistoryCallback method, so change them in pairs.
        // The cast throws ClassCastException if getTargetFragment() returns something that does not implement
        // HistoryCallback.
        repeatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onOpen(product, history);
                dismiss();
            }
        });

        repeatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onOpen(product, history);
                dismiss();
            }
        });

        addRecipientIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onMark(product, history);
                dismiss();
            }
        });

        addRecipientText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onMark(product, history);
                dismiss();
            }
        });

        addTemplateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onShare(product, history);
                dismiss();
            }
        });

        addTemplateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onShare(product, history);
                dismiss();
            }
        });

        mailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onMove(product, history);
                dismiss();
            }
        });

        mailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onMove(product, history);
                dismiss();
            }
        });

        pdfIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onRemove(product, history);
                dismiss();
            }
        });

        pdfText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryCallback) getTargetFragment()).onRemove(product, history);
                dismiss();
            }
        });
    }

    /**
     * Picks DarkTheme when the stored setting is "true", or when it equals "" and the system
     * reports dark mode; any other setting gives LightTheme. It colours menuHeader, so bindViews
     * must already have bound it.
     */
    private void applyTheme() {
        int style;
        String darkTheme = App.component.clock().getDarkModeSetting();
        if (!(darkTheme.equals("") && App.component.clock().isSystemDarkMode(getActivity())
        || darkTheme.equals("true")))
            style = R.style.LightTheme;
        else style = R.style.DarkTheme;

        int[] textColor = {R.attr.text2pom};

        // Reads text2pom from the chosen style resource rather than from the activity's applied
        // theme, so the colour follows the selection above.
        TypedArray ta0 = getActivity().getTheme().obtainStyledAttributes(style, textColor);
        textColorHex = ta0.getString(0);

        if (style == R.style.LightTheme)
            menuHeader.setBackgroundColor(Color.parseColor("#F3F5F8"));
        else menuHeader.setBackgroundColor(Color.parseColor("#454545"));

    }

    private void bindViews( View rootView) {

        menuRoot = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_root);
        // Puts 80 in front of the hex digits as the alpha byte, about half opacity: the initial
        // #414141 becomes #80414141. Only six hex digits give a valid result; anything else makes
        // parseColor throw, and onViewCreated then dismisses.
        menuRoot.setBackgroundColor(Color.parseColor("#80" + textColorHex.replace("#", "")));

        menuCard = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_card);

        menuHeader = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_header);
        headerText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_header_text);

        closeButton = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_header_close);
        DrawableCompat.setTint(closeButton.getDrawable(),
                ThemeColors.getInstance().getAccentColor());


        menuBody = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body);

        // Every icon is tinted and every label coloured with the same ThemeColors accent colour.
        repeatIcon = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_ponow);
        DrawableCompat.setTint(repeatIcon.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        repeatText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_ponow_text);
        repeatText.setTextColor(ThemeColors.getInstance().getAccentColor());

        addRecipientIcon = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_dodaj_kontrahenta);
        DrawableCompat.setTint(addRecipientIcon.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        addRecipientText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_dodaj_kontrahenta_text);
        addRecipientText.setTextColor(ThemeColors.getInstance().getAccentColor());

        addTemplateIcon = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_dodaj_zdefiniowany);
        DrawableCompat.setTint(addTemplateIcon.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        addTemplateText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_dodaj_zdefiniowany_text);
        addTemplateText.setTextColor(ThemeColors.getInstance().getAccentColor());

        mailIcon = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_potwierdzenie_mail);
        DrawableCompat.setTint(mailIcon.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        mailText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_potwierdzenie_mail_text);
        mailText.setTextColor(ThemeColors.getInstance().getAccentColor());

        pdfIcon = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_potwierdzenie_pdf);
        DrawableCompat.setTint(pdfIcon.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        pdfText = rootView.findViewById(R.id.fragment_historia_szczegoly_menu_body_potwierdzenie_pdf_text);
        pdfText.setTextColor(ThemeColors.getInstance().getAccentColor());

    }

    //override lifecycle methods
    @Override
    public void onStop() {
        super.onStop();
        try {
            // Dismissing on every stop means the menu is not shown again when the screen returns.
            // The state-loss variant is used because onStop can follow onSaveInstanceState, where
            // a plain dismiss would throw.
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
