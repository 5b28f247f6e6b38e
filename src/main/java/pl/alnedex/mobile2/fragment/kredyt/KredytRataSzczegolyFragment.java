/*
 * Shows one credit installment's date, total amount, capital and interest. onActivityCreated binds
 * the views saved in onViewCreated, takes the host KredytActivity, and requires both the
 * "rataKredytu" and "kredyt" arguments, closing the activity if either is missing; showInstallment
 * then fills the card. The clock component formats the amounts, finding the target views by id in
 * the window's decor view and using a text colour read from the activity's theme. onAction returns
 * to the schedule screen with the same credit.
 */
package pl.alnedex.mobile2.fragment.kredyt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class KredytRataSzczegolyFragment extends Fragment implements SimpleCallback {

    KredytActivity activity;
    /**
     * The credit is only checked for null and passed back to the schedule screen in onAction; it
     * is not displayed.
     */
    private MedicalRecord kredyt;
    private Contact rataKredytu;
    private String title = "";
    private View rootView;


    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ScrollView kredytScroll;
    private CardView kredyt_details;
    private TextView rata_kredytu_data_label;
    private TextView rata_kredytu_data_text;
    private TextView rata_kredytu_kwota_label;
    private MyAmountTextView rata_kredytu_kwota_text;
    private TextView rata_kredytu_kapital_label;
    private MyAmountTextView rata_kredytu_kapital_text;
    private TextView rata_kredytu_odsetki_label;
    private MyAmountTextView rata_kredytu_odsetki_text;

    public KredytRataSzczegolyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kredyt_rata_szczegoly, container, false);
    }

    @Override
    public void onAction() {
        Bundle args = new Bundle();
        args.putParcelable("kredyt", kredyt);
        Navigation.findNavController(activity, R.id.kredyt_nav_host_fragment)
                .navigate(R.id.action_kredytRataSzczegolyFragment_to_kredytHarmonogramFragment, args);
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



    private void showInstallment(Contact rataKredytu) {
        // These defaults stay in use when the lookup of the activity's declared theme below
        // throws.
        int theme = R.style.LightTheme;
        int attrText2Pom = R.attr.text2pom;

        // Resolve the activity's theme to read the text colour attribute from it
        try {
            PackageManager pm = activity.getPackageManager();
            ComponentName componentName = activity.getComponentName();
            ActivityInfo aInfo = pm.getActivityInfo(componentName, 0);
            theme = aInfo.getThemeResource();
        } catch (Exception ignore) {}

        Resources.Theme t = activity.getTheme();
        // Reads text2pom from the resolved style resource as a string for setAmountText; the
        // TypedArray must be recycled once it has been read.
        TypedArray color_array = t.obtainStyledAttributes(theme, new int[]{
                attrText2Pom
        });
        String textColor = color_array.getString(0);
        color_array.recycle();

        rata_kredytu_data_text.setText(rataKredytu.getEmail());
        try {
            // Capital comes from getLastName and interest from getFirstName. Commas become dots
            // and all whitespace is removed before parsing, so "1 234,50" becomes 1234.5, and with
            // interest "12,30" the total is 1246.8. A null field becomes the string "null", which
            // fails to parse.
            float kapital = Float.valueOf(String.valueOf(rataKredytu.getLastName()).replace(",", ".").replaceAll("\\s", ""));
            float odsetki = Float.valueOf(String.valueOf(rataKredytu.getFirstName()).replace(",", ".").replaceAll("\\s", ""));
            // The sum is a float, so String.valueOf writes it in exponent form from ten million
            // upwards, for example 1.0E7.
            float kwota = kapital + odsetki;

            App.component.clock().setAmountText(String.valueOf(kwota), rataKredytu.getPhone(), textColor, false, activity.getWindow().getDecorView(),
                    R.id.szczegoly_raty_kredytu_kwota);
        }
        catch (Exception ex) {
            // If either value fails to parse, the total is not written and the capital row is
            // hidden, but capital and interest are still passed to setAmountText below.
            rata_kredytu_kapital_label.setVisibility(View.GONE);
            rata_kredytu_kapital_text.setVisibility(View.GONE);
        }

        // Capital and interest are formatted from their raw strings, with the installment's phone
        // value passed in the same position as for the total.
        App.component.clock().setAmountText(rataKredytu.getLastName(), rataKredytu.getPhone(), textColor, false, activity.getWindow().getDecorView(),
                R.id.szczegoly_raty_kredytu_kapital);
        App.component.clock().setAmountText(rataKredytu.getFirstName(), rataKredytu.getPhone(), textColor, false, activity.getWindow().getDecorView(),
                R.id.szczegoly_raty_kredytu_odsetki);
    }

    /**
     * setupToolbar runs before the detail views are looked up and needs only the three toolbar
     * fields bound just above it.
     */
    private void bindViews(View view) {
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        kredytScroll = (ScrollView) view.findViewById(R.id.szczegoly_raty_kredytu_scroll);
        kredyt_details = (CardView) view.findViewById(R.id.szczegoly_raty_kredytu);

        rata_kredytu_data_label = (TextView) view.findViewById(R.id.szczegoly_raty_kredytu_data_label);
        rata_kredytu_data_text = (TextView) view.findViewById(R.id.szczegoly_raty_kredytu_data);
        rata_kredytu_kwota_label = (TextView) view.findViewById(R.id.szczegoly_raty_kredytu_kwota_label);
        // The amount fields are bound here, but showInstallment writes the amounts by looking up
        // the same ids in the window's decor view.
        rata_kredytu_kwota_text = (MyAmountTextView) view.findViewById(R.id.szczegoly_raty_kredytu_kwota);
        rata_kredytu_kapital_label = (TextView) view.findViewById(R.id.szczegoly_raty_kredytu_kapital_label);
        rata_kredytu_kapital_text = (MyAmountTextView) view.findViewById(R.id.szczegoly_raty_kredytu_kapital);
        rata_kredytu_odsetki_label = (TextView) view.findViewById(R.id.szczegoly_raty_kredytu_odsetki_label);
        rata_kredytu_odsetki_text = (MyAmountTextView) view.findViewById(R.id.szczegoly_raty_kredytu_odsetki);

    }

    /**
     * The back image's visibility is left as the layout defines it, and the click handler reads
     * the activity field only when it is clicked.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.szczegoly_splaty);
        toolbarMenu.setVisibility(View.GONE);
        toolbarImage.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }



    /**
     * bindViews relies on rootView captured in onViewCreated, and activity must be assigned before
     * showInstallment, which reads the theme and window from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            bindViews(rootView);

            activity = (KredytActivity)getActivity();

            try {
                if (getArguments() != null) {
                    rataKredytu = getArguments().getParcelable("rataKredytu");
                    kredyt = getArguments().getParcelable("kredyt");
                    // Both parcelables are required even though only the installment is displayed;
                    // the credit is kept for onAction.
                    if (kredyt != null && rataKredytu != null) {
                        showInstallment(rataKredytu);
                    } else {
                        activity.finish();
                    }
                } else {
                    activity.finish();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure while filling the card, including a missing view, closes the host
                // activity.
                activity.finish();
            }

        }
        catch (Exception ex) {
            // This outer catch covers view binding and the KredytActivity cast; a failure there
            // opens MainActivity while the fragment still has an activity.
            ex.printStackTrace();

            if (getActivity() != null)
                startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }
}
