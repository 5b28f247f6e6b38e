/*
 * Runs a confirmation screen for a batch of payments. On view creation it reads an action and a
 * record from the arguments, keeps the record's payments that suit that action, and turns their
 * sorted status numbers into a compact range string held as the operation key. A PIN typed on the
 * dialer goes to a fingerprint authenticator at security level 3 and up, and to a PIN attempt
 * controller below that. When either one reports the decrypted key, dispatchAction sends the
 * accept, sign or delete request to the repository, and its reply leads to the result screen. The
 * wait dialog, action, record, operation key and selected count are fields shared by all these
 * steps, so onViewCreated must set them before any authentication callback fires.
 */
package pl.alnedex.mobile2.fragment.koszyk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class KoszykPotwierdzFragment extends Fragment implements SimpleCallback {
    /**
     * Looked up in initViews from the activity's nav host; the toolbar click and onAction both
     * navigate through it.
     */
    NavController navController;
    /**
     * Host activity cast in onViewCreated; the repository callbacks and navigation calls below
     * depend on it not being null.
     */
    KoszykActivity activity;

    /**
     * Shared progress dialog: confirm shows it, and the authenticator callbacks and repository
     * replies dismiss it; each use checks it for null except refresh().
     */
    private Dialog waitDialog;
    private String accentHex = "#414141";
    int themeRes = R.style.LightTheme;

    /**
     * Replaced in onViewCreated with the bank_knr string resource; it decides whether the PIN
     * auto-submit listener is installed.
     */
    private String bankKnr = "0000";
    private boolean confirmed = false;

    private MedicalRecord record;
    /**
     * Comma-separated ranges of payment status numbers built by buildIdList, such as "1-3,5"; an
     * empty value stops onKeyDecrypted from dispatching anything.
     */
    private String operationKey = "";
    /**
     * Action name from the arguments; buildIdList and dispatchAction both switch on it, so the two
     * must agree on the same names.
     */
    private String action = "";
    private boolean submitted = false;
    private String defaultCount = "0";
    /**
     * Number of payments that passed the action filter, set by buildIdList and sent as text with
     * each request and shown after " z " in the result text.
     */
    private int selectedCount = 0;
    /**
     * Read in onViewCreated; 3 or more selects fingerprint authentication, and 2 or more allows
     * the decrypted key to be split at '#'.
     */
    private int securityLevel;

    private FingerprintAuthenticator fingerprintAuth;
    private PinAttemptController pinController;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private ConstraintLayout rootLayout;
    private MyNewButton confirmButton;
    private MyNewDialer dialer;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Returns the text with every "OK#" removed, but returns an empty string when "OK#" does not
     * occur at all; for example "OK#4" gives "4" while "OK" or "4" gives "". A null argument
     * throws inside the try and also yields "".
     */
    private String stripOkPrefix(String text) {
        String str = "";
        try {
            return text.indexOf("OK#") >= 0 ? text.replaceAll("OK#", str) : str;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Inclusive span of consecutive status numbers produced by buildRanges.
     */
    class RangeItem {
        private int start, end;

        public RangeItem(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            // A single-value span prints as "5", a wider one as "3-7".
            return "" + (start == end ? start : start + "-" + end);
        }
    }

    /**
     * Keeps the payments that suit the current action, records how many there are in
     * selectedCount, and returns their status numbers sorted and folded into ranges. Every branch
     * requires getCleared(); "delete" and any unknown action fall to the default, which checks
     * getCleared() alone.
     */
    private String buildIdList(ArrayList<Payment2> filtered) {
        List<Integer> list = new ArrayList();
        ArrayList<Payment2> smallList = new ArrayList();

        // A null action would throw here, because switching on a String calls its hashCode.
        switch (action) {
            case "accept":
                for(Payment2 p : filtered) {
                    if(!p.getConfirmed() && p.getCleared())
                        smallList.add(p);
                }
                break;
            case "waccept":
                for(Payment2 p : filtered) {
                    if(p.getConfirmed() && p.getCleared())
                        smallList.add(p);
                }
                break;
            case "wsign":
                for(Payment2 p : filtered) {
                    if(p.getPending() && p.getCleared())
                        smallList.add(p);
                }
                break;
            case "sign":
                for(Payment2 p : filtered) {
                    if(!p.getPending() && p.getCleared())
                        smallList.add(p);
                }
                break;
            default:
                for(Payment2 p : filtered) {
                    if(p.getCleared())
                        smallList.add(p);
                }
                break;
        }

        // Set before the ids are collected, so it counts payments and not ranges; two payments
        // with the same status count as 2 here.
        selectedCount = smallList.size();

        for (Payment2 p : smallList)
            list.add(p.getStatus());

        // Copied into a primitive array so that Arrays.sort and buildRanges can work on it; each
        // Integer is unboxed here.
        int[] ids = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
            ids[i] = list.get(i);

        // buildRanges only merges values that sit next to each other, so the ids must be sorted
        // first.
        Arrays.sort(ids);

        // Example: statuses 5, 1, 3, 2 sort to 1,2,3,5 and come back as "1-3,5".
        return formatRanges(ids);
    }

    // Joins the ranges into a comma-separated list, e.g. "1-3,5"
    private String formatRanges(int[] ids) {
        // Both branches skip null slots and join the ranges with a trailing comma; the stream path
        // runs only on API 24 (N) and newer.
        RangeItem[] ranges = new RangeItem[0];
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ranges = Arrays.stream(buildRanges(ids)).filter(rangeItem -> rangeItem != null).toArray(RangeItem[]::new);
        String sanitizedRange = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            sanitizedRange = Arrays.stream(ranges).map(RangeItem::toString).reduce("", (s, str) -> s + str + ",");
        else {
            sanitizedRange = "";
            for (RangeItem rangeItem : buildRanges(ids))
                if (rangeItem != null)
                    sanitizedRange += rangeItem + ",";
        }
        // Cuts the final comma; when there are no ranges the string stays empty and "" is
        // returned.
        return sanitizedRange.isEmpty() ? "" : sanitizedRange.substring(0, sanitizedRange.length() - 1);
    }

    // Groups consecutive sorted ids into ranges; unused slots stay null
    private RangeItem[] buildRanges(int[] ids) {
        RangeItem[] item = new RangeItem[ids.length];
        // An empty ids array gives an empty result, because ids[0] throws on an empty array.
        if (ids.length == 0)
            return item;
        // Start of the range now open; it moves to the next value each time a gap closes the
        // range.
        int startIndex = ids[0];
        int k = 0;
        for (int i = 0; i < ids.length; i++) {
            try {
                // On the last index ids[i + 1] is out of bounds, so the catch below closes the
                // final range. For 1,2,3,5 the gap between 3 and 5 writes item[0]=1-3, then the
                // last index writes item[1]=5-5.
                if ((ids[i] + 1) != ids[i + 1]) {
                    // k only grows when a gap is found, so the result holds at most ids.length
                    // ranges and the later slots stay null.
                    item[k] = new RangeItem(startIndex, ids[i]);
                    startIndex = ids[i + 1];
                    k++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Closes the last open range at the largest id. With a single id such as 7 this is
                // the only write and gives "7"; with duplicates 2,2 the first index sees a gap and
                // the result is "2,2".
                item[k] = new RangeItem(startIndex, ids[ids.length - 1]);
            }
        }
        return item;
    }

    /**
     * Maps the action to a repository request, passing the decrypted key, the operation key, the
     * record code and the selected count as text. The "w" variants of accept and sign set the
     * revoke flag to true; for any other action nothing is sent.
     */
    private void dispatchAction(String action2, String str) {
        switch (action2) {
            case "accept":
                // record.getCode() is only reached after onKeyDecrypted has checked that record is
                // not null.
                sendAcceptRequest(str, operationKey, record.getCode(), false, String.valueOf(selectedCount));
                return;
            case "waccept":
                sendAcceptRequest(str, operationKey, record.getCode(), true, String.valueOf(selectedCount));
                return;
            case "wsign":
                sendSignRequest(str, operationKey, record.getCode(), true, String.valueOf(selectedCount));
                return;
            case "sign":
                sendSignRequest(str, operationKey, record.getCode(), false, String.valueOf(selectedCount));
                return;
            case "delete":
                sendDeleteRequest(str, operationKey, record.getCode(), String.valueOf(selectedCount));
                return;
            default:
                return;
        }
    }

    private void initViews(View view) {
        // The dialog is created here, so any path that shows or dismisses it before initViews runs
        // finds it null.
        waitDialog = AppUtils.createWaitDialog(getActivity(), false);
        navController = Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment);

        themeRes = R.style.LightTheme;
        try {
            // Any failure while resolving the theme leaves themeRes at LightTheme.
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        // Reads the text2pom attribute from the chosen theme as a string; the TypedArray is
        // recycled right after reading.
        TypedArray themeStyle = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        accentHex = themeStyle.getString(0);
        themeStyle.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // Must run after the toolbar views above are found, because setupToolbar uses all of them.
        setupToolbar();
        
        rootLayout = view.findViewById(R.id.koszyk_potwierdz_root);
        // Only an exact match with LightTheme gets the light background; every other theme id gets
        // the dark one.
        rootLayout.setBackground(themeRes == R.style.LightTheme ? getResources().getDrawable(R.drawable.light_bg) : getResources().getDrawable(R.drawable.dark_bg));
        
        confirmButton = view.findViewById(R.id.koszyk_potwierdz_button);
        
        dialer = view.findViewById(R.id.koszyk_dialer);
        fingerprintButton = dialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint key but keeps its space in the dialer layout.
        fingerprintButton.setVisibility(View.INVISIBLE);
    }



    /**
     * Splits the decrypted key and sends the accept request, or its revoke variant when revoke is
     * true. The reply handler either shows the failure screen or clears cached payments and shows
     * a summary such as "<accepted label> 4 z 5".
     */
    private void sendAcceptRequest(String pin, String accpartOperationKey, String accpartHistoriaNumer, boolean revoke, String selectedCount2) {
        // From security level 2 the decrypted value carries two parts separated by '#'
        String[] strArr = new String[2];
        try {
            // The key is split only when it holds a '#' after its first character and the level is
            // at least 2; otherwise the whole key is the first part and the second part is empty.
            // Example: level 2 with "ab#cd" gives "ab" and "cd".
            if (pin.indexOf("#") <= 0 || securityLevel < 2) {
                strArr[0] = pin;
                strArr[1] = "";
            } else {
                strArr = pin.split("#");
                try {
                    if (strArr[0] == null) {
                        strArr[0] = "";
                    }
                    if (strArr[1] == null) {
                        strArr[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            strArr[0] = "";
            strArr[1] = "";
        }

        // Parts are passed in reverse order: the text after '#' comes first and the text before it
        // second; with no split the first argument is "".
        App.component.repository().acceptTransfers(strArr[1], strArr[0], accpartOperationKey, accpartHistoriaNumer, revoke, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String str) {
                // The dialog is only dismissed while the activity is not finishing.
                if (waitDialog != null && !activity.isFinishing()) {
                    waitDialog.dismiss();
                }
                // Any of three signs counts as failure: the reply text is "error", the reply is
                // empty, or the session's last response result is not "OK".
                if (str.equalsIgnoreCase("error") || str.equalsIgnoreCase("") || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    Bundle bundle;
                    // The server message goes into text1 when it is not blank; otherwise text1 is
                    // empty, and text2 and text3 always carry the generic failure strings.
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", "" + getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", "" + getString(R.string.sprobuj_ponownie_pozniej));
                    Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, bundle);
                    return;
                }

                // After success, every account of the active item gets an empty payment list in
                // place of its cached payments.
                for(MedicalRecord medical : App.component.app().findActiveItem().getAccounts())
                    medical.setPayments(new ArrayList<Payment2>());

                String text1;
                // wynik is true only when the reply itself begins with "OK"; the failure check
                // above tests the session result, not this text.
                boolean status = str.startsWith("OK");
                if (revoke) {
                    // Builds label, space, the count from stripOkPrefix, then " z " and the
                    // selected count; a reply of "OK#4" with 5 selected gives "<label> 4 z 5".
                    text1 = getString(R.string.wycofano_akceptacje) + " " + stripOkPrefix(str) + " z " + selectedCount2;
                }
                else text1 = getString(R.string.zaakceptowano) + " " + stripOkPrefix(str) + " z " + selectedCount2;

                Bundle data = new Bundle();
                data.putString("akcja", "");
                data.putBoolean("wynik", status);
                data.putString("text1", text1);
                data.putString("text2", "");
                data.putString("text3", "");
                Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, data);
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
                // Unlike the other callbacks, this one does not check waitDialog for null.
                waitDialog.show();
            }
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
                return true;
            }
        });
    }


    /**
     * Same key split and reply handling as sendAcceptRequest, but for deletion and with no revoke
     * flag.
     */
    private void sendDeleteRequest(String pin, String zessprtOperationKey, String zessHistoriaNumer, String selectedCount2) {
        String[] deleteStrs = new String[2];
        try {
            if (pin.indexOf("#") <= 0 || securityLevel < 2) {
                deleteStrs[0] = pin;
                deleteStrs[1] = "";
            } else {
                deleteStrs = pin.split("#");
                try {
                    if (deleteStrs[0] == null) {
                        deleteStrs[0] = "";
                    }
                    if (deleteStrs[1] == null) {
                        deleteStrs[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            deleteStrs[0] = "";
            deleteStrs[1] = "";
        }

        // As with accept, the part after '#' goes first and the part before it second.
        App.component.repository().deleteTransfers(deleteStrs[1], deleteStrs[0], zessprtOperationKey, zessHistoriaNumer, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String str) {
                if (waitDialog != null && !activity.isFinishing()) {
                    waitDialog.dismiss();
                }
                if (str.equalsIgnoreCase("error") || str.equalsIgnoreCase("") || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    Bundle bundle;
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", "" + getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", "" + getString(R.string.sprobuj_ponownie_pozniej));
                    Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, bundle);
                    return;
                }

                for(MedicalRecord medical : App.component.app().findActiveItem().getAccounts())
                    medical.setPayments(new ArrayList<Payment2>());

                boolean status = str.startsWith("OK");
                // The delete label is joined straight to the stripped count with no space, so
                // "OK#2" with 3 selected gives "<label>2 z 3".
                String text1 = getString(R.string.usunieto) + stripOkPrefix(str) + " z " + selectedCount2;
                Bundle data = new Bundle();
                data.putString("akcja", "");
                data.putBoolean("wynik", status);
                data.putString("text1", text1);
                data.putString("text2", "");
                data.putString("text3", "");
                Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, data);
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
                waitDialog.show();
            }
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
                return true;
            }
        });
    }


    /**
     * Same key split and failure handling as sendAcceptRequest, but it sends the sign request; the
     * revoke flag is passed boxed as a Boolean.
     */
    private void sendSignRequest(String pin, String key, String code, boolean revoke, String selectedCount2) {
        String[] strArr = new String[2];
        try {
            if (pin.indexOf("#") <= 0 || securityLevel < 2) {
                strArr[0] = pin;
                strArr[1] = "";
            } else {
                strArr = pin.split("#");
                try {
                    if (strArr[0] == null) {
                        strArr[0] = "";
                    }
                    if (strArr[1] == null) {
                        strArr[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            strArr[0] = "";
            strArr[1] = "";
        }

        App.component.repository().signTransfers(strArr[1], strArr[0], key, code, Boolean.valueOf(revoke), new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String str) {
                String podpisano;
                if (waitDialog != null && !activity.isFinishing()) {
                    waitDialog.dismiss();
                }
                if (str.equalsIgnoreCase("error") || str.equalsIgnoreCase("") || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    Bundle bundle;
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", "" + getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", "" + getString(R.string.sprobuj_ponownie_pozniej));
                    Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, bundle);
                    return;
                }

                for(MedicalRecord medical : App.component.app().findActiveItem().getAccounts())
                    medical.setPayments(new ArrayList<Payment2>());

                boolean mode = str.startsWith("OK");
                // The label depends on the active item: when signing is available it is the signed
                // or revoked-signature text, otherwise the sent text.
                if(App.component.app().findActiveItem().isSigningAvailable()) {
                    if (!revoke) {
                        // Only this label lacks a trailing space, so the count follows it
                        // directly.
                        podpisano = getString(R.string.podpisano);
                    } else {
                        podpisano = getString(R.string.wycofano_podpis) + " ";
                    }
                } else {
                    podpisano = getString(R.string.wyslano) + " ";
                }

                String str1 = podpisano + stripOkPrefix(str) + " z " + selectedCount2;
                Bundle data = new Bundle();
                data.putString("akcja", "");
                data.putBoolean("wynik", mode);
                data.putString("text1", str1);
                data.putString("text2", "");
                data.putString("text3", "");
                Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykPotwierdzFragment_to_koszykWynikFragment, data);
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
                waitDialog.show();
            }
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
                return true;
            }
        });
    }


    /**
     * Shows the wait dialog, then gives the dialer PIN to whichever checker initAuthenticator
     * created for this security level. The result arrives later through onKeyDecrypted; any
     * exception here dismisses the dialog again.
     */
    private void onConfirmClick(View view) {
        try {
            if (waitDialog != null) {
                waitDialog.show();
            }

            // The same threshold decides which checker initAuthenticator built, so the object used
            // here is the one that exists.
            if (securityLevel >= 3) {
                if (fingerprintAuth != null) {
                    String userId = App.component.session().getSession().getUserId();
                    fingerprintAuth.submitPin(dialer.getPin(), userId);
                }
            } else
                pinController.submitPin(dialer.getPin());
        } catch (Exception e) {
            e.printStackTrace();
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
        }
    }

    /**
     * Sets the title, hides the toolbar menu, tints the back image with the theme accent and sends
     * clicks to onToolbarClick.
     */
    private void setupToolbar() {

        toolbarText.setText(getString(R.string.potwierdz_operacje));

        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(
                (view) -> onToolbarClick(view)
        );
    }

    /**
     * Goes back to the main screen and passes the current record under the "rachunek" key;
     * onAction does the same.
     */
    private void onToolbarClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", record);
        navController.navigate(R.id.action_historiaPotwierdzFragment_to_historiaMainFragment, bundle);
    }

    /**
     * The listener is set here but may be removed again by setupPinListener when auto-submit is
     * used.
     */
    private void setupListeners() {
        confirmButton.setOnClickListener(
                (view) -> onConfirmClick(view)
        );
    }

    /**
     * Builds exactly one checker: a FingerprintAuthenticator at security level 3 and up, otherwise
     * a PinAttemptController; the other field stays null. Both callbacks dismiss the wait dialog
     * when the key is decrypted, on lock and on hideProgress, and showProgress clears the dialer
     * PIN.
     */
    private void initAuthenticator() {
        if (securityLevel >= 3) {
            fingerprintAuth = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public void hideProgress() {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                     dialer.clearPin();
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getActivity() {
                    return (androidx.appcompat.app.AppCompatActivity) KoszykPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String str) {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    // Dispatches only when a record exists and both the operation key and the
                    // action are non-blank. When no payments matched the action, the operation key
                    // is empty and nothing is sent, though the dialog has already been dismissed.
                    if (record != null &&
                            !operationKey.trim().equalsIgnoreCase("") &&
                            !action.trim().equalsIgnoreCase("")) {
                        dispatchAction(action, str);
                    }
                }

                @Override
                public void setLocked(boolean z) {
                    // Only a lock, that is a true flag, dismisses the dialog; false leaves it as
                    // it is.
                    if (z && waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }
            });
        } else {
            pinController = new PinAttemptController(new LoginProcedure() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getActivity() {
                    return (androidx.appcompat.app.AppCompatActivity) KoszykPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String str) {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    if (record != null &&
                            !operationKey.trim().equalsIgnoreCase("") &&
                            !action.trim().equalsIgnoreCase("")) {
                        dispatchAction(action, str);
                    }
                }

                @Override
                public void setLocked(boolean z) {
                    if (z && waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void hideProgress() {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    dialer.clearPin();
                }
            });
        }
    }

    // Submits the PIN automatically once six digits have been entered
    private void setupPinListener() {
        // The bank check repeats the one in onViewCreated, so calling this method for any other
        // bank changes nothing.
        if (bankKnr.equalsIgnoreCase("9511")) {
            // The confirm button is hidden and its listener removed, so from here on the PIN is
            // only submitted by this watcher.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);
            dialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires on every edit, but only when the text length is exactly 6; any other
                    // length does nothing.
                    if (s.length() == 6) {
                        // Any showing wait dialog is dismissed before submitting, unlike
                        // onConfirmClick, which shows it first.
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        try {
                            // Uses the same level split as onConfirmClick, and any exception
                            // dismisses the dialog.
                            if (securityLevel >= 3) {
                                String userId = App.component.session().getSession().getUserId();
                                fingerprintAuth.submitPin(dialer.getPin(), userId);
                            } else
                                pinController.submitPin(dialer.getPin());
                        } catch (Exception e) {
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_koszyk_potwierdz, container, false);
    }

    @Override
    public void onAction() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", record);
        navController.navigate(R.id.action_historiaPotwierdzFragment_to_historiaMainFragment, bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cast to KoszykActivity; a host of any other type would throw here.
        activity = (KoszykActivity) getActivity();
        bankKnr = getResources().getString(R.string.bank_knr);
        try {
            // The level is stored as text under the user id with "15" appended; a missing,
            // unreadable or non-numeric value sets level 1.
            securityLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            securityLevel = 1;
        }

        if (getArguments() != null) {
            // "action" and "prod" are the argument keys; buildIdList then both sets operationKey
            // and updates selectedCount.
            action = getArguments().getString("action");
            record = getArguments().getParcelable("prod");
            // A bundle that has no "prod" record makes record null, and getPayments() then throws.
            operationKey = buildIdList(record.getPayments());
        } else
            activity.finish();

        // Order matters: initViews creates the dialog and finds the views, setupListeners needs
        // the confirm button, and initAuthenticator needs securityLevel.
        initViews(view);
        setupListeners();
        initAuthenticator();

        // Auto-submit is only installed for bank 9511 when a "pin" setting exists and is not
        // blank.
        if ((bankKnr.equalsIgnoreCase("9511") && (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase(""))))
            setupPinListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
