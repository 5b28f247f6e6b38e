/*
 * Collects a new AccountGroup's name and type and passes them to a confirmation step. Setup runs
 * in onActivityCreated: it hides the keyboard, casts the host to KontrahentActivity, and calls
 * bindViews to find the nav controller, theme, toolbar, spinner and inputs. After that,
 * setupSaveButton wires the save action. Saving first requires a non-blank name and otherwise
 * shows a single warning dialog; a valid entry is packed into a bundle and sent to the
 * confirmation fragment. Dialogs are kept in fields so onStop can dismiss them, and onAction jumps
 * straight to the group list.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Views are bound in onActivityCreated rather than onViewCreated; onViewCreated only stores the
 * root view that bindViews later searches.
 */
public class KontrahenciDodajGrupeFragment extends Fragment implements SimpleCallback {

    private ImageView bToolbarImage;
    private TextView bToolbarText;
    private FrameLayout bToolbarMenu;
    private View rootView;
    private MyNewButton saveButton;
    private Spinner typeSpinner;
    private MyNewEditText nameEdit;
    private InputMethodManager imm;
    KontrahentActivity activity;
    private Dialog settingsDialog;
    /**
     * The warning dialog last built. validateName checks it to avoid opening a second one while it
     * shows, and onStop dismisses it.
     */
    private Dialog warningDialog = null;
    /**
     * Parameters from the latest getWarningDialog call; each call replaces them.
     */
    private ConfirmDialogParams messageDialog = null;
    NavController navController;
    /**
     * Starts as LightTheme and is replaced in bindViews by the activity's declared theme when that
     * lookup succeeds.
     */
    int theme = R.style.LightTheme;
    private String color = "#414141";

    WaitDialog navigator;

    /**
     * Builds parameters for a one-button notice. They hold the uppercased uwaga title, the given
     * message, the platform OK label, an empty second label, accent colors for both colors, and
     * callbacks that all do nothing.
     */
    private ConfirmDialogParams getWarningDialog(String message) {
        messageDialog = new ConfirmDialogParams(activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(android.R.string.ok),
                "",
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
                }
        );

