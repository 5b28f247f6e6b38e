/*
 * Shows a form that turns a History record, passed in the navigation arguments, into a new
 * Contractor2. The record supplies an account number and four name lines, taken from either its
 * sender or its recipient side; the user picks or types a group and enters a description.
 * onViewCreated runs initViews, bindContractorData and setListeners in that order, because binding
 * and listeners need the views found first. The name lines are kept in fields between binding and
 * confirmation. On a valid confirm the contractor is stored on the hosting ContractorActivity and
 * passed to the confirmation screen.
 */
package pl.alnedex.mobile2.fragment.contractors;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class AddContractorFragment extends Fragment implements SimpleCallback {

    /**
     * Set in bindContractorData from the activity's group, or else from the first menu section; it
     * stays null when no menu sections exist, and then the typed group field is shown instead of
     * the spinner.
     */
    private MenuSection selectedGroup = null;
    /**
     * Holds the alert shown by validateInput, so that a visible one can be dismissed before the
     * next one replaces it.
     */
    private Dialog dialog = null;
    private ConfirmDialogParams messageDialog = null;

    private String placeholder = "";
    /**
     * Overwritten in initViews with the theme's text2pom attribute.
     */
    private String textColorHex = "#414141";
    int themeStyle = R.style.LightTheme;

    /**
     * Assigned in onActivityCreated and used again by onConfirmClicked to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;
    private Dialog loadingDialog;

    NavController navController;
    private View rootView;
    ContractorActivity activity;

    /**
     * Trimmed name lines saved by bindContractorData and copied unchanged into the contractor on
     * confirm, blank ones included, unlike recipientText, which skips blanks.
     */
    private String addressLine1 = "", addressLine2 = "", addressLine3 = "", addressLine4 = "";


    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private Spinner groupSpinner;
    private MyNewEditText groupEdit;
    private TextView groupSwitchText;
    private MySwitchCompat groupSwitch;
    private MyNewEditText descriptionEdit;
    private TextView accountText;
    private TextView recipientText;

    private MyNewButton confirmButton;

    /**
     * Builds both spinner listeners here so that setListeners can attach them later.
     */
    public AddContractorFragment() {
        touchListener = (View v, MotionEvent m) -> onGroupTouch(v, m);
        keyListener = (View v, int i, KeyEvent k) -> onGroupKey(v, i, k);
    }

    /**
     * Builds parameters for an alert with an empty title, the given message and a single OK button
     * tinted with the accent color; every callback is empty, so clicking only closes the alert.
     * The result is also kept in messageDialog.
     */
    private ConfirmDialogParams createMessageDialog(String message) {
        String sukcesParam = this.getString(R.string.ok);
        messageDialog = new ConfirmDialogParams(
                activity, "",
                message,
                sukcesParam,
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true, new DialogCallbacks() {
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
        });
        return messageDialog;
    }

    /**
     * Hides the soft keyboard when the typed group field loses focus; any exception is swallowed
     * so a focus change never fails.
     */
    private void onGroupEditFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(groupEdit.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * When the app has menu sections, the spinner and the switch are shown and typing is optional;
     * with none, only the text field is shown, so the group name must be typed.
     */
    private void bindContractorData(History dokument, MedicalRecord produkt) {
        // Grupa kontrahentów
        if (App.component.app().getMenuSections().size() > 0) {
            this.groupSpinner.setVisibility(View.VISIBLE);
            this.groupEdit.setVisibility(View.GONE);
            this.groupSwitchText.setVisibility(View.VISIBLE);
            this.groupSwitch.setVisibility(View.VISIBLE);
        } else {
            this.groupSpinner.setVisibility(View.GONE);
            this.groupEdit.setVisibility(View.VISIBLE);
            this.groupSwitchText.setVisibility(View.GONE);
            this.groupSwitch.setVisibility(View.GONE);
        }

        // Grupa kontrahentów
        if (activity != null) {
            this.selectedGroup = activity.getGroup();
            if (selectedGroup != null) {
                this.fillGroupSpinner(selectedGroup);
            } else {
                // Title for default group
                if (App.component.app().getMenuSections().size() > 0) {
                    this.selectedGroup = (MenuSection) App.component.app().getMenuSections().get(0);
                    this.fillGroupSpinner(selectedGroup);
                }
            }
        } else {
            // Title for default group
            if (App.component.app().getMenuSections().size() > 0) {
                this.selectedGroup = (MenuSection) App.component.app().getMenuSections().get(0);
                this.fillGroupSpinner(selectedGroup);
            }
        }

        // Dane odbiorcy
        String odbiorcaStr = "";
        // isWn selects the recipient side (Odbiorca fields, RachunekOdbiorcy); otherwise the
        // sender side (Nadawca fields, RachunekNadawcy) is used. Example: lines "A", "", "C", ""
        // give recipientText "A" and "C" on two lines, while addressLine2 and addressLine4 stay
        // "".
        if (!dokument.isWn()) {
            // Numer konta
            this.accountText.setText(App.component.clock().formatAccountNumber(dokument.getRachunekNadawcy().trim()));

            if (!dokument.getNadawca1().trim().equalsIgnoreCase("")) {
                odbiorcaStr += dokument.getNadawca1().trim();
            }

            if (!dokument.getNadawca2().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getNadawca2().trim();
            }

            if (!dokument.getNadawca3().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getNadawca3().trim();
            }

            if (!dokument.getNadawca4().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getNadawca4().trim();
            }

            this.addressLine1 = dokument.getNadawca1().trim();
            this.addressLine2 = dokument.getNadawca2().trim();
            this.addressLine3 = dokument.getNadawca3().trim();
            this.addressLine4 = dokument.getNadawca4().trim();
        } else if (dokument.isWn()) {
            // Numer konta
            this.accountText.setText(App.component.clock().formatAccountNumber(dokument.getRachunekOdbiorcy().trim()));

            if (!dokument.getOdbiorca1().trim().equalsIgnoreCase("")) {
                odbiorcaStr += dokument.getOdbiorca1().trim();
            }

            if (!dokument.getOdbiorca2().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getOdbiorca2().trim();
            }

            if (!dokument.getOdbiorca3().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getOdbiorca3().trim();
            }

            if (!dokument.getOdbiorca4().trim().equalsIgnoreCase("")) {
                odbiorcaStr += System.getProperty("line.separator") + dokument.getOdbiorca4().trim();
            }

            this.addressLine1 = dokument.getOdbiorca1().trim();
            this.addressLine2 = dokument.getOdbiorca2().trim();
            this.addressLine3 = dokument.getOdbiorca3().trim();
            this.addressLine4 = dokument.getOdbiorca4().trim();
        } else {
            return;
        }
        this.recipientText.setText(odbiorcaStr);

    }

    private View.OnTouchListener touchListener;

    /**
     * Consumes every touch event, so the spinner's own dropdown never opens; only ACTION_UP
     * navigates, which makes one tap open the group chooser once, with its search hidden.
     */
    private boolean onGroupTouch(View v, MotionEvent m) {
        if (m.getAction() == MotionEvent.ACTION_UP) {
            Bundle args = new Bundle();
            args.putBoolean("hideSearch", true);
            navController.navigate(R.id.action_addContractorFragment_to_chooseContractorGroupFragment, args);
        }
        return true;
    }

    private View.OnKeyListener keyListener;
    /**
     * Only DPAD_CENTER is consumed, and it navigates on key-up so that one press opens the chooser
     * once; other keys return false and keep their default handling.
     */
    private boolean onGroupKey(View v, int key, KeyEvent k) {
        if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (k.getAction() == KeyEvent.ACTION_UP) {
                Bundle args = new Bundle();
                args.putBoolean("hideSearch", true);
                navController.navigate(R.id.action_addContractorFragment_to_chooseContractorGroupFragment, args);
            }
            return true;
        } else {
            return false;
        }
    }

    private void initViews(View view) {
        // Looks up the controller through the activity's nav host, so activity must already be set
        // by onViewCreated.
        this.navController = Navigation.findNavController(activity, R.id.my_nav_host_contractor_fragment);

        this.loadingDialog = AppUtils.createWaitDialog(this.getActivity(), false);

        // Kolor
        themeStyle = R.style.LightTheme;
        try {
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        this.textColorHex = a.getString(0);
        // The TypedArray is recycled once the one attribute has been read.
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // Runs after the three toolbar views are found, since it uses all of them.
        setupToolbar();

        groupSpinner = view.findViewById(R.id.kontrahent_grupa_spinner);

        groupEdit = view.findViewById(R.id.kontrahent_grupa_edit);
        // Starts in spinner mode with the switch off; bindContractorData then adjusts this to the
        // menu sections available.
        groupEdit.setVisibility(View.GONE);

        groupSwitchText = view.findViewById(R.id.kontrahent_grupa_switch_text);

        groupSwitch = view.findViewById(R.id.kontrahent_grupa_switch);
        groupSwitch.setChecked(false);

        descriptionEdit = view.findViewById(R.id.kontrahent_opis_edit);

        accountText = view.findViewById(R.id.kontrahent_rachunek_text);
        recipientText = view.findViewById(R.id.kontrahent_odbiorca_text);

        confirmButton = view.findViewById(R.id.kontrahent_button);
    }

    /**
     * When the typed group field is visible, the group gets id -1 and the domestic type string;
     * otherwise the id comes from selectedGroup and the name from the spinner's text.
     */
    private void onConfirmClicked(View view) {
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (this.validateInput() == true) {
            Contractor2 newKontrahent = new Contractor2();

            if (groupEdit.getVisibility() == View.VISIBLE) {
                newKontrahent.setGroupId(-1);
                if (!groupEdit.getText().toString().trim().equalsIgnoreCase(""))
                    newKontrahent.setGroupName(groupEdit.getText().toString().trim());
                newKontrahent.setGroupType(getString(R.string.typ_grupy_krajowa));
            } else {
                newKontrahent.setGroupId(selectedGroup.getId());
                if (!groupSpinner.getSelectedItem().toString().trim().equalsIgnoreCase(""))
                    newKontrahent.setGroupName(groupSpinner.getSelectedItem().toString().trim());
                if (selectedGroup != null) {
                    // A group whose getEnabled is false gets typ_grupy_zagraniczna; an enabled one
                    // gets typ_grupy_krajowa.
                    newKontrahent.setGroupType((!selectedGroup.getEnabled())
                            ? getString(R.string.typ_grupy_zagraniczna)
                            : getString(R.string.typ_grupy_krajowa));
                }
            }

            newKontrahent.setDescription(descriptionEdit.getText().toString().trim());
            // Removes the display spaces, e.g. "12 3456 7890" becomes "1234567890".
            newKontrahent.setAccountNumber(accountText.getText().toString().trim().replaceAll(" ", ""));

            newKontrahent.setName1(addressLine1);
            newKontrahent.setName2(addressLine2);
            newKontrahent.setName3(addressLine3);
            newKontrahent.setName4(addressLine4);

            // The contractor is kept on the activity and also sent as the "kontrahent" argument of
            // the confirmation screen.
            activity.setContractor(newKontrahent);
            // PODGLĄD
            Bundle bundle = new Bundle();
            bundle.putParcelable("kontrahent", newKontrahent);
            Navigation.findNavController(this.getActivity(), R.id.my_nav_host_contractor_fragment).navigate(R.id.action_addContractorFragment_to_addContractorConfirmFragment, bundle);
        }
    }

    /**
     * Hides the toolbar menu, tints the back icon with the accent color and makes that icon finish
     * the activity.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.kontrahent));
        toolbarMenu.setVisibility(View.GONE);

        Drawable icon = toolbarImage.getDrawable();
        DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View view) {
        activity.finish();
    }

    /**
     * Checks run in order and stop at the first failure. The first fails when both the typed name
     * and the spinner text are empty. The second catches a visible but empty text field even when
     * the spinner has a title: with the switch on, an empty field and a spinner showing "Klienci",
     * the first check passes and the second fails. The third requires a description. Each failure
     * shows its message only while the activity is alive, yet returns false either way.
     */
    private boolean validateInput() {
        if ((this.groupEdit.getText().toString().trim().equalsIgnoreCase(""))
                && (this.groupSpinner.getSelectedItem() == null
                || this.groupSpinner.getSelectedItem().toString().trim().equalsIgnoreCase(""))
        ) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_grupy_pusta)));

                activity.displayDialog(dialog);
            }
            return false;
        } else if (groupEdit.getVisibility() == View.VISIBLE && groupEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_grupy_pusta)));

                activity.displayDialog(dialog);
            }
            return false;
        } else if (this.descriptionEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.opis_pusty)));

                activity.displayDialog(dialog);
            }
            return false;
        } else {
            return true;
        }
    }

    private void setListeners() {
        groupSpinner.setOnTouchListener(touchListener);
        groupSpinner.setOnKeyListener(keyListener);

        // Checked means typed mode. Unchecked returns to the spinner and clears the typed text, so
        // switching back later starts empty.
        groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupSpinner.setVisibility(View.GONE);
                    groupEdit.setVisibility(View.VISIBLE);
                } else {
                    groupSpinner.setVisibility(View.VISIBLE);
                    groupEdit.setVisibility(View.GONE);
                    groupEdit.getText().clear();
                }
            }
        });

        // The confirm button and the group field's focus handler are attached last, after the
        // spinner and the switch.
        confirmButton.setOnClickListener(v -> onConfirmClicked(v));

        groupEdit.setOnFocusChangeListener((v, focus) -> onGroupEditFocusChanged(v, focus));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the view to the container itself.
        return inflater.inflate(
                R.layout.fragment_operation_add_contractor, container, false);
    }

    /**
     * The SimpleCallback action closes the whole contractor activity.
     */
    @Override
    public void onAction() {
        activity.finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // Assumes the host is a ContractorActivity; the cast fails for any other host.
        this.activity = (ContractorActivity) getActivity();

        if (this.getArguments() != null) {
            Bundle kArgs = this.getArguments();

            // Poprzedni widok
            History dokument = (History) kArgs.getParcelable("history");
            MedicalRecord produkt = (MedicalRecord) kArgs.getParcelable("product");

            // If either the "history" or the "product" argument is missing, no views are bound and
            // no listeners are set.
            if (dokument != null && produkt != null) {
                initViews(view);
                bindContractorData(dokument, produkt);
                setListeners();
            }
        }
    }

    /**
     * Fills the spinner with one item: the group title with a capital first letter and the rest in
     * lower case, using the Polish locale. Example: "KLIENCI KRAJOWI" becomes "Klienci krajowi".
     * If building that title throws, as it does for an empty title, the first menu section's raw
     * title is used instead. A null group leaves the spinner unchanged.
     */
    public void fillGroupSpinner(MenuSection group) {
        if (group != null) {
            ArrayList<String> grupyArray = new ArrayList<>();
            try {
                String conTitle = String.valueOf(group.getTitle().substring(0, 1).toUpperCase(new Locale("pl", "PL"))
                        + group.getTitle().substring(1).toLowerCase(new Locale("pl", "PL")));
                grupyArray.add(conTitle);
            } catch (Exception e) {
                MenuSection g = (MenuSection) App.component.app().getMenuSections().get(0);
                grupyArray.add(g.getTitle());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, grupyArray);
            groupSpinner.setAdapter(adapter);

            groupSpinner.setSelection(0);
        }
    }

    /**
     * Called after onViewCreated, so getView is already set here; it hides the keyboard when the
     * screen first appears and keeps the manager for onConfirmClicked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // HIDE KEYBOARD
        inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
