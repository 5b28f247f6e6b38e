/*
 * Hosts a multi-step new-client flow. onCreate reads an escaped XML string from the intent's
 * "values" extra, and parseResponse turns it into segments with their accounts and products, plus
 * statements, info lines and consents. The navigation graph is attached only when that parse
 * succeeds, so no step starts on missing data. The public getters expose the parsed lists and the
 * shared ClientForm to other code. The toolbar's back arrow calls navigateBack, which walks a
 * fixed chain of steps backwards and closes the activity from any step outside that chain. onText
 * opens a link in a custom tab.
 */
package pl.alnedex.mobile2.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Account;
import pl.alnedex.mobile2.model.ClientForm;
import pl.alnedex.mobile2.model.Consent;
import pl.alnedex.mobile2.model.Product;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.SearchPage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyToolbar;

public class NewClientActivity extends BaseActivity {

    /**
     * Raw string from the intent's "values" extra. parseResponse and parseResponseNodes take it as
     * a parameter that shadows this field.
     */
    private String values = "";

    private MyToolbar toolbar;
    NavController navController;
    NavGraph navGraph;

    /**
     * Replaced as a whole by setSegments only at the end of a parse that gets through every
     * element, so a parse that fails leaves the previous list in place.
     */
    private ArrayList<SearchPage> segments = new ArrayList<>();
    private ClientForm formData = null;
    /**
     * Set from the infoT element; if several appear, the last one read wins.
     */
    private String infoText = "";
    /**
     * Unlike segments, this list and statements and consents are appended to directly while
     * parsing. Entries added before a later failure therefore stay, and a second parse adds to
     * them.
     */
    private ArrayList<String> infoList = new ArrayList<>();
    private ArrayList<String> statements = new ArrayList<>();
    private ArrayList<Consent> consents = new ArrayList<>();

    private int count = 0;

    private AppUtils.DialogWrapper waitDialog;

    /**
     * Restricts the intent to one named browser package before launching, so the link can open
     * only there. If that package is absent, the launch throws, which onText catches.
     */
    public static void openInChrome(Activity activity, CustomTabsIntent intent, Uri url) {
        intent.intent.setPackage("com.android.chrome");
        intent.launchUrl(activity, url);
    }

