/*
 * Shows the details of one basket transfer, taken from the "product" and "koszyk" arguments, and
 * lets the user go back to the basket's main screen. On onActivityCreated it reads both
 * parcelables and closes the host activity if either is missing. Otherwise it calls bindViews,
 * which resolves the theme text colour, looks up the views and sets up the toolbar. It then calls
 * showDetails, which fills each section from the cart fields. Both the toolbar icon and the
 * SimpleCallback action navigate back and pass the record on under "rachunek".
 */
package pl.alnedex.mobile2.fragment.koszyk;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyAmountTextView;

/**
 * Fields are filled in bindViews and must not be used before it runs; onActivityCreated calls it
 * only when both arguments are present.
 */
public class KoszykSzczegolyFragment extends Fragment implements SimpleCallback {
    private View rootView;
    KoszykActivity activity;
    /**
     * Cart entry whose getters provide every text shown on this screen.
     */
    private Payment2 cart;
    /**
     * Record passed back to the main fragment on navigation; its name also appears in the
     * sender-account section.
     */
    private MedicalRecord product;
    NavController navController;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private String emptyText="";
    private ConstraintLayout detailsLayout;
    private CardView headerCard;
    private ConstraintLayout headerBody;
    private TextView amountLabel;
    private MyAmountTextView amountView;
    private TextView titleLabel;
    private TextView titleView;
    private FrameLayout divider1;
    private TextView recipientLabel;
    private TextView recipientView;
    private TextView recipientAccountLabel;
    private TextView recipientAccountView;
    private CardView dateCard;
    private ConstraintLayout dateBody;
    private TextView dateLabel;
    private TextView dateView;
    private FrameLayout divider2;
    private TextView senderAccountLabel;
    private TextView senderAccountView;
    private TextView senderLabel;
    private TextView senderView;
    /**
     * Colour string handed to setAmountText; bindViews replaces this default with the theme's
     * text2pom attribute.
     */
    private String textColor="#414141";


    /**
     * Falls back to LightTheme when the theme resolver in bindViews throws.
     */
    int theme = R.style.LightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_koszyk_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because onActivityCreated binds views from it, and the framework calls that after
        // onViewCreated.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (KoszykActivity) getActivity();

