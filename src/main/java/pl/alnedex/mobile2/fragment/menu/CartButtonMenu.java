/*
 * Shows a centered, title-less dialog offering delete, signature withdrawal and acceptance
 * withdrawal for one MedicalRecord passed under the "rachunek" argument. onViewCreated reads the
 * record, then runs bindViews, applyTheme and setupClickListeners in that order, each using views
 * found by the step before. Every action calls the matching ButtonMenuListener method on the
 * target fragment and then dismisses. The activity back callback and onStop also dismiss it.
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
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

public class CartButtonMenu extends DialogFragment {

    /**
     * Added in onAttach with this fragment as lifecycle owner, so the dispatcher drops it once the
     * fragment is destroyed.
     */
    OnBackPressedCallback backCallback;

    private View rootView;
    /**
     * bindViews reads this default before applyTheme overwrites it with the theme's text2pom
     * string.
     */
    String colorHex = "#414141";
    private ConstraintLayout menuRoot;
    private CardView cardView;
    private ConstraintLayout headerLayout;
    private TextView headerText;

    private ImageView closeButton;

    private ConstraintLayout bodyLayout;

    private TextView deleteText;
    private TextView signWithdrawText;
    private TextView acceptWithdrawText;

    private MedicalRecord receipt;

    // Callback interface for menu actions
    public interface ButtonMenuListener {
        void onDelete();
        void onSignWithdraw();
        void onAcceptWithdraw();
    }

    /**
     * Returns true only for the back key's release, marking it handled so the dialog does not act
     * on it; other keys and actions return false and are processed normally.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * Taps assume the target fragment implements ButtonMenuListener, otherwise the cast or call
     * throws. If receipt is null, the check below throws, onViewCreated catches it, and only close
     * and delete end up wired.
     */
    private void setupClickListeners() {
        // Close button - closes menu
        closeButton.setOnClickListener(view -> {
            dismiss();
        });

        // Delete action - notifies the listener and closes menu
        deleteText.setOnClickListener(view -> {
            ((ButtonMenuListener) getTargetFragment()).onDelete();
            dismiss();
        });

        // Withdraw sign - callback and close menu (if visible)
        if (!receipt.canWithdrawSignature()) {
            // GONE removes the option and its space; a hidden view gets no taps, so its listener
            // stays idle.
            signWithdrawText.setVisibility(View.GONE);
        }
        signWithdrawText.setOnClickListener(view -> {
            ((ButtonMenuListener) getTargetFragment()).onSignWithdraw();
            dismiss();
        });

        // Withdraw acceptance - callback and close menu
        acceptWithdrawText.setOnClickListener(view -> {
            ((ButtonMenuListener) getTargetFragment()).onAcceptWithdraw();
            dismiss();
        });
    }

    /**
     * DarkTheme is chosen when the setting is "true", or when it is empty and the system is dark;
     * any other value, e.g. "false" on a dark system, keeps LightTheme. Needs headerLayout already
     * bound.
     */
    private void applyTheme() {
        String themeName = App.component.clock().getDarkModeSetting();
        int style = R.style.LightTheme; // Default
        if ((themeName.equals("") == true && App.component.clock().isSystemDarkMode(getActivity()) == true) || themeName.equals("true") == true)
            style = R.style.DarkTheme;

        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(style, new int[]{R.attr.text2pom});
        colorHex = ta.getString(0);

        // The header color follows the chosen style, not colorHex.
        if (style == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        }
        else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }

    /**
     * Runs before applyTheme, so colorHex is still "#414141": stripping "#" and prefixing "80"
     * gives "#80414141", that gray at alpha 0x80 (about half opacity). Any colorHex that is not
     * six hex digits after removing "#" yields a string Color.parseColor rejects.
     */
    private void bindViews(View view) {
        menuRoot = view.findViewById(R.id.fragment_koszyk_button_menu_root);
        String colorAlpha = colorHex.replace("#", "");
        menuRoot.setBackgroundColor(Color.parseColor("#80" + colorAlpha));
        cardView = view.findViewById(R.id.fragment_koszyk_button_menu_card);
        headerLayout = view.findViewById(R.id.fragment_koszyk_button_menu_header);
        headerText = view.findViewById(R.id.fragment_koszyk_button_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_koszyk_button_menu_header_close);
        bodyLayout = view.findViewById(R.id.fragment_koszyk_button_menu_body);
        deleteText = view.findViewById(R.id.fragment_koszyk_button_menu_body_usun_text);
        deleteText.setTextColor(ThemeColors.getInstance().getAccentColor());
        signWithdrawText = view.findViewById(R.id.fragment_koszyk_button_menu_body_wycofaj_podpis_text);
        signWithdrawText.setTextColor(ThemeColors.getInstance().getAccentColor());
        acceptWithdrawText = view.findViewById(R.id.fragment_koszyk_button_menu_body_wycofaj_akceptacje_text);
        acceptWithdrawText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Width is 90% of the display width, truncated, e.g. 1080 px gives 972 px; height wraps the
     * content. Set on every resume, before the superclass call.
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
        // The title feature must be requested before the content is set, which DialogFragment does
        // later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable bcg = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background with 20 px insets on each side replaces the default dialog
        // frame.
        InsetDrawable indent = new InsetDrawable(bcg, 20);
        dialog.getWindow().setBackgroundDrawable(indent);
        dialog.setOnKeyListener(CartButtonMenu::isBackKey);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so
        // setCancelable(false) follows to turn that back off.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_koszyk_list_button_menu, container, false);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Enabled at creation; while this fragment is started, back presses sent to the activity
        // dispatcher dismiss the menu.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CartButtonMenu.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Missing arguments make args null; that and any other failure below is printed and
            // the remaining setup steps are skipped.
            Bundle args = getArguments();
            receipt = args.getParcelable("rachunek");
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
        // Each stop dismisses the menu, e.g. when moving to the background; the state-loss variant
        // avoids the exception a dismissal after state saving would raise, and other errors are
        // ignored.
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
