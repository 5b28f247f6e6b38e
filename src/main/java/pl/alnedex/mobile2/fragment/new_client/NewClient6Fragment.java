/*
 * Shows up to five switch rows for the entries of the segment chosen earlier in the client form,
 * and opens an entry's web page in a custom tab when its link is tapped. onActivityCreated looks
 * up the views, binds the continue button and stores the host activity, then populateSwitches
 * finds the SearchPage whose title matches the form's segment id and fills one row per entry
 * index. Each row's link handler reads the Product at its fixed index and passes its URL through
 * openUrl to launchChromeTab. If the activity has no form data, or filling the rows throws, the
 * host activity is finished.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.model.Product;
import pl.alnedex.mobile2.model.SearchPage;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.MyTextView;

public class NewClient6Fragment extends Fragment {

    //Views&DetailsLayout
    private View rootView;
    private AppUtils.DialogWrapper waitDialog;

    //Navigation
    private NavController navController;

    //Components
    private RelativeLayout switch1Item, switch2Item, switch3Item, switch4Item, switch5Item;
    private TextView switch1Text, switch2Text, switch3Text, switch4Text, switch5Text;
    private MyTextView switch1Link, switch2Link, switch3Link, switch4Link, switch5Link;
    private MySwitchCompat switch1Switch, switch2Switch, switch3Switch, switch4Switch, switch5Switch;
    private MyButton continueButton;
    /**
     * Assigned in onActivityCreated before populateSwitches runs; the link handlers also read it
     * later, when openUrl launches the tab.
     */
    NewClientActivity activity;

    public NewClient6Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_client6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the views are looked up later, in onActivityCreated, which the fragment
        // lifecycle calls after onViewCreated.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews must run before bindListeners, which reads continueButton, and
        // activity must be set before populateSwitches dereferences it.
        initViews(rootView);
        bindListeners();
        activity = (NewClientActivity) getActivity();
        populateSwitches();
    }

    private void initViews(View rootView) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(),
                LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null),
                false);
        // Finds the controller of the activity's nav host by id, so this fragment has to live
        // inside that host; Navigation.findNavController throws IllegalStateException when no
        // controller is found.
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);
        switch1Item = rootView.findViewById(R.id.switch1_item);
        switch1Text = rootView.findViewById(R.id.switch1_text);
        switch1Link = rootView.findViewById(R.id.switch1_link);
        switch1Switch = rootView.findViewById(R.id.switch1);
        // Every row starts hidden and populateSwitches reveals only rows with a matching entry, so
        // a segment with two entries shows rows 1 and 2 and leaves rows 3 to 5 gone.
        switch1Item.setVisibility(View.GONE);
        switch2Item = rootView.findViewById(R.id.switch2_item);
        switch2Text = rootView.findViewById(R.id.switch2_text);
        switch2Link = rootView.findViewById(R.id.switch2_link);
        switch2Switch = rootView.findViewById(R.id.switch2);
        switch2Item.setVisibility(View.GONE);
        switch3Item = rootView.findViewById(R.id.switch3_item);
        switch3Text = rootView.findViewById(R.id.switch3_text);
        switch3Link = rootView.findViewById(R.id.switch3_link);
        switch3Switch = rootView.findViewById(R.id.switch3);
        switch3Item.setVisibility(View.GONE);
        switch4Item = rootView.findViewById(R.id.switch4_item);
        switch4Text = rootView.findViewById(R.id.switch4_text);
        switch4Link = rootView.findViewById(R.id.switch4_link);
        switch4Switch = rootView.findViewById(R.id.switch4);
        switch4Item.setVisibility(View.GONE);
        switch5Item = rootView.findViewById(R.id.switch5_item);
        switch5Text = rootView.findViewById(R.id.switch5_text);
        switch5Link = rootView.findViewById(R.id.switch5_link);
        switch5Switch = rootView.findViewById(R.id.switch5);
        switch5Item.setVisibility(View.GONE);

        continueButton = rootView.findViewById(R.id.produkty_dalej_button);
    }

    private void bindListeners() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to step 7; the states of the five switches are not read here.
                navController.navigate(R.id.action_newClient6Fragment_to_newClient7Fragment);
            }
        });
    }

    private void populateSwitches() {
        try {
            // A null form result skips straight to the else branch, which finishes the activity.
            if (activity.getFormData() != null) {
                List<SearchPage> spList = activity.getSegments();
                for (SearchPage sp : spList) {
                    // The comparison ignores case, so a title "ABC" matches a segment id "abc". If
                    // no SearchPage matches, every row stays hidden and the screen shows only the
                    // continue button.
                    if (sp.getTitle().equalsIgnoreCase(activity.getFormData().getSegmentId())) {

                        // An empty entry list leaves all rows hidden.
                        if (sp.getEntries().size() > 0) {
                            // Only the first five entries have a switch in the layout
                            for (int i = 0; i < sp.getEntries().size(); i++) {
                                // The loop index chooses the row. With seven entries, indices 5
                                // and 6 match no case and are skipped silently.
                                switch (i) {
                                    case 0:
                                        switch1Item.setVisibility(View.VISIBLE);
                                        switch1Text.setText((sp.getEntries().get(i)).getName());
                                        // The link label is an HTML string resource, so it is
                                        // passed through Html.fromHtml to render its markup.
                                        switch1Link.setText(Html.fromHtml(getString(R.string.dowiedz_sie_wiecej)));
                                        // The lambda captures sp, so the handler reads the entry
                                        // again at tap time by its fixed index instead of holding
                                        // the Product shown here.
                                        switch1Link.setOnClickListener((view) -> openFirstItemLink(sp, view));
                                        // Every shown row starts switched on; the other five rows
                                        // keep whatever state the layout gives them.
                                        switch1Switch.setChecked(true);
                                        break;
                                    case 1:
                                        switch2Item.setVisibility(View.VISIBLE);
                                        switch2Text.setText((sp.getEntries().get(i)).getName());
                                        switch2Link.setText(Html.fromHtml(getString(R.string.dowiedz_sie_wiecej)));
                                        switch2Link.setOnClickListener((view) -> openSecondItemLink(sp, view));
                                        switch2Switch.setChecked(true);
                                        break;
                                    case 2:
                                        switch3Item.setVisibility(View.VISIBLE);
                                        switch3Text.setText((sp.getEntries().get(i)).getName());
                                        switch3Link.setText(Html.fromHtml(getString(R.string.dowiedz_sie_wiecej)));
                                        switch3Link.setOnClickListener((view) -> openThirdItemLink(sp, view));
                                        switch3Switch.setChecked(true);
                                        break;
                                    case 3:
                                        switch4Item.setVisibility(View.VISIBLE);
                                        switch4Text.setText((sp.getEntries().get(i)).getName());
                                        switch4Link.setText(Html.fromHtml(getString(R.string.dowiedz_sie_wiecej)));
                                        switch4Link.setOnClickListener((view) -> openFourthItemLink(sp, view));
                                        switch4Switch.setChecked(true);
                                        break;
                                    case 4:
                                        switch5Item.setVisibility(View.VISIBLE);
                                        switch5Text.setText((sp.getEntries().get(i)).getName());
                                        switch5Link.setText(Html.fromHtml(getString(R.string.dowiedz_sie_wiecej)));
                                        switch5Link.setOnClickListener((view) -> openFifthItemLink(sp, view));
                                        switch5Switch.setChecked(true);
                                        break;
                                }
                            }
                        }

                        // Stops at the first matching SearchPage, so when two pages share a title
                        // only the earlier one fills the rows.
                        break;
                    }
                }
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            // Any exception while filling, for example a SearchPage with a null title failing
            // equalsIgnoreCase, is printed and ends the activity.
            e.printStackTrace();
            activity.finish();
        }
    }

    private void openFirstItemLink(SearchPage sp, View view) {
        // The cast needs the entry at index 0 to be a Product; the same holds for indices 1 to 4
        // in the handlers below.
        Product m = (Product) sp.getEntries().get(0);
        openUrl(m.getUrl());
    }

    private void openSecondItemLink(SearchPage sp, View view) {
        Product m = (Product) sp.getEntries().get(1);
        openUrl(m.getUrl());
    }

    private void openThirdItemLink(SearchPage sp, View view) {
        Product m = (Product) sp.getEntries().get(2);
        openUrl(m.getUrl());
    }

    private void openFourthItemLink(SearchPage sp, View view) {
        Product m = (Product) sp.getEntries().get(3);
        openUrl(m.getUrl());
    }

    private void openFifthItemLink(SearchPage sp, View view) {
        Product m = (Product) sp.getEntries().get(4);
        openUrl(m.getUrl());
    }

    private void openUrl(String url) {
        try {
            // Builds a default custom tab intent. Any exception from building or launching it is
            // printed and swallowed, so a failed tap leaves the screen unchanged.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.addFlags(1);
            launchChromeTab(activity, customTabsIntent, Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pins the intent to the browser package named in the string, so the page opens only there. If
     * that package is absent, launchUrl throws ActivityNotFoundException, which openUrl catches.
     */
    public static void launchChromeTab(Activity activity, CustomTabsIntent customTabsIntent, Uri parsedUrl) {
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(activity, parsedUrl);
    }

}
