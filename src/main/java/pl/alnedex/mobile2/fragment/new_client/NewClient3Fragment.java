/*
 * Collects the client's names, phone prefix, phone and email, and shows a consent text decoded
 * from the stored form content. The fields are saved back into the activity's form data before
 * moving to the next step. onViewCreated only keeps the root view. onActivityCreated binds views,
 * wires the button, takes the host activity and fills the form, closing the activity on any
 * failure there. A Firebase instance-id token is fetched asynchronously into fcmToken. Saving
 * rebuilds the form object and keeps only the segment id, konto id and content from the previous
 * one.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.ClientForm;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;

/**
 * Dane klienta oraz zgoda na dalsze kroki
 */
public class NewClient3Fragment extends Fragment {

    /**
     * Matches one tag from '<' to '>' and skips over quoted attribute values, so <a title="x>y">
     * is taken whole. The literal is not empty, so the isEmpty check is always false and the
     * pattern is always compiled.
     */
    private static final Pattern HTML_TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    // --- MAIN --- //
    private View rootView; // MAIN VIEW
    private AppUtils.DialogWrapper waitDialog;
    private NavController navController;
    private Dialog progressDialog = null;
    private ConfirmDialogParams pendingTask = null;

    // layout elements
    private EditText firstNameField, secondNameField, lastNameField, prefixField;
    private EditText phoneField, emailField;
    private Switch rodoSwitch;
    private MyButton identityButton;
    private TextView rodoText;

    /**
     * Empty until the Firebase success callback below sets it; it stays empty if the lookup fails
     * or never completes.
     */
    private String fcmToken = "";

    private String dateString = "";
    private String rodoLanguage = "";
    private String contentString = "";

    NewClientActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client3, container, false);
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only stored here; onActivityCreated binds the views from this field later.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init basic views
        try {
            bindViews(rootView);              // bind layout elements with class objects
            setupNextButton();                // set button listener
            // Assigned after binding and wiring but before fillForm, which reads the form data
            // through it.
            activity = (NewClientActivity)getActivity();

            // fill form fields from stored form data
            fillForm();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
            return;
        }

        try {
            // The request runs in the background, and the listener is scoped to the activity, so
            // the Tasks API drops it when the activity stops. An exception while starting the
            // request is swallowed and leaves the token empty.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(
                            activity,
                            new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult result) {
                                    fcmToken = result.getToken();
                                }
                            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ************************* NEXT BUTTON ACTION ****************************** //
    /** SET next button listener
     *  - save form and go to next step
     **/
    private void setupNextButton() {
        identityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // saveForm replaces the activity's form object, so the null check that follows
                // reads the new object. Navigation happens only when both pass.
                if (saveForm()) {
                    if (activity.getFormData() != null) {
                        navController.navigate(R.id.action_newClient3Fragment_to_newClientEdoFragment);
                    }
                }

            }
        });
    }
    // ********************************************************************************** //

    /** BIND VIEWS FROM LAYOUT WITH CLASS OBJECTS
     * @param view Main layout view to access elements
     **/
    private void bindViews(View view) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        firstNameField = view.findViewById(R.id.imie);
        secondNameField = view.findViewById(R.id.drugie_imie);
        lastNameField = view.findViewById(R.id.nazwisko);
        prefixField = view.findViewById(R.id.prefix);

        phoneField = view.findViewById(R.id.telefon);
        emailField = view.findViewById(R.id.mail);

        rodoSwitch = view.findViewById(R.id.rodo_switch);
        rodoText = view.findViewById(R.id.rodo_text);

        identityButton = view.findViewById(R.id.identity_button);
    }

    /** FILL FORM FIELDS FROM STORED FORM DATA */
    private void fillForm() {
        try {
            if (activity.getFormData() != null) {
                firstNameField.setText(activity.getFormData().getFirstName());
                secondNameField.setText(activity.getFormData().getSecondName());

                // Example: a stored prefix of "" or "   " shows the default from R.string._48_,
                // and anything else is shown as stored. A null prefix throws here and closes the
                // activity through the outer catch.
                if (activity.getFormData().getPrefix().trim().equalsIgnoreCase(""))
                    prefixField.setText(getString(R.string._48_));
                else
                    prefixField.setText(activity.getFormData().getPrefix());

                lastNameField.setText(activity.getFormData().getLastName());

                phoneField.setText(activity.getFormData().getPhone());
                emailField.setText(activity.getFormData().getEmail());

                try {
                    // A malformed Base64 value makes decode throw IllegalArgumentException, and
                    // the inner catch turns that into an empty consent text without closing the
                    // form.
                    byte[] contentByteArray = Base64.decode(activity.getFormData().getContent(), Base64.DEFAULT);

                    App.component.clock();

                    // The bytes are turned into a String with the platform default charset, UTF-8
                    // on Android, both for the tag check and for display.
                    if (AppUtils.containsHtmlTag(new String(contentByteArray))) {
                        String html = new String(contentByteArray);
                        // When a full document is stored, only the inner content of the first body
                        // is kept. DOTALL lets the match span lines, and '+?' stops at the first
                        // closing tag.
                        if (html.contains("<body>") && html.contains("</body>")) {
                            Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);

                            Matcher m = p.matcher(html);

                            // If find fails, for instance on an empty "<body></body>" or a closing
                            // tag placed before the opening one, group(1) throws
                            // IllegalStateException and the inner catch clears the text.
                            m.find();
                            html = m.group(1);
                        }

                        // set text here
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            rodoText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            rodoText.setText(Html.fromHtml(html));
                        }

                        int mask = Linkify.ALL;
                        // Linkify.ALL adds links for web addresses, email addresses, phone numbers
                        // and map addresses in the shown text. LinkMovementMethod makes those
                        // links respond to taps.
                        Linkify.addLinks(rodoText, mask);

                        rodoText.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        // Text without tags is shown as is, with no link detection.
                        String text = new String(contentByteArray);
                        rodoText.setText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rodoText.setText("");
                }
            } else {
                activity.finish(); // missing data - close the form
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish(); // missing data - close the form
        }
    }

    /**
     * Returns true only when form data existed and every field was copied; on false the click
     * handler stays on this step.
     */
    private boolean saveForm() {
        boolean isSuccess = false;
        try {
            if (activity.getFormData() != null) {
                String segmentId = activity.getFormData().getSegmentId();
                String kontoId = activity.getFormData().getKontoId();
                String content = activity.getFormData().getContent();

                // A fresh ClientForm drops every other value of the old form, so the three values
                // read just above are copied back. Any value that must survive this step has to be
                // carried over the same way.
                activity.setFormData(new ClientForm()); // clear form data

                activity.getFormData().setSegmentId(segmentId);
                activity.getFormData().setKontoId(kontoId);
                activity.getFormData().setContent(content);

                // All entered values are trimmed, so " x " is stored as "x".
                activity.getFormData().setFirstName(firstNameField.getText().toString().trim());
                activity.getFormData().setSecondName(secondNameField.getText().toString().trim());
                activity.getFormData().setLastName(lastNameField.getText().toString().trim());
                activity.getFormData().setPrefix(prefixField.getText().toString().trim());

                activity.getFormData().setPhone(phoneField.getText().toString().trim());
                activity.getFormData().setEmail(emailField.getText().toString().trim());

                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return isSuccess;
    }
}
