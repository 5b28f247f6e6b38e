/*
 * Binds the address form and fills it from the activity's current order, or navigates back when
 * there is no order. Submitting first checks that the combined street line is at most 30
 * characters. If it is, the fields are written to the order and the screen navigates back. If not,
 * a warning dialog is shown, and only one can be visible at a time. The postal code field inserts
 * a dash after the second character as the user types.
 */
package pl.alnedex.mobile2.fragment.zamawianie_kart;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

/**
 * Edits the card delivery address held by activity.getOrder(). Saving writes all five
 * fields back and returns to the previous screen.
 */
public class ZamawianieKartyAdresFragment extends Fragment {

    private View rootView;

    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private MyNewEditText postalCodeField;
    private MyNewEditText cityField;
    private MyNewEditText streetField;
    private MyNewEditText houseField;
    private MyNewEditText flatField;
    private TextView hintText;
    private MyNewButton submitButton;

    ZamawianieKartyActivity activity;
    NavController navController;

    private String emptyText = "";

    /**
     * Read from the theme attribute text2pom in bindViews.
     */
    private String textColor = "#414141";
    int themeRes = R.style.LightTheme;

    /**
     * Holds the parameters of the warning most recently built by createWarningDialog.
     */
    private ConfirmDialogParams warningDialog = null;
    /**
     * Tracked so that repeated invalid submits do not stack dialogs.
     */
    private Dialog shownDialog = null;

    /**
     * Builds a warning whose title is the localised "uwaga" text, upper-cased with the Polish
     * locale. It has a single OK button, because the second label is empty. All callbacks are
     * empty, so the dialog only closes.
     */
    private ConfirmDialogParams createWarningDialog(String text)
    {
        warningDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text,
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

        return warningDialog;
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.zmien_adres_wysylki_karty));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onToolbarBackClick);
    }

    private void bindViews(View view) {

        // Looks up the navigation host in the activity layout. It throws if that host is not
        // present.
        navController = Navigation.findNavController(activity, R.id.zamawianie_karty_nav_host_fragment);

        themeRes = R.style.LightTheme;
        try {
            // If this fails, themeRes stays LightTheme.
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {

        }

        TypedArray attrstandardarray = activity.getTheme().obtainStyledAttributes(themeRes, new int[] {R.attr.text2pom});
        textColor = attrstandardarray.getString(0);
        attrstandardarray.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        // Called here because it needs the toolbar views bound just above.
        setupToolbar();

        postalCodeField = (MyNewEditText) view.findViewById(R.id.zamawianie_karty_adres_kod);
        postalCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // postal code format: XX-XXX
                if(!s.toString().contains("-") && s.length() > 2) {
                    // Typing "123" becomes "12-3", and pasting "12345" becomes "12-345". The
                    // insert re-fires afterTextChanged, but the text then contains a dash, so
                    // there is no further insert. Deleting the dash from text longer than two
                    // characters puts it back at index 2.
                    s.insert(2, "-");
                }

            }
        });

        cityField = view.findViewById(R.id.zamawianie_karty_adres_miejscowosc);
        streetField = view.findViewById(R.id.zamawianie_karty_adres_ulica);

        houseField = view.findViewById(R.id.zamawianie_karty_adres_dom);
        flatField = view.findViewById(R.id.zamawianie_karty_adres_lokal);
        hintText = view.findViewById(R.id.zamawianie_karty_adres_opis);

        submitButton = view.findViewById(R.id.zamawianie_karty_adres_button);
    }

    private void onToolbarBackClick(View view) {
        activity.onBackPressed();
    }

    /**
     * Pre-fills all five fields from the order. Without an order the fragment leaves at once.
     */
    private void fillAddressFields() {

        if(activity.getOrder() != null) {
            postalCodeField.setText(activity.getOrder().getPostalCode());
            cityField.setText(activity.getOrder().getCity());
            streetField.setText(activity.getOrder().getStreet());
            houseField.setText(activity.getOrder().getHouseNumber());
            flatField.setText(activity.getOrder().getFlatNumber());
        }
        else
        {
            activity.onBackPressed();
        }
    }

    private void setupSubmitButton() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // An invalid address leaves the order untouched and keeps the screen open.
                if(validateAddress())
                {
                    saveAddress();
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Writes the fields in order. If any setter throws, the exception is ignored, earlier fields
     * stay written and the screen still navigates back.
     */
    private void saveAddress() {

        try {
            activity.getOrder().setPostalCode(postalCodeField.getText().toString());
            activity.getOrder().setCity(cityField.getText().toString());
            activity.getOrder().setStreet(streetField.getText().toString());
            activity.getOrder().setHouseNumber(houseField.getText().toString());
            activity.getOrder().setFlatNumber(flatField.getText().toString());

        } catch (Exception e) {

        }
    }

    private boolean validateAddress() {

        // Example: a 24-character street with house "12" and flat "34" gives 24 + 1 + 2 + 3 = 30
        // characters and passes. Flat "345" gives 31 characters and is rejected.
        if(buildAddressLine().trim().length() > 30)
        {

            // A new dialog is created only when none exists or the previous one has been closed.
            if(shownDialog == null || !shownDialog.isShowing()) {

                shownDialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.adres_dlugi)));
                // The activity applies its own styling to the dialog.
                activity.styleDialog(shownDialog);

            }

            return false;
        }

        return true;
    }

    /**
     * Joins the trimmed street and house number with a space, and appends "/flat" only when the
     * flat number is non-blank. Postal code and city are not included in the length check.
     */
    private String buildAddressLine() {

        String ulica = streetField.getText().toString().trim() + " "+ houseField.getText().toString().trim();

        if(!flatField.getText().toString().trim().equalsIgnoreCase("")) {
            ulica += "/" + flatField.getText().toString().trim();
        }

        return ulica;
    }

    @Override
    public void onDestroyView() {


        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_zamawianie_karty_adres, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        activity = (ZamawianieKartyActivity)getActivity();

        // bindViews must come first, because fillAddressFields and setupSubmitButton use the
        // fields it assigns.
        bindViews(rootView);

        fillAddressFields();

        setupSubmitButton();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