        // Any missing argument or unreadable parcelable closes the whole activity, so the screen
        // is never shown half empty.
        if (  getArguments() != null) {
            product = getArguments().getParcelable("product");
            cart = getArguments().getParcelable("koszyk");

            if (product!= null && cart != null) {

                // bindViews must come first, because it sets textColor and the view fields that
                // showDetails reads.
                bindViews(rootView);
                showDetails(cart, product);
            }else{
                activity.finish();
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds each section by joining the trimmed, non-blank cart fields with the system line
     * separator, then sets it on one view. trim() is called on every getter, so each must return
     * non-null. A blank first field leaves a leading separator; for example, an empty IBAN and a
     * payer "A" give "\nA".
     */
    private void showDetails(Payment2 cart, MedicalRecord record){

        // The amount view is found by id inside the activity's decor view rather than through
        // amountView. The note and memo are passed along with the themed colour.
        App.component.clock().setAmountText(cart.getNote(), cart.getMemo(), textColor, false, activity.getWindow().getDecorView(), R.id.koszyk_szczegoly_kwota);

        String detailText = "";

        if (!cart.getIban().trim().equalsIgnoreCase("")) {
            detailText+=cart.getIban().trim();
        }

        if (!cart.getPayer().trim().equalsIgnoreCase("")) {
            detailText+= System.getProperty("line.separator")+cart.getPayer().trim();
        }
        if (!cart.getPayee().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getPayee().trim();
        }
        if (!cart.getPayeeAccount().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getPayeeAccount().trim();
        }

        titleView.setText(detailText);
        detailText = "";

        if (!cart.getRecipientAccount().trim().equalsIgnoreCase("")) {
            detailText+=cart.getRecipientAccount().trim();
        }

        if (!cart.getBankName().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getBankName().trim();
        }

        if (!cart.getBankAddress().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getBankAddress().trim();
        }

        if (!cart.getBranch().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getBranch().trim();
        }

        recipientView.setText(detailText);
        detailText = "";

        if (!cart.getSwift().trim().equalsIgnoreCase("")) {
            detailText+=UiHelpers.COMPANION.formatAccountNumber(cart.getSwift().trim());
        }
        if (!cart.getPayerAccount().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getPayerAccount().trim();
        }

        recipientAccountView.setText(detailText);

        // Category is shown as is, without trimming or a blank check.
        dateView.setText(cart.getCategory());

        detailText = "";

        // The record name is added only when the cart date is non-blank. The separator and the
        // formatted date on the next line are always appended, so an empty date still yields a
        // line break.
        if (!cart.getDate().trim().equalsIgnoreCase("")) {
            detailText+=record.getName().trim();
        }

        detailText+=System.getProperty("line.separator")+UiHelpers.COMPANION.formatAccountNumber(cart.getDate().trim());

        senderAccountView.setText(detailText);
        detailText = "";

        if (!cart.getDescription().trim().equalsIgnoreCase("")) {
            detailText+=cart.getDescription().trim();
        }

        if (!cart.getCurrency().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getCurrency().trim();
        }

        if (!cart.getAmount().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getAmount().trim();
        }

        if (!cart.getReference().trim().equalsIgnoreCase("")) {
            detailText+=System.getProperty("line.separator")+cart.getReference().trim();
        }

        // Description, currency, amount and reference go to the sender view, joined by the same
        // blank-skipping rule.
        senderView.setText(detailText);

    }



    /**
     * The nav controller comes from the activity's nav host, not from this view, so it works for
     * any fragment hosted there.
     */
    private void bindViews(View v) {
        navController = Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment);
        theme = R.style.LightTheme;

        try {
            // Any exception from the theme resolver is swallowed, and the LightTheme default
            // stays.
            theme = App.component.clock().resolveThemeResId(activity);;
        }catch (Exception e){
        }


        // The text2pom attribute is read as a string, because setAmountText takes a colour string;
        // the TypedArray is recycled right after.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarText= v.findViewById(R.id.new_toolbar_text);
        toolbarMenu= v.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage= v.findViewById(R.id.new_toolbar_menu_image);

        // Runs after the toolbar views are found, since setupToolbar uses them.
        setupToolbar();


        detailsLayout= v.findViewById(R.id.koszyk_szczegoly);
        headerCard= v.findViewById(R.id.koszyk_szczegoly_header_card);
        headerBody= v.findViewById(R.id.koszyk_szczegoly_header_body);
        amountLabel = v.findViewById(R.id.koszyk_szczegoly_kwota_label);
        amountView = v.findViewById(R.id.koszyk_szczegoly_kwota);
        titleLabel = v.findViewById(R.id.koszyk_szczegoly_tytul_label);
        titleView = v.findViewById(R.id.koszyk_szczegoly_tytul);
        divider1 = v.findViewById(R.id.koszyk_szczegoly_divider1);
        recipientLabel = v.findViewById(R.id.koszyk_szczegoly_odbiorca_label);
        recipientView = v.findViewById(R.id.koszyk_szczegoly_odbiorca);
        recipientAccountLabel = v.findViewById(R.id.koszyk_szczegoly_rachunek_odbiorcy_label);
        recipientAccountView = v.findViewById(R.id.koszyk_szczegoly_rachunek_odbiorcy);
        dateCard = v.findViewById(R.id.koszyk_szczegoly_data_card);
        dateBody = v.findViewById(R.id.koszyk_szczegoly_data_body);
        dateLabel = v.findViewById(R.id.koszyk_szczegoly_data_wykonania_label);
        dateView = v.findViewById(R.id.koszyk_szczegoly_data_wykonania);
        divider2 = v.findViewById(R.id.koszyk_szczegoly_divider2);
        senderAccountLabel = v.findViewById(R.id.koszyk_szczegoly_rachunek_nadawcy_label);
        senderAccountView = v.findViewById(R.id.koszyk_szczegoly_rachunek_nadawcy);
        senderLabel = v.findViewById(R.id.koszyk_szczegoly_nadawca_label);
        senderView = v.findViewById(R.id.koszyk_szczegoly_nadawca);

    }

    /**
     * Same navigation as onAction: go back to the main fragment with the record under "rachunek".
     */
    private void onToolbarImageClick(View view){
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", product);

        navController.navigate(R.id.action_koszykSzczegolyFragment_to_koszykMainFragment,bundle);
    }

    @Override
    public void onAction() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", product);

        navController.navigate(R.id.action_koszykSzczegolyFragment_to_koszykMainFragment,bundle);
    }

    private void setupToolbar(){

        toolbarText.setText( getString(R.string.szczegoly_przelewu));

        // The back icon gets the accent colour from ThemeColors, and the toolbar menu is hidden
        // because this screen has no menu actions.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener((view) -> { onToolbarImageClick(view); });
        toolbarMenu.setVisibility(View.GONE);
    }
}
