/*
 * Shows one contractor's details and lets the user go on to edit or delete that contractor. In
 * onActivityCreated the fragment casts the host activity and reads a Contractor and an action
 * string from its arguments. It then binds the views saved in onViewCreated and fills label/value
 * pairs, hiding any pair whose value is blank. The action string decides whether the toolbar
 * offers a menu or the screen offers an edit button. The menu dialog reports back through the
 * listener methods here, which navigate with the shared navController or open a delete
 * confirmation first.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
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
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.ContractorMenuFragment;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Implements SimpleCallback for onAction and ContractorMenuListener for the edit, details and
 * delete requests that come from the menu dialog opened by showMenu.
 */
public class KontrahentSzczegolyFragment extends Fragment implements SimpleCallback, ContractorMenuFragment.ContractorMenuListener
{

    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private ConstraintLayout mainLayout;
    private CardView headerCard;
    private ConstraintLayout headerBody;
    private TextView recipientLabel;
    private TextView recipientText;
    private TextView decreeLabel;
    private TextView decreeText;
    private TextView groupLabel;
    private TextView groupText;
    private CardView dataCard;
    private ConstraintLayout dataBody;
    private TextView amountLabel;
    private MyAmountTextView amountText;
    private TextView titleLabel;
    private TextView titleText;
    private TextView descriptionLabel;
    private TextView descriptionText;
    private TextView nipLabel;
    private TextView nipText;
    private TextView peselLabel;
    private TextView peselText;
    private TextView regonLabel;
    private TextView regonText;
    private MyNewButton editButton;

    private String placeholder = "";
    /**
     * Default amount colour, replaced in bindViews by the theme's text2pom attribute and passed to
     * the amount setter in showContractor.
     */
    private String textColor = "#414141";
    /**
     * Starts as LightTheme and stays that way only if the activity's own theme cannot be read from
     * the package manager.
     */
    int themeResource = R.style.LightTheme;
    /**
     * Set from the "kontrahent" argument; every click handler and callback below reads this field
     * or the instance it was given.
     */
    private Contractor contractor = null;

    /**
     * Holds the parameters of the most recent delete confirmation built by createDeleteDialog.
     */
    private ConfirmDialogParams confirmDialog = null;
    /**
     * Kept between delete requests so that a confirmation that is still showing is not replaced by
     * a second one.
     */
    private Dialog dialog = null;

    /**
     * Assigned in onActivityCreated; if the cast fails it stays null, and later calls through it
     * would throw.
     */
    KontrahentActivity activity;
    NavController navController;
    /**
     * Selects the screen mode: "szczegoly" shows the toolbar menu and "edytuj_kontrahenta" shows
     * the edit button. The value passed in the "akcja" argument replaces this default.
     */
    private String action = "szczegoly";

    /**
     * Must run after activity is assigned, because the nav controller and the theme lookup both go
     * through it.
     */
    private void bindViews(View view)
    {
        // The single controller used by every navigate call in this fragment, found from the
        // activity's nav host rather than from this view.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);

        themeResource = R.style.LightTheme;

        // Any failure while reading the activity info is swallowed, so the LightTheme set just
        // above remains in use.
        try
        {
            themeResource = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (Exception e) {
        }

        // Requests a single attribute, so index 0 below is text2pom. The array is recycled
        // straight after the read, as TypedArray requires.
        final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(themeResource, new int[] { R.attr.text2pom });
        textColor = styledAttributes.getString(0);
        styledAttributes.recycle();


        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage= (ImageView) view.findViewById(R.id.new_toolbar_menu_image);

        mainLayout= (ConstraintLayout) view.findViewById(R.id.fragment_kontrahent_szczegoly);

        headerCard = (CardView) view.findViewById(R.id.fragment_kontrahent_szczegoly_header_card);
        headerBody= (ConstraintLayout) view.findViewById(R.id.fragment_kontrahent_szczegoly_header_body);



        recipientLabel = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_odbiorca_label);
        recipientText = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_odbiorca);

        decreeLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_dekret_label);
        decreeText= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_dekret);

        groupLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_grupa_label);
        groupText = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_grupa);

        dataCard = (CardView) view.findViewById(R.id.fragment_kontrahent_szczegoly_data_card);
        dataBody= (ConstraintLayout) view.findViewById(R.id.fragment_kontrahent_szczegoly_data_body);


        amountLabel = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_kwota_label);
        amountText = (MyAmountTextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_kwota);

        titleLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_tytul_label);
        titleText = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_tytul);

        descriptionLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_opis_label);
        descriptionText= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_opis);

        nipLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_nip_label);
        nipText= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_nip);

        peselLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_pesel_label);
        peselText = (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_pesel);

        regonLabel= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_regon_label);
        regonText= (TextView) view.findViewById(R.id.fragment_kontrahent_szczegoly_regon);

        editButton= (MyNewButton) view.findViewById(R.id.fragment_kontrahent_szczegoly_button);
    }

    private void setupToolbar()
    {
        toolbarText.setText(getString(R.string.kontrahent));
        // The value is trimmed and compared without case, so " SZCZEGOLY " also turns the menu on.
        // Any other value hides the menu.
        if(action.trim().equalsIgnoreCase("szczegoly"))
        {
            DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
            toolbarMenu.setVisibility(View.VISIBLE);
            toolbarMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field when the click happens, so the menu always receives the
                    // contractor that this screen is showing.
                    showMenu(contractor);
                }
            });
        }
        else
        {
            toolbarMenu.setVisibility(View.GONE);
        }


        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The tinted back arrow behaves the same as the system back action.
        toolbarImage.setOnClickListener(this::onBackClick);
    }

    /**
     * Each block below tests the trimmed value and sets both the label and the value to VISIBLE or
     * GONE together, so no label is ever left without its value. Calling setupToolbar first makes
     * the mode-dependent toolbar match the edit button chosen at the end.
     */
    private void showContractor(Contractor contractor)
    {
        setupToolbar();
        String ret = "";
        // odbiorca
        if(!contractor.getRecipientLine1().trim().equalsIgnoreCase(""))
        {
            ret += contractor.getRecipientLine1().trim();
        }
        if(!contractor.getRecipientLine2().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getRecipientLine2().trim();
        }
        if(!contractor.getAddressLine1().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getAddressLine1().trim();
        }
        if(!contractor.getAddressLine2().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getAddressLine2().trim();
        }

        // The trim here applies only to the emptiness test; the text shown keeps any leading
        // separator from the build above.
        if(!ret.trim().equalsIgnoreCase(""))
        {
            recipientLabel.setVisibility(View.VISIBLE);
            recipientText.setVisibility(View.VISIBLE);
            recipientText.setText(ret);
        }
        else
        {
            recipientLabel.setVisibility(View.GONE);
            recipientText.setVisibility(View.GONE);
        }

        if(!contractor.getAccountNumber().trim().equalsIgnoreCase(""))
        {
            decreeLabel.setVisibility(View.VISIBLE);
            decreeText.setVisibility(View.VISIBLE);
            // Shows the contractor's account number in the form produced by UiHelpers, while the
            // emptiness test uses the raw value.
            decreeText.setText(UiHelpers.COMPANION.formatAccountNumber(contractor.getAccountNumber()));
        }
        else
        {
            decreeLabel.setVisibility(View.GONE);
            decreeText.setVisibility(View.GONE);
        }

        if(!contractor.getGroupName().trim().equalsIgnoreCase(""))
        {
            groupLabel.setVisibility(View.VISIBLE);
            groupText.setVisibility(View.VISIBLE);
            groupText.setText(contractor.getGroupName());
        }
        else
        {
            groupLabel.setVisibility(View.GONE);
            groupText.setVisibility(View.GONE);
        }

        if(!contractor.getAmount().trim().equalsIgnoreCase(""))
        {
            amountLabel.setVisibility(View.VISIBLE);
            amountText.setVisibility(View.VISIBLE);
            // The amount is not set through the amountText field. The clock component looks the
            // view up by id in the activity's decor view, so that id must keep matching the one in
            // the layout.
            App.component.clock().setAmountText(contractor.getAmount(), "", textColor, false, activity.getWindow().getDecorView(), R.id.fragment_kontrahent_szczegoly_kwota);
        }
        else
        {
            amountLabel.setVisibility(View.GONE);
            amountText.setVisibility(View.GONE);
        }


        // Reset so that the title block starts empty instead of continuing from the recipient
        // text.
        ret = "";
        // Same joining rule as the recipient block, over four title lines.
        if(!contractor.getTitleLine1().trim().equalsIgnoreCase(""))
        {
            ret += contractor.getTitleLine1().trim();
        }
        if(!contractor.getTitleLine2().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getTitleLine2().trim();
        }
        if(!contractor.getTitleLine3().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getTitleLine3().trim();
        }
        if(!contractor.getTitleLine4().trim().equalsIgnoreCase(""))
        {
            ret += System.getProperty("line.separator") + contractor.getTitleLine4().trim();
        }

        if(!ret.trim().equalsIgnoreCase(""))
        {
            titleLabel.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(ret);
        }
        else
        {
            titleLabel.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }

        if(!contractor.getDescription().trim().equalsIgnoreCase(""))
        {
            descriptionLabel.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(contractor.getDescription());
        }
        else
        {
            descriptionLabel.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
        }

        if(!contractor.getNip().trim().equalsIgnoreCase(""))
        {
            nipLabel.setVisibility(View.VISIBLE);
            nipText.setVisibility(View.VISIBLE);
            nipText.setText(contractor.getNip());
        }
        else
        {
            nipLabel.setVisibility(View.GONE);
            nipText.setVisibility(View.GONE);
        }

        if(!contractor.getPesel().trim().equalsIgnoreCase(""))
        {
            peselLabel.setVisibility(View.VISIBLE);
            peselText.setVisibility(View.VISIBLE);
            peselText.setText(contractor.getPesel());
        }
        else
        {
            peselLabel.setVisibility(View.GONE);
            peselText.setVisibility(View.GONE);
        }

        if(!contractor.getRegon().trim().equalsIgnoreCase(""))
        {
            regonLabel.setVisibility(View.VISIBLE);
            regonText.setVisibility(View.VISIBLE);
            regonText.setText(contractor.getRegon());
        }
        else
        {
            regonLabel.setVisibility(View.GONE);
            regonText.setVisibility(View.GONE);
        }

        // The edit button appears only in "edytuj_kontrahenta" mode. Its click sends the
        // contractor, its group id and the same action to the confirmation destination.
        if(this.action.trim().equalsIgnoreCase("edytuj_kontrahenta"))
        {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    Bundle args = new Bundle();
                    args.putString("akcja", "edytuj_kontrahenta");

                    args.putInt("idGrupy", contractor.getGroupId());
                    args.putParcelable("kontrahent", contractor);

                    navController.navigate(R.id.action_kontrahentSzczegolyFragment_to_kontrahenciPotwierdzFragment, args);
                }
            });
        }
        else
        {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the contractor menu as a dialog fragment on the parent fragment manager. The arguments
     * carry the contractor, its group id and czySzczegoly set to false. The menu is given this
     * fragment as its target with request code 300.
     */
    private void showMenu(Contractor contractor)
    {
        Bundle arguments = new Bundle();
        arguments.putParcelable("kontrahent", contractor);
        arguments.putInt("idGrupy", contractor.getGroupId());
        arguments.putBoolean("czySzczegoly", false);
        ContractorMenuFragment contractorMenuFragment = new ContractorMenuFragment();
        contractorMenuFragment.setArguments(arguments);
        contractorMenuFragment.setTargetFragment(KontrahentSzczegolyFragment.this, 300);
        contractorMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates without attaching, as a fragment view must be; the container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.fragment_kontrahent_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the views are bound later, in onActivityCreated, which runs after
        // onViewCreated.
        rootView = view;
    }


    @Override
    public void onCreate(Bundle outState)
    {
        super.onCreate(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // A failed cast is only printed, which leaves activity null.
            activity = (KontrahentActivity) KontrahentSzczegolyFragment.this.getActivity();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The screen shows only when the arguments include a contractor. The return after a
        // successful display stops the fall-through to the back action below.
        if(getArguments() != null)
        {
            contractor = getArguments().getParcelable("kontrahent");
            this.action = getArguments().getString("akcja");
            if(contractor != null)
            {
                this.bindViews(this.rootView);
                this.showContractor(contractor);
                return;
            }
        }

        // Reached when there are no arguments or no contractor, so the screen closes straight away
        // instead of showing empty fields.
        activity.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onBackClick(View view)
    {
        activity.onBackPressed();
    }

    /**
     * Stores the parameters it builds in confirmDialog and also returns them. The accent colour is
     * used for both buttons and the message text is empty. Only the positive button has any
     * effect.
     */
    private ConfirmDialogParams createDeleteDialog(Activity activity, String title, final Contractor contractor) {
        this.confirmDialog = new ConfirmDialogParams(activity, "", title, getString(R.string.tak), getString(R.string.nie), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false,
            new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
                    try
                    {
                        // The delete request carries only ids, the "usun_kontrahenta" action plus
                        // the contractor and group ids, and not the contractor object. A failure
                        // to navigate is printed and otherwise ignored.
                        if(contractor != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("akcja", "usun_kontrahenta");
                            bundle.putInt("idKontrahenta", contractor.getId());
                            bundle.putInt("idGrupy", contractor.getGroupId());
                            navController.navigate(R.id.action_kontrahentSzczegolyFragment_to_kontrahenciPotwierdzFragment, bundle);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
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

        return this.confirmDialog;
    }
    /**
     * Returns to the contractor list for the group of the contractor on screen.
     */
    @Override
    public void onAction()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("idGrupy", contractor.getGroupId());

        navController.navigate(R.id.action_kontrahentSzczegolyFragment_to_listaKontrahentowFragment, bundle);
    }

    /**
     * Searches the activity's groups holder in order for the first group whose id matches the
     * contractor's group id. If no group matches, nothing happens. Any exception, such as from a
     * null activity, is printed instead of thrown.
     */
    @Override
    public void onEditRequested(Contractor contractor)
    {
        try {
            AccountGroup group = null;
            for (AccountGroup accountGroup : this.activity.getGroupsHolder().getGroups())
            {
                if (accountGroup.getGroupId() == contractor.getGroupId())
                {
                    group = accountGroup;
                    break;
                }
            }
            if (group != null)
            {
                Bundle bundle = new Bundle();
                bundle.putParcelable("grupa", group);
                bundle.putParcelable("kontrahent", contractor);
                // The edit screen receives both the matched group and the contractor.
                navController.navigate(R.id.action_kontrahentSzczegolyFragment_to_kontrahentEdycjaFragment, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetailsRequested(Contractor contractor)
    {
    }

    /**
     * A null contractor is ignored. A new confirmation is built when no dialog exists yet or when
     * the previous one is no longer showing. A dialog that is still on screen is left untouched,
     * so repeated requests do not stack dialogs.
     */
    @Override
    public void onDeleteRequested(Contractor contractor)
    {
        if (contractor != null)
        {
            try
            {
                String title = getString(R.string.usun_kontrahenta_pyt);

                if (this.dialog == null)
                {
                    this.dialog = AppUtils.createAlertDialog(createDeleteDialog(activity, title, contractor));
                    // Styling is done by the activity before the message view is looked up and
                    // centred below.
                    activity.styleDialog(this.dialog);

                    TextView messageText = this.dialog.findViewById(android.R.id.message);
                    // Centres the question text.
                    messageText.setGravity(Gravity.CENTER);
                }
                else if (!this.dialog.isShowing())
                {
                    // Replaces a closed dialog so that the new confirmation targets the contractor
                    // from this request rather than an earlier one.
                    this.dialog = AppUtils.createAlertDialog(createDeleteDialog(activity, title, contractor));
                    activity.styleDialog(this.dialog);

                    TextView messageText = this.dialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
