/*
 * Shows a modal action menu for one Child passed in the arguments. Details and add-device are
 * always offered; history, top-up and limits appear only when their boolean argument is true.
 * onAttach resolves a JuniorMenuListener from the target fragment or else the host context. Each
 * action's icon and label both forward the same Child to that listener and then close the dialog.
 * onViewCreated reads the arguments, binds and tints the views, sets the themed header and wires
 * the taps in that order. The window is 90% of the screen width, ignores outside taps and closes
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
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.theme.ThemeColors;

public class JuniorMenuFragment extends DialogFragment {

    private View rootView;

    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout bodyLayout;
    private ImageView detailsIcon;
    private TextView detailsText;
    private ImageView addDeviceIcon;
    private TextView addDeviceText;
    private ImageView historyIcon;
    private TextView historyText;
    private ImageView paymentIcon;
    private TextView paymentText;
    private ImageView limitsIcon;
    private TextView limitsText;
    /**
     * The Child read from the "dziecko" argument and passed unchanged to every listener call. It
     * is null when that key is absent.
     */
    private Child dziecko;
    String textColor = "#414141";
    /**
     * Set once in onAttach, and every click handler calls it.
     */
    JuniorMenuListener juniorMenuListener;
    OnBackPressedCallback backCallback;
    /**
     * All three flags start false. getBoolean also returns false for a missing key, so a flag that
     * is not supplied hides its section.
     */
    boolean czyHistoria = false, czyZasil = false, czyLimity = false;

    /**
     * Returns true only when the back key is released, marking that event as handled. The press
     * and every other key return false.
     */
    private static boolean isBackKeyReleased(DialogInterface dialog, int keyCode,
                              KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Implemented by the caller that opens the menu. Each method gets the Child from the arguments
     * and runs before the menu dismisses itself.
     */
    public interface JuniorMenuListener{
        void onDetailsSelected(Child dziecko); // WYKONUJE ZACHOWANIE DLA KAFELKA PRZEJDZ DO SZCZEGOLOW JUNIOR_MENU
        void onAddDeviceSelected(Child dziecko); // WYKONUJE ZACHOWANIE DLA KAFELKA DODAJ URZADZENIE JUNIOR_MENU
        void onHistorySelected(Child dziecko); // WYKONUJE ZACHOWANIE DLA KAFELKA HISTORIA JUNIOR_MENU
        void onTopUpSelected(Child dziecko); // WYKONUJE ZACHOWANIE DLA KAFELKA ZASIL TELEFON JUNIOR_MENU
        void onLimitsSelected(Child dziecko); // WYKONUJE ZACHOWANIE DLA KAFELKA LIMITY ZUŻYCIA JUNIOR_MENU
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
    }

    @Override
    public void onResume() {
        // For example, a 720 px wide display gives a window width of (int)(720 * 0.9) = 648 px,
        // with the height wrapping the content.
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = (int) (size.x * 0.9);

        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog builder = super.onCreateDialog(savedInstanceState);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCanceledOnTouchOutside(false);
        // Together with the setting above, this keeps the dialog from being cancelled by back or
        // by outside taps; it closes only through dismiss.
        setCancelable(false);

        // A transparent background inset by 20 px on each side lets only the layout's card show.
        ColorDrawable backgroundColor = new ColorDrawable(0);
        InsetDrawable inset = new InsetDrawable(backgroundColor, 20);
        builder.getWindow().setBackgroundDrawable(inset);

        builder.setOnKeyListener((dialog, keyCode, event) -> isBackKeyReleased(dialog, keyCode, event));

        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {
            // Not attached to the container, because the dialog fragment installs the returned
            // view in its own window.
            rootView = inflater.inflate(R.layout.fragment_junior_menu, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The menu does not survive the app going to the background. The state-loss variant works
        // even after state has been saved, and any exception is discarded.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered with this fragment as lifecycle owner, so it is removed on destroy. A back
        // press dismisses the menu.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                JuniorMenuFragment.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Falls back to the context when t() is null. The click handlers below call this stored
        // listener, so the chosen object must implement JuniorMenuListener.
        juniorMenuListener = (JuniorMenuListener) (getTargetFragment() != null ? getTargetFragment() : context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception in these steps is printed and the remaining steps are skipped. For
        // example, a failure inside bindViews leaves no tap listeners at all, not even on the
        // close button.
        try {
            Bundle bundle = getArguments();
            // getParcelable returns null when "dziecko" is missing, and the listener calls then
            // receive null.
            dziecko = bundle.getParcelable("dziecko");
            czyHistoria = bundle.getBoolean("czyHistoria");
            czyZasil = bundle.getBoolean("czyZasil");
            czyLimity = bundle.getBoolean("czyLimity");

            // bindViews has to run before applyTheme, which sets the background of headerLayout.
            // As a result, the overlay colour in bindViews uses textColor before applyTheme
            // updates it. On a fresh instance that is the field default, which gives "#80414141".
            bindViews(view);

            applyTheme();
            setupClickListeners();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setupClickListeners(){

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The listener call runs before a(), using the listener stored in onAttach.
        detailsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                juniorMenuListener
                        .onDetailsSelected(dziecko);
                dismiss();
            }
        });

        detailsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                juniorMenuListener
                        .onDetailsSelected(dziecko);
                dismiss();
            }
        });

        addDeviceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                juniorMenuListener
                        .onAddDeviceSelected(dziecko);
                dismiss();
            }
        });

        addDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                juniorMenuListener
                        .onAddDeviceSelected(dziecko);
                dismiss();
            }
        });

        // When a flag is false, the icon and label become GONE, so they take no space, and no
        // listener is attached to them.
        if(czyHistoria) {
            historyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onHistorySelected(dziecko);
                    dismiss();
                }
            });

            historyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onHistorySelected(dziecko);
                    dismiss();
                }
            });
        }
        else{
            historyIcon.setVisibility(View.GONE);
            historyText.setVisibility(View.GONE);
        }

        // The top-up section follows the same rule as history, driven by czyZasil.
        if(czyZasil) {
            paymentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onTopUpSelected(dziecko);
                    dismiss();
                }
            });

            paymentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onTopUpSelected(dziecko);
                    dismiss();
                }
            });
        }
        else{
            paymentIcon.setVisibility(View.GONE);
            paymentText.setVisibility(View.GONE);
        }

        // The limits section follows the same rule, driven by czyLimity.
        if(czyLimity) {
            limitsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onLimitsSelected(dziecko);
                    dismiss();
                }
            });

            limitsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    juniorMenuListener
                            .onLimitsSelected(dziecko);
                    dismiss();
                }
            });
        }
        else{
            limitsIcon.setVisibility(View.GONE);
            limitsText.setVisibility(View.GONE);
        }
    }

    private void applyTheme() {
        // A local variable here, so the style is decided fresh on each call and kept only long
        // enough to pick the header colour.
        int themeRes = R.style.LightTheme;
        // An empty setting follows the system dark mode, "true" forces dark, and any other value
        // stays light.
        String ciemnyMotyw = App.component.clock().getDarkModeSetting();

        if ((ciemnyMotyw.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || (ciemnyMotyw.equals("true"))) {
            themeRes = R.style.DarkTheme;
        }

        TypedArray arr =  getActivity().getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text2pom });

        // Stores the themed colour read from text2pom. The overlay in bindViews has already been
        // set by this point.
        textColor = arr.getString(0);

        // The header background follows the style chosen above.
        if(themeRes == R.style.LightTheme){
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        }
        else{
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }

    private void bindViews(View v){
        menuRoot = v.findViewById(R.id.fragment_junior_menu_root);
        // Strips the "#" and prefixes alpha 0x80 (128 of 255, about half opacity). For example,
        // "#414141" becomes "#80414141".
        menuRoot.setBackgroundColor(Color.parseColor("#80"+textColor.replace("#","")));
        menuCard = v.findViewById(R.id.fragment_junior_menu_card);

        headerLayout = v.findViewById(R.id.fragment_junior_menu_header);
        headerText = v.findViewById(R.id.fragment_junior_menu_header_text);

        closeButton = v.findViewById(R.id.fragment_junior_menu_header_close);
        // The close button, like every icon and label below, takes the ThemeColors accent colour
        // rather than the theme text colour.
        DrawableCompat.setTint(closeButton
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = v.findViewById(R.id.fragment_junior_menu_body);

        // Each action icon is tinted and its label coloured with the accent. Icons and labels are
        // separate tap targets that trigger the same listener call.
        detailsIcon = v.findViewById(R.id.fragment_junior_menu_body_szczegoly);
        DrawableCompat.setTint(detailsIcon
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        detailsText = v.findViewById(R.id.fragment_junior_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());

        addDeviceIcon = v.findViewById(R.id.fragment_junior_menu_body_dodaj_urzadzenie);
        DrawableCompat.setTint(addDeviceIcon
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        addDeviceText = v.findViewById(R.id.fragment_junior_menu_body_dodaj_urzadzenie_text);
        addDeviceText.setTextColor(ThemeColors.getInstance().getAccentColor());

        // The history, top-up and limits views are bound and tinted even when their flag is false.
        // setupClickListeners hides them later.
        historyIcon = v.findViewById(R.id.fragment_junior_menu_body_historia);
        DrawableCompat.setTint(historyIcon
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        historyText = v.findViewById(R.id.fragment_junior_menu_body_historia_text);
        historyText.setTextColor(ThemeColors.getInstance().getAccentColor());

        paymentIcon = v.findViewById(R.id.fragment_junior_menu_body_zasil);
        DrawableCompat.setTint(paymentIcon
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        paymentText = v.findViewById(R.id.fragment_junior_menu_body_zasil_text);
        paymentText.setTextColor(ThemeColors.getInstance().getAccentColor());

        limitsIcon = v.findViewById(R.id.fragment_junior_menu_body_limity);
        DrawableCompat.setTint(limitsIcon
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        limitsText = v.findViewById(R.id.fragment_junior_menu_body_limity_text);
        limitsText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }
}
