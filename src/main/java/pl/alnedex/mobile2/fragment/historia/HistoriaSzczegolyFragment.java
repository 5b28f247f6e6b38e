/*
 * Shows the details of one account history operation and starts the actions offered for it. The
 * fragment can sit in either HistoriaActivity or MainActivity: onActivityCreated picks the host,
 * sets isMainNavigation and reads the "product" and "historia" arguments. It then calls initViews
 * on the view kept by onViewCreated, followed by bindHistoryDetails, which fills the screen and
 * builds the payment field that showMenu and onShare pass on. Confirmation PDFs go from
 * requestDownloadPermission through downloadConfirmation and savePdf to startPdfWithPermission and
 * openPdf. Email confirmations go through showConfirmationDialog, an optional password dialog and
 * sendOrder.
 */
package pl.alnedex.mobile2.fragment.historia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.HistoryCallback;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.HistoryDetailsMenuDialog;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.UiHelpers.BankAccountNumber;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.view.MyAmountTextView;

/**
 * The SimpleCallback and HistoryCallback methods are what showMenu's dialog can reach, since
 * showMenu sets this fragment as its target; each one either navigates, opens another activity or
 * starts one of the confirmation flows below.
 */
public class HistoriaSzczegolyFragment extends Fragment implements SimpleCallback, HistoryCallback {

    /**
     * Host activity as a plain Activity, set in onActivityCreated; the permission checks, cache
     * paths, keyboard service and intents all use it, so nothing here may run before that method.
     */
    Activity activity;
    /**
     * Set only when the host is MainActivity; used for dialog styling and as the ScreenHost host
     * activity while isMainNavigation is true.
     */
    MainActivity mainActivity;
    /**
     * Set only when the host is HistoriaActivity; the counterpart of mainActivity when
     * isMainNavigation is false.
     */
    HistoriaActivity historiaActivity;
    /**
     * Kept by onViewCreated because initViews runs later from onActivityCreated; also the parent
     * passed when inflating the password dialog layout.
     */
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private String defaultText = "";
    /**
     * Wait dialog created in initViews; the repository callbacks show it in refresh and dismiss it
     * in setData, always behind a null check.
     */
    private Dialog progressDialog;
    private ConstraintLayout detailsLayout;
    /**
     * The account whose history is shown, read from the "product" argument; its number is sent
     * with confirmation requests and it is passed back when navigating.
     */
    private MedicalRecord account;
    /**
     * The operation shown, read from the "historia" argument and handed to the menu dialog in
     * showMenu.
     */
    private History history;
    private CardView headerCard;
    private ConstraintLayout headerBody;
    private TextView amountLabel;
    private MyAmountTextView amount;
    private TextView titleLabel;
    private TextView title;
    private TextView kindLabel;
    private TextView kind;
    private CardView dateCard;
    private ConstraintLayout dateBody;
    private TextView operationDateLabel;
    private TextView account1Label;
    private TextView account1;
    private TextView party1Label;
    private TextView party1;
    private FrameLayout divider1;
    private TextView operationDate;
    private TextView bookingDateLabel;
    private TextView bookingDate;
    private TextView balanceLabel;
    private MyAmountTextView balance;
    private FrameLayout divider2;
    private TextView account2Label;
    private TextView account2;
    private TextView party2Label;
    private TextView party2;
    /**
     * Colour string passed to setAmountText; initViews replaces the default with the theme's
     * text2pom attribute.
     */
    private String textColor = "#414141";
    /**
     * Theme resource resolved in initViews; showPasswordDialog compares it with LightTheme to
     * choose the dialog style, hint colour and background.
     */
    int theme = R.style.LightTheme;
    NavController navController;
    /**
     * Operation stored when the storage permission has to be requested before a download;
     * downloadConfirmation's success path resets it to null.
     */
    private History pendingHistory = null;
    /**
     * File name stored when the read permission has to be requested before opening a saved PDF.
     */
    private String pendingFileName = null;
    private static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Payment prefilled from the operation by bindHistoryDetails; showMenu and onShare send this
     * field onward, so it is null until binding has run.
     */
    private Payment payment;

    /**
     * Email input dialog currently shown; showConfirmationDialog dismisses a showing one before
     * replacing it, and the email callbacks read the input and window from it.
     */
    Dialog confirmDialog = null;
    /**
     * Holds the InputDialog built by createEmailDialog each time the confirmation dialog is
     * created.
     */
    private InputDialog emailDialog = null;
    private InputDialog secondaryDialog = null;
    /**
     * True when hosted by MainActivity; it chooses the navigation host, the navigation action ids
     * and the host activity for dialogs and repository callbacks.
     */
    private boolean isMainNavigation = false;

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns to the history list with the same account in the "rachunek" extra, doing the same as
     * the toolbar back button.
     */
    @Override
    public void onAction() {
        Bundle b = new Bundle();
        b.putParcelable("rachunek", account);
        // The two hosts use separate navigation graphs, so the action id must match the graph that
        // owns this destination or navigate would not find it.
        if(isMainNavigation) {
            navController.navigate(R.id.action_historiaSzczegolyFragment2_to_historiaMainFragment2, b);
        }else {
            navController.navigate(R.id.action_historiaSzczegolyFragment_to_historiaMainFragment, b);
        }
    }

