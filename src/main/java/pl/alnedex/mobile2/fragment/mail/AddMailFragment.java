/*
 * Lets the user compose and send a message: it fills a type spinner from the app's mail and
 * complaint switches, counts message characters, checks the form when the send button is tapped,
 * and passes type, title and body to the repository. The repository drives the outcome through the
 * ScreenHost callbacks: refresh shows the wait dialog, and setData dismisses it and navigates back
 * to the mail list. Setup runs in onActivityCreated, after onViewCreated has stored the root view,
 * because initViews needs both the host activity and that view. Open dialogs are dismissed in
 * onDestroyView.
 */
package pl.alnedex.mobile2.fragment.mail;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MailActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

public class AddMailFragment extends Fragment {
    /**
     * Host activity, cast in onActivityCreated and null until then, so every method or listener
     * that reads it must run after that point.
     */
    MailActivity activity;
    NavController navController;
    private MyNewEditText titleEdit;
    private MyNewEditText messageEdit;
    private TextView messageCounter;
    private Spinner typeSpinner;
    private Dialog loadingDialog;
    private MyNewButton sendButton;
    private View rootView;
    /**
     * Holds the latest validation alert, so validateForm can avoid opening a second one while it
     * is still showing, and onDestroyView can dismiss it.
     */
    private Dialog validationDialog = null;

    /**
     * Last parameters built by createAlert; it is only written, and the dialog itself is kept in
     * validationDialog.
     */
    private ConfirmDialogParams currentAlert = null;

