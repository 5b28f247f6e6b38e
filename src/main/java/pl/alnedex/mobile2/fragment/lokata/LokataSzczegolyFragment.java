/*
 * Shows the details of one deposit account held as a MedicalRecord: name, balance, a date, decree,
 * up to four owners, renewal type, rate, period and two interest amounts. onViewCreated only keeps
 * the root view, and the real setup happens in onActivityCreated. That method binds every view and
 * the toolbar through initViews, resolves the hosting LokataActivity and the bank code, then takes
 * the record from the "lokata" argument or from the activity and renders it with showDetails.
 * Amounts are written through App.component.clock().setAmountText, given the decor view and a view
 * id, with a colour chosen by sign and bank code. The toolbar menu opens a LokataMenuFragment
 * dialog targeted back at this fragment.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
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

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.LokataMenuFragment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class LokataSzczegolyFragment extends Fragment {

    private View rootView;
    LokataActivity activity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private TextView nameText;
    private MyAmountTextView balanceView;
    private TextView maturityDateText;
    private TextView decreeLabel;
    private TextView decreeText;
    private TextView ownerLabel;
    private TextView owner1Text;
    private TextView owner2Text;
    private TextView owner3Text;
    private TextView owner4Text;
    private TextView typeLabel;
    private TextView typeText;
    private TextView rateLabel;
    private TextView rateText;
    private TextView periodLabel;
    private TextView periodText;
    private TextView accruedInterestLabel;
    private MyAmountTextView accruedInterestAmount;
    private TextView endInterestLabel;
    private MyAmountTextView endInterestAmount;
    private MedicalRecord account;
    private String bankKnr = "";

    /**
     * Both toolbar images are tinted with the accent colour and the menu frame is made visible.
     * The lambdas call onBackClick and onMenuClick only when tapped, so they depend on activity
     * and account being set later in onActivityCreated.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.szczegoly_lokaty));
        toolbarMenu.setVisibility(View.VISIBLE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(view -> onBackClick(view));
        toolbarMenu.setOnClickListener(view -> onMenuClick(view));
    }

    /**
     * activity and bankKnr must already be assigned, because this reads the theme through the
     * activity and compares bankKnr with "9511". Any exception thrown here, for example from a
     * null string field of the record, reaches the inner catch in onActivityCreated, which
     * finishes the activity.
     */
    private void showDetails(MedicalRecord lokata){
        int themeResource = R.style.LightTheme;
        try {
            // The activity's manifest theme is looked up so the text2pom colour comes from the
            // theme in use. If the lookup throws, LightTheme is kept.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResource = activityInfo.getThemeResource();
        }catch (Exception ex){}
        int[] themeAttrs = {R.attr.text2pom};
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResource, themeAttrs);
        String textColor = a.getString(0);
        a.recycle();

        nameText.setText(lokata.getName());
        // A balance string beginning with "-" is drawn in red. Color.RED is 0xFFFF0000, and
        // masking it with 0xFF0000 drops the alpha, leaving 0xFF0000, which the format turns into
        // "#FF0000". Non-negative balances use the theme's text colour.
        if(lokata.getBalance().startsWith("-")){
            App.component.clock().setAmountText(lokata.getBalance(), lokata.getCurrency(), String.format("#%06X",
                            (0xFF0000 & Color.RED)), false, activity.getWindow().getDecorView(),
                    R.id.szczegoly_lokaty_saldo);
            // For bank code "9511" a second call writes to the same view id with the accent colour
            // cut to six hex digits. For example, accent 0xFF1E88E5 becomes "#1E88E5". Because
            // this call comes later, its colour replaces the red.
            if(bankKnr.equalsIgnoreCase("9511")){
                App.component.clock().setAmountText(lokata.getBalance(), lokata.getCurrency(), String.format("#%06X",
                                (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false,
                        activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_saldo);
            }
        }else{
            App.component.clock().setAmountText(lokata.getBalance(), lokata.getCurrency(), textColor, false,
                    activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_saldo);
        }
        maturityDateText.setText( lokata.formatDate(lokata.getCreatedAt()));
        decreeText.setText(lokata.getDecree());
        // Each owner line is shown trimmed and is hidden with GONE when it is empty after
        // trimming. A record with two owners therefore shows only two owner lines.
        if(!lokata.getOwner1().trim().equalsIgnoreCase("")) {
            owner1Text.setText(lokata.getOwner1().trim());
        }else{
            owner1Text.setVisibility(View.GONE);
        }
        if(!lokata.getOwner2().trim().equalsIgnoreCase("")) {
            owner2Text.setText(lokata.getOwner2().trim());
        }else{
            owner2Text.setVisibility(View.GONE);
        }
        if(!lokata.getOwner3().trim().equalsIgnoreCase("")) {
            owner3Text.setText(lokata.getOwner3().trim());
        }else{
            owner3Text.setVisibility(View.GONE);
        }
        if(!lokata.getOwner4().trim().equalsIgnoreCase("")) {
            owner4Text.setText(lokata.getOwner4().trim());
        }else{
            owner4Text.setVisibility(View.GONE);
        }
        String odnawialna = "nieodnawialna";
        // Only "false" or "no", in any case, mark the deposit as non-renewable. Any other value,
        // including an empty string, selects the renewable label.
        if(lokata.getRenewal().equalsIgnoreCase("false") || lokata.getRenewal().equalsIgnoreCase("no")){
            odnawialna = "nieodnawialna";
        }else odnawialna = "odnawialna";
        typeText.setText(odnawialna);
        String rateType = "zmienne ";
        // The rate text gets a prefix chosen by isActive(), and both prefixes end in a space. A
        // rate of "2.5" on an active deposit therefore shows as "zmienne 2.5 %".
        if(!lokata.isActive()){
            rateType = "sta\u0142e ";
        }
        rateText.setText(rateType + lokata.getInterestRate() + " %");
        periodText.setText(lokata.getPeriod());
        // Current interest follows the same colour rules as the balance: red for a leading "-",
        // the accent colour in its place for bank "9511", and the theme text colour otherwise.
        if(lokata.getCurrentInterest().startsWith("-")){
            App.component.clock().setAmountText(lokata.getCurrentInterest(), lokata.getCurrency(), String.format("#%06X",
                            (0xFF0000 & Color.RED)), false, activity.getWindow().getDecorView(),
                    R.id.szczegoly_lokaty_odsetki_biezace);
            if(bankKnr.equalsIgnoreCase("9511")){
                App.component.clock().setAmountText(lokata.getCurrentInterest(), lokata.getCurrency(), String.format("#%06X",
                                (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false,
                        activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_odsetki_biezace);
            }
        }else{
            App.component.clock().setAmountText(lokata.getCurrentInterest(), lokata.getCurrency(), textColor, false,
                    activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_odsetki_biezace);
        }
        if(lokata.getCurrentInterest().startsWith("-")){
            App.component.clock().setAmountText(lokata.getEndInterest(), lokata.getCurrency(), String.format("#%06X",
                            (0xFF0000 & Color.RED)), false, activity.getWindow().getDecorView(),
                    R.id.szczegoly_lokaty_odsetki_koniec);
            if(bankKnr.equalsIgnoreCase("9511")){
                App.component.clock().setAmountText(lokata.getEndInterest(), lokata.getCurrency(), String.format("#%06X",
                                (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false,
                        activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_odsetki_koniec);
            }
        }else{
            App.component.clock().setAmountText(lokata.getEndInterest(), lokata.getCurrency(), textColor, false,
                    activity.getWindow().getDecorView(), R.id.szczegoly_lokaty_odsetki_koniec);
        }
    }

    /**
     * This finds every view of the layout, and setupToolbar runs as soon as its four toolbar views
     * are found. It runs before activity is assigned in onActivityCreated, which works because
     * nothing here touches activity directly.
     */
    private void initViews(View view) {

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();

        nameText = view.findViewById(R.id.nazwa_lokaty);
        balanceView = view.findViewById(R.id.szczegoly_lokaty_saldo);
        maturityDateText = view.findViewById(R.id.szczegoly_lokaty_data_zapadania);
        decreeLabel = view.findViewById(R.id.szczegoly_lokaty_dekret_label);
        decreeText = view.findViewById(R.id.szczegoly_lokaty_dekret);
        ownerLabel = view.findViewById(R.id.szczegoly_lokaty_wlasciciel_label);
        owner1Text = view.findViewById(R.id.szczegoly_lokaty_wlasciciel_1);
        owner2Text = view.findViewById(R.id.szczegoly_lokaty_wlasciciel_2);
        owner3Text = view.findViewById(R.id.szczegoly_lokaty_wlasciciel_3);
        owner4Text = view.findViewById(R.id.szczegoly_lokaty_wlasciciel_4);
        typeLabel = view.findViewById(R.id.szczegoly_lokaty_rodzaj_label);
        typeText = view.findViewById(R.id.szczegoly_lokaty_rodzaj);
        rateLabel = view.findViewById(R.id.szczegoly_lokaty_oprocentowanie_label);
        rateText = view.findViewById(R.id.szczegoly_lokaty_oprocentowanie);
        periodLabel = view.findViewById(R.id.szczegoly_lokaty_okres_label);
        periodText = view.findViewById(R.id.szczegoly_lokaty_okres);
        accruedInterestLabel = view.findViewById(R.id.szczegoly_lokaty_odsetki_biezace_label);
        accruedInterestAmount = view.findViewById(R.id.szczegoly_lokaty_odsetki_biezace);
        endInterestLabel = view.findViewById(R.id.szczegoly_lokaty_odsetki_koniec_label);
        endInterestAmount = view.findViewById(R.id.szczegoly_lokaty_odsetki_koniec);
    }

    private void onMenuClick(View v) {
        showMenuDialog();
    }

    /**
     * The dialog's arguments carry the current record under "lokata", "szczegoly" false,
     * "historia" true, and "zamknij" copied from isClosable(). setTargetFragment with request code
     * 300 lets the dialog report back to this fragment. The dialog is shown in a new transaction
     * on the parent fragment manager with the tag "menu_dialog".
     */
    private void showMenuDialog(){
        LokataMenuFragment dialog = new LokataMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("lokata", account);
        bundle.putBoolean("szczegoly", false);
        bundle.putBoolean("historia", true);
        if(account.isClosable()){
            bundle.putBoolean("zamknij", true);
        }else{
            bundle.putBoolean("zamknij", false);
        }
        dialog.setArguments(bundle);
        dialog.setTargetFragment(LokataSzczegolyFragment.this,300);
        dialog.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * The back image ends the whole LokataActivity instead of popping a back-stack entry.
     */
    private void onBackClick(View v) {
        activity.finish();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_lokata_szczegoly, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view is kept because view binding is deferred to onActivityCreated, which gets
        // no view parameter.
        this.rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Two nested catches split the failures. A failure in the inner block, while picking or
     * rendering the record, finishes the activity. A failure in the outer steps, such as view
     * binding, the activity cast or reading the bank code, goes to the outer catch instead.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // initViews runs before activity is assigned. This works because only showDetails and
            // the click handlers use activity.
            initViews(rootView);

            activity = (LokataActivity) getActivity();
            // bankKnr must be read before showDetails, which compares it with "9511" to pick
            // amount colours.
            bankKnr = getResources().getString(R.string.bank_knr);
            try {
                // The deposit comes from the arguments or, failing that, from the hosting activity
                if(getArguments() != null){
                    // A null here falls through to the activity's record, whether the bundle lacks
                    // "lokata" or holds null under it. A bundle without the record therefore
                    // behaves the same as no bundle at all.
                    account = getArguments().getParcelable("lokata");
                    if(account != null){
                        showDetails(account);
                    }else{
                        account = activity.getLokata();
                        if(account != null){
                            showDetails(account);
                        }else{
                            activity.finish();
                        }
                    }
                }else{
                    account = activity.getLokata();
                    if(account != null){
                        showDetails(account);
                    }else{
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // MainActivity is started only when getActivity() is non-null.
            if(getActivity() != null) {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
    }
}
