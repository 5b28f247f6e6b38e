/*
 * Drives an identity check for a new client form in two server round trips through the
 * repository's updateContact. A tap on the item sends the form's personal data, the phone number
 * with a plus sign and prefix, and the push token with action edoCode, and the XML reply fills
 * edoCode and edoChallenge. On each later onResume where both are set, the challenge is sent with
 * action edo. That reply's personal data is copied into the activity's form data, both fields are
 * cleared, and a status of VERIFIED navigates to the next screen. Setup runs in onActivityCreated,
 * which needs the view saved in onViewCreated.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import support.UnimplementedException;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewClientEdoFragment extends Fragment {

    /**
     * Host activity, null until onActivityCreated casts getActivity(); the tap handler, the
     * ScreenHost callbacks and the lifecycle logs all dereference it.
     */
    NewClientActivity activity;

    /**
     * The alert currently on screen, kept so showMessage can avoid creating a second one while
     * this one is showing.
     */
    private Dialog messageDialog = null;
    /**
     * Built in initViews, shown by each ScreenHost refresh and dismissed at the start of each
     * setData.
     */
    private AppUtils.DialogWrapper waitDialogHandle;
    /**
     * Parameters of the last message dialog, overwritten by every createMessageDialog call.
     */
    private ConfirmDialogParams dialogHolder = null;
    private NavController navController;
    private ConstraintLayout edoItem;
    private View rootView;

    /**
     * Filled asynchronously by the push token success listener in onActivityCreated; a tap before
     * the token arrives sends the empty string.
     */
    private String firebaseToken = "";

    /**
     * edoCode and edoChallenge come from the first reply and are cleared after a successful second
     * reply; both being non-blank is what makes onResume send the second request. edoStatus comes
     * from the second reply and is never reset, so a reply without it leaves the earlier value in
     * place.
     */
    private String edoCode = "";
    private String edoChallenge = "";
    private String edoStatus = "";

    /**
     * Installs the tap handler that starts the first round trip. The handler reads activity only
     * when tapped, so it can be bound before onActivityCreated assigns activity.
     */
    private void bindEdoClick() {
        edoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (activity.getFormData() != null) {
                        // The form id 9043 is fixed, and the phone is the plus sign, prefix and
                        // number joined, so prefix 48 and number 123456789 give +48123456789.
                        submitEdoCode("9043", activity.getFormData().getEdoId(),
                                      activity.getFormData().getFirstName(),
                                      activity.getFormData().getLastName(),
                                      "+" + activity.getFormData().getPrefix() + activity.getFormData().getPhone(),
                                      activity.getFormData().getPesel(), firebaseToken,
                                      activity.getFormData().getAppKey(), activity.getFormData().getPushId());
                    }
                    else {
                        // Without the object from getFormData() the flow cannot go on, so
                        // the host activity is closed. Any exception while building the request
                        // does the same.
                        activity.finish();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();

                    activity.finish();
                }
            }
        });
    }

    /**
     * Does nothing while the activity is finishing or destroyed. If an alert is still showing, the
     * new message is dropped rather than stacked, so of several errors only the first is seen
     * until it is closed.
     */
    private void showMessage(String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (messageDialog == null || !messageDialog.isShowing()) {
            // createMessageDialog also stores the params in dialogHolder; the host activity then
            // applies its own dialog styling.
            messageDialog = AppUtils.createAlertDialog(createMessageDialog(message));
            activity.styleDialog(messageDialog);
        }
    }

    /**
     * Second round trip: sends the stored challenge with action edo and the form id, leaving every
     * personal-data slot empty. The callback parses the returned personal data into the form and
     * decides whether to move on.
     */
    private void submitEdoRequest(String formId, String challenge) {
        // Only refresh, setData and getHostActivity do work; the user and record accessors throw
        // UnimplementedException, getContainer gives null and isActive gives false.
        ScreenHost<String> screenHost = new ScreenHost<>() {

            // Shows the wait dialog, guarded against a handle that initViews has not created and
            // against a closing activity.
            @Override
            public void refresh() {
                if (waitDialogHandle != null) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        waitDialogHandle.show();
                    }
                }
            }

            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String data) {
                try {
                    // Dismissed before any check, so the wait dialog goes away on every reply,
                    // errors included.
                    if (waitDialogHandle != null)
                        waitDialogHandle.dismissIfShown();

                    // A reply of NOK in any letter case, or one that is blank after trimming,
                    // shows the nie_udalo_sie_zapisac_danych string.
                    if (data.trim().equalsIgnoreCase("NOK") || data.trim().equalsIgnoreCase("")) {
                        showMessage(getString(R.string.nie_udalo_sie_zapisac_danych));
                    }
                    else {
                        if (parsePersonalData(data)) {
                            // Clearing both stops onResume from sending the challenge again. A
                            // failed parse keeps them, so every later resume repeats this request.
                            edoCode = "";
                            edoChallenge = "";

                            // Compared ignoring case but untrimmed; any other value, or a stale
                            // one kept from an earlier reply, shows blad_2_2 instead of
                            // navigating.
                            if (edoStatus.equalsIgnoreCase("VERIFIED"))
                                navController.navigate(R.id.action_newClientEdoFragment_to_newClient4Fragment);
                            else
                                showMessage(getString(R.string.blad_2_2));
                        }
                        else {
                            showMessage(getString(R.string.blad_2_1));
                        }
                    }
                }
                catch (Exception e) {
                    // Exceptions from parsing, getString or navigation are printed and otherwise
                    // ignored; by then the wait dialog has already been dismissed.
                    e.printStackTrace();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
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
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        };

        // Arguments are positional: action edo, then eight empty strings, then the challenge in
        // the last slot before the callback.
        App.component.repository().updateContact(formId, "edo", "", "", "", "", "",
                                                "", "", "", challenge, screenHost);
    }

    /**
     * First round trip: sends the form's identity data with action edoCode. On success it only
     * stores the returned code and challenge; the second request is sent from the next onResume,
     * not from here.
     */
    private void submitEdoCode(String formId, String edoId, String firstNameAddress,
                               String lastNameAddress, String mobileAddress, String pesel,
                               String token, String appKey, String pushId) {
        ScreenHost<String> screenHost = new ScreenHost<>() {

            @Override
            public void refresh() {
                if (waitDialogHandle != null) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        waitDialogHandle.show();
                    }
                }
            }

            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String data) {
                // The raw reply is logged before any check is made.
                activity.logLongMessage("NewClient3Fragment", "Result " + data);

                try {
                    if (waitDialogHandle != null)
                        waitDialogHandle.dismissIfShown();

                    if (data.trim().equalsIgnoreCase("NOK") || data.trim().equalsIgnoreCase("")) {
                        showMessage(getString(R.string.nie_udalo_sie_zapisac_danych));
                    }
                    else {
                        if (parseCodeResponse(data)) {
                            // A reply that parses as OK but lacks either value, or holds only
                            // whitespace in it, shows blad_1 and leaves onResume with nothing to
                            // send.
                            if (edoCode.trim().equalsIgnoreCase("") || edoChallenge.trim().equalsIgnoreCase("")) {
                                showMessage(getString(R.string.blad_1));
                            }
                        }
                        else {
                            showMessage(getString(R.string.blad_2));
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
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
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        };

        // The last slot, which the second request uses for the challenge, is left empty here.
        App.component.repository().updateContact(formId, "edoCode", edoId, firstNameAddress,
                                                lastNameAddress, mobileAddress, pesel, token,
                                                appKey, pushId, "", screenHost);
    }

    /**
     * Title is the uwaga string uppercased with Polish locale rules, followed by the given
     * message, an OK label, an empty negative label and the accent colour in both colour slots.
     * Every callback is empty, so closing the alert triggers nothing further.
     */
    private ConfirmDialogParams createMessageDialog(String message) {
        dialogHolder = new ConfirmDialogParams(getActivity(),
                                               getString(R.string.uwaga).toUpperCase(
                                                       new Locale("pl", "PL")), message,
                                               getString(android.R.string.ok), "",
                                               ThemeColors.getInstance().getAccentColor(),
                                               ThemeColors.getInstance().getAccentColor(),
                                               true, new DialogCallbacks() {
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
        });

        return dialogHolder;
    }

    /**
     * Compiled once when the class loads; the literal is not empty, so the isEmpty check always
     * falls through to compile. The regex matches one tag from < to >, letting quoted values
     * contain >, so <a title="x>y"> matches as a whole.
     */
    private static final Pattern htmlTagPattern = TextUtils.isEmpty(
            "<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile(
            "<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Needs the view saved in onViewCreated. The wait layout is inflated with no parent view.
     */
    private void initViews(View root) {
        waitDialogHandle = AppUtils.createDialogWrapper(getActivity(),
                                                        LayoutInflater.from(getActivity()).inflate(
                                                                R.layout.wait_dialog, null), false);

        // Looked up by the nav host id in the activity, not inside root.
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        edoItem = root.findViewById(R.id.edo_item);
    }

    /**
     * Reads the first reply. Only direct element children of each resp element are examined; names
     * match ignoring case and others are skipped. A result that is not OK after trimming returns
     * false at once, but a code or challenge read before it stays stored. A document with no resp
     * element returns true and changes nothing. Values are stored untrimmed, and later checks trim
     * them.
     */
    private boolean parseCodeResponse(String xmlString) {
        try {
            NodeList entries = parseXmlResponse(xmlString);

            if (entries == null)
                return false;

            for (int i = 0; i < entries.getLength(); i++) {
                Node entry = entries.item(i);

                NodeList childNodes = entry.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        String nodeName = node.getNodeName();
                        String textString = node.getTextContent();

                        if ("result".equalsIgnoreCase(nodeName)) {
                            if (!textString.trim().equalsIgnoreCase("OK")) {
                                return false;
                            }
                        }
                        else if ("code".equalsIgnoreCase(nodeName)) {
                            // A repeated element overwrites the earlier one, so the last one wins.
                            edoCode = textString;
                        }
                        else if ("challenge".equalsIgnoreCase(nodeName)) {
                            edoChallenge = textString;
                        }
                    }
                }
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false before writing anything when parsing fails or getFormData() is null.
     * Values copied before a later non-OK result are kept even though false is returned.
     */
    private boolean parsePersonalData(String xmlString) {
        try {
            NodeList entries = parseXmlResponse(xmlString);

            if (entries == null)
                return false;

            if (activity.getFormData() == null)
                return false;

            // In the second reply edoStatus and daneEdo sit directly under resp, and the personal
            // fields sit one level deeper, under daneEdo.
            for (int i = 0; i < entries.getLength(); i++) {
                Node entry = entries.item(i);

                NodeList childNodes = entry.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        String nodeName = node.getNodeName();
                        String textString = node.getTextContent();

                        if ("result".equalsIgnoreCase(nodeName)) {
                            if (!textString.trim().equalsIgnoreCase("OK")) {
                                return false;
                            }
                        }
                        else if ("edoStatus".equalsIgnoreCase(nodeName)) {
                            edoStatus = textString;
                        }
                        else if ("daneEdo".equalsIgnoreCase(nodeName)) {
                            // Each recognised child of daneEdo overwrites one form field with its
                            // untrimmed text; unknown children are skipped, and an absent child
                            // leaves that form value unchanged.
                            NodeList personalNodes = node.getChildNodes();

                            for (int k = 0; k < personalNodes.getLength(); k++) {
                                Node pNode = personalNodes.item(k);

                                if (pNode.getNodeType() == Node.ELEMENT_NODE) {
                                    String pNodeName = pNode.getNodeName();
                                    String pTextString = pNode.getTextContent();

                                    if ("imie".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setDataFirstName(pTextString);
                                    }
                                    else if ("drugieImie".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setDataSecondName(pTextString);
                                    }
                                    else if ("nazwisko".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setDataLastName(pTextString);
                                    }
                                    else if ("nazwiskoRodowe".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setMaidenName(pTextString);
                                    }
                                    else if ("imieMatki".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setParentsNames(pTextString);
                                    }
                                    else if ("dataUrodzenia".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setBirthDate(pTextString);
                                    }
                                    else if ("pesel".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setPesel(pTextString);
                                    }
                                    else if ("miejsceUrodzenia".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setBirthPlace(pTextString);
                                    }
                                    else if ("krajUrodzenia".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setBirthCountry(pTextString);
                                    }
                                    else if ("obywatelstwo".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setCitizenship(pTextString);
                                    }
                                    else if ("numerDO".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setDocumentNumber(pTextString);
                                    }
                                    else if ("dataWaznosciDO".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setExpiryDate(pTextString);
                                    }
                                    else if ("organWydajacyDO".equalsIgnoreCase(pNodeName)) {
                                        activity.getFormData().setIssuingAuthority(pTextString);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Undoes the escaping of the response before parsing. Only &lt; and &gt; are decoded, and one
     * leading and one trailing double quote are stripped. For example
     * "&lt;resp&gt;&lt;result&gt;OK&lt;/result&gt;&lt;/resp&gt;" in quotes becomes
     * <resp><result>OK</result></resp>. An empty string makes substring throw, which is caught and
     * gives null, as does any parse error.
     */
    private NodeList parseXmlResponse(String xmlString) {
        try {
            xmlString = xmlString.replace("&lt;", "<");
            xmlString = xmlString.replace("&gt;", ">");

            // Taking the first character throws on an empty string, which ends in null.
            String first = xmlString.substring(0, 1);

            if (first.equalsIgnoreCase("\""))
                xmlString = xmlString.substring(1);

            // A reply that is a single double quote becomes empty after the first strip, so this
            // substring throws and null is returned.
            first = xmlString.substring(xmlString.length() - 1);

            if (first.equalsIgnoreCase("\""))
                xmlString = xmlString.substring(0, xmlString.length() - 1);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Do not resolve external entities where the parser supports switching them off
            try {
                // If the parser rejects the first feature, the exception skips the second call as
                // well and parsing continues with defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored) {
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            // Malformed XML throws here and ends in null.
            Document document = builder.parse(new InputSource(new StringReader(xmlString)));

            // Every resp element at any depth, in document order; a well-formed document without
            // one gives an empty list, not null.
            return document.getElementsByTagName("resp");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on every resume, the first one included; the second request goes out only once a first
     * reply has stored both code and challenge, and it uses the same fixed form id.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Apart from the request check below, onResume, onPause, onDestroy and onDetach only log
        // through the host activity.
        activity.logLongMessage("NewClient3", "Gragment onResume");

        if (!edoCode.trim().equalsIgnoreCase("") && !edoChallenge.trim().equalsIgnoreCase("")) {
            submitEdoRequest("9043", edoChallenge);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        activity.logLongMessage("NewClient3", "Gragment onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.logLongMessage("NewClient3", "Gragment onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_client_edo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved because the views are set up in onActivityCreated, which runs after this.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The first try sets up the views and the tap handler, then assigns activity; any failure
     * there closes the activity and skips the push token request.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            initViews(rootView);

            bindEdoClick();

            // Assigned last, because listeners and callbacks read it only later, when tapped or
            // when a reply arrives.
            activity = (NewClientActivity) getActivity();
        }
        catch (Exception e) {
            e.printStackTrace();

            activity.finish();

            return;
        }

        try {
            // The listener is bound to the activity, so the Tasks library removes it when the
            // activity stops, and a token delivered after that is not stored. Exceptions from
            // starting the request are ignored, leaving firebaseToken empty.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity,
                                                                                   new OnSuccessListener<InstanceIdResult>() {
                                                                                       @Override
                                                                                       public void onSuccess(
                                                                                               InstanceIdResult instanceIdResult) {
                                                                                           String newPushToken = instanceIdResult.getToken();

                                                                                           firebaseToken = newPushToken;
                                                                                       }
                                                                                   });
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity.logLongMessage("NewClient3", "Gragment onDetach");
    }
}
