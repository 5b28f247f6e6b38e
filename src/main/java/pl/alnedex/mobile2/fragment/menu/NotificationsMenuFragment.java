/*
 * Shows a small themed pop-up with a single "mark" action that reports back to the fragment that
 * opened it and then closes. The opener is reached through getTargetFragment, which must implement
 * ActionCallback, and its onTrigger runs before the dialog dismisses. onViewCreated binds, themes
 * and wires the views. The window is sized to 90% of screen width on resume, ignores outside
 * touches and dismisses itself when the fragment stops.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ActionCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class NotificationsMenuFragment extends DialogFragment {

    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout bodyLayout;
    private ImageView markIcon;
    private TextView markText;

    /**
     * Backdrop colour; bindViews uses this initial value, because applyTheme replaces it only
     * afterwards.
     */
    String koloriego = "#414141";

    /**
     * True only for the release of the back key; as the key listener it consumes that release so
     * the dialog does not act on back itself.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP;
    }

    /* Setup listeners */
    private void setupClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Icon and label share one action; a target fragment that is null or not an ActionCallback
        // throws here, and nothing catches it, so callers must set a target before showing the
        // dialog.
        markIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActionCallback) getTargetFragment()).onTrigger();
                dismiss();
            }
        });

        markText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActionCallback) getTargetFragment()).onTrigger();
                dismiss();
            }
        });

    }

    /* Theme setup */
    private void applyTheme() {
        // An empty setting follows the system dark mode, "true" forces dark, and anything else
        // forces light; text2pom is then read from the chosen style.
        String darkMode = App.component.clock().getDarkModeSetting();
        int mStyle;

        if (darkMode.equals("")) {
            if(App.component.clock().isSystemDarkMode(getActivity())) {
                mStyle = R.style.DarkTheme;
            } else {
                mStyle = R.style.LightTheme;
            }
        } else if (darkMode.equals("true")) {
            mStyle = R.style.DarkTheme;
        } else {
            mStyle = R.style.LightTheme;
        }

        TypedArray mArray = getActivity().getTheme().obtainStyledAttributes(mStyle, new int[]{R.attr.text2pom});
        koloriego = mArray.getString(0);

        // The header colour depends on the resolved style, so headerLayout must be bound before
        // this runs.
        if(mStyle == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }

    /* Bind layout ui components */
    private void bindViews(View view) {
        menuRoot = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_root);
        // Puts alpha 80 hex (about half opacity) in front of the colour digits, e.g. "#414141"
        // becomes "#80414141"; this needs a six-digit colour to parse.
        menuRoot.setBackgroundColor(Color.parseColor("#80" + koloriego.replace("#", "")));

        menuCard = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_card);

        headerLayout = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_header);
        // headerText is bound but never set here, so the header shows whatever text the layout
        // defines.
        headerText = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_header_close);
        DrawableCompat.setTint(closeButton.getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_body);

        markIcon = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_body_oznacz);
        DrawableCompat.setTint(markIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        markText = view.findViewById(R.id.fragment_notyfikacje_wiadomosci_lista_menu_body_oznacz_text);
        markText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    // INHERITED
    // resize the dialog
    @Override
    public void onResume() {
        // Sizes the window before super.onResume, with no exception handling; width is 90% of the
        // display, e.g. 720 px gives 648 px, and height wraps the content.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        window.setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title, disables cancelling, both by outside touch and in general, and sets a
        // transparent background inset by 20 px so only the layout's card and backdrop show.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(background, 20);
        dialog.getWindow().setBackgroundDrawable(inset);
        dialog.setOnKeyListener((dialog1, keyCode, event) -> isBackKey(dialog1, keyCode, event));
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notyfikacje_wiadomosci_lista_menu, container, false);
        return rootView;
    }

    OnBackPressedCallback backCallback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Back presses that reach the activity dismiss the menu; the callback is removed along
        // with this fragment's lifecycle.
        backCallback = new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A failure in binding, theming or wiring is printed and swallowed, leaving the dialog
        // shown with whatever setup had finished.
        try{
            bindViews(view);
            applyTheme();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifecycle overrides that only call super add no behaviour here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // Dismissing on stop keeps the menu from outliving the host's trip to the background;
            // the state-loss variant avoids the exception a plain dismiss throws after state is
            // saved.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // Ignore
        }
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
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