        return messageDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kontrahenci_dodaj_grupe, container, false);
    }

    @Override
    public void onAction() {
        // Host-triggered shortcut straight to the group list; any typed name is dropped.
        navController.navigate(R.id.action_kontrahenciDodajGrupeFragment_to_listaGrupKontrahentowFragment);
    }

    @Override
    public void onStop() {
        // Dismissing on stop keeps a dialog from staying attached to the activity's window after
        // the fragment leaves the screen.
        super.onStop();
        if (settingsDialog != null)
            settingsDialog.dismiss();

        if (warningDialog != null)
            warningDialog.dismiss();

    }

    /**
     * Shows the dialog and makes links in its message view clickable. When bank_knr is "9511", it
     * also sets the poppinsregular font on the message and on alertTitle, if those views exist.
     */
    public void styleDialog(Dialog dialog) {
        // show() comes first so the dialog's content views exist before findViewById looks them
        // up.
        if (dialog != null) {
            dialog.show();
        }

        // The default keeps the comparison below working if the resource lookup throws.
        String bank_knr = "0000";
        try{
            bank_knr = getString(R.string.bank_knr);
        } catch (Exception ignored){

        }

        if (bank_knr.equalsIgnoreCase("9511")) {
            (((TextView) dialog.findViewById(android.R.id.message))).setMovementMethod(LinkMovementMethod.getInstance());
            (((TextView) dialog.findViewById(android.R.id.message))).setLinksClickable(true);

            Typeface face = ResourcesCompat.getFont(activity, R.font.poppinsregular);
            TextView wiadomosc = dialog.findViewById(android.R.id.message);
            if (wiadomosc != null) {
                wiadomosc.setTypeface(face);
            }
            TextView wiadomosc2 = dialog.findViewById(R.id.alertTitle);
            if (wiadomosc2 != null) {
                wiadomosc2.setTypeface(face);
            }
        } else {
            (((TextView) dialog.findViewById(android.R.id.message))).setMovementMethod(LinkMovementMethod.getInstance());
            (((TextView) dialog.findViewById(android.R.id.message))).setLinksClickable(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Hides any open keyboard when the screen opens, using the fragment view's window
            // token.
            imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            // activity must be assigned before bindViews, which uses it for navigation, theme and
            // dialogs. setupSaveButton must follow bindViews because it uses saveButton. A failure
            // anywhere here is only printed and leaves the screen partly set up.
            activity = (KontrahentActivity) getActivity();
            bindViews(rootView);
            setupSaveButton();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void bindViews(View view) {
        // Controller of the activity's nav host, shared by onAction and the save button.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);

        navigator = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        theme = R.style.LightTheme;

        try {
            // getActivityInfo can throw when the component is not found; LightTheme is then kept.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            theme = activityInfo.getThemeResource();
        } catch (Exception ignored) {
        }

        TypedArray t3 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        color = t3.getString(0);
        t3.recycle();

        bToolbarImage = view.findViewById(R.id.new_toolbar_image);
        bToolbarText = view.findViewById(R.id.new_toolbar_text);
        bToolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        typeSpinner = view.findViewById(R.id.dodaj_grupe_rodzaj_spinner);
        // The spinner background must be a LayerDrawable with at least two layers, because layer
        // index 1 receives the accent tint.
        LayerDrawable bgShape = (LayerDrawable) typeSpinner.getBackground();

        Drawable shape = bgShape.getDrawable(1);
        DrawableCompat.setTint(shape, ThemeColors.getInstance().getAccentColor());

        // The save button compares the selection with the grupa_krajowa string, so picking that
        // first entry is what yields true.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.grupa_krajowa));
        items.add(getString(R.string.grupa_zagraniczna));
        try {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_item, items);
            dataAdapter.setDropDownViewResource(R.layout.spinner_custom_item);
            typeSpinner.setAdapter(dataAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        nameEdit = view.findViewById(R.id.dodaj_grupe_nazwa);
        saveButton = view.findViewById(R.id.zapisz_grupe_button);
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void setupToolbar() {
        bToolbarText.setText(getString(R.string.grupy_kontrahentow));

        bToolbarMenu.setVisibility(View.GONE);

        // Tints the back icon with the accent color, and its click goes to the activity's back
        // handling.
        Drawable backIcon = (bToolbarImage).getDrawable();
        DrawableCompat.setTint(backIcon, ThemeColors.getInstance().getAccentColor());

        bToolbarImage.setOnClickListener(view -> onBackClicked(view));
    }

    private void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name stops here with no navigation; validateName has already shown the
                // warning.
                if (!validateName()) return;

                // True only when the selected label equals grupa_krajowa, ignoring surrounding
                // spaces and letter case.
                boolean isPolishGroup = typeSpinner.getSelectedItem().toString().trim().equalsIgnoreCase(getString(R.string.grupa_krajowa));
                // The name is passed untrimmed, because only the emptiness check trims it. For
                // example, "  Alfa  " keeps its spaces.
                String name = nameEdit.getText().toString();

                AccountGroup group = new AccountGroup();
                // The group type travels in AccountGroup's expanded flag.
                group.setExpanded(isPolishGroup);
                group.setTitle(name);

                Bundle bundle = new Bundle();

                // "dodaj_grupe" is also one of the three action names that
                // KontrahenciWynikFragment treats as group actions.
                bundle.putString("akcja", "dodaj_grupe");
                bundle.putParcelable("grupa", group);

                navController.navigate(R.id.action_kontrahenciDodajGrupeFragment_to_kontrahenciPotwierdzFragment, bundle);
            }
        });
    }

    private boolean validateName() {
        String name = nameEdit.getText().toString().trim();
        if (name.equalsIgnoreCase("")) {
            // A name such as "   " trims to "", so a warning is built, unless one is already
            // showing, which keeps repeated taps from stacking dialogs. The method returns false
            // either way.
            if (warningDialog == null || !warningDialog.isShowing()) {
                warningDialog = AppUtils.createDialog(getWarningDialog(getString(R.string.nazwa_grupy_pusta)));
                styleDialog(warningDialog);
            }
            return false;
        }

        return true;
    }

}
