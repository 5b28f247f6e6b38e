/*
 * Shows a centred action menu for one product, passed in the "product" argument, and reports the
 * chosen action to a MenuActionListener. onAttach picks the listener and hooks into the activity's
 * back dispatcher. onViewCreated reads the arguments, binds and tints the views, applies the light
 * or dark header colour, and then decides which actions are visible and wires their clicks. Each
 * action calls the listener with the product and dismisses the menu, and the menu also closes
 * itself when the fragment stops.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

public class AccountMenuFragment extends DialogFragment {

    /**
     * The target fragment if one is set, otherwise the host context. Whichever it is must
     * implement MenuActionListener, or the cast in onAttach throws.
     */
    MenuActionListener listener;
    OnBackPressedCallback backPressedCallback;
    /**
     * True only for the release of the back key, which the key listener then consumes; the press
     * and all other keys return false and reach the dialog as usual.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP;
    }


    //Theme
    String textColor = "#414141";


    private MedicalRecord product;
    /**
     * Read from the "szczegoly" argument, and false if that key is missing; when false, the
     * details action is hidden and gets no click listener.
     */
    private boolean showDetails = true;

    private ConstraintLayout menuRoot;
    private CardView menuCard;

    private ConstraintLayout menuHeader;
    private TextView headerText;
    private ImageView headerClose;

    private ConstraintLayout menuBody;
    private ImageView detailsIcon;
    private TextView detailsText;
    private ImageView transferIcon;
    private TextView transferText;
    private ImageView historyIcon;
    private TextView historyText;
    private ImageView limitsIcon;
    private TextView limitsText;
    private ImageView blockadesIcon;
    private TextView blockadesText;
    private ImageView qrIcon;
    private TextView qrText;



    private View rootView;

    /**
     * Each method receives the product the menu was opened for; the menu dismisses itself right
     * after calling one.
     */
    public interface MenuActionListener {
        void showDetails(MedicalRecord product);
        void makeTransfer(MedicalRecord product);
        void showHistory(MedicalRecord product);
        void showLimits(MedicalRecord product);
        void showBlockades(MedicalRecord product);
        void makeQrTransfer(MedicalRecord product);
    }

    /**
     * Needs the product and the bound views. A null product makes the first product call below
     * throw; onViewCreated catches this, leaving the actions unwired. History and blockades are
     * not hidden here.
     */
    private void setupMenu() {
        //headerCard text
        try {
            // A failure reading the name only leaves the header text unset.
            headerText.setText(product.getName());
        }catch (Exception e){
        }


        // Transfers need a PLN, unrestricted product. The active item then decides the check:
        // companies use canTransferAsCompany, everyone else canTransfer. An unrestricted EUR
        // product, for example, hides transfer whatever its flags say.
        if (product.getCurrency().equalsIgnoreCase("PLN") && !product.isRestricted()) {
            if (App.component.app().findActiveItem().isCompany()) {
                if (product.canTransferAsCompany()) {
                    //can make transfers
                    transferIcon.setVisibility(View.VISIBLE);
                    transferText.setVisibility(View.VISIBLE);
                } else {
                    //can't make transfers
                    transferIcon.setVisibility(View.GONE);
                    transferText.setVisibility(View.GONE);
                }
            } else {
                if (product.canTransfer()) {
                    //can make transfers
                    transferIcon.setVisibility(View.VISIBLE);
                    transferText.setVisibility(View.VISIBLE);
                } else {
                    //can't make transfers
                    transferIcon.setVisibility(View.GONE);
                    transferText.setVisibility(View.GONE);
                }
            }
        } else {
            transferIcon.setVisibility(View.GONE);
            transferText.setVisibility(View.GONE);
        }


        // Limits show for every unrestricted product, whatever its currency.
        if (!product.isRestricted()) {
            limitsIcon.setVisibility(View.VISIBLE);
            limitsText.setVisibility(View.VISIBLE);
        } else {
            limitsIcon.setVisibility(View.GONE);
            limitsText.setVisibility(View.GONE);
        }


        //can show details
        if (!showDetails) {
            // Only the false case is handled; when true, the layout's own visibility is kept.
            detailsIcon.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        }

        // QR needs a PLN, unrestricted product of type "RA"; otherwise both QR views are hidden.
        if ( product.getCurrency().equalsIgnoreCase("PLN") && !product.isRestricted() && product.getType().equalsIgnoreCase("RA")) {
            qrIcon.setVisibility(View.VISIBLE);
            qrText.setVisibility(View.VISIBLE);
        } else {
            qrIcon.setVisibility(View.GONE);
            qrText.setVisibility(View.GONE);
        }



        headerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The details views get click listeners only when they are shown.
        if(showDetails) {
            detailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showDetails(product);
                    dismiss();
                }
            });
            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.showDetails(product);
                    dismiss();
                }
            });
        }

        // The icon and label of each action behave alike: notify the listener, then dismiss.
        // Listeners are attached even to hidden actions, but GONE views receive no taps.
        transferIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.makeTransfer(product);
                dismiss();
            }
        });
        transferText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.makeTransfer(product);
                dismiss();
            }
        });

        historyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showHistory(product);
                dismiss();
            }
        });
        historyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showHistory(product);
                dismiss();
            }
        });

        limitsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showLimits(product);
                dismiss();
            }
        });
        limitsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showLimits(product);
                dismiss();
            }
        });

        blockadesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showBlockades(product);
                dismiss();
            }
        });
        blockadesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showBlockades(product);
                dismiss();
            }
        });

        qrIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.makeQrTransfer(product);
                dismiss();
            }
        });
        qrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.makeQrTransfer(product);
                dismiss();
            }
        });

    }

    /**
     * An empty dark-mode setting follows the system, "true" forces the dark style, and any other
     * value keeps the light one. The chosen style's text2pom becomes textColor, and the header
     * gets a matching fixed background colour, so menuHeader must already be bound.
     */
    private void applyTheme(){
        String theme = App.component.clock().getDarkModeSetting();

        int resId = R.style.LightTheme;
        if ((theme.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || theme.equals("true")) {
            resId = R.style.DarkTheme;
        }
        TypedArray codeStyles = getActivity().getTheme().obtainStyledAttributes(resId, new int[]{R.attr.text2pom});
        textColor = codeStyles.getString(0);

        if (resId ==  R.style.LightTheme) {
            menuHeader.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            menuHeader.setBackgroundColor(Color.parseColor("#454545"));
        }

    }

    /**
     * Looks up every menu view and tints each icon and label with the accent colour from
     * ThemeColors.
     */
    private void bindViews(View view){
        menuRoot = view.findViewById(R.id.fragment_rachunek_list_menu_root);
        // Puts alpha 80 hex in front of textColor: "#414141" becomes "#80414141", the same grey at
        // about half opacity. It uses textColor as it is at the moment bindViews runs.
        menuRoot.setBackgroundColor(Color.parseColor("#80" + textColor.replace("#", "")));

        menuCard = view.findViewById(R.id.fragment_rachunek_list_menu_card);

        menuHeader = view.findViewById(R.id.fragment_rachunek_list_menu_header);
        headerText = view.findViewById(R.id.fragment_rachunek_list_menu_header_text);
        headerClose = view.findViewById(R.id.fragment_rachunek_list_menu_header_close);
        DrawableCompat.setTint(headerClose.getDrawable(),  ThemeColors.getInstance().getAccentColor());


        menuBody = view.findViewById(R.id.fragment_rachunek_list_menu_body);
        detailsIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_szczegoly);
        DrawableCompat.setTint(detailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        detailsText = view.findViewById(R.id.fragment_rachunek_list_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());


        transferIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_przelew);
        DrawableCompat.setTint(transferIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        transferText = view.findViewById(R.id.fragment_rachunek_list_menu_body_przelew_text);
        transferText.setTextColor(ThemeColors.getInstance().getAccentColor());


        historyIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_historia);
        DrawableCompat.setTint(historyIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        historyText = view.findViewById(R.id.fragment_rachunek_list_menu_body_historia_text);
        historyText.setTextColor(ThemeColors.getInstance().getAccentColor());


        limitsIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_limity);
        DrawableCompat.setTint(limitsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        limitsText = view.findViewById(R.id.fragment_rachunek_list_menu_body_limity_text);
        limitsText.setTextColor(ThemeColors.getInstance().getAccentColor());

        blockadesIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_blokady);
        DrawableCompat.setTint(blockadesIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        blockadesText = view.findViewById(R.id.fragment_rachunek_list_menu_body_blokady_text);
        blockadesText.setTextColor(ThemeColors.getInstance().getAccentColor());


        qrIcon = view.findViewById(R.id.fragment_rachunek_list_menu_body_przelew_qr);
        DrawableCompat.setTint(qrIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        qrText = view.findViewById(R.id.fragment_rachunek_list_menu_body_przelew_qr_text);
        qrText.setTextColor(ThemeColors.getInstance().getAccentColor());

    }

    @Override
    public void onResume() {

        // Sizes the window to 90% of the display width with wrapped height and centres it. A 1080
        // px wide display gives a 972 px wide menu; this runs on every resume.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width1 = size.x;
        window.setLayout(
                (int)(width1*0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is tied to this fragment's lifecycle: it dismisses the menu only while the
        // fragment is at least started, and it is removed when the fragment is destroyed.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AccountMenuFragment.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        listener = (MenuActionListener) (getTargetFragment() != null ? getTargetFragment() : context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a dialog with no title bar. The transparent inset leaves 20 px of empty margin on
        // each side of the content, and cancelling is turned off for both the fragment and touches
        // outside.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable transparentColour = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(transparentColour, 20);
        dialog.getWindow().setBackgroundDrawable(inset);
        // Every key goes through isBackKey; a true result means the dialog does no further
        // handling of that key.
        dialog.setOnKeyListener((argument0, keyCode, event) -> isBackKey(argument0,keyCode,event));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs after onCreateDialog, so these calls replace the flags set there.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_rachunek_list_menu, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come before applyTheme and setupMenu, which both use the bound views.
        // Missing arguments throw and are only logged, leaving the menu unconfigured.
        try {
            Bundle extras = getArguments();
            product = extras.getParcelable("product");
            showDetails = extras.getBoolean("szczegoly");
            bindViews(view);
            applyTheme();
            setupMenu();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the menu whenever the fragment stops, such as when the app goes to the
        // background. Allowing state loss lets the dismissal run after state may have been saved,
        // and any exception is ignored.
        try {
            dismissAllowingStateLoss();
        }catch (Exception e){}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