    /**
     * Repeats the operation as a new payment only while the active item reports enabled; otherwise
     * MainActivity is opened with the goToEnableMobAuth flag instead.
     */
    @Override
    public void onOpen(MedicalRecord account, History operation) {
        if(App.component.app().findActiveItem().isEnabled()) {
            openPaymentFromHistory(operation, account);
        }else {
            Intent i = new Intent(activity, MainActivity.class);
            i.putExtra("goToEnableMobAuth", true);
            startActivity(i);
        }
    }

    /**
     * Loads the contractor list with the fixed arguments "0" and "true" and, on success, opens
     * ContractorActivity for this operation.
     */
    @Override
    public void onMark(MedicalRecord account, History operation) {
        openContractorScreen("0", "true", operation, account);
    }

    /**
     * Opens the payment screen in "zapisz_zdefiniowany" mode with the payment field built by
     * bindHistoryDetails and the account from the callback.
     */
    @Override
    public void onShare(MedicalRecord account, History operation) {
        Intent i;
        Payment payment = null;
        try {
            if(!operation.isWn()) {
                payment = new Payment();
                payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
                payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
                payment.setCounterpartyName1(operation.getNadawca1());
                payment.setCounterpartyName2(operation.getNadawca2());
                payment.setCounterpartyName3(operation.getNadawca3());
                payment.setCounterpartyName4(operation.getNadawca4());
                payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
                payment.setAmount(operation.getKwota());
                payment.setCurrency(operation.getWaluta());
            }else if(operation.isWn()) {
                payment = new Payment();
                payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
                payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
                payment.setCounterpartyName1(operation.getOdbiorca1());
                payment.setCounterpartyName2(operation.getOdbiorca2());
                payment.setCounterpartyName3(operation.getOdbiorca3());
                payment.setCounterpartyName4(operation.getOdbiorca4());
                payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
                payment.setAmount(operation.getKwota());
                payment.setCurrency(operation.getWaluta());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Both branches fill the intent the same way; they differ only in which host activity is
        // used as the intent's context.
        if(isMainNavigation) {
            i = new Intent(mainActivity, PrzelewyActivity.class);
            // The operation type sets the transfer kind: "D", "ME" and "ZUS" give "zwykly", "US"
            // gives "podatkowy" and "SP" gives "podzielony"; any other type, for example "X", adds
            // no "rodzajPrzelewu" extra at all.
            switch(operation.getTyp()) {
                case "D":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ME":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ZUS":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "US":
                    i.putExtra("rodzajPrzelewu", "podatkowy");
                    break;
                case "SP":
                    i.putExtra("rodzajPrzelewu", "podzielony");
                    break;
            }
            i.putExtra("typPrzelewu", "zapisz_zdefiniowany");
            i.putExtra("platnosc", this.payment);
            i.putExtra("from", "history");
            i.putExtra("rachunek", account);
        }else {
            i = new Intent(historiaActivity, PrzelewyActivity.class);
            switch(operation.getTyp()) {
                case "D":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ME":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ZUS":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "US":
                    i.putExtra("rodzajPrzelewu", "podatkowy");
                    break;
                case "SP":
                    i.putExtra("rodzajPrzelewu", "podzielony");
                    break;
            }
            i.putExtra("typPrzelewu", "zapisz_zdefiniowany");
            i.putExtra("platnosc", this.payment);
            i.putExtra("from", "history");
            i.putExtra("rachunek", account);
        }
        startActivity(i);
    }

    /**
     * Opens the email dialog for sending the operation's confirmation, passing type 2 through to
     * AppUtils.createInputDialog.
     */
    @Override
    public void onMove(MedicalRecord account, History operation) {
        showConfirmationDialog(2, operation, account);
    }

    /**
     * Starts the confirmation PDF download, which first needs write access to external storage;
     * 122 is the request code used if the permission must be asked for.
     */
    @Override
    public void onRemove(MedicalRecord account, History operation) {
        requestDownloadPermission(operation, Manifest.permission.WRITE_EXTERNAL_STORAGE, 122);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only inflates the layout; view lookup and binding wait for onActivityCreated, where the host
     * activity and the arguments are known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historia_szczegoly, container, false);
    }

    /**
     * If the permission is denied, the operation is kept in pendingHistory and the system request
     * is raised with permissionCode; otherwise the download starts at once.
     */
    public void requestDownloadPermission(History operation, String permissions, int permissionCode) {
        if (ContextCompat.checkSelfPermission(activity, permissions) == PackageManager.PERMISSION_DENIED) {
            pendingHistory = operation;
            ActivityCompat.requestPermissions(activity, new String[]{permissions}, permissionCode);
        }else {
            try {
                // savePdf writes into the "potwierdzenia" folder of the app cache, so the folder
                // must exist before the server answer arrives.
                if(!cacheDirExists()) createCacheDir();
                String operationDate = "";
                // The booking time in milliseconds is sent as yyyy-MM-dd; if formatting throws, an
                // empty date string is sent instead.
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(operation.getDataKs());
                    operationDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
                } catch(Exception e) {}
                downloadConfirmation(account.getNumber(), operationDate, operation.getPrzekroj(), operation.getNrDok());
            } catch(Exception e) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Same shape as requestDownloadPermission: a denied permission stores the file name in
     * pendingFileName and raises the request, otherwise the PDF is opened at once and a failure
     * closes the screen.
     */
    public void startPdfWithPermission(String fileName, String permissions, int permissionCode) {
        if (ContextCompat.checkSelfPermission(activity, permissions) == PackageManager.PERMISSION_DENIED) {
            pendingFileName = fileName;
            ActivityCompat.requestPermissions(activity, new String[]{permissions}, permissionCode);
        }else {
            try {
                openPdf(fileName);
            } catch(Exception e) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Only keeps the view; the views are looked up later because they need the host activity
     * resolved in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Both toolbar icons are tinted with the theme accent colour; the menu container is made
     * visible because only this screen uses it.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.szczegoly_operacji));
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener((View view) -> {
            navigateBack(view);
        });
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarMenu.setVisibility(View.VISIBLE);
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    private void navigateBack(View view) {
        Bundle b = new Bundle();
        b.putParcelable("rachunek", account);
        if(isMainNavigation) {
            navController.navigate(R.id.action_historiaSzczegolyFragment2_to_historiaMainFragment2, b);
        }else {
            navController.navigate(R.id.action_historiaSzczegolyFragment_to_historiaMainFragment, b);
        }
    }

    /**
     * Hands the account, the operation and the prefilled payment to the menu dialog, and sets this
     * fragment as its target with request code 300 so the dialog can reach it through
     * getTargetFragment.
     */
    private void showMenu() {
        Bundle b = new Bundle();
        HistoryDetailsMenuDialog dialog = new HistoryDetailsMenuDialog();
        b.putParcelable("product", account);
        b.putParcelable("historia", history);
        b.putParcelable("payment", payment);
        dialog.setArguments(b);
        dialog.setTargetFragment(this, 300);
        dialog.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Must run after onActivityCreated has set activity and isMainNavigation, because the
     * navigation host id, theme lookup and wait dialog all depend on the host.
     */
    private void initViews(View view) {
        if(isMainNavigation) navController = Navigation.findNavController(getActivity(), R.id.main_nav_host_fragment);
        else navController = Navigation.findNavController(getActivity(), R.id.historia_nav_host_fragment);
        // LightTheme is reset first so it stays in effect when resolving the theme throws.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch(Exception e) { }
        // Reads text2pom from the chosen theme as a string; the TypedArray is recycled straight
        // after, as the framework requires.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();
        progressDialog = AppUtils.createWaitDialog(activity, false);
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // The toolbar views must be found before setupToolbar, which tints and wires them.
        setupToolbar();

        detailsLayout = view.findViewById(R.id.fragment_historia_szczegoly);
        headerCard = view.findViewById(R.id.fragment_historia_szczegoly_header_card);
        headerBody = view.findViewById(R.id.fragment_historia_szczegoly_header_body);
        amountLabel = view.findViewById(R.id.fragment_historia_szczegoly_kwota_label);
        amount = view.findViewById(R.id.fragment_historia_szczegoly_kwota);
        titleLabel = view.findViewById(R.id.fragment_historia_szczegoly_tytul_label);
        title = view.findViewById(R.id.fragment_historia_szczegoly_tytul);
        kindLabel = view.findViewById(R.id.fragment_historia_szczegoly_rodzaj_label);
        kind = view.findViewById(R.id.fragment_historia_szczegoly_rodzaj);

        dateCard = view.findViewById(R.id.fragment_historia_szczegoly_data_card);
        dateBody = view.findViewById(R.id.fragment_historia_szczegoly_data_body);

        account1Label = view.findViewById(R.id.fragment_historia_szczegoly_rachunek1_label);
        account1 = view.findViewById(R.id.fragment_historia_szczegoly_rachunek1);
        party1Label = view.findViewById(R.id.fragment_historia_szczegoly_strona1_label);
        party1 = view.findViewById(R.id.fragment_historia_szczegoly_strona1);
        divider1 = view.findViewById(R.id.fragment_historia_szczegoly_divider1);
        operationDateLabel = view.findViewById(R.id.fragment_historia_szczegoly_data_operacji_label);
        operationDate = view.findViewById(R.id.fragment_historia_szczegoly_data_operacji);

        bookingDateLabel = view.findViewById(R.id.fragment_historia_szczegoly_data_ksiegowania_label);
        bookingDate = view.findViewById(R.id.fragment_historia_szczegoly_data_ksiegowania);
        balanceLabel = view.findViewById(R.id.fragment_historia_szczegoly_saldo_label);
        balance = view.findViewById(R.id.fragment_historia_szczegoly_saldo);

        divider2 = view.findViewById(R.id.fragment_historia_szczegoly_divider2);
        account2Label = view.findViewById(R.id.fragment_historia_szczegoly_rachunek2_label);
        account2 = view.findViewById(R.id.fragment_historia_szczegoly_rachunek2);
        party2Label = view.findViewById(R.id.fragment_historia_szczegoly_strona2_label);
        party2 = view.findViewById(R.id.fragment_historia_szczegoly_strona2);
    }

    /**
     * Asks the repository for the confirmation of one operation, identified by account number,
     * booking date, getPrzekroj and getNrDok; the answer arrives in the ScreenHost's setData.
     */
    private void downloadConfirmation(String customerToken, String currentDate, String pl, String op) {
        App.component.repository().getConfirmation(customerToken, currentDate, pl, op, new ScreenHost<String>() {

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() { return null; }

            // The repository gets the current host activity, so the same callback works under
            // either navigation graph.
            @Override
            public AppCompatActivity getHostActivity() { return isMainNavigation ? mainActivity : historiaActivity; }

            @Override
            public Customer getUser() { return null; }

            // Always reports active, so the answer is delivered whatever the fragment's state at
            // that moment.
            @Override
            public boolean isActive() { return true; }

            // refresh shows the wait dialog; setData dismisses it on every path.
            @Override
            public void refresh() { if(progressDialog != null) progressDialog.show(); }

            // A usable answer must be non-null, not "error" (ignoring case and surrounding spaces)
            // and contain "#"; the part after the first "#" is the Base64 PDF. For "abc#QUJD" the
            // split gives "abc" and "QUJD", so savePdf runs. For "abc#" split drops the trailing
            // empty part, parts[1] throws, and the catch only dismisses the dialog.
            @Override
            public void setData(String response) {
                try {
                    if(response != null) {
                        if(!(response.trim().equalsIgnoreCase("error"))) {
                            if(response.indexOf("#") >= 0) {
                                String fileName = "";
                                String[] parts = response.split("#");
                                if(parts[1].length() > 0) fileName = savePdf(parts[1], currentDate, pl, op);
                                pendingHistory = null;
                                if(progressDialog != null) progressDialog.dismiss();
                                // An empty name means no PDF was written, so nothing is opened;
                                // otherwise opening needs read access, asked for with request code
                                // 123.
                                if(!fileName.trim().equalsIgnoreCase("")) {
                                    String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                                    startPdfWithPermission(fileName, permission, 123);
                                }
                            }
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    if(progressDialog != null) progressDialog.dismiss();
                }
                if(progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() { return null; }

        });
    }

    /**
     * Builds the name from the fixed prefix, date, getPrzekroj, document number and current time
     * with no separator between date and getPrzekroj: for date D, pl "P", op "7" at 14:25:30 the
     * name is "operacja_DP_7_142530.pdf". The name is returned even when writing fails.
     */
    private String savePdf(String confirmation, String currentDate, String pl, String op) {
        String currentTime = "";
        try {
            currentTime = new SimpleDateFormat("HHmmss").format(new Date());
        } catch(Exception e) {}
        String fileName = "operacja" + "_" + currentDate + pl + "_" + op + "_" + currentTime + ".pdf";
        try {
            // Every earlier file in the folder is deleted first, so the folder holds at most the
            // confirmation being written.
            clearCache();
            final File dir = new File(activity.getCacheDir(), "potwierdzenia");
            final File pdf = new File(dir, fileName);
            if(pdf.exists()) pdf.delete();
            final FileOutputStream fileOutputStream = new FileOutputStream(pdf.getPath());
            // The decoded bytes are written as they are; a Base64 decoding error is swallowed by
            // the catch below.
            fileOutputStream.write(Base64.decode(confirmation, Base64.DEFAULT));
            fileOutputStream.close();
        } catch(Exception e) {}
        return fileName;
    }

    /**
     * True only when the cache subfolder exists and is a directory; a plain file of that name
     * counts as missing.
     */
    private boolean cacheDirExists() {
        boolean success = false;
        try {
            final File dir = new File(activity.getCacheDir(), "potwierdzenia");
            if(dir.exists() && dir.isDirectory()) success = true;
        } catch(Exception e) {}
        return success;
    }

    /**
     * mkdir creates only the last folder level, which is enough because the app cache directory
     * itself already exists.
     */
    private boolean createCacheDir() {
        try {
            final File dir = new File(activity.getCacheDir(), "potwierdzenia");
            dir.mkdir();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the direct children of the confirmation folder; does nothing when the folder does
     * not exist.
     */
    private void clearCache() {
        try {
            final File dir = new File(activity.getCacheDir(), "potwierdzenia");
            if(dir.isDirectory()) {
                final String[] children = dir.list();
                for(final String child: children) {
                    final File temp = new File(dir, child);
                    temp.delete();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is shared through FileProvider as a content URI rather than a file path, and the
     * viewer is started for result with request code 1; any failure here is silently ignored.
     */
    private void openPdf(String fileName) {
        try {
            final File dir = new File(activity.getCacheDir(), "potwierdzenia");
            final File pdf = new File(dir.getPath() + "/" + fileName);
            Uri pdfFile = FileProvider.getUriForFile(activity, "pl.alnedex.mobile2.fileprovider", pdf);
            final Intent intent;
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(pdfFile, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Any email dialog still showing is dismissed before a new one is made, so at most one stays
     * open; both branches differ only in which host styles the dialog.
     */
    public void showConfirmationDialog(int type, History operation, MedicalRecord account) {
        if(isMainNavigation) {
            if(confirmDialog != null) if(confirmDialog.isShowing()) confirmDialog.dismiss();
            confirmDialog = AppUtils.createInputDialog(createEmailDialog(getString(R.string.wyslij_potwierdzenie_na_email), operation, account), detailsLayout, getString(R.string.wprowadz_email), type);
            mainActivity.styleDialog(confirmDialog);
        }else {
            if(confirmDialog != null) if(confirmDialog.isShowing()) confirmDialog.dismiss();
            confirmDialog = AppUtils.createInputDialog(createEmailDialog(getString(R.string.wyslij_potwierdzenie_na_email), operation, account), detailsLayout, getString(R.string.wprowadz_email), type);
            historiaActivity.styleDialog(confirmDialog);
        }
    }

    /**
     * Builds the email dialog and stores it in emailDialog; only the positive button carries
     * logic, the other callbacks are empty.
     */
    private InputDialog createEmailDialog(String title, History operation, MedicalRecord account) {
        return emailDialog = new InputDialog(activity, "", title, getString(R.string.wyslij), getString(R.string.anuluj), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false,

                new DialogCallbacks() {
                    // Reads the address from the input of confirmDialog, so showConfirmationDialog
                    // must have assigned it before the user can press the button.
                    @Override public void onPositiveClick() {
                        try {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(confirmDialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        EditText email = (EditText)confirmDialog.findViewById(R.id.input);
                        boolean isValid = App.component.clock().isValidEmail(email.getText().toString());
                        // An invalid address is cleared and the hint explains the error; the
                        // dialog stays open for another try.
                        if(!isValid) {
                            email.setText("");
                            email.setHint(R.string.wprowadz_poprawny_adres_email);
                        }else {
                            String operationDate = "";
                            try {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(operation.getDataKs());
                                operationDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
                            } catch(Exception e) {}
                            // When the customer's stored email is "brak", or the entered address
                            // (trimmed, any case) equals it, the request goes out with an empty
                            // password. Any other address first needs a password in
                            // showPasswordDialog.
                            if(App.component.session().getCurrentOrder().getClient().getEmail().trim().equalsIgnoreCase("brak") || email.getText().toString().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getClient().getEmail())) {
                                // This path uses the fragment's account field for the number,
                                // while the password path uses the account passed into the dialog.
                                sendOrder(HistoriaSzczegolyFragment.this.account.getNumber(), operationDate, operation.getPrzekroj(), operation.getNrDok(), email.getText().toString(), "");
                            }else {
                                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                                showPasswordDialog(getString(R.string.wyslij_potwierdzenie_na_email), operation, account, email.getText().toString());
                            }
                        }
                        // The keyboard is hidden after every click, whatever the path taken above.
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    }
                    @Override public void onNegativeClick() { }
                    @Override public void onNeutralClick() { }
                    @Override public void onDismiss() { }

                }
        );
    }

    /**
     * Asks for a password before sending the confirmation to an address other than the stored one;
     * the OK button works only once the password passes AppUtils.isStrongPassword.
     */
    private void showPasswordDialog(String title, History operation, MedicalRecord account, String email) {
        String color = "#414141";
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(confirmDialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(Exception e) {
            e.printStackTrace();
        }
        final AlertDialog.Builder builder;
        // Light and dark themes use different dialog styles and a different colour for unmet
        // password rules.
        if(theme == R.style.LightTheme) {
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustomLight).setTitle(getString(R.string.wyslij_potwierdzenie_na_email)).setCancelable(false);
            color = "#414141";
        }else {
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustomDark).setTitle(getString(R.string.wyslij_potwierdzenie_na_email)).setCancelable(false);
            color = "#CCFFFFFF";
        }
        final String hexColor = color;
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout is inflated against rootView only for layout parameters; it is attached to
        // the dialog by setView.
        final View dialogLayout = inflater.inflate(R.layout.edit_text_dialog_pa, (ViewGroup)rootView, false);
        final TextInputLayout textInputLayout = (TextInputLayout)dialogLayout.findViewById(R.id.input_til);
        final EditText editText = (EditText)dialogLayout.findViewById(R.id.input);
        final TextView editTextVal = (TextView)dialogLayout.findViewById(R.id.input_val);
        final TextView editText2 = (TextView)dialogLayout.findViewById(R.id.input_2);
        final TextView editText3 = (TextView)dialogLayout.findViewById(R.id.input_3);
        final TextView editText4 = (TextView)dialogLayout.findViewById(R.id.input_4);
        final TextView editText5 = (TextView)dialogLayout.findViewById(R.id.input_5);
        final TextView editText6 = (TextView)dialogLayout.findViewById(R.id.input_6);
        editText.setHint(getString(R.string.wprowadz_haslo));
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.ok) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) { }
        });
        builder.setNegativeButton(getString(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) { }
        });
        // The buttons only exist after show(), so all button styling and listeners must come after
        // this call.
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Window window = dialog.getWindow();
        // Replacing the positive button's click listener with null also removes the dialog's own
        // close-on-click, so the button does nothing until a strong password attaches the send
        // listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.getInstance().getAccentColor());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(0);
        // Replaces the default negative handler so the keyboard is hidden before the dialog
        // closes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.getInstance().getAccentColor());
        // The window background follows the same light or dark choice as the builder style.
        window.setBackgroundDrawableResource(theme == R.style.LightTheme ? R.drawable.new_card_background_light : R.drawable.new_card_background_dark);
        // Re-evaluated on every edit: each of the five rule labels turns accent-coloured when its
        // rule is met and falls back to hexColor when it is not.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) { }
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if(AppUtils.isPasswordLength(editable.toString())) editText2.setTextColor(ThemeColors.getInstance().getAccentColor()); else editText2.setTextColor(Color.parseColor(hexColor));
                if(AppUtils.hasUppercase(editable.toString())) editText3.setTextColor(ThemeColors.getInstance().getAccentColor()); else editText3.setTextColor(Color.parseColor(hexColor));
                if(AppUtils.hasLowercase(editable.toString())) editText4.setTextColor(ThemeColors.getInstance().getAccentColor()); else editText4.setTextColor(Color.parseColor(hexColor));
                if(AppUtils.hasDigit(editable.toString())) editText5.setTextColor(ThemeColors.getInstance().getAccentColor()); else editText5.setTextColor(Color.parseColor(hexColor));
                if(AppUtils.hasSpecialChar(editable.toString())) editText6.setTextColor(ThemeColors.getInstance().getAccentColor()); else editText6.setTextColor(Color.parseColor(hexColor));
                // A fresh send listener is attached while the password is strong and removed when
                // it weakens again, so the button state always follows the current text.
                if(AppUtils.isStrongPassword(editable.toString())) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String operationDate = "";
                            try {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(operation.getDataKs());
                                operationDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
                            } catch(Exception e) {}
                            // If UTF-8 encoding fails the dialog closes, but the empty array is
                            // still encoded and sent.
                            byte[] password = new byte[] {};
                            try {
                                password = editText.getText().toString().getBytes("UTF-8");
                            } catch(Exception e) {
                                dialog.dismiss();
                                e.printStackTrace();
                            }
                            // DEFAULT flags wrap lines and end the output with a newline, so the
                            // password sent is Base64 text followed by a line break.
                            String base64Password = Base64.encodeToString(password,Base64.DEFAULT);
                            // Uses the account, operation and email captured when the dialog was
                            // opened, not what the email dialog holds now.
                            sendOrder(account.getNumber(), operationDate, operation.getPrzekroj(), operation.getNrDok(), email, base64Password);
                            try {
                                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            // The dialog closes only after the request is sent; the button has no
                            // automatic dismiss any more.
                            dialog.dismiss();
                        }
                    });
                }else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Sends the confirmation to the given email through the repository; the password argument is
     * empty for the stored address and Base64 text otherwise.
     */
    private void sendOrder(String plainCustom, String operationDate, String pl, String op, String email, String password) {
        App.component.repository().sendConfirmation(plainCustom, operationDate, pl, op, email, password, new ScreenHost<String>() {

            @Override
            public Customer getUser() { return null; }

            @Override
            public MedicalRecord getCurrentPost() { return null; }

            @Override
            public ViewGroup getContainer() { return null; }

            @Override
            public AppCompatActivity getHostActivity() { return isMainNavigation ? mainActivity : historiaActivity; }

            @Override
            public void refresh() { if(progressDialog != null) progressDialog.show(); }

            // Success needs data that is neither null, "error" nor empty, and a last session
            // response result of "OK" (any case); only then is the accepted toast shown.
            @Override
            public void setData(String data) {
                if(progressDialog != null) progressDialog.dismiss();
                if(data != null) {
                    if(!(data.equalsIgnoreCase("error")) && !(data.equalsIgnoreCase(""))) {
                        String FUN_WyslaniePotwierdzeniaSpecEmail = App.component.session().getCurrentOrder().getLastResponse().getResult();
                        if(FUN_WyslaniePotwierdzeniaSpecEmail.equalsIgnoreCase("OK")) {
                            // The toast sits in a try because getString throws if the fragment has
                            // been detached by the time the answer arrives.
                            try {
                                Toast.makeText(activity, getString(R.string.dyspozycja_przyjeta), Toast.LENGTH_LONG).show();
                            }catch(Exception e) { }
                        }
                    }
                }
            }
            @Override
            public boolean isActive() { return true; }

            @Override
            public MutableLiveData<Customer> getUserLiveData() { return null; }

        });
    }

    /**
     * The menu sections are cleared before the contractor request is made.
     */
    private void openContractorScreen(String plainCustom, String isDerivative, History operation, MedicalRecord account) {
        App.component.app().setMenuSections(new ArrayList<>());
        App.component.repository().getContractors(plainCustom, isDerivative, new ScreenHost<String>() {

            @Override
            public MedicalRecord getCurrentPost() { return null; }

            @Override
            public ViewGroup getContainer() { return null; }

            @Override
            public AppCompatActivity getHostActivity() { return isMainNavigation ? mainActivity : historiaActivity; }

            @Override
            public Customer getUser() { return null; }

            @Override
            public boolean isActive() { return true; }

            @Override
            public void refresh() { if(progressDialog != null) progressDialog.show(); }

            // Blank data is ignored; otherwise the session's last response must be "OK" before
            // ContractorActivity opens with the operation and the account.
            @Override
            public void setData(String data) {
                if(progressDialog != null) progressDialog.dismiss();
                if(data != null) {
                    if(!(data.trim().equalsIgnoreCase(""))) {
                        String FUN_WyslaniePotwierdzeniaSpecEmail = App.component.session().getCurrentOrder().getLastResponse().getResult();
                        if(FUN_WyslaniePotwierdzeniaSpecEmail.equalsIgnoreCase("OK")) {
                            Bundle b = new Bundle();
                            b.putParcelable("history", operation);
                            b.putParcelable("product", account);
                            Intent i = new Intent(activity, ContractorActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() { return null; }
        });
    }

    /**
     * Builds a payment for repeating the operation: when isWn is false the own account is the
     * receiver account and the counterparty is the sender, and when it is true the roles swap.
     * Title parts join without a separator, so "AB", "CD", "", "" gives "ABCD". The screen opens
     * in "historia" mode, and any exception only logs.
     */
    private void openPaymentFromHistory(History operation, MedicalRecord account) {
        try {
            Payment payment = null;
            if(!operation.isWn()) {
                payment = new Payment();
                payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
                payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
                payment.setCounterpartyName1(operation.getNadawca1());
                payment.setCounterpartyName2(operation.getNadawca2());
                payment.setCounterpartyName3(operation.getNadawca3());
                payment.setCounterpartyName4(operation.getNadawca4());
                payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
                payment.setAmount(operation.getKwota());
                payment.setCurrency(operation.getWaluta());
            }else if(operation.isWn()) {
                payment = new Payment();
                payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
                payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
                payment.setCounterpartyName1(operation.getOdbiorca1());
                payment.setCounterpartyName2(operation.getOdbiorca2());
                payment.setCounterpartyName3(operation.getOdbiorca3());
                payment.setCounterpartyName4(operation.getOdbiorca4());
                payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
                payment.setAmount(operation.getKwota());
                payment.setCurrency(operation.getWaluta());
            }
            Intent i = new Intent(activity, PrzelewyActivity.class);
            switch(operation.getTyp()) {
                case "D":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ME":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "ZUS":
                    i.putExtra("rodzajPrzelewu", "zwykly");
                    break;
                case "US":
                    i.putExtra("rodzajPrzelewu", "podatkowy");
                    break;
                case "SP":
                    i.putExtra("rodzajPrzelewu", "podzielony");
                    break;
            }
            i.putExtra("typPrzelewu", "historia");
            i.putExtra("platnosc", payment);
            i.putExtra("from", "history");
            i.putExtra("rachunek", account);
            startActivity(i);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the host here because the views need the activity for the theme and navigation
     * lookups; a missing argument bundle or a null product or history closes the screen instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof HistoriaActivity) {
            activity = (HistoriaActivity)getActivity();
            historiaActivity = (HistoriaActivity)getActivity();
            isMainNavigation = false;
        }else if(getActivity() instanceof MainActivity) {
            activity = (MainActivity)getActivity();
            mainActivity = (MainActivity)getActivity();
            isMainNavigation = true;
        }
        if(getArguments() != null) {
            account = getArguments().getParcelable("product");
            history = getArguments().getParcelable("historia");
            if(account != null && history != null) {
                // initViews must run before bindHistoryDetails, which writes into the views it
                // looks up.
                initViews(rootView);
                bindHistoryDetails(history, account);
            }else {
                activity.onBackPressed();
            }
        }else {
            activity.onBackPressed();
        }
    }

    /**
     * Fills the views from the operation. Slot 1 holds the sender and slot 2 the receiver when
     * isWn is false, and the other way round when it is true. It also builds the payment field
     * with the same direction rule as openPaymentFromHistory, and the amount and balance use the
     * account currency, not the operation's.
     */
    private void bindHistoryDetails(History operation, MedicalRecord account) {

        // setAmountText finds the amount view by id inside the activity's decor view rather than
        // through the amount field.
        App.component.clock().setAmountText(operation.getKwota(), account.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.fragment_historia_szczegoly_kwota);

        // Non-blank title parts are trimmed and joined by the line separator; a separator is added
        // before every part after the first, so Tytul1 "", Tytul2 " B " gives a text that starts
        // with a line break followed by "B".
        String titles = "";
        if(!(operation.getTytul1().trim().equalsIgnoreCase(""))) {
            titles = titles + operation.getTytul1().trim();
        }
        if(!(operation.getTytul2().trim().equalsIgnoreCase(""))) {
            titles = titles + System.getProperty ("line.separator") + operation.getTytul2().trim();
        }
        if(!(operation.getTytul3().trim().equalsIgnoreCase(""))) {
            titles = titles + System.getProperty ("line.separator") + operation.getTytul3().trim();
        }
        if(!(operation.getTytul4().trim().equalsIgnoreCase(""))) {
            titles = titles + System.getProperty ("line.separator") + operation.getTytul4().trim();
        }

        title.setText(titles);
        kind.setText(operation.getRodzaj().trim());

        // Views are only ever hidden here, never made visible again, so a second bind on the same
        // views keeps earlier hiding.
        if(!operation.isWn()) {

            party1Label.setText(getString(R.string.dane_nadawcy));
            String senders = "";
            if(!(operation.getNadawca1().trim().equalsIgnoreCase(""))) {
                senders = senders + operation.getNadawca1().trim();
            }
            if(!(operation.getNadawca2().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca2().trim();
            }
            if(!(operation.getNadawca3().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca3().trim();
            }
            if(!(operation.getNadawca4().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca4().trim();
            }

            //remove sender data if it is empty
            if(senders.equalsIgnoreCase("") && operation.getRachunekNadawcy().trim().equalsIgnoreCase("")) {
                // Hides the whole sender block, divider included, because neither a name nor an
                // account is left to show.
                party1Label.setVisibility(View.GONE);
                party1.setVisibility(View.GONE);
                account1Label.setVisibility(View.GONE);
                account1.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }
            // With no sender names only the name row goes; the account row stays if an account
            // exists.
            if(senders.equalsIgnoreCase("")) {
                party1Label.setVisibility(View.GONE);
                party1.setVisibility(View.GONE);
            }else {
                party1.setText(senders);
            }
            // This test is not trimmed, so an account made only of spaces still shows, in
            // formatted form.
            if(operation.getRachunekNadawcy().equalsIgnoreCase("")) {
                account1Label.setVisibility(View.GONE);
                account1.setVisibility(View.GONE);
            }else {
                account1Label.setText(getString(R.string.rachunek_nadawcy));
                account1.setText(BankAccountNumber.format(operation.getRachunekNadawcy()));
            }

            // The second slot holds the receiver when isWn is false, under the same hiding rules
            // as the first.
            party2Label.setText(getString(R.string.dane_odbiorcy));
            String receivers = "";
            if(!(operation.getOdbiorca1().trim().equalsIgnoreCase(""))) {
                receivers = receivers + operation.getOdbiorca1().trim();
            }
            if(!(operation.getOdbiorca2().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca2().trim();
            }
            if(!(operation.getOdbiorca3().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca3().trim();
            }
            if(!(operation.getOdbiorca4().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca4().trim();
            }

            //remove receiver data if it is empty
            if(receivers.equalsIgnoreCase("") && operation.getRachunekOdbiorcy().trim().equalsIgnoreCase("")) {
                party2Label.setVisibility(View.GONE);
                party2.setVisibility(View.GONE);
                account2Label.setVisibility(View.GONE);
                account2.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }
            if(receivers.equalsIgnoreCase("")) {
                party2Label.setVisibility(View.GONE);
                party2.setVisibility(View.GONE);
            }else {
                party2.setText(receivers);
            }
            if(operation.getRachunekOdbiorcy().equalsIgnoreCase("")) {
                account2Label.setVisibility(View.GONE);
                account2.setVisibility(View.GONE);
            }else {
                account2Label.setText(getString(R.string.rachunek_odbiorcy));
                account2.setText(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
            }

            // Mirrors the sender-to-own mapping in openPaymentFromHistory; this payment is what
            // showMenu and onShare pass on.
            payment = new Payment();
            payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
            payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
            payment.setCounterpartyName1(operation.getNadawca1());
            payment.setCounterpartyName2(operation.getNadawca2());
            payment.setCounterpartyName3(operation.getNadawca3());
            payment.setCounterpartyName4(operation.getNadawca4());
            payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
            payment.setAmount(operation.getKwota());
            payment.setCurrency(operation.getWaluta());

        }else if(operation.isWn()) {

            // When isWn is true the first slot shows the receiver instead of the sender.
            party1Label.setText(getString(R.string.dane_odbiorcy));
            String receivers = "";
            if(!(operation.getOdbiorca1().trim().equalsIgnoreCase(""))) {
                receivers = receivers + operation.getOdbiorca1().trim();
            }
            if(!(operation.getOdbiorca2().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca2().trim();
            }
            if(!(operation.getOdbiorca3().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca3().trim();
            }
            if(!(operation.getOdbiorca4().trim().equalsIgnoreCase(""))) {
                receivers = receivers + System.getProperty ("line.separator") + operation.getOdbiorca4().trim();
            }

            //remove receiver data if it is empty
            if(receivers.equalsIgnoreCase("") && operation.getRachunekOdbiorcy().trim().equalsIgnoreCase("")) {
                party1Label.setVisibility(View.GONE);
                party1.setVisibility(View.GONE);
                account1Label.setVisibility(View.GONE);
                account1.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }
            if(receivers.equalsIgnoreCase("")) {
                party1Label.setVisibility(View.GONE);
                party1.setVisibility(View.GONE);
            }else {
                party1.setText(receivers);
            }
            if(operation.getRachunekOdbiorcy().equalsIgnoreCase("")) {
                account1Label.setVisibility(View.GONE);
                account1.setVisibility(View.GONE);
            }else {
                // Set from the resource id directly, which gives the same text as getString in the
                // other branches.
                account1Label.setText(R.string.rachunek_odbiorcy);
                account1.setText(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
            }

            // With isWn true the second slot shows the sender, under the same hiding rules.
            party2Label.setText(getString(R.string.dane_nadawcy));
            String senders = "";
            if(!(operation.getNadawca1().trim().equalsIgnoreCase(""))) {
                senders = senders + operation.getNadawca1().trim();
            }
            if(!(operation.getNadawca2().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca2().trim();
            }
            if(!(operation.getNadawca3().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca3().trim();
            }
            if(!(operation.getNadawca4().trim().equalsIgnoreCase(""))) {
                senders = senders + System.getProperty ("line.separator") + operation.getNadawca4().trim();
            }

            //remove sender data if it is empty
            if(senders.equalsIgnoreCase("") && operation.getRachunekNadawcy().trim().equalsIgnoreCase("")) {
                party2Label.setVisibility(View.GONE);
                party2.setVisibility(View.GONE);
                account2Label.setVisibility(View.GONE);
                account2.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }
            if(senders.equalsIgnoreCase("")) {
                party2Label.setVisibility(View.GONE);
                party2.setVisibility(View.GONE);
            }else {
                party2.setText(senders);
            }
            if(operation.getRachunekNadawcy().equalsIgnoreCase("")) {
                account2Label.setVisibility(View.GONE);
                account2.setVisibility(View.GONE);
            }else {
                account2Label.setText(getString(R.string.rachunek_nadawcy));
                account2.setText(BankAccountNumber.format(operation.getRachunekNadawcy()));
            }

            // The own account here is the sender account and the counterparty the receiver, with
            // the receiver names.
            payment = new Payment();
            payment.setOwnAccount(BankAccountNumber.format(operation.getRachunekNadawcy()));
            payment.setCounterpartyAccount(BankAccountNumber.format(operation.getRachunekOdbiorcy()));
            payment.setCounterpartyName1(operation.getOdbiorca1());
            payment.setCounterpartyName2(operation.getOdbiorca2());
            payment.setCounterpartyName3(operation.getOdbiorca3());
            payment.setCounterpartyName4(operation.getOdbiorca4());
            payment.setTitle(operation.getTytul1() + operation.getTytul2() + operation.getTytul3() + operation.getTytul4());
            payment.setAmount(operation.getKwota());
            payment.setCurrency(operation.getWaluta());
        }

        // getDataNa feeds the operation date and getDataKs the booking date, both formatted by
        // OperationFilter.formatMillis.
        operationDate.setText(OperationFilter.formatMillis(operation.getDataNa()));

        bookingDate.setText(OperationFilter.formatMillis(operation.getDataKs()));

        // The balance after the operation uses the same amount formatting as the header amount,
        // looked up by the balance view's id.
        App.component.clock().setAmountText(operation.getSaldoPoOper(), account.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.fragment_historia_szczegoly_saldo);

    }
}