    /**
     * Builds warning parameters with a title upper-cased under the Polish locale, the platform OK
     * label as the positive text, an empty second label and accent colors for both buttons. Every
     * callback is a no-op, so tapping OK only closes the dialog.
     */
    private ConfirmDialogParams createAlert(String message) {
        currentAlert = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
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

        return currentAlert;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_mail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: activity must be set before initViews, which reads the toolbar and the nav
     * host through it, and initViews must run before bindSendButton, which uses sendButton. Any
     * exception is only printed and stops the later steps; for example, a failed spinner cast
     * leaves the send button without a listener.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            activity = (MailActivity) getActivity();
            initViews(this.rootView);
            bindSendButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing both dialogs here keeps neither attached to the window once the fragment's
        // view is gone.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (validationDialog != null) {
            validationDialog.dismiss();
        }
    }

    private void bindSendButton(){
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a form that passes every check is sent. The selected spinner label becomes
                // the type string, that is, one of the labels added in initViews.
                if (validateForm()){
                    sendMail(titleEdit.getText().toString(),messageEdit.getText().toString(),typeSpinner.getSelectedItem().toString());
                }
            }
        });
    }



    private void sendMail(String title,String message,String type){
        // The repository takes its arguments in the order type, title, message, which differs from
        // this method's parameter order.
        App.component.repository().sendMail(type, title,message,new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // Dismissal is skipped while the activity is finishing, but navigation to the list
                // runs in either case.
                if(loadingDialog!=null && !activity.isFinishing())
                    loadingDialog.dismiss();

                navController.navigate(R.id.action_addMailFragment_to_mailMainFragment);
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
                // This is where the wait dialog appears. loadingDialog is created in initViews, so
                // sendMail must not run before initViews.
                loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {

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


    private void initViews(View viewRoot) {

        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);

        activity.setToolbarTitle(getString(R.string.utworz_wiadomosc));


        // The controller is found through the activity's nav host, so the activity must already be
        // set and its layout must contain that host.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_fragment_mail);
        typeSpinner = (Spinner) viewRoot.findViewById(R.id.add_mail_type_spinner);
        // The spinner background must be a LayerDrawable with at least two layers, and only the
        // layer at index 1 is tinted with the accent color. If it is not, the cast or the index
        // lookup throws, and onActivityCreated skips the rest of setup.
        Drawable bg = typeSpinner.getBackground();
        bg = ((LayerDrawable) bg).getDrawable(1);
        DrawableCompat.setTint(bg, ThemeColors.getInstance().getAccentColor());

        // If neither switch is on, no adapter is set and the spinner has no selected item, so
        // validateForm always rejects the form with the choose-type alert. If both are on, the
        // list holds the two labels in the order they were added.
        if (App.component.app().isMailEnabled() || App.component.app().isComplaintEnabled()) {

            List<String> list = new ArrayList<String>();
            if (App.component.app().isMailEnabled()) {
                list.add("Poczta");
            }

            if (App.component.app().isComplaintEnabled()) {
                list.add("Reklamacja");
            }

            try {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        R.layout.spinner_custom_item,
                        list);
                dataAdapter.setDropDownViewResource(
                        R.layout.spinner_custom_item);

                typeSpinner.setAdapter(dataAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        titleEdit = (MyNewEditText) viewRoot.findViewById(R.id.add_mail_title);
        messageCounter = (TextView) viewRoot.findViewById(R.id.add_mail_message_label_size);

        messageEdit = (MyNewEditText) viewRoot.findViewById(R.id.add_mail_message);
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over a fixed 400; typing 37 characters
                // shows 37/400. It is display only, and nothing here limits the length.
                String counter = s.toString().length() + "/400";
                messageCounter.setText(counter);
            }
        });

        sendButton = (MyNewButton) viewRoot.findViewById(R.id.send_mail_button);

    }


    /**
     * Checks the type, then the title, then the body, and stops at the first failure, so each tap
     * shows at most one alert. A type counts as missing when nothing is selected or the item
     * equals the placeholder text, ignoring case. Title and body count as empty when they are
     * blank after trimming, so three spaces also fail.
     */
    private boolean validateForm() {
        if (typeSpinner.getSelectedItem() == null || typeSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("--- wybierz rodzaj ---")) {

            // A new alert is built only when none is showing, so repeated taps do not stack
            // dialogs; the method still returns false.
            if(validationDialog == null || !validationDialog.isShowing()) {

                validationDialog =
                        AppUtils.createAlertDialog(createAlert(getString(R.string.musisz_wybrac_rodzaj_wiadomosci)));

                applyDialogStyle(validationDialog);
            }

            return false;
        } else if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {

            if(validationDialog == null || !validationDialog.isShowing()) {

                validationDialog =
                        AppUtils.createAlertDialog(createAlert(getString(R.string.tytul_pusty)));

                applyDialogStyle(validationDialog);
            }

            return false;
        } else if (messageEdit.getText().toString().trim().equalsIgnoreCase("")) {

            if(validationDialog == null || !validationDialog.isShowing()) {

                validationDialog =
                        AppUtils.createAlertDialog(createAlert(getString(R.string.tresc_pusta)));

                applyDialogStyle(validationDialog);
            }

            return false;
        }
        return true;
    }


    /**
     * Shows the dialog first, because an alert's message and title views can be found with
     * findViewById only once it has been shown. It then makes links in the message tappable, and
     * for one bank_knr value it also sets the poppinsregular font on the message and the title.
     */
    public void applyDialogStyle(Dialog dialog){

        if(dialog != null){
            dialog.show();
        }
        // Fallback kept when the bank_knr string cannot be read, so the comparison below always
        // has a non-null value.
        String bankKnr = "0000";
        try{
            bankKnr = getString(R.string.bank_knr);
        }catch (Exception ex){
        }

        // Only this value gets the custom font; every other value, including the fallback, gets
        // clickable links only.
        if(bankKnr.equalsIgnoreCase("9511")) {
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView)dialog.findViewById(android.R.id.message)).setLinksClickable(true);

            Typeface typeface = ResourcesCompat.getFont(activity, R.font.poppinsregular);

            TextView textView = (TextView) dialog.findViewById(android.R.id.message);

            // The message and title views are each null-checked before the font is set, since a
            // dialog layout may lack either one.
            if(textView != null){
                textView.setTypeface(typeface);
            }

            textView = (TextView) dialog.findViewById(R.id.alertTitle);

            if(textView != null){
                textView.setTypeface(typeface);
            }


        } else {
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView)dialog.findViewById(android.R.id.message)).setLinksClickable(true);
        }
    }
}
