/*
 * Shows a centred, title-less dialog for one Device whose single action, deletion, is reported to
 * the target fragment. onViewCreated reads the Device from the "urzadzenie" argument, binds and
 * tints the views, applies the header colour for the light or dark setting and then wires the
 * clicks, each of which ends in dismiss(). The close icon, the back callback and onStop also end
 * the dialog.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.junior.Device;
import pl.alnedex.mobile2.theme.ThemeColors;

public class DeviceMenuFragment extends DialogFragment {
    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerTitle;
    private ImageView headerCloseIcon;
    private ConstraintLayout bodyLayout;
    private ImageView deleteIcon;
    private TextView deleteText;

    /**
     * Null when the "urzadzenie" argument is absent; it is passed unchanged to onDeleteRequested
     * and read for the header title.
     */
    private Device device;

    /**
     * Used only when bindViews builds the overlay. That runs before applyTheme overwrites this
     * field, so the overlay takes the value held at that moment, which on a new instance is this
     * default.
     */
    String accentColor = "#414141";

    // Consumes the back key release so the dialog itself is not cancelled by it
    private static boolean isBackKeyUp(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * The title is set inside its own try, so a null device or a failing getName() leaves the
     * header text as laid out while the close and delete listeners are still attached. The target
     * is cast to DeviceMenuListener at tap time.
     */
    private void setupActions() {
        try {
            headerTitle.setText(device.getName());
        } catch (Exception e) {
        }

        headerCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Icon and label both call onDeleteRequested, so any change to the delete flow has to be
        // made in both listeners.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceMenuListener) getTargetFragment()).onDeleteRequested(device);
                dismiss();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceMenuListener) getTargetFragment()).onDeleteRequested(device);
                dismiss();
            }
        });
    }

    /**
     * Chooses DarkTheme when the stored setting is "true", or when it is empty and the system is
     * in dark mode; otherwise it chooses LightTheme. Must follow bindViews, since it colours
     * headerLayout.
     */
    private void applyTheme() {
        int theme = 0;
        String darkModeSetting = App.component.clock().getDarkModeSetting();
        if ((darkModeSetting.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || darkModeSetting.equals("true")) {
            theme = R.style.DarkTheme;
        } else {
            theme = R.style.LightTheme;
        }

        int[] attrs = {R.attr.text2pom};
        // text2pom comes from the chosen style, so it follows the app's setting rather than the
        // activity's theme.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, attrs);
        accentColor = ta.getString(0);

        if (theme == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }


    }

    /**
     * Fills the view fields from fragment_junior_urzadzenie_menu and tints the close icon, the
     * delete icon and the delete label with the ThemeColors accent. A missing id throws into the
     * catch in onViewCreated.
     */
    private void bindViews(final View view) {
        // For the overlay below, "#80" plus accentColor without its '#' turns "#414141" into
        // "#80414141", that is alpha 0x80 in AARRGGBB form.
        menuRoot = (ConstraintLayout) view.findViewById(R.id.fragment_junior_urzadzenie_menu_root);
        // Half-transparent overlay in the theme's text colour
        menuRoot.setBackgroundColor(Color.parseColor("#80" + accentColor.replace("#", "")));

        menuCard = (CardView) view.findViewById(R.id.fragment_junior_urzadzenie_menu_card);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.fragment_junior_urzadzenie_menu_header);
        headerTitle = (TextView) view.findViewById(R.id.fragment_junior_urzadzenie_menu_header_text);
        headerCloseIcon = (ImageView) view.findViewById(R.id.fragment_junior_urzadzenie_menu_header_close);
        DrawableCompat.setTint(headerCloseIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = (ConstraintLayout) view.findViewById(R.id.fragment_junior_urzadzenie_menu_body);
        deleteIcon = (ImageView) view.findViewById(R.id.fragment_junior_urzadzenie_menu_body_usun);
        DrawableCompat.setTint(deleteIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        deleteText = (TextView) view.findViewById(R.id.fragment_junior_urzadzenie_menu_body_usun_text);
        deleteText.setTextColor(ThemeColors.getInstance().getAccentColor());

    }

    /**
     * Added to the activity's dispatcher with this fragment as owner, so it only acts while the
     * fragment is started and is removed when the fragment is destroyed.
     */
    androidx.activity.OnBackPressedCallback backPressCallback;


    @Override
    public void onResume() {
        // The window width is 90% of the display width, e.g. 720 px gives (int) (720 * 0.90) = 648
        // px; the height wraps the content and the window is centred.
        android.view.Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = size.x;

        window.setLayout((int) (width * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature requests must come before the dialog's content, which DialogFragment sets later
        // from the view returned by onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        final Drawable d = new ColorDrawable(Color.TRANSPARENT);
        // Replaces the default window background with a transparent one inset 20 px on all four
        // sides.
        final InsetDrawable inset = new InsetDrawable(d, 20);
        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> isBackKeyUp(dialogInterface, keyCode, event));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateDialog has already built the dialog by this point, so these calls overwrite its
        // touch-outside flag. The null check skips them when the fragment is not shown as a dialog
        // and getDialog() returns null.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(false);
        }
        this.rootView = inflater.inflate(R.layout.fragment_junior_urzadzenie_menu, container, false);

        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        backPressCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DeviceMenuFragment.this.dismiss();
            }
        };
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception during argument reading or view setup is printed and the remaining steps
        // are skipped; null arguments, for instance, throw at getParcelable and leave every view
        // unbound and every click unwired.
        try {
            Bundle args = getArguments();
            device = args.getParcelable("urzadzenie");

            bindViews(view);
            applyTheme();

            setupActions();

        } catch (Exception e) {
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
        // Dismisses each time the host stops. The state-loss variant avoids the exception a plain
        // dismiss throws once state is saved, and anything thrown here is ignored.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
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

    /**
     * Implemented by the target fragment; it receives the Device from the arguments, which is null
     * if that argument was missing.
     */
    public interface DeviceMenuListener {
        void onDeleteRequested(Device device);
    }
}