    // Parses the escaped XML response and fills the form data, segments, statements, info texts and consents.
    private boolean parseResponse(String values) {
        // Segments collect in this local list and reach the field only through setSegments after
        // the loops finish.
        ArrayList<SearchPage> temp = new ArrayList<>();
        try {
            // A null here means the string could not be unescaped or parsed, and the parse counts
            // as failed.
            NodeList xmlns = parseResponseNodes(values);

            if (xmlns == null) {
                return false;
            }

            // Each resp element is walked in document order. Its direct child elements choose a
            // branch by tag name, compared case-insensitively, and unknown tags are skipped.
            for (int i = 0; i < xmlns.getLength(); i++) {

                NodeList kids = xmlns.item(i).getChildNodes();

                for (int j = 0; j < kids.getLength(); j++) {
                    Node classNode = kids.item(j);
                    // The element-type check skips text and whitespace nodes between tags, and
                    // every nested loop below repeats it.
                    if (classNode.getNodeType() == Node.ELEMENT_NODE) {

                        String className = classNode.getNodeName();
                        // getTextContent joins all descendant text, so it is meaningful only for
                        // leaf tags such as result, rodo and infoT.
                        String classValue = classNode.getTextContent();

                        // Trimmed before comparing, so " ok " passes. Any other text, for example
                        // "ERR", ends the parse at once with false, before setSegments runs.
                        if ("result".equalsIgnoreCase(className)) {
                            if (classValue.trim().equalsIgnoreCase("OK")) {
                                continue;
                            }
                            return false;
                        } else if ("rodo".equalsIgnoreCase(className)) {
                            // Needs formData to be non-null. A null would throw here, and the
                            // catch below turns that into false.
                            formData.setRodo(classValue);
                            continue;
                        } else if ("segm".equalsIgnoreCase(className)) {
                            NodeList apps = classNode.getChildNodes();

                            // Each element child of segm becomes one SearchPage, whatever its tag
                            // name. Its own children fill the title, description, flag, note,
                            // accounts and products.
                            for (int k = 0; k < apps.getLength(); k++) {
                                Node applications = apps.item(k);
                                if (applications.getNodeType() == Node.ELEMENT_NODE) {

                                    SearchPage searchPage = new SearchPage();

                                    ArrayList<Account> accounts = new ArrayList<>();
                                    ArrayList<Product> entries = new ArrayList<>();

                                    NodeList accountValues = applications.getChildNodes();
                                    for (int l = 0; l < accountValues.getLength(); l++) {
                                        Node accountValue = accountValues.item(l);
                                        if (accountValue.getNodeType() == Node.ELEMENT_NODE) {
                                            String name = accountValue.getNodeName();
                                            String value = accountValue.getTextContent();
                                            if ("nazwa".equalsIgnoreCase(name)) {
                                                searchPage.setTitle(value);
                                            } else if ("opis".equalsIgnoreCase(name)) {
                                                searchPage.setDescription(value);
                                            } else if ("edoApp".equalsIgnoreCase(name)) {
                                                // Compared without trimming, so "Yes" or "TRUE"
                                                // enables the page, while " yes", "1" or an empty
                                                // tag disables it.
                                                if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
                                                    searchPage.setEnabled(true);
                                                } else {
                                                    searchPage.setEnabled(false);
                                                }
                                            } else if ("ewniosek".equalsIgnoreCase(name)) {
                                                searchPage.setNote(value);
                                            } else if ("konta".equalsIgnoreCase(name)) {
                                                // Each element under konta becomes one Account,
                                                // again regardless of its tag. nazwa, oplata and
                                                // opis fill it, and other children are ignored.
                                                NodeList kontos = accountValue.getChildNodes();

                                                for (int m = 0; m < kontos.getLength(); m++) {
                                                    Node konto = kontos.item(m);
                                                    if (konto.getNodeType() == Node.ELEMENT_NODE) {

                                                        Account account = new Account();


                                                        NodeList kontoValues = konto.getChildNodes();
                                                        for (int n = 0; n < kontoValues.getLength(); n++) {
                                                            Node kontoValue = kontoValues.item(n);
                                                            if (kontoValue.getNodeType() == Node.ELEMENT_NODE) {
                                                                String kontoName = kontoValue.getNodeName();
                                                                String kontoValvalue = kontoValue.getTextContent();


                                                                if ("nazwa".equalsIgnoreCase(kontoName)) {
                                                                    account.setName(kontoValvalue);
                                                                } else if ("oplata".equalsIgnoreCase(kontoName)) {
                                                                    account.setFee(kontoValvalue);
                                                                } else if ("opis".equalsIgnoreCase(kontoName)) {
                                                                    account.setDescription(kontoValvalue);
                                                                }
                                                            }
                                                        }
                                                        // Added even when none of its children matched, in
                                                        // which case the Account keeps whatever its
                                                        // constructor set.
                                                        accounts.add(account);
                                                    }
                                                }

                                            } else if ("prod".equalsIgnoreCase(name)) {
                                                // Same pattern as konta: each child element becomes
                                                // a Product filled from id, nazwa and link.
                                                NodeList kontos = accountValue.getChildNodes();

                                                for (int m = 0; m < kontos.getLength(); m++) {
                                                    Node konto = kontos.item(m);
                                                    if (konto.getNodeType() == Node.ELEMENT_NODE) {

                                                        Product entry = new Product();


                                                        NodeList kontoValues = konto.getChildNodes();
                                                        for (int n = 0; n < kontoValues.getLength(); n++) {
                                                            Node kontoValue = kontoValues.item(n);
                                                            if (kontoValue.getNodeType() == Node.ELEMENT_NODE) {
                                                                String kontoName = kontoValue.getNodeName();
                                                                String kontoValvalue = kontoValue.getTextContent();

                                                                if ("id".equalsIgnoreCase(kontoName)) {
                                                                    entry.setId(kontoValvalue);
                                                                } else if ("nazwa".equalsIgnoreCase(kontoName)) {
                                                                    entry.setName(kontoValvalue);
                                                                } else if ("link".equalsIgnoreCase(kontoName)) {
                                                                    entry.setLink(kontoValvalue);
                                                                }
                                                            }
                                                        }
                                                        entries.add(entry);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Both lists are attached even when empty, so a segment
                                    // without konta or prod still gets empty lists.
                                    searchPage.setItems(accounts);
                                    searchPage.setEntries(entries);

                                    // Pages from several segm elements are appended to the same
                                    // list in document order.
                                    temp.add(searchPage);
                                }
                            }
                        } else if ("oswiadczenia".equalsIgnoreCase(className)) {
                            NodeList apps = classNode.getChildNodes();

                            for (int k = 0; k < apps.getLength(); k++) {
                                Node applications = apps.item(k);
                                if (applications.getNodeType() == Node.ELEMENT_NODE) {
                                    String name = applications.getNodeName();
                                    String value = applications.getTextContent();
                                    // Only children named o count. Two o elements add two
                                    // statements in order, and other tags are ignored.
                                    if ("o".equalsIgnoreCase(name)) {
                                        statements.add(value);
                                    }
                                }
                            }
                        } else if ("infoT".equalsIgnoreCase(className)) {
                            infoText = classValue;
                        } else if ("info".equalsIgnoreCase(className)) {
                            NodeList apps = classNode.getChildNodes();
                            for (int k = 0; k < apps.getLength(); k++) {
                                Node applications = apps.item(k);
                                if (applications.getNodeType() == Node.ELEMENT_NODE) {
                                    String name = applications.getNodeName();
                                    String value = applications.getTextContent();
                                    // Only children named i are added; for example, three i
                                    // elements add three lines in document order.
                                    if ("i".equalsIgnoreCase(name)) {
                                        infoList.add(value);
                                    }
                                }
                            }
                        } else if ("zgody".equalsIgnoreCase(className)) {

                            NodeList kontos = classNode.getChildNodes();
                            for (int i1 = 0; i1 < kontos.getLength(); i1++) {
                                Node konto = kontos.item(i1);
                                if (konto.getNodeType() == Node.ELEMENT_NODE) {
                                    // One Consent per child element, filled from id and tresc.
                                    // Other tags leave it otherwise unset.
                                    Consent consent = new Consent();

                                    NodeList kontoValues = konto.getChildNodes();
                                    for (int n = 0; n < kontoValues.getLength(); n++) {
                                        Node kontoValue = kontoValues.item(n);
                                        if (kontoValue.getNodeType() == Node.ELEMENT_NODE) {
                                            String kontoName = kontoValue.getNodeName();
                                            String kontoValvalue = kontoValue.getTextContent();

                                            if ("id".equalsIgnoreCase(kontoName)) {
                                                consent.setId(kontoValvalue);
                                            } else if ("tresc".equalsIgnoreCase(kontoName)) {
                                                consent.setContent(kontoValvalue);
                                            }
                                        }
                                    }
                                    consents.add(consent);
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no result element rejected the response and nothing threw.
            setSegments(temp);
        } catch (Exception e) {
            // Any exception, including a null formData, reports failure, and onCreate then
            // finishes the activity.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private NodeList parseResponseNodes(String values) {
        try {
            // Only &lt; and &gt; are unescaped, which turns the escaped payload into markup. Other
            // entities are left for the parser.
            values = values.replace("&lt;", "<").replace("&gt;", ">");
            // Strips at most one double quote from each end. For example, a quoted
            // "&lt;resp&gt;&lt;result&gt;OK&lt;/result&gt;&lt;/resp&gt;" becomes
            // <resp><result>OK</result></resp>. An empty input makes substring throw, and the
            // outer catch turns that into null.
            if (values.substring(0, 1).equalsIgnoreCase("\"")) {
                values = values.substring(1);
            }
            if (values.substring(values.length() - 1).equalsIgnoreCase("\"")) {
                values = values.substring(0, values.length() - 1);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Not every parser supports this feature; entity expansion is still disabled below.
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(values)));
            // getElementsByTagName matches at any depth, so nested resp elements are returned too,
            // after their parents.
            return doc.getElementsByTagName("resp");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private void initViews() {
        waitDialog = AppUtils.createDialogWrapper(
                this,
                LayoutInflater.from(this).inflate(R.layout.wait_dialog, null),
                false);

        // Found in the layout set by onCreate, so initViews must run after setContentView.
        toolbar = findViewById(R.id.activity_new_client_toolbar);

        // The listener fires only on a click, after onCreate has assigned navController, which
        // navigateBack needs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack("", "");
            }
        });
    }

    public void onText(String text) {
        try {
            // Treats the text as a URI and grants read permission to the opened tab. Any failure,
            // such as the browser package being absent, is printed and ignored, so nothing is
            // shown.
            Uri uri = Uri.parse(text);
            CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
            intent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openInChrome(this, intent, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void navigateBack(String id, String kick) {
        // Each listed step goes back one step through its graph action: 8 to 7, 7 to 6, 6 to 5, 5
        // to 4, 4 to Edo, Edo to 3, 3 to 2, and 2 to F1. Any other destination, including F1,
        // reaches finish and closes the activity.
        if (navController.getCurrentDestination().getId() == R.id.newClient2Fragment) {
            navController.navigate(R.id.action_newClient2Fragment_to_newClientF1Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient3Fragment) {
            navController.navigate(R.id.action_newClient3Fragment_to_newClient2Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClientEdoFragment) {
            navController.navigate(R.id.action_newClientEdoFragment_to_newClient3Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient4Fragment) {
            navController.navigate(R.id.action_newClient4Fragment_to_newClientEdoFragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient5Fragment) {
            navController.navigate(R.id.action_newClient5Fragment_to_newClient4Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient6Fragment) {
            navController.navigate(R.id.action_newClient6Fragment_to_newClient5Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient7Fragment) {
            navController.navigate(R.id.action_newClient7Fragment_to_newClient6Fragment);
            return;
        } else if (navController.getCurrentDestination().getId() == R.id.newClient8Fragment) {
            navController.navigate(R.id.action_newClient8Fragment_to_newClient7Fragment);
            return;
        }

        navController.getCurrentDestination().getId();
        finish();
    }

    public void setSegments(ArrayList<SearchPage> segments) {
        // Keeps the passed list itself rather than a copy, so later changes by the caller show
        // through getSegments.
        this.segments = segments;
    }

    public void setFormData(ClientForm formData) {
        this.formData = formData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is applied before the content is set, which keeps screenshots and recent-app
        // previews blank whenever the app setting asks for it.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The status bar takes the theme's accent color before the layout is shown.
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_new_client);

        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_new_client_toolbar, getString(R.string.otwieranie_konta), true);

        try {
            // formData must exist before parseResponse runs, because the parser writes rodo
            // into it.
            formData = new ClientForm();

            initViews();

            // Depends on setContentView above, since the nav host fragment lives in that layout.
            navController = Navigation.findNavController(this, R.id.new_client_nav_host_fragment);

            // The graph is only inflated here. Setting it later is what starts the first step, so
            // the steps never run when parsing fails.
            navGraph = navController.getNavInflater().inflate(R.navigation.new_client_graph);

            // Missing extras or a missing values string close the activity. The graph is attached
            // only when parsing returns true; on false the activity finishes.
            Bundle params = this.getIntent().getExtras();
            if (params != null) {
                values = params.getString("values");
                if (values == null) {
                    finish();
                    return;
                }

                // On success, formData, segments and the other lists are already filled when the
                // first step is created.
                if (parseResponse(values)) {
                    navController.setGraph(navGraph);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any failure during setup closes the activity instead of leaving it open without a
            // graph.
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Returns the live field rather than a copy, so callers share the list. The same holds for the
     * getters below.
     */
    public ArrayList<SearchPage> getSegments() {
        return segments;
    }

    /**
     * The one ClientForm created in onCreate, which also holds rodo from the response, so changes
     * through this reference are seen by every caller.
     */
    public ClientForm getFormData() {
        return formData;
    }

    /**
     * Push messages are ignored in this activity.
     */
    @Override
    public void onModel(PushMessage message) {
    }

    public ArrayList<String> getInfoList() {
        return infoList;
    }

    public ArrayList<String> getStatements() {
        return statements;
    }

    public ArrayList<Consent> getConsents() {
        return consents;
    }
}
