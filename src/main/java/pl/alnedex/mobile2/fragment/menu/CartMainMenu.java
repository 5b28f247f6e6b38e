/*
 * Shows a centered, title-less dialog with select and deselect actions, each reachable from an
 * icon and a label. A tap reports the choice to the target fragment's MainMenuListener as
 * onSelectionChanged(true) or onSelectionChanged(false), then dismisses. It takes no arguments:
 * onViewCreated runs bindViews, applyTheme and setupClickListeners in that order, each relying on
 * views found before it. Window sizing, back handling and dismissal on stop match the other cart
 * menus.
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
import pl.alnedex.mobile2.theme.ThemeColors;

public class CartMainMenu extends DialogFragment {

    /**
     * Tied to this fragment's lifecycle in onAttach, so the dispatcher discards it when the
     * fragment is destroyed.
     */
    OnBackPressedCallback backCallback;

    private View rootView;
    /**
     * Read by bindViews while still at this default; applyTheme replaces it afterwards with the
     * theme's text2pom string.
     */
    String colorHex = "#414141";
    private ConstraintLayout menuRoot;
    private CardView cardView;
    private ConstraintLayout headerLayout;
    private TextView headerText;

    private ImageView closeButton;

    private ConstraintLayout bodyLayout;

    /**
     * Icon and label pairs; both views of a pair send the same selection value.
     */
    private ImageView selectIcon;
    private TextView selectText;
    private ImageView deselectIcon;
    private TextView deselectText;

    // Callback interface for menu actions
    public interface MainMenuListener {
        /**
         * true when select was tapped, false for deselect; invoked before the menu dismisses.
         */
        void onSelectionChanged(boolean isSelected);
    }

    /**
     * Claims only the back key's release, so the dialog leaves that event alone; other keys and
     * the press itself return false.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * Tints the four action views with the ThemeColors accent and then wires them, so bindViews
     * must have run. Taps need a target fragment implementing MainMenuListener, otherwise the cast
     * or call throws.
     */
    private void setupClickListeners() {
        DrawableCompat.setTint(selectIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        selectText.setTextColor(ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(deselectIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        deselectText.setTextColor(ThemeColors.getInstance().getAccentColor());
        
        closeButton.setOnClickListener(view -> {
            dismiss();
        });

        // Select: icon and label both report true.
        selectIcon.setOnClickListener(view -> {
            ((MainMenuListener) getTargetFragment()).onSelectionChanged(true);
            dismiss();
        });

        selectText.setOnClickListener(view -> {
            ((MainMenuListener) getTargetFragment()).onSelectionChanged(true);
            dismiss();
        });

        // Deselect: icon and label both report false.
        deselectIcon.setOnClickListener(view -> {
            ((MainMenuListener) getTargetFragment()).onSelectionChanged(false);
            dismiss();
        });

        deselectText.setOnClickListener(view -> {
            ((MainMenuListener) getTargetFragment()).onSelectionChanged(false);
            dismiss();
        });
    }

    /**
     * Only the exact value "true", or an empty value on a dark system, picks DarkTheme; e.g.
     * "false" keeps LightTheme even when the system is dark. headerLayout must be bound first.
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
     * With colorHex still "#414141", the overlay becomes "#80" + "414141" = "#80414141", the same
     * gray at alpha 128 of 255. colorHex must be six hex digits after its "#" is removed, or
     * Color.parseColor throws.
     */
    private void bindViews(View view) {
        menuRoot = view.findViewById(R.id.fragment_koszyk_main_menu_root);
        String colorAlpha = colorHex.replace("#", "");
        menuRoot.setBackgroundColor(Color.parseColor("#80" + colorAlpha));
        cardView = view.findViewById(R.id.fragment_koszyk_main_menu_card);
        headerLayout = view.findViewById(R.id.fragment_koszyk_main_menu_header);
        headerText = view.findViewById(R.id.fragment_koszyk_main_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_koszyk_main_menu_header_close);
        bodyLayout = view.findViewById(R.id.fragment_koszyk_main_menu_body);
        selectIcon = view.findViewById(R.id.fragment_koszyk_main_menu_body_zaznacz);
        selectText = view.findViewById(R.id.fragment_koszyk_main_menu_body_zaznacz_text);
        deselectIcon = view.findViewById(R.id.fragment_koszyk_main_menu_body_odznacz);
        deselectText = view.findViewById(R.id.fragment_koszyk_main_menu_body_odznacz_text);
    }

    /**
     * On each resume the window is 90% of the display width, truncated (1440 px gives 1296 px),
     * wraps its content height and is centered.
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
        // Requested here because the title feature has to precede the content view that
        // DialogFragment sets later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Fragment-level flag that DialogFragment carries over to the dialog.
        setCancelable(false);
        ColorDrawable bcg = new ColorDrawable(Color.TRANSPARENT);
        // 20 px of transparent inset on each side replaces the default dialog background.
        InsetDrawable indent = new InsetDrawable(bcg, 20);
        dialog.getWindow().setBackgroundDrawable(indent);
        dialog.setOnKeyListener(CartMainMenu::isBackKey);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Enabling touch-outside cancelling also turns on cancelable, so setCancelable(false)
        // follows to switch it off again.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_koszyk_main_menu, container, false);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Active from creation: while the fragment is started, a back dispatch through the
        // activity closes the menu.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CartMainMenu.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Nothing is read from arguments; any failure while binding, theming or wiring is
            // printed and the remaining steps are skipped.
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
        try {
            // Each stop dismisses the menu; dismissAllowingStateLoss is used because state may
            // already be saved, and any error is ignored.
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
