/*
 * Shows the selected child's spending limits from the host JuniorActivity in up to three editable
 * rows, checks each amount against its maximum, and passes the changed ones to a confirmation
 * screen. onActivityCreated runs the setup in order: it finds the views, fills the rows through
 * handleSession and setupLimitFields, reads the "akcja" argument and binds the confirm button.
 * Focus-loss listeners check a row as soon as the user leaves it. The confirm button checks all
 * rows again, then builds a "type=value" list of the changed rows. Warnings share one dialog
 * field, so a new warning is only built when none is showing.
 */
package pl.alnedex.mobile2.fragment.junior;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * As a SimpleCallback, onAction uses the akcja read from the arguments to choose which screen to
 * navigate to.
 */
public class JuniorLimityFragment extends Fragment implements SimpleCallback {

    private ImageView toolbarBackButton;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private CardView limitsCard;
    private TextView limit1Label;
    private TextView limit2Label;
    private TextView limit3Label;
    private MyNewEditText limit1Input;
    private MyNewEditText limit2Input;
    private MyNewEditText limit3Input;
    private TextView limit1Max;
    private TextView limit2Max;
    private TextView limit3Max;
    private TextView limit1Currency;
    private TextView limit2Currency;
    private TextView limit3Currency;
    private MyNewButton confirmButton;
    /**
     * Holds the parameters last built by createMessageDialog. Each warning replaces them.
     */
    private ConfirmDialogParams messageDialog = null;
    /**
     * Starting value only. initViews overwrites it with the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    private String defaultText = "";
    /**
     * Fallback theme, used when the host activity's theme cannot be looked up in initViews.
     */
    int themeResId = R.style.LightTheme;
    WaitDialog loadingDialog;
    NavController navController;
    private View rootView;
    private InputMethodManager imm;
    /**
     * The warning dialog currently in use. showMessage checks it so that a warning is not stacked
     * on one already showing.
     */
    private Dialog dialog = null;
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    JuniorActivity activity;
    /**
     * Empty until onActivityCreated reads the arguments. onAction only acts on "szczegoly" or
     * "main", so any other value, this empty one included, makes it do nothing.
     */
    private String akcja = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_junior_limity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because initViews and the row binding in setupLimitFields both need the root view
        // later, in onActivityCreated.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup happens here rather than in onViewCreated because it needs both the view and the host
     * activity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any keyboard left open by the previous screen.
        imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
        // The host must be a JuniorActivity. Its getSelectedChild() supplies the child whose limits are
        // edited here.
        activity = (JuniorActivity) requireContext();
        // Must run before handleSession and bindConfirmButton, since both use the input views and
        // navController that it sets.
        initViews(rootView);

        // With no child selected there is nothing to edit, so the user is sent back.
        if (activity.getSelectedChild() != null) {
            handleSession(activity.getSelectedChild());
            //akcja
            try {
                // Arguments present: akcja is taken from them and defaults to "main". Arguments
                // absent: the fragment navigates straight to the main screen and akcja stays
                // empty.
                if (getArguments() != null){
                    akcja = "";
                    try{
                        akcja = getArguments().getString("akcja");
                        // Bundle.getString returns null when the key is absent, so a missing
                        // "akcja" becomes "main".
                        if (akcja == null){
                            akcja = "main";
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        akcja = "main";
                    }
                }
                else{
                    navController.navigate(R.id.action_juniorLimityFragment_to_juniorMainFragment);
                }
            }
            catch (Exception ex){
                // Any failure while reading arguments or navigating sends the user back instead.
                ex.printStackTrace();
                activity.onBackPressed();
            }
            // Runs whether or not the arguments were present.
            bindConfirmButton();
        } else {
            activity.onBackPressed();
        }
    }

    @Override
    public void onAction(){
        // The comparison trims and ignores case, so " Main " also leads to the main screen.
        if (akcja.trim().equalsIgnoreCase("szczegoly")){
            navController.navigate(R.id.action_juniorLimityFragment_to_juniorSzczegolyDzieckoFragment);
        }
        else if (akcja.trim().equalsIgnoreCase("main")){
            navController.navigate(R.id.action_juniorLimityFragment_to_juniorMainFragment);
        }
    }

