/*
 * Manages blocked phone numbers and an on/off blocking switch. Each change goes to the repository
 * through a ScreenHost callback, and the host activity's blocked-contacts list is updated only
 * after the reply passes the session and response checks. Startup binds views, shows the stored
 * switch state and the cached list, and then fetches the list again from the repository, parsing
 * its "#"-separated numbers into a country code and the remaining digits. The contact icon starts
 * two chained cursor loaders (phones, then contacts) that build one entry per contact number,
 * normalize and dedupe them, store them as primary favorites and navigate to a contacts-list
 * screen. Three pieces of state are shared: the activity's blocked list, the single `dialog` field
 * that each error path dismisses before replacing, and `ignoreSwitchChange`, which keeps a
 * programmatic switch revert from sending a request.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikSettingsBlockPhoneActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Also serves as the LoaderCallbacks for loader ids 0 (phone numbers) and 1 (contacts), which
 * startContactsLoader and onLoadFinished run one after the other.
 */
public class BlikSettingsBlockNumberMainFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private View rootView;
    BlikSettingsBlockPhoneActivity activity;

    private AppUtils.DialogWrapper loadingDialog;
    private MySwitchCompat enabledSwitch;
    private EditText prefixField;
    private EditText numberField;
    private ImageView contactImage;
    private MyButton blockButton;

    private ConstraintLayout listContainer;
    private FrameLayout listWrapper;
    private RecyclerView recyclerView;
    private BlockedNumbersAdapter adapter;

    /**
     * Comes from the "contact" fragment argument; when present, updateView copies its code into
     * the prefix field and its description into the number field.
     */
    private Favorite contact = null;
    /**
     * Maps a contact id to every number the phone loader returned for that contact. It is rebuilt
     * on each id-0 load and read when the contacts cursor arrives.
     */
    private Map<Long, List<String>> contactNumbers = new HashMap<>();
    /**
     * Column order matters, because onLoadFinished reads index 0 as the contact id and index 1 as
     * the number.
     */
    public static String[] phoneProjection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER };
    /**
     * Index 0 is read as the contact id and index 1 as the display name; PHOTO_URI is queried but
     * never read.
     */
    public static String[] contactProjection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
    /**
     * Gets one Favorite per (contact, number) pair from the id-1 load. It is sorted and normalized
     * in place before being deduplicated into the primary favorites.
     */
    protected ArrayList<Favorite> contacts = new ArrayList<>();

    /**
     * Holds the error dialog currently shown. Every error path dismisses it first if it is
     * showing, so at most one dialog from this fragment stays visible.
     */
    private Dialog dialog = null;
    private ConfirmDialogParams messageDialog = null;
    /**
     * Set only while setBlockingEnabled reverts the switch after a refused request, so the
     * check-change listener returns early instead of sending the opposite request.
     */
    private boolean ignoreSwitchChange = false;

    /**
     * Builds an OK-only message dialog with an empty title and an empty negative label and stores
     * it in messageDialog. Every callback is empty, so pressing OK or dismissing only closes the
     * dialog.
     */
    private ConfirmDialogParams createErrorDialog(String message) {
        String positiveText = getString(R.string.ok);
        String negativeText = "";

        return messageDialog = new ConfirmDialogParams(
                activity, "", message,
                positiveText, negativeText,
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(),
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_settings_block_number_main, container, false);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the views are bound later, in onActivityCreated, not here.
        rootView = view;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Clears the app-wide BLIK request list each time this screen's activity is created.
            App.component.app().setBlikRequests(new ArrayList<BlikRequest>());
            activity = (BlikSettingsBlockPhoneActivity) getActivity();
            if (getArguments() != null) {
                contact = getArguments().getParcelable("contact");
            }
            // Must run before updateView, setupRecycler and setupListeners, since all three
            // dereference the bound views.
            bindViews(rootView);

            updateView();

            // Creates the adapter, and showBlockedNumbers below calls adapter.setItems, so the
            // recycler has to be set up first.
            setupRecycler(rootView);

            // Shows the list the activity already holds while loadBlockedNumbers refreshes it from
            // the repository.
            showBlockedNumbers(activity.getBlockedContacts());

            // Listeners are attached after updateView, so the first setChecked from the stored
            // setting does not send a request. Once attached, a later setChecked that changes the
            // switch does send one, except the revert after a refused request.
            setupListeners();

            // Runs after the listeners are attached. Its callback only calls updateView, which
            // sets the switch from the stored setting, so the switch stays unchanged unless that
            // setting differs from the switch.
            loadBlockedNumbers();
        } catch (Exception e) {
            // Any exception during setup is only printed, so a failure part-way leaves the views
            // that were reached before it configured.
            e.printStackTrace();
        }
    }

    /**
     * Syncs the switch to the stored blocking setting, fills the input fields from `contact` if
     * one was passed, and shows the list container only when the activity's blocked list is
     * non-empty.
     */
    private void updateView() {
        if (App.component.app().getSettings().isPhoneBlockingEnabled()) {
            enabledSwitch.setChecked(true);
        } else {
            enabledSwitch.setChecked(false);
        }

        if (contact != null) {
            prefixField.setText(contact.getCode());
            numberField.setText(contact.getDescription());
        }

        if (activity.getBlockedContacts().size() <= 0) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a block ("true") or unblock (any other state) request for one number. On success it
     * edits the activity's list locally rather than fetching it again; on any outcome it resets
     * the input fields. A null favorite sends nothing.
     */
    private void updateBlockState(final Favorite c, final String state) {
        if (c != null) {
            // The number is sent as "+" followed directly by code and digits, e.g. code "48" and
            // description "123456789" give "+48123456789".
            String fullNumber = "+" + c.getCode() + c.getDescription();

            App.component.repository().blockBlikNumber(fullNumber, state, new ScreenHost<String>() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                // Called by the repository while the request is in progress, so the loading dialog
                // shows only then.
                @Override
                public void refresh() {
                    // Loading dialog
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                public void setData(String response) {
                    // The loading dialog is closed before the reply is judged, so it does not stay
                    // up on success or failure.
                    if (loadingDialog != null) {
                        loadingDialog.dismissIfShown();
                    }

                    // The request counts as failed if the session's last result is not "OK" or the
                    // trimmed response is "error", "NOK" or empty; case is ignored in each
                    // comparison.
                    if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")
                            || response.trim().equalsIgnoreCase("error")
                            || response.trim().equalsIgnoreCase("NOK")
                            || response.trim().equalsIgnoreCase("")) {
                        // handle error
                        prefixField.setText(getString(R.string._48_));
                        numberField.setText("");

                        // No dialog is built once the activity is finishing or destroyed, but the
                        // fields above are still reset.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // The new dialog replaces the one held in the field, so later error
                            // paths can dismiss it.
                            final Dialog dialog = BlikSettingsBlockNumberMainFragment.this.dialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.blad_blokowania_telefonu)));
                            activity.styleDialog(dialog);
                        }
                    } else {
                        // update blocked numbers list
                        ArrayList<Favorite> list = new ArrayList<>();
                        // Any state other than "true" (case-insensitive) is treated as an unblock.
                        if (!state.equalsIgnoreCase("true")) {
                            for(Favorite s : activity.getBlockedContacts()) {
                                if (s.getCode().equalsIgnoreCase(c.getCode()) && s.getDescription().equalsIgnoreCase(c.getDescription())) {
                                    list.add(c);
                                    break;
                                }
                            }

                            // removeAll drops every list entry equal to the passed favorite under
                            // Favorite's equality. The loop above adds that favorite only if some
                            // entry matches its code and description case-insensitively.
                            activity.getBlockedContacts().removeAll(list);
                        } else {
                            activity.getBlockedContacts().add(c);
                        }

                        // The recycler is refreshed before updateView so that both show the edited
                        // list.
                        showBlockedNumbers(activity.getBlockedContacts());
                        updateView();

                        // After a successful change the prefix field goes back to the default
                        // string resource and the number field is cleared, ready for the next
                        // entry.
                        prefixField.setText(getString(R.string._48_));
                        numberField.setText("");
                    }
                }
            });
        }
    }

    /**
     * Wires three inputs: the switch sends the blocking-enabled setting, the block button
     * validates and blocks the typed number, and the contact icon starts the contacts loaders.
     */
    private void setupListeners() {
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the revert done in setBlockingEnabled's failure branch, which would
                // otherwise send the opposite request.
                if (ignoreSwitchChange) return;
                if (isChecked) {
                    setBlockingEnabled("true");
                } else {
                    if (isChecked) return;
                    setBlockingEnabled("false");
                }
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when validation fails; isInputValid has already shown the reason
                // and, for an empty field, focused it.
                if (isInputValid()) {
                    Favorite c = new Favorite();
                    c.setCode(prefixField.getText().toString());
                    c.setDescription(numberField.getText().toString());

                    // The typed prefix and number are sent untrimmed; only the checks in
                    // isInputValid trim them.
                    updateBlockState(c, "true");
                }
            }
        });

        contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the loading dialog and starts loader 0. openContactsList closes that
                // dialog after the chain ends.
                startContactsLoader();
            }
        });
    }

    /**
     * Checks in order: empty number, then empty prefix, then a trimmed, case-insensitive match
     * against an already blocked code and number. It stops at the first failure, shows an error
     * dialog and returns false.
     */
    private boolean isInputValid() {
        View focusView = null;
        if (numberField.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                final Dialog dialog = this.dialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.numer_pusty)));
                activity.styleDialog(dialog);
            }

            focusView = numberField;
        } else if (prefixField.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                final Dialog dialog = this.dialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.prefiks_pusty)));
                activity.styleDialog(dialog);
            }

            focusView = prefixField;
        } else {
            // Duplicate check, e.g. prefix " 48" and number "123456789" match an entry with code
            // "48" and description "123456789" after trimming.
            for (Favorite c : activity.getBlockedContacts()) {

                if ((c.getCode().trim().equalsIgnoreCase(prefixField.getText().toString().trim()))
                        && (c.getDescription().trim().equalsIgnoreCase(numberField.getText().toString().trim()))) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        final Dialog dialog = this.dialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.numer_na_liscie_zablokowanych)));
                        activity.styleDialog(dialog);
                    }

                    // A duplicate returns at once without moving focus, unlike the empty-field
                    // cases below.
                    return false;
                }
            }
        }

        // Form error
        if (focusView != null) {
            // Only the two empty-field checks set focusView, so the invalid field gets focus
            // before false is returned.
            focusView.requestFocus();
            return false;
        }

        // Form ok.
        return true;
    }

    /**
     * Opens the loading dialog and runs loader 0. Its completion chains loader 1, and loader 1's
     * completion ends in openContactsList.
     */
    private void startContactsLoader() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        // start querying phone numbers of contacts
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Rewrites the stored primary favorites in place into code and national-number parts, drops
     * those that cannot be parsed, and passes the remaining list under "contactsList" to the
     * contacts-list destination.
     */
    private void openContactsList() {
        // correct all phone numbers
        for(Favorite c : App.component.app().getPrimaryFavorites()) {
            String fullNumber = c.getDescription();
            // A 9-character description is formatted with a "+48 " prefix, e.g. "123456789"
            // becomes "+48 123 456 789", so that it can be parsed below.
            if (fullNumber.length() == 9) {
                c.setDescription("+48 " + fullNumber.substring(0, 3) + " " + fullNumber.substring(3, 6) + " " + fullNumber.substring(6, 9));
            }
        }

        List<Favorite> toDelete = new ArrayList<>();
        for (Favorite c : App.component.app().getPrimaryFavorites()) {
            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            try {
                // With a null default region, libphonenumber parses only numbers in international
                // form, so a number without a leading "+" throws and is queued for removal.
                int countryCode = phoneUtil.parse(c.getDescription(), null).getCountryCode();

                c.setCode( String.valueOf(countryCode) );
                // Keeps only the digits and cuts off the country code, e.g. "+48 123 456 789"
                // gives "48123456789", and removing the two-digit code leaves "123456789".
                c.setDescription(c.getDescription().replaceAll("[^0-9]", "").substring(c.getCode().length()));

            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                toDelete.add(c);
            }
        }

        // Removal runs after the loop because removing entries while iterating the same list would
        // break the iteration.
        App.component.app().getPrimaryFavorites().removeAll(toDelete);

        Bundle args = new Bundle();
        // The list passed is the same one held by App, now holding only the parsed entries.
        args.putParcelableArrayList("contactsList", App.component.app().getPrimaryFavorites());
        Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_settings_block_number_fragment)
                .navigate(R.id.action_blikSettingsBlockNumberMainFragment_to_blikSettingsBlockNumberContactsListFragment, args); // start fragment

        // Closes the loading dialog that startContactsLoader opened.
        if (loadingDialog != null) {
            loadingDialog.dismissIfShown();
        }
    }

    /**
     * Also creates the loading dialog that every repository callback and the contacts loader show
     * and dismiss.
     */
    private void bindViews(View v) {
        // Loading dialog
        loadingDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);

        enabledSwitch = v.findViewById(R.id.blik_settings_block_phone_enabled_switch);
        prefixField = v.findViewById(R.id.blik_settings_block_phone_prefix);
        numberField = v.findViewById(R.id.blik_settings_block_phone_number);
        contactImage = v.findViewById(R.id.blik_settings_block_phone_image_view);
        blockButton = v.findViewById(R.id.blik_settings_block_phone_block_button);
        listContainer = v.findViewById(R.id.blik_settings_block_list);
        listWrapper = v.findViewById(R.id.blik_settings_block_list_wrapper);
        recyclerView = v.findViewById(R.id.blik_settings_block_list_recycler_view);
    }

    /**
     * Fetches the blocked list as one "#"-separated string and replaces the activity's list with
     * the parsed entries. On a failed or "error" reply it only refreshes the view from the cached
     * list.
     */
    private void loadBlockedNumbers() {
        App.component.repository().fetchBlockedNumbers(new ScreenHost<String>() {
            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public Customer getUser() {
                return null;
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
                // Loading dialog
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void setData(String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismissIfShown();
                }

                // Only a non-"OK" session result or an "error" response counts as failure here;
                // "NOK" is not treated as one.
                if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") || response.trim().equalsIgnoreCase("error")) {
                    updateView();
                } else {
                    try {
                        // An empty (trimmed) response means nothing is blocked, so the else branch
                        // installs an empty list.
                        if (!response.trim().equalsIgnoreCase("")) {
                            String responseString = response;

                            try {
                                // E.g. "+48123456789#+441234567890#" splits into two values plus
                                // any blank pieces, and blank pieces are skipped.
                                String[] values = responseString.split("#");
                                if (values.length > 0) {
                                    ArrayList<Favorite> contacts = new ArrayList<>();
                                    for (String value : values) {
                                        if (value.trim().equalsIgnoreCase("")) {
                                            continue;
                                        }

                                        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
                                        Favorite c = new Favorite();
                                        try {
                                            // A value in international form becomes country code
                                            // plus remaining digits, e.g. "+48123456789" gives
                                            // code "48" and description "123456789".
                                            int countryCode = phoneUtil.parse(value, null).getCountryCode();

                                            c.setCode(  String.valueOf(countryCode) );
                                            c.setDescription( value.replaceAll("[^0-9]", "").substring(c.getCode().length()) );

                                            contacts.add(c);
                                        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                                            e.printStackTrace();
                                            // A value that cannot be parsed is still kept, with
                                            // the raw value as its description and no code set.
                                            c.setDescription(value);
                                            contacts.add(c);
                                        }
                                    }


                                    // When every piece was blank, the activity's list and the view
                                    // are left unchanged.
                                    if (contacts.size() > 0) {
                                        // show contacts
                                        activity.setBlockedContacts(contacts);
                                        showBlockedNumbers(activity.getBlockedContacts());
                                        updateView();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // pass empty array list for this device blocked numbers
                            activity.setBlockedContacts(new ArrayList<Favorite>());
                            // An empty list makes updateView hide the list container; the recycler
                            // items are not reset here.
                            updateView();
                        }

                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Returns a new list without repeats, keeping the first occurrence of each in input order;
     * equality is whatever Favorite's equals and hashCode define. The input list is not changed.
     */
    public static ArrayList<Favorite> removeDuplicates(ArrayList<Favorite> favorites) {
        List<Favorite> favoritesClone = new ArrayList<>();
        for(Favorite c : favorites) {
            favoritesClone.add(c);
        }

        // LinkedHashSet drops repeats and keeps insertion order, e.g. [A, B, A] becomes [A, B].
        Set<Favorite> s = new LinkedHashSet<>(favoritesClone);
        favoritesClone.clear();
        favoritesClone.addAll(s);

        // The cast holds because favoritesClone was created as an ArrayList.
        return (ArrayList<Favorite>) favoritesClone;
    }

    /**
     * Uses the same repository call as per-number blocking, with a fixed string in place of the
     * number and the requested state as "true" or "false".
     */
    private void setBlockingEnabled(final String enabled) {
        App.component.repository().blockBlikNumber("nieznane", enabled, new ScreenHost<String>() {
            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public Customer getUser() {
                return null;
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
                // Loading dialog
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void setData(String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismissIfShown();
                }

                if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") || response.trim().equalsIgnoreCase("error") || response.trim().equalsIgnoreCase("NOK") || response.trim().equalsIgnoreCase("")) {
                    // Reverts the switch to its state before the user's tap. The flag is raised
                    // around setChecked so the listener does not send a new request.
                    ignoreSwitchChange = true;
                    enabledSwitch.setChecked(!enabledSwitch.isChecked());
                    ignoreSwitchChange = false;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        final Dialog dialog = BlikSettingsBlockNumberMainFragment.this.dialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.blad_wykonania_operacji)));
                        activity.styleDialog(dialog);
                    }
                } else {
                    // The stored setting changes only after the server accepts the request, so
                    // updateView below keeps the switch in step with it.
                    if (enabled.trim().equalsIgnoreCase("true")) {
                        App.component.app().getSettings().setPhoneBlockingEnabled(true);
                    } else if (enabled.trim().equalsIgnoreCase("false")) {
                        App.component.app().getSettings().setPhoneBlockingEnabled(false);
                    }
                }

                // Runs after both branches; the switch already matches the stored setting here, so
                // setChecked causes no change and sends no request.
                updateView();
            }
        });
    }

    /**
     * The adapter's listener maps both row taps to onItemBound: a "del" note unblocks that number,
     * and any other note copies it into the input fields for editing.
     */
    private void setupRecycler(View v) {
        adapter = new BlockedNumbersAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object item) {
                try {
                    Favorite c = (Favorite) item;
                    // The row's delete control sets the note to "del" before calling this, and a
                    // tap on the row itself clears the note first.
                    if (c.getNote().equalsIgnoreCase("del")) {
                        updateBlockState(c, "false");
                    } else {
                        prefixField.setText(c.getCode());
                        numberField.setText(c.getDescription());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemAction(MedicalRecord item, String action) {

            }
        });

        // Looks the view up again in the root view passed in, so this relies on bindViews having
        // run only for the recyclerView field.
        RecyclerView recyclerView = v.findViewById(R.id.blik_settings_block_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Converts the favorites with the injected helper. A null or empty result shows the single
     * empty-state row instead of contact rows.
     */
    public void showBlockedNumbers(ArrayList<Favorite> blockedContacts) {
        ArrayList<BaseModel> items = App.component.clock().toBaseList(blockedContacts);
        if (items == null || items.size() == 0) {
            showEmptyState();
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Adds one placeholder Favorite whose count (2) is not 1, so the adapter gives it the "no
     * blocked numbers" layout.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> items = new ArrayList<>();

        Favorite f = new Favorite();
        f.count = 2;
        items.add(f);
        adapter.setItems(items);
    }

    /**
     * Picks the query by loader id: id 0 returns every phone row (contact id, number), and any
     * other id returns every contact (id, name, photo URI), with no filter or sort order.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, android.os.Bundle args) {
        switch (id) {
            case 0: // load numbers for contacts
                return new androidx.loader.content.CursorLoader(getActivity(),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneProjection,
                        null, // no filter
                        null,
                        null
                );
            default: // load contacts
                return new androidx.loader.content.CursorLoader(getActivity(),
                        ContactsContract.Contacts.CONTENT_URI,
                        contactProjection,
                        null, // no filter
                        null,
                        null
                );
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // The id decides the phase: 0 fills the number map and starts loader 1, and 1 joins the
        // contacts to that map.
        int id = loader.getId();
        switch (id) {
            case 0:
                // clear map and store new numbers
                contactNumbers = new HashMap<>();

                // store contact numbers in map
                if (data != null) {
                    // The isClosed check stops the loop if the cursor was closed while it is being
                    // read.
                    while (!data.isClosed() && data.moveToNext()) {
                        long contactId = data.getLong(0);
                        String number = data.getString(1);

                        List<String> numbers;
                        if (contactNumbers.containsKey(contactId)) {
                            numbers = contactNumbers.get(contactId);
                        } else {
                            numbers = new ArrayList<>();
                            contactNumbers.put(contactId, numbers);
                        }

                        numbers.add(number);
                    }

                    // The cursor is closed here, after its rows have been copied into the map.
                    data.close();
                }

                // start querying for contacts
                androidx.loader.app.LoaderManager.getInstance(this).initLoader(1, null, this);

                break;
            case 1:
                // get contacts
                if (data != null) {
                    while (!data.isClosed() && data.moveToNext()) {
                        long contactId = data.getLong(0);
                        String name = data.getString(1);


                        // Contacts with no phone rows have no map entry and are skipped.
                        List<String> numbers = contactNumbers.get(contactId);
                        if (numbers != null) {
                            // for each number duplicate contact
                            for (String number : numbers) {
                                // A contact with two numbers becomes two Favorites that share its
                                // id and name.
                                contacts.add(new Favorite(contactId, name, number));
                            }
                        }
                    }
                    data.close();

                    // Sorting comes before deduplication, so the first kept copy of each repeated
                    // entry is the first in name order.
                    sortContacts();
                    saveBlockedNumbers(contacts);
                }

                break;
        }
    }

    /**
     * Sorts the contacts list in place by name with a Polish-locale Collator, so accented letters
     * fall in that locale's alphabetical order. An empty list is left unchanged.
     */
    private void sortContacts() {
        if (contacts.size() <= 0) {
            return;
        }

        Collections.sort(contacts, new Comparator<Favorite>() {
            @Override
            public int compare(final Favorite object1, final Favorite object2) {
                return Collator.getInstance(new Locale("pl", "PL")).compare(object1.getName(), object2.getName());
            }
        });
    }

    /**
     * Normalizes each contact number to 9 plain digits when possible, stores the deduplicated list
     * as the primary favorites and then opens the contacts list. It reads the `contacts` field.
     */
    private void saveBlockedNumbers(ArrayList<Favorite> blockedNumbers) {
        List<Favorite> toDelete = new ArrayList<>();
        for(Favorite c : contacts) {
            // Strips "+48", dashes and spaces, e.g. "+48 123-456-789" becomes "123456789".
            String number = c.getDescription()
                    .replace("+48", "")
                    .replace("-", "")
                    .replace(" ", "");

            try {
                // Parsing as an int drops leading zeros, e.g. "012345678" becomes "12345678" (8
                // digits), which then fails the length check. Values that are not numeric or
                // exceed the int range throw and are kept as stripped.
                number = new Integer(Integer.parseInt(number)).toString();
            } catch (Exception e) {
            }

            // Only 9-digit results replace the description; other numbers keep their original text
            // for openContactsList to try to parse.
            if (number.length() == 9) {
                c.setDescription(number);
            }
        }

        // Deduplication runs after normalization, so two numbers that differed only in formatting
        // can become equal if Favorite's equality looks at the description.
        ArrayList<Favorite> contactsWithoutDuplicates = removeDuplicates(contacts);
        App.component.app().setPrimaryFavorites(contactsWithoutDuplicates);

        openContactsList();
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {

    }

    /**
     * Hides the soft keyboard and drops the view references. The fragment instance can outlive its
     * view, and the fields are rebound in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        activity.hideSoftInput(false);

        enabledSwitch = null;
        prefixField = null;
        numberField = null;
        contactImage = null;
        blockButton = null;
        listContainer = null;
        listWrapper = null;
        recyclerView = null;
        rootView = null;
    }

    // Adapter
    private class BlockedNumbersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Owned by the adapter; setItems replaces its contents rather than the list object.
         */
        private final ArrayList<BaseModel> items;
        private final ItemClickListener listener;

        BlockedNumbersAdapter(ItemClickListener listener) {
            this.items = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's count decides the row type; only 1 uses the contact-row layout.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than 1, including the empty-state 2, gets the no-list layout.
            if (viewType != 1) {
                // no blocked numbers
                View viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_contact_no_list_item, parent, false);
                return new EmptyViewHolder(viewHolder);
            }

            View viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_contact_list_item, parent, false);
            return new ContactViewHolder(viewHolder);
        }

        /**
         * Both holder types implement IntegerCallback, so the cast holds, and each holder does its
         * own binding from the position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback)holder).onValue(position);
        }

        /**
         * Replaces all items and redraws the whole list with notifyDataSetChanged.
         */
        void setItems(ArrayList<BaseModel> baseModels) {
            items.clear();
            items.addAll(baseModels);
            notifyDataSetChanged();
        }

        /**
         * Shows one blocked number as "+code number" and passes the favorite back through the
         * listener, marked by its note.
         */
        private class ContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            ContactViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(final Integer value) {
                final Favorite c = (Favorite) items.get(value);

                TextView numberView = itemView.findViewById(R.id.block_contact_number);
                MyTextView deleteView = itemView.findViewById(R.id.block_contact_remove);
                // E.g. code "48" and description "123456789" show as "+48 123456789".
                numberView.setText("+" + c.getCode() + " " + c.getDescription());

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The note is cleared so onItemBound treats this as an edit, filling the
                        // input fields instead of unblocking.
                        c.setNote("");
                        listener.onItemClick(v, value);
                        listener.onItemBound(c);
                    }
                });

                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "del" note makes onItemBound send an unblock ("false") request for
                        // this number.
                        c.setNote("del");
                        listener.onItemClick(v, value);
                        listener.onItemBound(c);
                    }
                });
            }
        }

        /**
         * Row for the empty state; binding does nothing because its layout holds no data.
         */
        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer value) {
            }
        }
    }
}
