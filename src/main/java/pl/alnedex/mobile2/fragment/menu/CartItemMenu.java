/*
 * Shows a centered, title-less dialog for one cart entry, headed by the Payment2's IBAN. Its
 * details icon and label both hand the MedicalRecord and Payment2 to the target fragment's
 * ItemMenuListener and then dismiss. onViewCreated reads both from the "rachunek" and "koszyk"
 * arguments, then runs bindViews, applyTheme and setupClickListeners in that order, each using
 * views the step before found. Window sizing, back handling and dismissal on stop match the other
 * cart menus.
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;

public class CartItemMenu extends DialogFragment {

    /**
     * Registered in onAttach against this fragment's lifecycle and removed by the dispatcher when
     * the fragment is destroyed.
     */
    OnBackPressedCallback backCallback;

    private View rootView;
    String colorHex = "#414141";
    private ConstraintLayout menuRoot;
    private CardView cardView;
    private ConstraintLayout headerLayout;
    private TextView headerText;

    private ImageView closeButton;

    private ConstraintLayout bodyLayout;

    private ImageView detailsIcon;
    private TextView detailsText;

    /**
     * Both objects are read in onViewCreated and passed unchanged to onDetailsClick; shoppingCart
     * also provides the header text.
     */
    private MedicalRecord receipt;
    private Payment2 shoppingCart;

    // Callback interface for menu actions
    public interface ItemMenuListener {
        /**
         * Called from either details view, before the menu dismisses itself.
         */
        void onDetailsClick(MedicalRecord receipt, Payment2 shoppingCart);
    }

    /**
     * Consumes only the back key's release, so the dialog does not handle it; everything else
     * returns false and proceeds as usual.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * Needs bindViews done and the arguments read: a null shoppingCart throws at getIban before
     * any listener is set, and onViewCreated catches it. Taps also require a target fragment
     * implementing ItemMenuListener.
     */
    private void setupClickListeners() {
        headerText.setText(shoppingCart.getIban());

        DrawableCompat.setTint(detailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        
        closeButton.setOnClickListener(view -> {
            dismiss();
        });

        // Icon and label are two tap targets for one action.
        detailsIcon.setOnClickListener(view -> {
            ((ItemMenuListener) getTargetFragment()).onDetailsClick(receipt, shoppingCart);
            dismiss();
        });

        detailsText.setOnClickListener(view -> {
            ((ItemMenuListener) getTargetFragment()).onDetailsClick(receipt, shoppingCart);
            dismiss();
        });
    }

    /**
     * Example: an empty setting on a system in dark mode selects DarkTheme and a #454545 header;
     * "true" selects it regardless of the system, anything else keeps LightTheme with #F3F5F8.
     */
    private void applyTheme() {
        String themeName = App.component.clock().getDarkModeSetting();
        int style = R.style.LightTheme; // Default
        if ((themeName.equals("") == true && App.component.clock().isSystemDarkMode(getActivity()) == true) || themeName.equals("true") == true)
            style = R.style.DarkTheme;

        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(style, new int[]{R.attr.text2pom});
        colorHex = ta.getString(0);

        if (style == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        }
        else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }

    /**
     * colorHex still holds "#414141" here because applyTheme runs later; "#80" plus "414141" gives
     * a half-opaque gray overlay, alpha 0x80 of 0xFF.
     */
    private void bindViews(View view) {
        menuRoot = view.findViewById(R.id.fragment_koszyk_main_item_menu_root);
        String colorAlpha = colorHex.replace("#", "");
        menuRoot.setBackgroundColor(Color.parseColor("#80" + colorAlpha));
        cardView = view.findViewById(R.id.fragment_koszyk_main_item_menu_card);
        headerLayout = view.findViewById(R.id.fragment_koszyk_main_item_menu_header);
        headerText = view.findViewById(R.id.fragment_koszyk_main_item_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_koszyk_main_item_menu_header_close);
        bodyLayout = view.findViewById(R.id.fragment_koszyk_main_item_menu_body);
        detailsIcon = view.findViewById(R.id.fragment_koszyk_main_item_menu_body_szczegoly);
        // The accent tint comes from ThemeColors, not from the light or dark style.
        DrawableCompat.setTint(detailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        detailsText = view.findViewById(R.id.fragment_koszyk_main_item_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Resizes on every resume to 90% of the display width, truncated (720 px gives 648 px),
     * wrapping content height and centered.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Get the size of the device's screen to calculate 90% width
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Set 90% width and wrap content height
        window.setLayout((int) (size.x * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before DialogFragment sets the content view, which the title feature requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable bcg = new ColorDrawable(Color.TRANSPARENT);
        // Transparent background with a 20 px inset on all sides instead of the default dialog
        // frame.
        InsetDrawable indent = new InsetDrawable(bcg, 20);
        dialog.getWindow().setBackgroundDrawable(indent);
        dialog.setOnKeyListener(CartItemMenu::isBackKey);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Touch-outside cancelling also sets the dialog cancelable, so setCancelable(false) is
        // reapplied right after.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_koszyk_main_item_menu, container, false);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Dismisses the menu when the activity dispatches back while this fragment is started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CartItemMenu.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Absent arguments make args null; this or any later failure is printed and the
            // remaining steps are skipped.
            Bundle args = getArguments();
            receipt = args.getParcelable("rachunek");
            shoppingCart = args.getParcelable("koszyk");
            bindViews(view);
            applyTheme();
            setupClickListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses on every stop; the state-loss form avoids the exception a commit after state
        // saving raises, and failures are ignored.
        try {
            dismissAllowingStateLoss();
        } catch (Exception ex) {}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
