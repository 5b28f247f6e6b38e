/*
 * Shows the interest-rate thresholds of one deposit product and lets the user go on to the
 * deposit-opening form. onViewCreated reads a ProductDetails under "typ_lokaty" and a
 * MedicalRecord under "rachunek" from the arguments. initViews then binds the views and the
 * toolbar, and bindLokataType sets the header and fills the RecyclerView through populateRates and
 * a ThresholdAdapter. Both the toolbar image and the onAction callback navigate on to the
 * data-entry destination and pass the same two objects forward. Missing arguments, or any
 * exception during setup, send the activity back.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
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
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapters.ThresholdAdapter;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Note;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class LokataProgiFragment extends Fragment implements SimpleCallback {

    private View rootView;
    LokataActivity activity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private TextView rateHeader;
    private RecyclerView ratesList;
    private ProductDetails lokataType;
    private MedicalRecord account;
    private String bankKnr = "";
    private String textColor = "#414141";
    private int configValue;

    /**
     * This receives the threshold list, then the product currency in sku, then the threshold type
     * in currency, in the order bindLokataType passes them. Each call builds a fresh adapter and
     * layout manager and sets them on ratesList. A second call therefore replaces the shown rows
     * rather than appending to them.
     */
    private void populateRates(ArrayList<Note> options, String sku, String currency) {
        ThresholdAdapter adapter = new ThresholdAdapter();
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        ratesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ratesList.setAdapter(adapter);
        // For "M" deposits the last threshold row is not shown
        if(currency.equalsIgnoreCase("M")){
            // Copying before the removal leaves the list held by the ProductDetails unchanged.
            // bindLokataType only calls here with at least one threshold, so size() - 1 is a valid
            // index. For example, three rows become two.
            options = new ArrayList<>(options);
            options.remove(options.size() -1);
        }
        adapter.setData(options, sku, currency);
    }

    /**
     * For threshold type "M" (trimmed, any case) the header switches to the deposit-duration
     * label; otherwise the layout's own header text stays. An empty threshold list leaves the
     * RecyclerView without an adapter. initViews must have run first, because this writes into
     * rateHeader and ratesList.
     */
    private void  bindLokataType(ProductDetails lokataType){
        if (lokataType.getThresholdType().trim().equalsIgnoreCase("M")){
            rateHeader.setText(getActivity().getString(R.string.okres_trwania_lokaty));
        }
        if(lokataType.getThresholds().size() > 0){
            populateRates(lokataType.getThresholds(), lokataType.getCurrency(), lokataType.getThresholdType());
        }
    }

    private void initViews(View view) {
        int themeResource;
        themeResource = R.style.LightTheme;
        // The activity's manifest theme is looked up so the colour attribute is read from the
        // theme actually in use. If the lookup throws, LightTheme stays as the fallback.
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResource = activityInfo.getThemeResource();
        }catch (Exception ex){}
        int[] themeAttrs = {R.attr.text2pom};
        // obtainStyledAttributes reads text2pom from that style, and the TypedArray must be
        // recycled once it has been read.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResource, themeAttrs);
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // setupToolbar runs right after its three views are found, since it dereferences all of
        // them.
        setupToolbar();

        rateHeader = view.findViewById(R.id.progi_lokaty_prog);
        ratesList = view.findViewById(R.id.progi_lokaty_recycler);
    }

    /**
     * This sets the title, hides the menu frame and tints the toolbar image with the accent
     * colour. The click listener reads lokataType and account when tapped, not when registered, so
     * it sees the values assigned in onViewCreated.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.oprocentowanie));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // This click and onAction navigate with the same two keys that onViewCreated reads from
        // getArguments().
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("typ_lokaty", lokataType);
                bundle.putParcelable("rachunek", account);
                Navigation.findNavController(activity, R.id.lokata_nav_host_fragment).navigate(R.id.action_lokataProgiFragment_to_otworzLokateDaneFragment, bundle);
            }
        });
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_lokata_progi, container,false);
    }

    /**
     * This is the SimpleCallback hook. It builds the same bundle as the toolbar click and fires
     * the same navigation action, so the two entry points behave identically.
     */
    @Override
    public void onAction() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("typ_lokaty", lokataType);
        bundle.putParcelable("rachunek", account);
        Navigation.findNavController(activity, R.id.lokata_nav_host_fragment).navigate(R.id.action_lokataProgiFragment_to_otworzLokateDaneFragment, bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;
        try {
            // The preference key is the current order id with "15" appended. A missing entry, a
            // non-numeric value or any failure while reaching the session falls back to 1.
            configValue = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getId()+"15"));
        } catch (Exception e) {
            configValue = 1;
        }
        try{
            // activity must be assigned before initViews, which reads the theme through it, and
            // before either navigateBack call.
            activity = (LokataActivity) getActivity();

            if(getArguments() != null){
                bankKnr = getResources().getString(R.string.bank_knr);
                lokataType = getArguments().getParcelable("typ_lokaty");
                account = getArguments().getParcelable("rachunek");

                // initViews must precede bindLokataType, because binding writes into the
                // rateHeader and ratesList found there.
                initViews(view);
                bindLokataType(lokataType);
            }else{
                activity.navigateBack();
            }
        }catch (Exception ex) {
            // Any failure while reading arguments or binding views, such as a null product
            // reaching bindLokataType, leaves this screen by navigating back.
            ex.printStackTrace();
            activity.navigateBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
