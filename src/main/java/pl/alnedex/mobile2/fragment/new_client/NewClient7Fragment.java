/*
 * Shows up to two statement texts, each Base64-decoded and rendered either as plain text or as
 * HTML with clickable links, next to switches that start off. Turning either switch on builds an
 * alert dialog with a fixed message, and its OK callback turns that same switch back off.
 * onActivityCreated looks up views, binds listeners, stores the host activity and then calls
 * populateAgreements. A statement that fails to decode only blanks its own text, while any other
 * failure finishes the activity. Continue navigates to step 8.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class NewClient7Fragment extends Fragment {

    //Views&DetailsLayout
    private View rootView;
    private AppUtils.DialogWrapper waitDialog;

    //Navigation
    private NavController navController;

    //Components
    private RelativeLayout switch1Item, switch2Item;
    private TextView switch1Text, switch2Text;
    private MySwitchCompat switch1Switch, switch2Switch, acknowledgementSwitch;
    private MyButton continueButton;
    /**
     * Set in onActivityCreated after bindListeners. The switch listeners read it only when the
     * user toggles a switch, which happens after it has been assigned.
     */
    NewClientActivity activity;

    /**
     * Holds the most recent dialog so the switch listeners can tell whether one is still showing
     * before building another.
     */
    private Dialog infoDialog = null;
    private static final Pattern TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null
            : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");


    public NewClient7Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_client7, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(rootView);
        bindListeners();
        activity = (NewClientActivity) getActivity();
        populateAgreements();
    }

    /**
     * Overwritten on each showInfoDialog call, so it always holds the parameters of the latest
     * dialog.
     */
    private ConfirmDialogParams messageDialog = null;

    // Builds an OK dialog that unchecks the given switch when confirmed
    private ConfirmDialogParams showInfoDialog(String messageDialog, MySwitchCompat which) {
        // The title and the negative label are empty strings, and both colours come from the
        // theme's accent colour.
        this.messageDialog = new ConfirmDialogParams(
          getActivity(),
          "",
          messageDialog,
          getString(android.R.string.ok),
          "",
          ThemeColors.getInstance().getAccentColor(),
          ThemeColors.getInstance().getAccentColor(),
          false,
          new DialogCallbacks() {
              @Override
              public void onPositiveClick() {
                  // The callback captures the switch that opened the dialog. Unchecking it calls
                  // that switch's listener with false, which does nothing, so the callback cannot
                  // open the dialog again.
                  which.setChecked(false);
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
        return this.messageDialog;
    }

    private void bindListeners() {
        switch1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a change to on can open a dialog. For example, if switch1's dialog is still
                // showing when switch2 is turned on, no second dialog is built and switch2 stays
                // on.
                if (b && (infoDialog == null || !infoDialog.isShowing())) {
                    // Both switches use the same message resource and differ only in the switch
                    // handed to the OK callback.
                    infoDialog = AppUtils.createAlertDialog(showInfoDialog(getString(R.string.zalozenie_konta_placowka_nicolaus), switch1Switch));
                    activity.styleDialog(infoDialog);
                }
            }
        });

        switch2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b && (infoDialog == null || !infoDialog.isShowing())) {
                    infoDialog = AppUtils.createAlertDialog(showInfoDialog(getString(R.string.zalozenie_konta_placowka_nicolaus), switch2Switch));
                    activity.styleDialog(infoDialog);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.action_newClient7Fragment_to_newClient8Fragment);
            }
        });
    }

    private void initViews(View rootView) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(),
          LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null),
          false);
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);
        switch1Item = rootView.findViewById(R.id.switch1_itemO);
        switch1Text = rootView.findViewById(R.id.switch1_textO);
        switch1Switch = rootView.findViewById(R.id.switch1O);
        switch2Item = rootView.findViewById(R.id.switch2_itemO);
        switch2Text = rootView.findViewById(R.id.switch2_textO);
        switch2Switch = rootView.findViewById(R.id.switch2O);
        acknowledgementSwitch = rootView.findViewById(R.id.switch_oswiadczenie);
        // Forced off each time the views are set up, before listeners exist, so nothing reacts to
        // this change.
        acknowledgementSwitch.setChecked(false);
        continueButton = rootView.findViewById(R.id.oswiadczenia_dalej_button);
    }


    // Adds Linkify spans while keeping the links that came from the HTML itself
    private static Spannable linkifyKeepingLinks(Spanned html) {
        // Works on a copy because Linkify.addLinks removes any URLSpans already in the text it is
        // given. For example, an HTML anchor whose visible text is "here" holds no URL that
        // Linkify could find, so it would stop being clickable if it were not restored.
        SpannableString linked = new SpannableString(html);
        // The HTML link spans are collected from the original text before Linkify runs, so their
        // positions and flags are still available afterwards.
        URLSpan[] htmlLinks = html.getSpans(0, html.length(), URLSpan.class);
        Linkify.addLinks(linked, Linkify.ALL);
        for (URLSpan link : htmlLinks) {
            // Each saved span goes back at its original start, end and flags, on top of the links
            // Linkify added.
            linked.setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), html.getSpanFlags(link));
        }
        return linked;
    }

    private void populateAgreements() {
        try {
            // Null form data or an empty statement list skips filling without finishing the
            // activity; a null statement list throws and ends up in the outer catch.
            if (activity.getFormData() != null && activity.getStatements().size() > 0) {
                // Only indices 0 and 1 have cases, so a third statement and any later ones are
                // logged but never shown.
                for (int i = 0; i < activity.getStatements().size(); i++) {
                    activity.logLongMessage("Fragment 7", getString(R.string.mam_segment) + i);
                    switch (i) {
                        case 0:
                            switch1Item.setVisibility(View.VISIBLE);
                            try {
                                // Agreement text comes Base64-encoded, either plain or as HTML
                                byte[] data = Base64.decode(activity.getStatements().get(0), Base64.DEFAULT);
                                App.component.clock();
                                // The bytes are turned into text with the platform default
                                // charset, which is UTF-8 on Android.
                                if (AppUtils.containsHtmlTag(new String(data))) {
                                    String decodedString = new String(data);
                                    // The body is extracted only when both tags appear exactly as
                                    // written. For example, "<html><body><p>A</p></body></html>"
                                    // becomes "<p>A</p>", while a "<body class=x>" tag fails the
                                    // check and the whole document is rendered. An empty body
                                    // makes find fail and group throw, and the catch below then
                                    // blanks the text.
                                    if (decodedString.contains("<body>") && decodedString.contains("</body>")) {
                                        // DOTALL lets the body span several lines, and the lazy
                                        // group stops at the first closing tag.
                                        final Matcher matcher = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(decodedString);
                                        matcher.find();
                                        decodedString = matcher.group(1);
                                    }
                                    Spanned stringHtml;
                                    // Html.fromHtml with a flags argument exists only from API 24,
                                    // so older devices use the one-argument form.
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        stringHtml = Html.fromHtml(decodedString, Html.FROM_HTML_MODE_LEGACY);
                                    } else {
                                        stringHtml = Html.fromHtml(decodedString);
                                    }
                                    switch1Text.setText(linkifyKeepingLinks(stringHtml));
                                    // LinkMovementMethod is what makes the link spans respond to
                                    // taps; without it the links would only be styled.
                                    switch1Text.setMovementMethod(LinkMovementMethod.getInstance());
                                } else {
                                    String strData = new String(data);
                                    // Text without HTML tags is shown as it is, with no link
                                    // detection.
                                    switch1Text.setText(strData);
                                }
                            } catch (Exception e) {
                                // A bad Base64 payload, which makes Base64.decode throw
                                // IllegalArgumentException, blanks this text, but the row stays
                                // visible and the loop continues to the next statement.
                                e.printStackTrace();
                                switch1Text.setText("");
                            }
                            // The switch is set off whether or not decoding succeeded.
                            switch1Switch.setChecked(false);
                            break;
                        case 1:
                            // Mirrors case 0 for the second statement, with the same decoding,
                            // body extraction and fallbacks.
                            switch2Item.setVisibility(View.VISIBLE);
                            try {
                                byte[] data = Base64.decode(activity.getStatements().get(1), Base64.DEFAULT);
                                App.component.clock();
                                if (AppUtils.containsHtmlTag(new String(data))) {
                                    String decodedString = new String(data);
                                    if (decodedString.contains("<body>") && decodedString.contains("</body>")) {
                                        final Matcher matcher = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(decodedString);
                                        matcher.find();
                                        decodedString = matcher.group(1);
                                    }
                                    Spanned stringHtml;
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        stringHtml = Html.fromHtml(decodedString, Html.FROM_HTML_MODE_LEGACY);
                                    } else {
                                        stringHtml = Html.fromHtml(decodedString);
                                    }
                                    switch2Text.setText(linkifyKeepingLinks(stringHtml));
                                    switch2Text.setMovementMethod(LinkMovementMethod.getInstance());
                                } else {
                                    String strData = new String(data);
                                    switch2Text.setText(strData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                switch2Text.setText("");
                            }
                            switch2Switch.setChecked(false);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-statement try, such as a null statement list, end the
            // activity.
            e.printStackTrace();
            activity.finish();
        }
    }

}
