/*
 * Lets the user pick a transfer type for a payment to another account before moving on to the
 * card-scan destination. onViewCreated reads the contractor and the flags from the arguments and
 * finishes the activity if no contractor arrives; otherwise loadPaymentTypes asks the repository
 * for the contractor's types. When the fetch succeeds with exactly one type, the screen navigates
 * on at once. With several types it fills a spinner, and each selection decodes and shows that
 * type's description. The next button then forwards the chosen type name together with the
 * contractor, while the app-wide bill list is the shared state the spinner callback reads by
 * position.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.app.Dialog;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.SpinnerAdapter;

public class SmartCardPaymentTypeFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    SmartCardActivity activity;
    /**
     * Assigned in onActivityCreated. Both navigation paths read it, so they rely on that call
     * having run.
     */
    NavController navController;
    private View rootView;
    private Dialog progressDialog = null;
    /**
     * Built in bindViews, shown by the repository's refresh callback and dismissed when data
     * arrives.
     */
    private Dialog loadingDialog;
    private ConfirmDialogParams messageDialog = null;
    /**
     * Hidden in bindViews and shown only once populateSpinner finds at least one type.
     */
    private CardView typeCard;
    private MyNewButton nextButton;
    private TextView detailsText;
    private boolean ownAccountPayment = false;
    private boolean otherAccountPayment = false;
    private Contractor2 contractor = null;
    int themeRes = R.style.LightTheme;
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    private Spinner typeSpinner;
    /**
     * Spinner labels, rebuilt from the app-wide bill list so that index i here matches
     * getBills().get(i) in onItemSelected.
     */
    private ArrayList<String> typeNames = new ArrayList<>();
    /**
     * Null until the spinner reports a selection; the next button does nothing while it is null or
     * its name is blank.
     */
    private Bill selectedType = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_card_payment_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (SmartCardActivity) getActivity();
        bindViews(view);
        typeSpinner.setOnItemSelectedListener(this);
        // Each argument is read in its own try, so a bad value resets only that field; missing
        // arguments close the activity.
        try {
            if (getArguments() != null) {
                try {
                    ownAccountPayment = getArguments().getBoolean("wplataNaWlasny");
                }
                catch(Exception rx) {
                    ownAccountPayment = false;
                }
                try {
                    otherAccountPayment = getArguments().getBoolean("wplataNaInny");
                }
                catch(Exception rx) {
                    otherAccountPayment = false;
                }
                try {
                    contractor = getArguments().getParcelable("kontrahent");
                } catch (Exception ignored) {
                    contractor = null;
                }
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
        // Finishing the activity does not stop this method, so the early return keeps
        // loadPaymentTypes from calling getCode on a null contractor.
        if (contractor == null) {
            activity.finish();
            return;
        }
        loadPaymentTypes();
        setupNextButton();
    }

    private void setupNextButton() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedType != null && !selectedType.getName().trim().equalsIgnoreCase("")) {

                    // The outgoing flags are fixed, with other-account payment on and smart card
                    // and own-account off, whatever flags were read from the arguments.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("kontrahent", contractor);
                    bundle.putBoolean("wplataNaInny", true);
                    bundle.putBoolean("smartKarta", false);
                    bundle.putBoolean("wplataNaWlasny", false);
                    bundle.putString("typPrzelewu", selectedType.getName());

                    // Navigates only while this fragment is still the current destination, so a
                    // tap after leaving does not run the action from another screen.
                    if (navController.getCurrentDestination().getId() == R.id.smartCardPaymentTypeFragment)
                        navController.navigate(R.id.action_smartCardPaymentTypeFragment_to_smartCardScanFragment, bundle);
                }
            }
        });
    }

    private void bindViews(View v) {
        themeRes = R.style.LightTheme;
        // Falls back to LightTheme if the theme lookup throws.
        try { themeRes = App.component.clock().resolveThemeResId(activity); } catch (Exception e) { }
        // refresh() shows this dialog and setData dismisses it.
        loadingDialog = AppUtils.createWaitDialog(activity, false);
        typeCard = v.findViewById(R.id.smartcard_type);
        typeCard.setVisibility(View.GONE);
        detailsText = v.findViewById(R.id.smartcard_type_details);
        nextButton = v.findViewById(R.id.smartcard_next_button);
        typeSpinner = v.findViewById(R.id.spinner);
        // Assumes the spinner background is a LayerDrawable with at least two layers; layer 1 is
        // tinted with the accent color.
        DrawableCompat.setTint(((LayerDrawable)typeSpinner.getBackground()).getDrawable(1), ThemeColors.getInstance().getAccentColor());
    }

    private void loadPaymentTypes() {
        // Passes an anonymous ScreenHost whose callbacks drive this screen, with "D" and the
        // contractor's code as the request arguments.
        App.component.repository().fetchDocuments(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // The dialog is dismissed only while the activity is not finishing.
                if (loadingDialog != null && !activity.isFinishing())
                    loadingDialog.dismiss();
                // Proceeds only when the callback data is OK, the session's last response result
                // is OK and the bill list is non-empty. Any other outcome leaves the type card
                // hidden and nothing selectable.
                if (data.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && App.component.app().getBills().size() > 0) {
                    // With one type there is nothing to choose, so the spinner is skipped and the
                    // same bundle the next button builds is sent with that type's name.
                    if (App.component.app().getBills().size() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("kontrahent", contractor);
                        bundle.putBoolean("wplataNaInny", true);
                        bundle.putBoolean("smartKarta", false);
                        bundle.putBoolean("wplataNaWlasny", false);
                        bundle.putString("typPrzelewu", App.component.app().getBills().get(0).getName());
                        if (navController.getCurrentDestination().getId() == R.id.smartCardPaymentTypeFragment)
                            navController.navigate(R.id.action_smartCardPaymentTypeFragment_to_smartCardScanFragment, bundle);
                    } else
                        populateSpinner();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Reports the host as active regardless of the fragment's lifecycle state.
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        }, "D", contractor.getCode());
    }

    private void populateSpinner() {
        if (App.component.app().getBills().size() > 0)
            typeCard.setVisibility(View.VISIBLE);
        typeNames.clear();
        for(Bill b : App.component.app().getBills())
            typeNames.add(b.getName());
        // The adapter is built with the application context rather than the activity.
        SpinnerAdapter customSpinnerAdapter=new SpinnerAdapter<>(activity.getApplicationContext(), typeNames);
        typeSpinner.setAdapter(customSpinnerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (SmartCardActivity)getActivity();
        activity.updateToolbarText(getString(R.string.wplata_na_rachunek));
        // Found from the activity's smart-card nav host.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_smartcard_fragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // progressDialog is dismissed in onDestroyView, onDetach and onDestroy when it is
            // showing; only onDetach and onDestroy swallow exceptions.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignor) { }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignor) { }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the app-wide bill list directly, relying on populateSpinner having
        // built the labels from that same list in the same order.
        selectedType = App.component.app().getBills().get(i);
        // The else branch, which hides the description, is taken only when the list holds null at
        // that index.
        if (selectedType != null) {
            // The description is stored as Base64 text; it is decoded to bytes, which become a
            // string in the platform default charset.
            byte[] data = Base64.decode(selectedType.getDescription().getBytes(), Base64.DEFAULT);
            App.component.clock();
            String descString = new String(data);
            // HTML descriptions are rendered as styled text. If both body tags are present, only
            // the content between the first <body> and the next </body> is kept, across line
            // breaks because of DOTALL.
            boolean htmlFound = AppUtils.containsHtmlTag(descString);
            if (htmlFound) {
                descString = new String(data);
                if (descString.contains("<body>") && descString.contains("</body>")) {
                    Pattern bodyPattern = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                    Matcher matcher = bodyPattern.matcher(descString);
                    if (matcher.find())
                        descString = matcher.group(1);
                }
                Spanned htmlText;
                // The flagged overload of fromHtml exists from API 24, so older versions use the
                // single-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    htmlText = Html.fromHtml(descString, Html.FROM_HTML_MODE_LEGACY);
                }
                else {
                    htmlText = Html.fromHtml(descString);
                }
                detailsText.setText(htmlText);
            }
            else {
                descString = new String(data);
                detailsText.setText(descString);
            }
        } else
            detailsText.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }
}
