/*
 * A confirmation screen collects a PIN and then runs one pending change to the contractor data,
 * chosen by the "akcja" argument: delete a group, add a group, delete a contractor, or save a
 * contractor. onViewCreated reads the arguments and a stored security level, builds the views and
 * creates exactly one of two PIN handlers; for bank code "9511" it also attaches an auto-submit
 * watcher. When the handler reports a decrypted key through onKeyDecrypted, the matching request
 * method builds an XML string and passes it to App.component.database().sendRequest with a
 * ScreenHost callback. That callback updates the activity's cached groups and navigates to the
 * result screen with a Bundle of outcome texts. The fields action, group, currentGroup, contractor
 * and contractorId carry the pending change from the arguments to those callbacks.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Besides hosting the PIN flow, the class serves as a SimpleCallback; its onAction navigates back
 * to a list or details screen, chosen by the same action string that picks the request.
 */
public class KontrahenciPotwierdzFragment extends Fragment implements SimpleCallback {

    /**
     * Assigned in onViewCreated by casting getActivity(), so the host must be a
     * KontrahentActivity. Every request callback and onAction reads the cached groups through it.
     */
    KontrahentActivity activity;
    /**
     * Found in initViews from the activity's nav host; it stays null until initViews runs, and
     * every navigation in this class goes through it.
     */
    NavController navController;



    private MyNewButton confirmButton;
    /**
     * Supplies the PIN string for both submit paths and is cleared by each handler's showProgress.
     */
    private MyNewDialer pinDialer;
    private ConstraintLayout rootLayout;

    /**
     * Taken from the dialer and hidden in initViews; nothing in this class makes it visible again.
     */
    private MyNewFingerprintDialerButton fingerprintButton;



    /**
     * Wait dialog shown on a confirm click and dismissed by the handler callbacks, by any submit
     * failure, when a key is decrypted and in onDestroyView; every use is guarded against null.
     */
    private Dialog dialog;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    /**
     * Created only when securityLevel is 3 or more, and otherwise left null.
     */
    private FingerprintAuthenticator fingerprintPinVerifier;
    /**
     * Created only when securityLevel is below 3. securityLevel is set only in onViewCreated,
     * before createPinHandlers, so the same threshold at submit time always finds this handler or
     * the other one, never both.
     */
    private PinAttemptController pinSmsSender;
    /**
     * Parsed in onViewCreated from secure preferences and set to 1 when reading or parsing fails.
     * A value of 3 or more selects the FingerprintAuthenticator path.
     */
    private int securityLevel;
    /**
     * Replaced in initViews by the text2pom attribute of the resolved theme.
     */
    private String textColor = "#414141";
    /**
     * Compared with R.style.LightTheme in initViews; any other value gets the dark background.
     */
    int theme = R.style.LightTheme;
    /**
     * Shown by a request callback's refresh and dismissed in setData, each only when that
     * request's showWaitDialog flag is true. Every call in this class passes true.
     */
    WaitDialog loadingDialog;
    /**
     * Replaced in onViewCreated by the R.string.bank_knr resource. Only the value "9511" changes
     * behaviour: it hides the confirm button and enables auto-submit.
     */
    private String bankCode = "0000";
    private boolean pinRequested = false;
    private String pendingMessage = "";
    /**
     * Read from the "akcja" argument, with null turned into "". Trimmed, case-insensitive matches
     * against "usun_grupe", "dodaj_grupe", "usun_kontrahenta" and "edytuj_kontrahenta" pick both
     * the request and onAction's navigation. Any other value makes a decrypted key do nothing.
     */
    private String action = "";
    /**
     * From the "kontrahent" parcel. saveContractor and onAction's edytuj_kontrahenta branch
     * dereference it, so that action needs it present.
     */
    private Contractor contractor = null;
    /**
     * From the "grupa" parcel. It is cleared in onStop and re-read in onStart, and dodaj_grupe
     * runs only while it is non-null.
     */
    private AccountGroup group = null;
    /**
     * From the "idGrupy" argument; a missing key gives 0. A negative value skips the cached-group
     * lookup. onAction passes it to the contractor list.
     */
    private int groupId=0;
    /**
     * The cached group whose id equals groupId. It stays null when no group matches or groupId is
     * negative, and then usun_grupe, usun_kontrahenta and edytuj_kontrahenta do nothing after
     * decryption.
     */
    private AccountGroup currentGroup = null;
    /**
     * From "idKontrahenta"; 0 when absent. Only deleteContractor's request and its cache pruning
     * use it.
     */
    private int contractorId = 0;