    /**
     * The limits are read again from activity.getSelectedChild() rather than from child, so both calls
     * must return the same child.
     */
    private void handleSession(Child child) {
        // If BLIK is not enabled for the child, no rows are filled and the user is sent back.
        if (child.isBlikEnabled()) {
            setupLimitFields(activity.getSelectedChild().getLimits());
        } else {
            activity.onBackPressed();
        }
    }

    private void showMessage(String message){
        // Hides the keyboard first so the warning is not covered.
        imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
        // A new dialog is only built when no earlier one exists or it is no longer showing.
        // Otherwise this message is dropped.
        if ( dialog == null || !dialog.isShowing()){
            dialog =  AppUtils.createAlertDialog(createMessageDialog(message));
            // Hands the new dialog to the host activity for styling.
            activity.styleDialog(dialog);
        }
    }

    /**
     * An empty list sends the user back. Only the first three entries are bound, because the
     * switch has no case for a fourth or later index.
     */
    private void setupLimitFields(ArrayList<CardLimit> list) {
        if (list.size() >= 1) {
            limitsCard.setVisibility(View.VISIBLE);
            // Any exception while binding ends the loop silently. Rows bound before the failure
            // stay as they are.
            try {
                for(int i=0;i<list.size();i++) {
                    switch (i) {
                        case 0: {
                            // Passes the root view, the row's stored value, its description, its
                            // maximum and the fixed currency "PLN", together with the IDs of the
                            // row's input, label, maximum and currency views.
                            App.component.clock().bindLimitRow(
                                    rootView, list.get(i).getValue(), R.id.junior_limit_1,
                                    R.id.junior_limit_1_label, list.get(i).getDescription(),
                                    R.id.junior_limit_1_max, list.get(i).getMaxValue(),
                                    "PLN", R.id.junior_limit_1_waluta
                            );
                            // The listener runs later, outside the surrounding try, so an
                            // exception thrown in it is not caught there.
                            limit1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {

                                    // Requires the input's background to be a GradientDrawable,
                                    // because the cast fails otherwise.
                                    final GradientDrawable shape = (GradientDrawable) limit1Input.getBackground();
                                    if (b) {
                                        //focus
                                        shape.setStroke(2, pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor());
                                    }else{
                                        //hideKeyboardOne
                                        imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
                                        // On focus loss the stroke goes back to width 3 in the
                                        // theme's strColor. On focus gain it is width 2 in the
                                        // accent colour.
                                        shape.setStroke(3, pl.alnedex.mobile2.utils.UiHelpers.COMPANION.resolveThemeColor(requireContext(), R.attr.strColor));
                                    }
                                    // Runs only when focus leaves a non-empty field. Whitespace is
                                    // stripped from the input and from the maximum before they are
                                    // compared as decimals. For example, "2 500" against a maximum
                                    // of "2 000" compares 2500 with 2000. Above the maximum, or not
                                    // a number, the warning is shown and the field goes back to the
                                    // stored value.
                                    if (!b)
                                        if (limit1Input.getText().toString().replaceAll("\\s", "").trim().length() > 0)
                                            if (exceedsMax(limit1Input.getText().toString(), list.get(0).getMaxValue()))
                                            {
                                                showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + list.get(0).getDescription() + " " + getString(R.string.wynosi) + " " + list.get(0).getMaxValue() + " PLN");
                                                // Restores the value the row was loaded with, not
                                                // the last valid value the user typed.
                                                limit1Input.setText(list.get(0).getValue());
                                            }
                                }
                            });
                            break;
                        }
                        case 1: {
                            App.component.clock().bindLimitRow(
                                    rootView, list.get(i).getValue(), R.id.junior_limit_2,
                                    R.id.junior_limit_2_label, list.get(i).getDescription(),
                                    R.id.junior_limit_2_max, list.get(i).getMaxValue(),
                                    "PLN", R.id.junior_limit_2_waluta
                            );
                            // Same rules as the first row's listener, applied to list index 1.
                            limit2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {

                                    final GradientDrawable shape = (GradientDrawable) limit2Input.getBackground();
                                    if (b) {
                                        //focus
                                        shape.setStroke(2, pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor());
                                    }else{
                                        //hideKeyboardOne
                                        imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
                                        shape.setStroke(3, pl.alnedex.mobile2.utils.UiHelpers.COMPANION.resolveThemeColor(requireContext(), R.attr.strColor));
                                    }

                                    // Checked only on focus loss and only when the field, without
                                    // whitespace, is not empty.
                                    if (!b)
                                        if (limit2Input.getText().toString().replaceAll("\\s", "").trim().length() > 0)
                                            if (exceedsMax(limit2Input.getText().toString(), list.get(1).getMaxValue())) {
                                                showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + list.get(1).getDescription() + " " + getString(R.string.wynosi) + " " + list.get(1).getMaxValue() + " PLN");
                                                // Goes back to the stored value of list index 1.
                                                limit2Input.setText(list.get(1).getValue());
                                            }
                                }
                            });
                            break;
                        }
                        case 2: {
                            App.component.clock().bindLimitRow(
                                    rootView, list.get(i).getValue(), R.id.junior_limit_3,
                                    R.id.junior_limit_3_label, list.get(i).getDescription(),
                                    R.id.junior_limit_3_max, list.get(i).getMaxValue(),
                                    "PLN", R.id.junior_limit_3_waluta
                            );
                            // Same rules as the first row's listener, applied to list index 2.
                            limit3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {

                                    final GradientDrawable shape = (GradientDrawable) limit3Input.getBackground();
                                    if (b) {
                                        //focus
                                        shape.setStroke(2, pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor());
                                    }else{
                                        //hideKeyboardOne
                                        imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
                                        shape.setStroke(3, pl.alnedex.mobile2.utils.UiHelpers.COMPANION.resolveThemeColor(requireContext(), R.attr.strColor));
                                    }

                                    // Checked only on focus loss and only when the field, without
                                    // whitespace, is not empty.
                                    if (!b)
                                        if (limit3Input.getText().toString().replaceAll("\\s", "").trim().length() > 0)
                                            if (exceedsMax(limit3Input.getText().toString(), list.get(2).getMaxValue())) {
                                                showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + list.get(2).getDescription() + " " + getString(R.string.wynosi) + " " + list.get(2).getMaxValue() + " PLN");
                                                // Goes back to the stored value of list index 2.
                                                limit3Input.setText(list.get(2).getValue());
                                            }
                                }
                            });
                            break;
                        }
                    }
                }

            } catch (Exception e) {
            }
        } else {
            // A child with no limits has nothing to show here, so the user is sent back.
            activity.onBackPressed();
        }
    }

    /**
     * Builds the warning's parameters with the uppercased "uwaga" text as title, the given caption
     * and the platform OK label. All four callbacks are empty, so the dialog only closes and does
     * nothing else.
     */
    private ConfirmDialogParams createMessageDialog(String captionText){
        // Uses a Polish locale for toUpperCase, so Polish letters are uppercased by Polish rules
        // and not the device locale's.
        messageDialog = new ConfirmDialogParams(requireActivity(),
                getString(R.string.uwaga).toUpperCase(new Locale("pl","PL")),
                captionText,
                getString(android.R.string.ok),
                "",
                pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor(),
                pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor(),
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

    /**
     * Needs activity to be set already, because the nav controller, wait dialog and theme are all
     * resolved through it.
     */
    private void initViews(View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);

        // Created here and dismissed in onDestroyView, so that method relies on initViews having
        // run.
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        themeResId = R.style.LightTheme;
        try {
            // Reads the activity's own theme from the package manager. If the lookup throws, the
            // theme stays LightTheme.
            ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResId = ai.getThemeResource();
        } catch (Exception e) {
        }
        // Resolves text2pom against that theme as a string. The TypedArray is recycled right
        // after, as Android requires.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarBackButton = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // Must come after the four toolbar views above are found, because setupToolbar uses them.
        setupToolbar();

        limitsCard = (CardView) view.findViewById(R.id.junior_limity_card);

        limit1Label = (TextView) view.findViewById(R.id.junior_limit_1_label);
        limit1Input = (MyNewEditText) view.findViewById(R.id.junior_limit_1);
        limit1Max = (TextView) view.findViewById(R.id.junior_limit_1_max);
        limit1Currency = (TextView) view.findViewById(R.id.junior_limit_1_waluta);

        limit2Label = (TextView) view.findViewById(R.id.junior_limit_2_label);
        limit2Input = (MyNewEditText) view.findViewById(R.id.junior_limit_2);
        limit2Max = (TextView) view.findViewById(R.id.junior_limit_2_max);
        limit2Currency = (TextView) view.findViewById(R.id.junior_limit_2_waluta);

        limit3Label = (TextView) view.findViewById(R.id.junior_limit_3_label);
        limit3Input = (MyNewEditText) view.findViewById(R.id.junior_limit_3);
        limit3Max = (TextView) view.findViewById(R.id.junior_limit_3_max);
        limit3Currency = (TextView) view.findViewById(R.id.junior_limit_3_waluta);

        // The click handler is attached later, in bindConfirmButton.
        confirmButton = (MyNewButton) view.findViewById(R.id.junior_limit_button);
    }

    /**
     * Back in the toolbar behaves exactly like the system back action on the host.
     */
    private void onBackClicked(View v){
        activity.onBackPressed();
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.limity));
        // The menu is hidden, but its icon is still tinted below.
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarBackButton.getDrawable(), pl.alnedex.mobile2.theme.ThemeColors.getInstance().getAccentColor());
        // Done by a method reference through the lambda, so back handling stays in one place.
        toolbarBackButton.setOnClickListener((v -> JuniorLimityFragment.this.onBackClicked(v)));
    }

    private void bindConfirmButton(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hideKeyboard
                imm.hideSoftInputFromWindow(requireView().getWindowToken(),0);
                // If any row fails the check, the warnings are all this click produces, and the
                // user stays on this screen.
                if (validateLimits()) {
                    String limity = buildLimitsString();
                    // An empty result means no row differs from its stored value, so a click with
                    // nothing changed does nothing.
                    if (!limity.trim().equalsIgnoreCase("")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("akcja", "zmien_limity_blik");
                        // Calls buildLimitsString a second time. It gives the same text because
                        // the inputs cannot change between the two calls.
                        bundle.putString("limity", buildLimitsString());
                        // Hands the changed limits and the action name to the confirmation screen,
                        // which does the actual change.
                        navController.navigate(R.id.action_juniorLimityFragment_to_juniorConfirmFragment, bundle);
                    }
                }
            }
        });
    }

    /**
     * For each of up to three rows, compares the stored value with the input after removing all
     * whitespace and ignoring case. For a changed row it appends "type=value;", using the cleaned
     * input. For example, stored "1 000" and input "1000" are equal and skipped, while stored
     * "500" with input "750" for type A gives "A=750". A field the user emptied also counts as
     * changed and is sent as "A=" with no value.
     */
    private String buildLimitsString(){
        String result = "";
        // Loops over the child's current limits. Indexes above 2 hit no case and add nothing.
        for(int i=0;i<activity.getSelectedChild().getLimits().size();i++){
            switch (i) {
                case 0:{
                    if (!activity.getSelectedChild().getLimits().get(0).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit1Input.getText().toString().replaceAll("\\s", "").trim())){
                        result = result + activity.getSelectedChild().getLimits().get(0).getType() + "=" + limit1Input.getText().toString().replaceAll("\\s", "").trim() + ";";
                    }
                    break;
                }
                case 1:{
                    if (!activity.getSelectedChild().getLimits().get(1).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit2Input.getText().toString().replaceAll("\\s", "").trim())){
                        result = result + activity.getSelectedChild().getLimits().get(1).getType() + "=" + limit2Input.getText().toString().replaceAll("\\s", "").trim() + ";";
                    }
                    break;
                }
                case 2:{
                    if (!activity.getSelectedChild().getLimits().get(2).getValue().replaceAll("\\s", "").trim().equalsIgnoreCase(limit3Input.getText().toString().replaceAll("\\s", "").trim())){
                        result = result + activity.getSelectedChild().getLimits().get(2).getType() + "=" + limit3Input.getText().toString().replaceAll("\\s", "").trim() + ";";
                    }
                    break;
                }
            }
        }
        // Removes the trailing semicolon. For example, "A=750;B=300;" becomes "A=750;B=300". An
        // empty result is left as it is.
        if (!result.trim().equalsIgnoreCase("")){
            result = result.substring(0,result.length() -1);
        }
        return result;
    }

    /**
     * err stays true when every non-empty row is within its maximum and becomes false on any row
     * above it or not a number. The loop keeps going after a failure, so every row is checked.
     * Empty inputs pass.
     */
    private boolean validateLimits(){
        boolean err = true;
        for(int i=0;i<activity.getSelectedChild().getLimits().size();i++){
            switch (i){
                case 0:{
                    // Empty fields skip the check and count as valid.
                    if (limit1Input.getText().toString().replaceAll("\\s","").trim().length() > 0){
                        if (exceedsMax(limit1Input.getText().toString(), activity.getSelectedChild().getLimits().get(0).getMaxValue())){
                            // When an earlier row's warning is still showing, showMessage drops
                            // this one, so the user may see only the first failure.
                            showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + activity.getSelectedChild().getLimits().get(0).getDescription() + " " + getString(R.string.wynosi) + " " + activity.getSelectedChild().getLimits().get(0).getMaxValue() + " PLN");
                            err = false;
                        }
                    }
                    break;
                }
                case 1:{
                    if (limit2Input.getText().toString().replaceAll("\\s","").trim().length() > 0){
                        if (exceedsMax(limit2Input.getText().toString(), activity.getSelectedChild().getLimits().get(1).getMaxValue())){
                            showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + activity.getSelectedChild().getLimits().get(1).getDescription() + " " + getString(R.string.wynosi) + " " + activity.getSelectedChild().getLimits().get(1).getMaxValue() + " PLN");
                            err = false;
                        }
                    }
                    break;
                }
                case 2:{
                    if (limit3Input.getText().toString().replaceAll("\\s","").trim().length() > 0){
                        if (exceedsMax(limit3Input.getText().toString(), activity.getSelectedChild().getLimits().get(2).getMaxValue())){
                            showMessage(getString(R.string.maksymalna_kwota_limitu) + " " + activity.getSelectedChild().getLimits().get(2).getDescription() + " " + getString(R.string.wynosi) + " " + activity.getSelectedChild().getLimits().get(2).getMaxValue() + " PLN");
                            err = false;
                        }
                    }
                    break;
                }
            }
        }
        return err;
    }

    /**
     * Returns true when the input is above the maximum, or when either text is not a number.
     * Whitespace is removed and a comma becomes a dot before parsing. For example, "1 500,50"
     * against "1500" compares 1500.50 with 1500, which gives true. An amount equal to the maximum
     * passes.
     */
    private boolean exceedsMax(String input, String max) {
        try {
            // BigDecimal.compareTo ignores scale, so "1500.0" and "1500" count as equal. Decimal
            // amounts are compared exactly, without rounding.
            return new BigDecimal(input.replaceAll("\\s", "").replace(",", ".")).compareTo(new BigDecimal(max.replaceAll("\\s", "").replace(",", "."))) > 0;
        } catch (NumberFormatException e) {
            // Unparsable input is treated like an amount above the maximum, so it also raises the
            // warning and the row is restored.
            return true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the wait dialog created in initViews, and any warning dialog, so neither
        // outlives the fragment's view.
        loadingDialog.dismiss();
        if (dialog != null){
            dialog.dismiss();
        }
    }
}
