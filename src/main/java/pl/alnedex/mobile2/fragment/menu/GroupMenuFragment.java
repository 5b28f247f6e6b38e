/*
 * Runs a non-cancelable dialog that offers actions on one AccountGroup. onViewCreated reads the
 * group from the "grupa" parcelable argument, then finds views, picks light or dark header
 * colouring and wires click listeners, all inside one try block. The group field is what each
 * action listener later passes on. onCreateDialog clears the window background and blocks
 * cancelling, onResume sizes the window to 90% of the display width, and onStop dismisses the
 * dialog whenever the fragment stops.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Action menu for one AccountGroup. Each action hands the group to whatever getTargetFragment()
 * returns, which must implement GroupActionListener, and then closes the dialog.
 */
public class GroupMenuFragment extends androidx.fragment.app.DialogFragment {

    private View rootView;
    androidx.activity.OnBackPressedCallback backCallback;

    /**
     * Starting colour string; applyTheme overwrites it from the text2pom attribute, but bindViews
     * runs first and tints the root with this value.
     */
    String themeColor = "#414141";
    /**
     * Parcelable read from the "grupa" argument; null when the key is missing, and in that case
     * passed as null to each action.
     */
    private AccountGroup group;

    private ConstraintLayout root;
    private CardView card;
    private ConstraintLayout header;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout body;
    private TextView contractorsText;
    private TextView addText;
    private TextView renameText;
    private TextView deleteText;

    /**
     * Each callback receives the group this menu was opened for.
     */
    public interface GroupActionListener{
        public void onShowContractors(AccountGroup grouppassed);
        public void onAddContractor(AccountGroup grouppassed);
        public void onRenameGroup(AccountGroup grouppassed);
        public void onDeleteGroup(AccountGroup grouppassed);
    }

    //region Create/Destroy/Stop
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        //backcallback
        backCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                GroupMenuFragment.this.dismiss();
            }
        };
        // Tied to this fragment's lifecycle: back presses dismiss the dialog while the fragment is
        // started, and the callback is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Dismisses on every stop; the state-loss variant avoids throwing once state is saved,
            // and any exception is swallowed.
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
    //endregion

    //region view init
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_grupa_kontrahentow_menu, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get args
        try {
            // Null arguments throw here, and the catch then skips binding, theming and listeners,
            // leaving the inflated layout without click handlers.
            group = getArguments().getParcelable("grupa");

            // bindViews must come first because applyTheme and setupListeners use the fields it
            // fills.
            bindViews(view);
            applyTheme();
            setupListeners();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

    //region dialog init
    @Override
    public void onResume() {
        //dialog size
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        // Width is 90% of the display width, truncated to int: a display 720 px wide gives 648 px;
        // height wraps the content.
        window.setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);

        dialog.setCanceledOnTouchOutside(false);
        // Outside taps and cancel requests do not close the dialog; it closes through dismiss
        // calls from the buttons, the back callback or onStop.
        setCancelable(false);

        ColorDrawable backgroundDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        // Transparent window background inset by 20 px on each side.
        InsetDrawable insetDrawable = new InsetDrawable(backgroundDrawable, 20);
        dialog.getWindow().setBackgroundDrawable(insetDrawable);

        // Returns true only for the back key release, marking that event handled; other key events
        // return false.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP));

        return dialog;
    }
    //endregion

    //region Listeners
    private void setupListeners() {
        //region close
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button dismisses without notifying the target fragment.
                GroupMenuFragment.this.dismiss();
            }
        });
        //endregion

        //region show contractors
        contractorsText.setOnClickListener(new View.OnClickListener() {
            // For all four actions the listener is notified before the dialog closes. The cast
            // throws ClassCastException if getTargetFragment() does not implement GroupActionListener.
            @Override
            public void onClick(View view) {
                ((GroupActionListener) getTargetFragment()).onShowContractors(group);

                GroupMenuFragment.this.dismiss();
            }
        });
        //endregion

        //region Add contractor
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GroupActionListener) getTargetFragment()).onAddContractor(group);

                GroupMenuFragment.this.dismiss();
            }
        });
        //endregion

        //region rename
        renameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GroupActionListener) getTargetFragment()).onRenameGroup(group);

                GroupMenuFragment.this.dismiss();
            }
        });
        //endregion

        //region delete
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GroupActionListener) getTargetFragment()).onDeleteGroup(group);

                GroupMenuFragment.this.dismiss();
            }
        });
        //endregion
    }
    //endregion

    //region Other
    @SuppressLint("ResourceType")
    private void applyTheme() {
        int theme = R.style.LightTheme;
        String darkModeSetting = App.component.clock().getDarkModeSetting();
        // An empty setting follows the system dark mode and "true" forces dark; anything else
        // stays light.
        if((darkModeSetting.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || darkModeSetting.equals("true")) theme = R.style.DarkTheme;

        // Reads the text2pom attribute of the chosen style, as a string, into themeColor.
        TypedArray ta  = getActivity().getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        themeColor = ta.getString(0);

        // Only the header background differs between the two themes here.
        if(theme == R.style.LightTheme){
            header.setBackgroundColor(Color.parseColor("#F3F5F8"));
        }else{
            header.setBackgroundColor(Color.parseColor("#454545"));
        }
    }
    //endregion

    //region binds
    private void bindViews(View view) {
        root = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_root);
        // The 80 prefix makes an #AARRGGBB colour at alpha 0x80, roughly half opacity: "#414141"
        // becomes "#80414141".
        root.setBackgroundColor(Color.parseColor("#80" + themeColor.replace("#", "")));

        card = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_card);

        header = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_header);
        headerText = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_header_close);
        // Close icon tinted with the ThemeColors accent.
        androidx.core.graphics.drawable.DrawableCompat.setTint(closeButton.getDrawable(), ThemeColors.getInstance().getAccentColor());

        body = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_body);

        contractorsText = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_body_kontrahenci_text);
        // Each of the four action labels takes the same accent colour for its text.
        contractorsText.setTextColor(ThemeColors.getInstance().getAccentColor());

        addText = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_body_dodaj_text);
        addText.setTextColor(ThemeColors.getInstance().getAccentColor());

        renameText = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_body_zmien_nazwe_text);
        renameText.setTextColor(ThemeColors.getInstance().getAccentColor());

        deleteText = view.findViewById(R.id.fragment_grupa_kontrahentow_menu_body_usun_text);
        deleteText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }
    //endregion

}