    // Escapes text for use inside an XML element.
    private static String escapeXml(Object value) {
        // String.valueOf turns a null field into the text "null", which is then sent as those four
        // letters. htmlEncode then escapes the markup characters, so "A&B" becomes "A&amp;B" and a
        // "<" in a name cannot open a tag.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Needs activity already assigned, since the dialogs, the nav lookup and the theme all use it.
     * It ends by hiding the fingerprint button that belongs to the dialer.
     */
    private void initViews(View view) {
        dialog = AppUtils.createWaitDialog(getActivity(), false);
        // Here the theme id is resolved directly, without the fallback used further down for the
        // background.
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));



        // The lookup goes through the activity's view with id my_nav_host_kontrahent_fragment, so
        // that host must be in the activity's layout.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);

        // LightTheme is set first so a failure in resolveThemeResId below still leaves a usable
        // style for the attribute read and the background choice.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }

        // A one-entry attribute array means index 0 in getString refers to text2pom. The
        // TypedArray is recycled only after that read.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme,
                new int[]{
                        R.attr.text2pom
                });
        this.textColor = typedArray.getString(0);
        typedArray.recycle();

        toolbarImage = (ImageView)view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView)view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout)view.findViewById(R.id.new_toolbar_menu);
        // Runs after the three toolbar views are found, because setupToolbar dereferences each of
        // them.
        setupToolbar();

        rootLayout = (ConstraintLayout) view.findViewById(R.id.kontrahenci_potwierdz_root);
        if (this.theme==R.style.LightTheme) {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.light_bg));
        }
        else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.dark_bg));
        }

        confirmButton = (MyNewButton) view.findViewById(R.id.kontrahenci_potwierdz_button);

        pinDialer = (MyNewDialer) view.findViewById(R.id.kontrahenci_dialer);

        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only starts verification; the outcome arrives later through the handler's
     * LoginProcedure.onKeyDecrypted. Any exception while submitting is printed and closes the wait
     * dialog, so the screen is not left blocked.
     */
    private void onConfirmClick(final View view) {

        try {

            if (dialog != null) {
                dialog.show();
            }



            // Same threshold as createPinHandlers, so this branch reaches whichever handler was
            // built.
            if (securityLevel>=3) {

                if (fingerprintPinVerifier != null) {
                    // The fingerprint path also passes the current session's user id along with
                    // the PIN.
                    fingerprintPinVerifier.submitPin(pinDialer.getPin(),App.component.session().getSession().getUserId());
                }
            }
            else {
                pinSmsSender.submitPin(pinDialer.getPin());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Sets the title and hides the menu slot. The back image is tinted with the theme's accent
     * colour and hands taps to activity.onBackPressed.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdzenie));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

    }



    /**
     * Normal submit route; attachPinWatcher removes this listener again for bank code "9511".
     */
    private void setupClickListeners() {
        confirmButton.setOnClickListener((view) -> { onConfirmClick(view);});
    }

    /**
     * Builds one handler whose LoginProcedure callbacks are the same in both branches; only the
     * handler class differs. The decrypted message is passed on unchanged as idMsg to the request
     * methods, which split it further.
     */
    private void createPinHandlers() {
        if (securityLevel>=3) {
            fingerprintPinVerifier = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) KontrahenciPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String message) {
                    // The short wait dialog is closed before the request starts, because the
                    // request callback shows loadingDialog on its own.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Each branch also needs the object its request dereferences.
                    // edytuj_kontrahenta checks currentGroup because saveContractor's success path
                    // reads currentGroup.getGroupId().
                    if (action.trim().equalsIgnoreCase("usun_grupe") && currentGroup!=null) {
                        deleteGroup(message,currentGroup,true);
                    }
                    else if (action.trim().equalsIgnoreCase("dodaj_grupe") && group!=null) {
                        addGroup(message,group,true);
                    }
                    else if (action.trim().equalsIgnoreCase("usun_kontrahenta") && currentGroup!=null) {
                        deleteContractor(message,contractorId,currentGroup.getGroupId(),true);
                    }
                    else if (action.trim().equalsIgnoreCase("edytuj_kontrahenta") && currentGroup!=null) {
                        saveContractor(message,contractor,true);
                    }
                }

                @Override
                public void setLocked(boolean disabled) {
                    if (disabled && dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    // Clears the typed PIN and nothing else.
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
        else {
            // Same callbacks as the fingerprint branch, wired to PinAttemptController, whose
            // submitPin takes only the PIN.
            pinSmsSender = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) KontrahenciPotwierdzFragment.this.getActivity();
                }
                @Override
                public void onKeyDecrypted(String message) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    if (action.trim().equalsIgnoreCase("usun_grupe") && currentGroup!=null) {
                        deleteGroup(message,currentGroup,true);
                    }
                    else if (action.trim().equalsIgnoreCase("dodaj_grupe") && group!=null) {
                        addGroup(message,group,true);
                    }
                    else if (action.trim().equalsIgnoreCase("usun_kontrahenta") && currentGroup!=null) {
                        deleteContractor(message,contractorId,currentGroup.getGroupId(),true);
                    }
                    else if (action.trim().equalsIgnoreCase("edytuj_kontrahenta") && currentGroup!=null) {
                        saveContractor(message,contractor,true);
                    }
                }

                @Override
                public void setLocked(boolean disabled) {
                    if (disabled && dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }






    /**
     * Turns on auto-submit: the confirm button is hidden and loses its listener, and the PIN is
     * sent the moment the input holds exactly 6 characters. For example, typing a 5th character
     * does nothing, while the 6th submits. Deleting one and typing it again submits a second time.
     */
    private void attachPinWatcher() {
        if (bankCode.equalsIgnoreCase("9511")) {
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 6) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        try {
                            // Same handler split as onConfirmClick.
                            if (securityLevel>=3) {
                                fingerprintPinVerifier.submitPin(pinDialer.getPin(),App.component.session().getSession().getUserId());
                            }
                            else {
                                pinSmsSender.submitPin(pinDialer.getPin());
                            }
                        }
                        catch(Exception ex) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout, without attaching it to the container; all wiring happens in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_kontrahenci_potwierdz, container, false);
    }

    /**
     * For both group actions it returns to the group list, and for usun_kontrahenta it opens the
     * contractor list with idGrupy. For edytuj_kontrahenta it reopens the details screen with the
     * contractor, its group and the action. An unknown action navigates nowhere.
     */
    @Override
    public void onAction() {
        if (action.trim().equalsIgnoreCase("usun_grupe")) {
            navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_listaGrupKontrahentowFragment);
        }
        else if (action.trim().equalsIgnoreCase("dodaj_grupe")) {
            navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_listaGrupKontrahentowFragment);
        }
        else if (action.trim().equalsIgnoreCase("usun_kontrahenta")) {
            Bundle bundle = new Bundle();
            bundle.putInt("idGrupy",groupId);
            navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_listaKontrahentowFragment,bundle);
        }
        else if (action.trim().equalsIgnoreCase("edytuj_kontrahenta")) {
            AccountGroup newGroup = null;
            // Finds the cached group whose id equals the contractor's group id. For example, with
            // contractor group 7 and cached groups 3 and 7, the second one is taken. If none
            // matches, nothing navigates.
            for (AccountGroup g: activity.getGroups().getItems()) {
                if (g.getGroupId()==contractor.getGroupId()) {
                    newGroup = g;
                    break;
                }
            }

            if (newGroup!=null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("kontrahent",contractor);
                bundle.putParcelable("grupa",newGroup);
                bundle.putString("akcja","edytuj_kontrahenta");
                navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_kontrahentSzczegolyFragment, bundle);
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        activity =(KontrahentActivity)getActivity();

        bankCode = getResources().getString(R.string.bank_knr);

        try {
            // The preference key is the profile id followed by "15"; a profile id of 42 gives the
            // key "4215". A missing value or a non-number falls back to level 1.
            String sTmp = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getProfileId() + "15");
            securityLevel = Integer.parseInt(sTmp);
        } catch (Exception ex) {
            securityLevel = 1;
        }

        // Without arguments the activity is asked to finish, but this method still goes on to
        // build the views and handlers.
        if (getArguments() != null) {

            groupId = getArguments().getInt("idGrupy");
            // The default id 0 still triggers the lookup; the first cached group with a matching
            // id is kept.
            if (groupId>=0) {
                for (AccountGroup g : activity.getGroups().getItems()) {
                    if (g.getGroupId() == groupId) {
                        currentGroup = g;
                        break;
                    }
                }
            }
            // Missing ints come back as 0, and missing parcels or strings as null.
            contractorId = getArguments().getInt("idKontrahenta");
            group = getArguments().getParcelable("grupa");
            contractor = getArguments().getParcelable("kontrahent");
            action = getArguments().getString("akcja");
            if (action==null) {
                action = "";
            }
        }
        else {
            activity.finish();
        }

        initViews(view);
        setupClickListeners();
        createPinHandlers();

        // Auto-submit needs bank code "9511" and a stored "pin" setting that is not blank.
        // hasSetting is checked first, so getSettingValue is only read when the setting exists.
        if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
            // jesli jest to nastepuje autoamtyczny submit
            attachPinWatcher();
        }
    }

    /**
     * It returns at once when idMsg is "error". Otherwise it splits idMsg into a first part and a
     * pass, and builds a request that fills only the contractor id. The request is sent with the
     * first part, and on an OK reply the contractor is dropped from the cached group before the
     * result screen opens.
     */
    public void deleteContractor(String idMsg, int contractorId, int groupId, boolean showWaitDialog) {
        if (idMsg.equalsIgnoreCase("error")) {
            return;
        }


        String[] arrOfStr = new String[2];

        // Re-read on every call from the same key as securityLevel. On failure the catch leaves it
        // at 1, which disables the split below.
        int level = 1;
        try {
            String sTmp = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getProfileId() + "15");
            level = Integer.parseInt(sTmp);
        } catch (Exception ex) {
        }

        try {
            // It splits only when "#" appears after the first character and the level is at least
            // 2. "abc#123" gives "abc" and pass "123", and "a#b#c" keeps "a" and "b" and ignores
            // "c". "#123" or a plain "abc" is sent whole, with an empty pass.
            if (idMsg.indexOf("#")>0 && level>=2) {
                // A message ending in "#" gives an empty pass.
                arrOfStr = idMsg.split("#", -1);
                try {
                    if (arrOfStr[0]==null) {
                        arrOfStr[0]="";
                    }
                    if (arrOfStr[1]==null) {
                        arrOfStr[1]="";
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                arrOfStr[0]=idMsg;
                arrOfStr[1]="";
            }
        }
        catch(Exception ex) {
            // A failure while splitting sends empty values for both parts.
            ex.printStackTrace();
            arrOfStr[0]="";
            arrOfStr[1]="";
        }

        String req;
        try {
            // Only the session, pass, operator and contractor id carry values; the other fields
            // are sent empty and the amount as "0.0". Any exception while building returns with no
            // request sent and no dialog changed.
            req = "<req><proc>kontrahent</proc><params>";
            req += "<s>" + App.component.session().getSession().getSessionId() + "</s>";
            req += "<pass>" + arrOfStr[1] + "</pass>";
            req += "<idProfOp>" + App.component.app().getSettings().getOperatorId() + "</idProfOp>";
            req += "<idKontrahenta>" + contractorId + "</idKontrahenta>";
            req += "<rachOdb></rachOdb>";
            req += "<nazwaOdb1></nazwaOdb1>";
            req += "<nazwaOdb2></nazwaOdb2>";
            req += "<kwota>0.0</kwota>";
            req += "<waluta></waluta>";
            req += "<tytul></tytul>";
            req += "<opis></opis>";
            req += "<pesel></pesel>";
            req += "<nip></nip>";
            req += "<regon></regon>";
            req += "<grupaId></grupaId>";
            req += "</params></req>";
        }
        catch (Exception ex) {
            return;
        }



        // The first split part travels beside the XML as sendRequest's first argument. The
        // callback's refresh shows loadingDialog and setData receives the reply. The remaining
        // getters return null and isActive always reports true.
        App.component.database().sendRequest(arrOfStr[0], req, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }



            @Override
            public void setData(String data) {
                // A reply that comes after this screen was closed or made anew (the phone turned)
                // has no screen left to show it on.
                if (!isAdded()) {
                    return;
                }
                String message = "";
                Bundle bundle;
                boolean code;

                // Closed before the reply is checked, so an empty reply also clears it.
                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.dismiss();
                }

                // A null or blank reply navigates nowhere, and the screen stays as it is.
                if (data!=null && !data.trim().equalsIgnoreCase("")) {
                    code = false;
                    // Success needs two things: the tracker must read "OK" from this reply, and
                    // the session's stored response status must be "OK".
                    if (App.component.tracker().getResultCode(data).trim().equalsIgnoreCase("OK") && App.component.session().getSession().getResponse().getStatus().equalsIgnoreCase("OK")) {
                        code = true;
                        message = getString(R.string.kontr_usuniety);

                        List<Contractor> rel = new ArrayList<>();

                        // Matches are gathered first and removed after the inner loop, because
                        // removing from a list while iterating over it with for-each throws
                        // ConcurrentModificationException. Only the group matching currentGroup is
                        // searched.
                        for (AccountGroup g : activity.getGroups().getItems()) {
                            if (g.getGroupId()==KontrahenciPotwierdzFragment.this.currentGroup.getGroupId()) {
                                for (Contractor k : g.getItems()) {
                                    if (k.getId()==contractorId) {
                                        rel.add(k);
                                    }
                                }
                                g.getItems().removeAll(rel);
                                break;
                            }
                        }


                        bundle = new Bundle();
                        bundle.putBoolean("wynik", code);
                        bundle.putString("text1",message);
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }
                    else{
                        // On failure, text1 holds the server's message when there is one and ""
                        // otherwise. text2 and text3 always hold the two fixed retry strings.
                        if (!App.component.session().getSession().getResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                            message = App.component.session().getSession().getResponse().getMessage();
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                        }
                        bundle.putString("text1",message);
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }
                    bundle.putString("akcja","usun_kontrahenta");
                    // currentGroup is non-null here because onKeyDecrypted calls this method only
                    // when it is set.
                    bundle.putInt("idGrupy",currentGroup.getGroupId());
                    navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_kontrahenciWynikFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.show();
                }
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
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

        });
    }

    /**
     * Same steps as deleteContractor, but it sends every contractor field. A positive contractor
     * id updates that contractor, while 0 or less sends an empty id; the success text then reads
     * kontr_zmieniony or kontr_dodany accordingly.
     */
    public void saveContractor(String idMsg, Contractor contractor, boolean showWaitDialog) {
        if (idMsg.equalsIgnoreCase("error")) {
            return;
        }

        String[] arrOfStr = new String[2];

        int level = 1;
        try {
            String sTmp = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getProfileId() + "15");
            level = Integer.parseInt(sTmp);
        } catch (Exception ex) {
        }

        try {
            if (idMsg.indexOf("#")>0 && level>=2) {
                arrOfStr = idMsg.split("#", -1);
                try {
                    if (arrOfStr[0]==null) {
                        arrOfStr[0]="";
                    }
                    if (arrOfStr[1]==null) {
                        arrOfStr[1]="";
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                arrOfStr[0]=idMsg;
                arrOfStr[1]="";
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            arrOfStr[0]="";
            arrOfStr[1]="";
        }

        String s1 = "";

        // For example, id 12 is sent as "12", and id 0 as an empty element.
        if (contractor.getId()>0) {
            s1 = String.valueOf(contractor.getId());
        }

        String req;
        try {
            req = "<req><proc>kontrahent</proc><params>";
            req += "<s>" + App.component.session().getSession().getSessionId() + "</s>";
            req += "<pass>" + arrOfStr[1] + "</pass>";
            req += "<idProfOp>" + App.component.app().getSettings().getOperatorId() + "</idProfOp>";
            req += "<idKontrahenta>" + s1 + "</idKontrahenta>";
            req += "<rachOdb>" + escapeXml(contractor.getAccountNumber()) + "</rachOdb>";
            req += "<nazwaOdb1>" + escapeXml(contractor.getName1()) + "</nazwaOdb1>";
            req += "<nazwaOdb2>" + escapeXml(contractor.getName2()) + "</nazwaOdb2>";
            // The amount is appended as it is converted to text, without escapeXml, unlike the
            // text fields.
            req += "<kwota>" + contractor.getAmount() + "</kwota>";
            req += "<waluta></waluta>";
            req += "<tytul>" + escapeXml(contractor.getTitle()) + "</tytul>";
            req += "<opis>" + escapeXml(contractor.getNote()) + "</opis>";
            req += "<pesel>"+escapeXml(contractor.getPesel())+"</pesel>";
            req += "<nip>"+escapeXml(contractor.getNip())+"</nip>";
            req += "<regon>"+escapeXml(contractor.getRegon())+"</regon>";
            req += "<grupaId>" + contractor.getGroupId() + "</grupaId>";
            req += "</params></req>";
        }
        catch (Exception ex) {
            return;
        }


        App.component.database().sendRequest(arrOfStr[0], req, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }



            @Override
            public void setData(String data) {
                // A reply that comes after this screen was closed or made anew (the phone turned)
                // has no screen left to show it on.
                if (!isAdded()) {
                    return;
                }
                String message = "";
                Bundle bundle;
                boolean code;

                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.dismiss();
                }

                if (data!=null && !data.trim().equalsIgnoreCase("")) {
                    code = false;
                    if (App.component.tracker().getResultCode(data).trim().equalsIgnoreCase("OK") && App.component.session().getSession().getResponse().getStatus().equalsIgnoreCase("OK")) {
                        code = true;

                        // On success the cached group matching currentGroup loses all its items
                        // and its count is set to 0.
                        for (AccountGroup g : activity.getGroups().getItems()) {
                            if (g.getGroupId()==currentGroup.getGroupId()) {
                                g.getItems().clear();
                                g.setCount(0);
                                break;
                            }
                        }
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", code);
                        if (contractor.getId()>0) {
                            message = getString(R.string.kontr_zmieniony);
                        }
                        else {
                            message = getString(R.string.kontr_dodany);
                        }
                        bundle.putString("text1",message);
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }
                    else{
                        if (!App.component.session().getSession().getResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                            message = App.component.session().getSession().getResponse().getMessage();
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                        }
                        bundle.putString("text1",message);
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }
                    bundle.putString("akcja","edytuj_kontrahenta");
                    // The result screen gets the contractor's own group id, which can differ from
                    // currentGroup's id.
                    bundle.putInt("idGrupy",contractor.getGroupId());
                    navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_kontrahenciWynikFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.show();
                }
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
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

        });
    }


    /**
     * Builds a grupaKontrahentow request with the group id, an empty name and krajowa taken from
     * group.isExpanded(), which is written as "true" or "false". On an OK reply it drops that
     * group from the activity's cached list.
     */
    public void deleteGroup(String idMsg, AccountGroup group, boolean showWaitDialog) {
        if (idMsg.equalsIgnoreCase("error")) {
            return;
        }



        String[] arrOfStr = new String[2];

        int level = 1;
        try {
            String sTmp = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getProfileId() + "15");
            level = Integer.parseInt(sTmp);
        } catch (Exception ex) {
        }

        try {
            if (idMsg.indexOf("#")>0 && level>=2) {
                arrOfStr = idMsg.split("#", -1);
                try {
                    if (arrOfStr[0]==null) {
                        arrOfStr[0]="";
                    }
                    if (arrOfStr[1]==null) {
                        arrOfStr[1]="";
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                arrOfStr[0]=idMsg;
                arrOfStr[1]="";
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            arrOfStr[0]="";
            arrOfStr[1]="";
        }

        String req;
        try {
            req = "<req><proc>grupaKontrahentow</proc><params>";
            req += "<s>" + App.component.session().getSession().getSessionId() + "</s>";
            req += "<pass>" + arrOfStr[1] + "</pass>";
            req += "<idProfOp>" + App.component.app().getSettings().getOperatorId() + "</idProfOp>";
            req += "<idGrupy>" + group.getGroupId() + "</idGrupy>";
            req += "<grupa></grupa>";
            req += "<krajowa>" + group.isExpanded() + "</krajowa>";
            req += "</params></req>";
        }
        catch (Exception ex) {
            return;
        }



        App.component.database().sendRequest(arrOfStr[0], req, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }



            @Override
            public void setData(String data) {
                // A reply that comes after this screen was closed or made anew (the phone turned)
                // has no screen left to show it on.
                if (!isAdded()) {
                    return;
                }
                String message = "";
                Bundle bundle;
                boolean code;

                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.dismiss();
                }

                if (data!=null && !data.trim().equalsIgnoreCase("")) {
                    code = false;
                    if (App.component.tracker().getResultCode(data).trim().equalsIgnoreCase("OK") && App.component.session().getSession().getResponse().getStatus().equalsIgnoreCase("OK")) {
                        code = true;

                        List<AccountGroup> rel = new ArrayList<>();

                        // At most one group is collected, because of the break, and it is removed
                        // after the loop for the same iteration reason as in deleteContractor.
                        for (AccountGroup g : activity.getGroups().getItems()) {
                            if (g.getGroupId()==group.getGroupId()) {
                                rel.add(g);
                                break;
                            }
                        }

                        activity.getGroups().getItems().removeAll(rel);

                        bundle = new Bundle();
                        bundle.putBoolean("wynik", code);
                        message = getString(R.string.grupa_kontr_usunieta);
                        bundle.putString("text1",message);
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }
                    else{
                        if (!App.component.session().getSession().getResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                            message = App.component.session().getSession().getResponse().getMessage();
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                        }
                        bundle.putString("text1",message);
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }
                    // Unlike the contractor actions, no idGrupy is passed to the result screen for
                    // this action.
                    bundle.putString("akcja","usun_grupe");
                    navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_kontrahenciWynikFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.show();
                }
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
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends a grupaKontrahentow request with an empty id, the escaped group title and krajowa from
     * isExpanded(). An empty id and a filled name distinguish it from deleteGroup's request.
     */
    public void addGroup(String idMsg, AccountGroup group, boolean showWaitDialog) {
        if (idMsg.equalsIgnoreCase("error")) {
            return;
        }

        String[] arrOfStr = new String[2];

        int level = 1;
        try {
            String sTmp = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getProfileId() + "15");
            level = Integer.parseInt(sTmp);
        } catch (Exception ex) {
        }

        try {
            if (idMsg.indexOf("#")>0 && level>=2) {
                arrOfStr = idMsg.split("#", -1);
                try {
                    if (arrOfStr[0]==null) {
                        arrOfStr[0]="";
                    }
                    if (arrOfStr[1]==null) {
                        arrOfStr[1]="";
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                arrOfStr[0]=idMsg;
                arrOfStr[1]="";
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            arrOfStr[0]="";
            arrOfStr[1]="";
        }

        String req;
        try {
            req = "<req><proc>grupaKontrahentow</proc><params>";
            req += "<s>" + App.component.session().getSession().getSessionId() + "</s>";
            req += "<pass>" + arrOfStr[1] + "</pass>";
            req += "<idProfOp>" + App.component.app().getSettings().getOperatorId() + "</idProfOp>";
            req += "<idGrupy></idGrupy>";
            req += "<grupa>" + escapeXml(group.getTitle()) + "</grupa>";
            req += "<krajowa>" + group.isExpanded() + "</krajowa>";
            req += "</params></req>";
        }
        catch (Exception ex) {
            return;
        }

        App.component.database().sendRequest(arrOfStr[0], req, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }



            @Override
            public void setData(String data) {
                // A reply that comes after this screen was closed or made anew (the phone turned)
                // has no screen left to show it on.
                if (!isAdded()) {
                    return;
                }
                String message = "";
                Bundle bundle;
                boolean code;

                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.dismiss();
                }

                if (data!=null && !data.trim().equalsIgnoreCase("")) {
                    code = false;
                    if (App.component.tracker().getResultCode(data).trim().equalsIgnoreCase("OK") && App.component.session().getSession().getResponse().getStatus().equalsIgnoreCase("OK")) {
                        code = true;

                        // On success the whole cached group list is replaced with a new empty one
                        // and its group id reset to 0, instead of appending the new group.
                        activity.getGroups().setItems(new ArrayList<AccountGroup>());
                        activity.getGroups().setGroupId(0);

                        bundle = new Bundle();
                        bundle.putBoolean("wynik", code);
                        message = getString(R.string.grupa_kontr_dodana);

                        bundle.putString("text1",message);
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }
                    else{
                        if (!App.component.session().getSession().getResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                            message = App.component.session().getSession().getResponse().getMessage();
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putBoolean("wynik", code);
                        }
                        bundle.putString("text1",message);
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }
                    bundle.putString("akcja","dodaj_grupe");
                    navController.navigate(R.id.action_kontrahenciPotwierdzFragment_to_kontrahenciWynikFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog!=null && showWaitDialog) {
                    loadingDialog.show();
                }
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
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // The pending group cleared in onStop is taken again from the arguments when the screen
        // comes back, so the PIN confirmed after a return still adds it.
        if (getArguments() != null) {
            group = getArguments().getParcelable("grupa");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the screen is stopped, a decrypted key with action dodaj_grupe finds group null
        // and sends nothing.
        group = null;
    }

    @Override
    public void onDestroyView() {
        // Closes the short wait dialog when the view goes away.
        super.onDestroyView();
        if (dialog!=null) {
            dialog.dismiss();
        }
    }

}
