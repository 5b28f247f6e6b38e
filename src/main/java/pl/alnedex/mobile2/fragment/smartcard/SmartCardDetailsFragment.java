/*
 * Shows one smart-card authorization request, passed in as a Task argument, and lets the user
 * accept or reject it before its time runs out. onViewCreated binds and themes the views in
 * initViews, then showNotification splits the Task content into fields, fills the detail cards
 * (with an optional table parsed from embedded XML) and starts an AuthCountDownTimer for the time
 * left. The timer, timerState and totalSeconds are shared by the countdown, the button listeners
 * and onDestroyView: each tick redraws the progress bar and label, and the finish marks the stored
 * Task inactive and leaves the screen. Accept and reject both stop the countdown and navigate to
 * the confirm fragment with the same Task and a boolean choice.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.SmartCardEntry;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class SmartCardDetailsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // container is used only for layout parameters.
        return inflater.inflate(R.layout.fragment_smart_card_details,container,false);
    }

    /**
     * Set from getActivity() in onViewCreated before initViews runs, since initViews reads its
     * theme.
     */
    private SmartCardActivity activity;
    /**
     * The Task from the "smartNotification" argument; the button listeners do nothing while it is
     * null.
     */
    private Task notification;
    private View rootView;

    /**
     * Set to STARTED by the timer's constructor and by each tick, and back to STOPPED when the
     * timer finishes or the view is destroyed.
     */
    private enum TimerState {
        STARTED,
        STOPPED
    }
    private SmartCardDetailsFragment.TimerState timerState;
    /**
     * Stays null until showNotification finds time left; it outlives onDestroyView, so a later
     * view of the same fragment can find an older timer here.
     */
    private SmartCardDetailsFragment.AuthCountDownTimer timer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Formats task.getDate() as the visible date, using the device's default time zone as
     * SimpleDateFormat does.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Calendar calendar;
    /**
     * Whole seconds left when the request was shown; it is the progress bar's maximum and the base
     * of the last-quarter warning in onTick.
     */
    private int totalSeconds;
    private ArrayList<SmartCardEntry> entries;

    private ConstraintLayout authParent;
    private CardView authCard;
    private ConstraintLayout authItem;
    private ConstraintLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView typeText;
    private MyAmountTextView amountText;
    private TextView commissionText;
    private CardView dataCard;
    private ConstraintLayout dataItemLayout;
    private TextView transactionTypeLabel;
    private TextView transactionTypeText;
    private TextView accountLabel;
    private TextView accountText;
    private TextView dateLabel;
    private TextView dateText;
    private TextView atmLabel;
    private TextView atmText;
    private CardView specCard;
    private ConstraintLayout specCardItem;
    private TextView specLabel;
    private LinearLayout specContainer;
    private ConstraintLayout acceptButton;
    private TextView acceptButtonText;
    private ConstraintLayout rejectButton;
    private TextView rejectButtonText;
    private String bankCode;

    //theme
    private String textColor;
    /**
     * Style resource id; each colour choice compares it with R.style.LightTheme, so any other
     * theme gets the dark palette.
     */
    int theme;

    /**
     * Starts in the light theme with no timer running, until initViews resolves the real theme.
     */
    public SmartCardDetailsFragment() {
        this.timerState = SmartCardDetailsFragment.TimerState.STOPPED;
        this.timer = null;
        this.entries = new ArrayList<>();
        this.bankCode = "";
        this.textColor = "#414141";
        this.theme = R.style.LightTheme;
    }

    /**
     * Turns the spec XML into entries, one per element child of each _NCC element, in document
     * order. Example: the input <NCC><100_P_2>5</100_P_2></NCC> becomes
     * <_NCC><_100_P_2>5</_100_P_2></_NCC>, which also makes a tag starting with a digit a legal
     * XML name, and yields one entry: nominal 100, PLN, quantity 5, cassette K2.
     */
    private ArrayList<SmartCardEntry> parseEntries(String xml) {
        ArrayList<SmartCardEntry> result = new ArrayList<>();
        // raw tag names get a "_" prefix, hence the "_NCC" lookup below
        xml = xml.replace("<", "<_").replace("</", "</_").replace("<_/", "</_");

        try {
            // Unescaping runs after the prefix step, so tags written as &lt;...&gt; become real
            // tags without the '_' prefix. Only "_NCC" elements are looked up below.
            String unescaped = xml.replace("&lt;", "<").replace("&gt;", ">");
            xml = unescaped;
            // A surrounding pair of double quotes is dropped, so "\"<_NCC>...</_NCC>\"" parses. An
            // empty string makes substring throw, which the catch below turns into an empty list.
            if (unescaped.substring(0, 1).equalsIgnoreCase("\"")) {
                xml = unescaped.substring(1);
            }

            // unescaped is reused as the final parse input: it holds xml with the trailing quote
            // cut off, or xml unchanged when there is none.
            unescaped = xml;
            if (xml.substring(xml.length() - 1).equalsIgnoreCase("\"")) {
                unescaped = xml.substring(0, xml.length() - 1);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // no DOCTYPE (and so no external entities) where the parser supports it
            try {
                // Parsers that do not know this feature throw here; that is ignored and parsing
                // goes on with the factory defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(unescaped)));
            // Matches _NCC elements at any depth, so entries from several containers are merged
            // into one list.
            NodeList containers = document.getElementsByTagName("_NCC");

            for(int i = 0; i < containers.getLength(); ++i) {
                NodeList children = containers.item(i).getChildNodes();

                for(int j = 0; j < children.getLength(); ++j) {
                    Node child = children.item(j);
                    // Type 1 is the DOM element node type, so whitespace and other text between
                    // the children is skipped.
                    if (child.getNodeType() == 1) {
                        // getTextContent joins all text under the element, and that text becomes
                        // the quantity unchanged.
                        result.add(this.createEntry(child.getNodeName(), child.getTextContent()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a tag name shaped like _<nominal>_<currency>_<cassette>; split gives an empty first
     * part, so the values sit at indexes 1 to 3. With fewer than four parts the indexing throws,
     * and parseEntries stops there.
     */
    private SmartCardEntry createEntry(String tagName, String value) {
        SmartCardEntry entry = new SmartCardEntry();
        String[] parts = tagName.split("_");
        String defaultCurrency = "PLN";
        String currency;
        // Only "P" and "E" (any case) are recognised; any other code falls back to PLN.
        if (parts[2].equalsIgnoreCase("P")) {
            currency = "PLN";
        } else if (parts[2].equalsIgnoreCase("E")) {
            currency = "EUR";
        } else {
            currency = defaultCurrency;
        }

        entry.setNominal(parts[1]);
        String cassette = "";
        // Only "2" and "3" map to a cassette label; any other code leaves the cassette column
        // empty.
        if (parts[3].equalsIgnoreCase("2")) {
            cassette = "K2";
        } else if (parts[3].equalsIgnoreCase("3")) {
            cassette = "K3";
        }

        entry.setCassette(cassette);
        entry.setCurrency(currency);
        entry.setQuantity(value);
        return entry;
    }

    /**
     * Both buttons follow the same steps and differ only in the smartAuth flag.
     */
    private void setupButtonListeners() {
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SmartCardDetailsFragment.this.notification != null) {
                    try {
                        // The running countdown is cancelled first so that its onFinish cannot
                        // hide the buttons and call onBackPressed after navigation has already
                        // begun.
                        if (SmartCardDetailsFragment.this.timerState == SmartCardDetailsFragment.TimerState.STARTED) {
                            SmartCardDetailsFragment.this.timer.cancel();
                        }

                        Bundle bundle = new Bundle();
                        // The confirm fragment gets the same Task plus smartAuth true for accept.
                        bundle.putParcelable("smartNotification", SmartCardDetailsFragment.this.notification);
                        bundle.putBoolean("smartAuth", true);
                        Navigation.findNavController(SmartCardDetailsFragment.this.getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardDetailsFragment_to_smartCardConfirmFragment, bundle);
                    } catch (Exception e) {
                    }
                }

            }
        });
        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SmartCardDetailsFragment.this.notification != null) {
                    try {
                        if (SmartCardDetailsFragment.this.timerState == SmartCardDetailsFragment.TimerState.STARTED) {
                            SmartCardDetailsFragment.this.timer.cancel();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("smartNotification", SmartCardDetailsFragment.this.notification);
                        // Reject passes smartAuth false; apart from this the steps match accept.
                        bundle.putBoolean("smartAuth", false);
                        Navigation.findNavController(SmartCardDetailsFragment.this.getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardDetailsFragment_to_smartCardConfirmFragment, bundle);
                    } catch (Exception e) {
                    }
                }

            }
        });
    }

    /**
     * An empty list adds nothing, not even the header. Otherwise a header row and then one row per
     * entry are appended, and nothing clears specContainer first, so a second call adds rows below
     * the first ones.
     */
    private void showEntries(ArrayList<SmartCardEntry> entryList) {
        try {
            if (entryList.size() >= 1) {
                addSpecHeader();
                Iterator<SmartCardEntry> iterator = entryList.iterator();

                while(iterator.hasNext()) {
                    SmartCardEntry entry = iterator.next();
                    LinearLayout row = new LinearLayout(getActivity());
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and orientation 0 is
                    // horizontal, so each row fills the width and lays its cells side by side.
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    row.setLayoutParams(rowParams);
                    row.setOrientation(0);
                    row.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8));
                    TextView nominalView = new TextView(getActivity());
                    nominalView.setText(entry.getNominal());
                    // Width 0 with weight 1 in every cell splits the row into four equal columns,
                    // matching the header row's columns.
                    LinearLayout.LayoutParams nominalParams = new LinearLayout.LayoutParams(0, -2);
                    nominalParams.weight = 1.0F;
                    nominalView.setLayoutParams(nominalParams);
                    TextView currencyView = new TextView(getActivity());
                    currencyView.setText(entry.getCurrency());
                    LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(0, -2);
                    currencyParams.weight = 1.0F;
                    currencyView.setLayoutParams(currencyParams);
                    TextView quantityView = new TextView(getActivity());
                    quantityView.setText(entry.getQuantity());
                    LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(0, -2);
                    quantityParams.weight = 1.0F;
                    quantityView.setLayoutParams(quantityParams);
                    TextView cassetteView = new TextView(getActivity());
                    cassetteView.setText(entry.getCassette());
                    LinearLayout.LayoutParams cassetteParams = new LinearLayout.LayoutParams(0, -2);
                    cassetteParams.weight = 1.0F;
                    cassetteView.setLayoutParams(quantityParams);
                    // TEXT_END aligns each value to the end of its column in the current text
                    // direction, as the header cells are.
                    nominalView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    currencyView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    quantityView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    cassetteView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    // The regular weight of the same font families that addSpecHeader uses in
                    // semibold; the bankCode match selects the other family.
                    Typeface typeface = ResourcesCompat.getFont(this.activity, R.font.opensans_regular);
                    if (this.bankCode.equalsIgnoreCase("9511")) {
                        typeface = ResourcesCompat.getFont(this.activity, R.font.poppinsregular);
                    }

                    // Black text on the light theme, white on any other; the typeface is the same
                    // in both branches.
                    if (this.theme == R.style.LightTheme) {
                        nominalView.setTextColor(Color.parseColor("#000000"));
                        nominalView.setTypeface(typeface);
                        currencyView.setTextColor(Color.parseColor("#000000"));
                        currencyView.setTypeface(typeface);
                        quantityView.setTextColor(Color.parseColor("#000000"));
                        quantityView.setTypeface(typeface);
                        cassetteView.setTextColor(Color.parseColor("#000000"));
                    } else {
                        nominalView.setTextColor(Color.parseColor("#ffffff"));
                        nominalView.setTypeface(typeface);
                        currencyView.setTextColor(Color.parseColor("#ffffff"));
                        currencyView.setTypeface(typeface);
                        quantityView.setTextColor(Color.parseColor("#ffffff"));
                        quantityView.setTypeface(typeface);
                        cassetteView.setTextColor(Color.parseColor("#ffffff"));
                    }

                    cassetteView.setTypeface(typeface);
                    row.addView(nominalView);
                    row.addView(currencyView);
                    row.addView(quantityView);
                    row.addView(cassetteView);
                    this.specContainer.addView(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the screen from the Task and either starts the countdown or, when no time is left,
     * closes the request at once. Kinds 70 and 71 of task.getType() fill the detail card; for any
     * other kind only the heading and the timer are set.
     */
    private void showNotification(Task task) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeZone(TimeZone.getDefault());
        // the notification content is a list of fields separated by \u0019
        String[] fields = task.getContent().split(Character.toString((char)25));

        try {
            // Fixed string resources for the heading and accept label are used for the three ATM
            // kinds; any other kind shows fields[1] as the heading. A missing field throws and is
            // ignored, leaving the layout's own text.
            if (fields[0].trim().equalsIgnoreCase("atm_wyplata")) {
                this.typeText.setText(R.string.potwierdz_wyplate);
                this.acceptButtonText.setText(this.getString(R.string.wyplac));
            } else if (!fields[0].trim().equalsIgnoreCase("atm_wplata") && !fields[0].trim().equalsIgnoreCase("atm_wplata_2")) {
                this.typeText.setText(fields[1]);
            } else {
                this.typeText.setText(this.getString(R.string.potwierdz_wplate));
                this.acceptButtonText.setText(this.getString(R.string.wplac));
            }
        } catch (Exception e) {
        }

        long remainingMillis;

        try {
            // Time left is the order's end (getTimeout) minus the bank's time now: the device clock
            // less its offset to the bank's. A failure counts as zero and takes the
            // expired path.
            remainingMillis = task.getTimeout() - (System.currentTimeMillis() - App.component.app().getLastSyncTime());
        } catch (Exception e) {
            e.printStackTrace();
            remainingMillis = 0L;
        }

        // Whole seconds, e.g. 90500 ms gives 90. The bar's maximum is set even when no time is
        // left.
        this.totalSeconds = (int)remainingMillis / 1000;
        this.progressBar.setMax(this.totalSeconds);
        // Zero or negative time, including a failed calculation, takes the expired branch below.
        if (remainingMillis > 0L) {
            if (this.timer != null) {
                // A timer still running from an earlier call is cancelled first so that two
                // countdowns never update the same views.
                if (this.timerState == SmartCardDetailsFragment.TimerState.STARTED) {
                    this.timer.cancel();
                    // Shows elapsed seconds until the first tick replaces it: with a maximum of 90
                    // and 90 s left this sets 0.
                    this.progressBar.setProgress(this.progressBar.getMax() - (int)(remainingMillis / 1000L));
                    SmartCardDetailsFragment.AuthCountDownTimer restartedTimer = new SmartCardDetailsFragment.AuthCountDownTimer(remainingMillis);
                    this.timer = restartedTimer;
                    restartedTimer.start();
                } else if (this.timerState == SmartCardDetailsFragment.TimerState.STOPPED) {
                    this.progressBar.setProgress(this.progressBar.getMax() - (int)(remainingMillis / 1000L));
                    SmartCardDetailsFragment.AuthCountDownTimer resumedTimer = new SmartCardDetailsFragment.AuthCountDownTimer(remainingMillis);
                    this.timer = resumedTimer;
                    resumedTimer.start();
                }
            } else {
                // With no earlier timer the bar keeps its current progress until the first tick
                // sets it.
                SmartCardDetailsFragment.AuthCountDownTimer newTimer = new SmartCardDetailsFragment.AuthCountDownTimer(remainingMillis);
                this.timer = newTimer;
                newTimer.start();
            }

            try {
                // Split drops trailing empty strings, so a content string ending in empty fields
                // gives a shorter array; direct reads such as fields[4] can then throw and are
                // caught below, skipping the rest of the case.
                switch(task.getType()) {
                    case 70:
                        this.transactionTypeText.setText(fields[1]);

                        try {
                            // Commas are stripped from the amount, e.g. "1,250.00" becomes
                            // "1250.00". Masking with 16777215 (0xFFFFFF) drops the alpha byte, so
                            // an accent of 0xFF1E88E5 is passed as "#1E88E5". Fields 7 and 8 go
                            // through unchanged apart from that.
                            App.component.clock().setAmountText(fields[7].replace(",", ""), fields[8], String.format("#%06X", 16777215 & ThemeColors.getInstance().getAccentColor()), false, this.activity.getWindow().getDecorView(), R.id.smartcard_auth_kwota);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The account row is shown only when fields[2] is not blank.
                        if (!fields[2].trim().equalsIgnoreCase("")) {
                            this.accountLabel.setVisibility(View.VISIBLE);
                            this.accountText.setVisibility(View.VISIBLE);
                            this.accountText.setText(fields[2]);
                        } else {
                            this.accountLabel.setVisibility(View.GONE);
                            this.accountText.setVisibility(View.GONE);
                        }

                        // At least 12 fields are needed because trailing empty fields are dropped;
                        // the commission line reads "+ <label> <fields[11]>".
                        if (fields.length >= 12) {
                            if (!fields[11].trim().equalsIgnoreCase("")) {
                                this.commissionText.setVisibility(View.VISIBLE);
                                this.commissionText.setText("+ " + this.getString(R.string.przewidywana_prowizja) + " " + fields[11]);
                            } else {
                                this.commissionText.setVisibility(View.GONE);
                            }
                        } else {
                            this.commissionText.setVisibility(View.GONE);
                        }

                        // The spec card appears only when fields[10] holds non-blank text; its
                        // rows come from parseEntries and showEntries.
                        if (fields.length >= 11) {
                            if (!fields[10].trim().equalsIgnoreCase("")) {
                                this.specCard.setVisibility(View.VISIBLE);
                                this.showEntries(this.parseEntries(fields[10]));
                            } else {
                                this.specCard.setVisibility(View.GONE);
                            }
                        } else {
                            this.specCard.setVisibility(View.GONE);
                        }

                        try {
                            this.dateLabel.setVisibility(View.VISIBLE);
                            this.dateText.setVisibility(View.VISIBLE);
                            // If formatting the date throws, both the date label and its value are
                            // hidden.
                            this.dateText.setText(this.dateTimeFormat.format(new Date(task.getDate())));
                        } catch (Exception e) {
                            this.dateLabel.setVisibility(View.GONE);
                            this.dateText.setVisibility(View.GONE);
                        }

                        // The ATM row is hidden only when both fields are blank; when just one is
                        // blank its line is still shown as an empty line.
                        if (fields[4].trim().equalsIgnoreCase("") && fields[5].trim().equalsIgnoreCase("")) {
                            this.atmLabel.setVisibility(View.GONE);
                            this.atmText.setVisibility(View.GONE);
                        } else {
                            this.atmLabel.setVisibility(View.VISIBLE);
                            this.atmText.setVisibility(View.VISIBLE);
                            this.atmText.setText(fields[4] + "\n" + fields[5]);
                        }
                        break;
                    // Kind 71 hides the account, spec card and amount but leaves the commission
                    // line as the layout has it.
                    case 71:
                        this.transactionTypeText.setText(fields[1]);
                        this.accountLabel.setVisibility(View.GONE);
                        this.accountText.setVisibility(View.GONE);
                        this.specCard.setVisibility(View.GONE);
                        this.amountText.setVisibility(View.GONE);

                        try {
                            this.dateLabel.setVisibility(View.VISIBLE);
                            this.dateText.setVisibility(View.VISIBLE);
                            this.dateText.setText(this.dateTimeFormat.format(new Date(task.getDate())));
                        } catch (Exception e) {
                            this.dateLabel.setVisibility(View.GONE);
                            this.dateText.setVisibility(View.GONE);
                        }

                        if (fields[4].trim().equalsIgnoreCase("") && fields[5].trim().equalsIgnoreCase("")) {
                            this.atmLabel.setVisibility(View.GONE);
                            this.atmText.setVisibility(View.GONE);
                        } else {
                            this.atmLabel.setVisibility(View.VISIBLE);
                            this.atmText.setVisibility(View.VISIBLE);
                            this.atmText.setText(fields[4] + "\n" + fields[5]);
                        }

                        this.specCard.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // This branch repeats AuthCountDownTimer.onFinish: hide both buttons, mark every
            // stored Task with the same id inactive, then leave the screen.
            this.acceptButton.setVisibility(View.GONE);
            this.rejectButton.setVisibility(View.GONE);
            if (task != null) {
                // Matching is by id, so the stored copies in the active item's list change and not
                // only the Task from the arguments.
                Iterator<Task> iterator = App.component.app().findActiveItem().getAddresses().iterator();

                while(iterator.hasNext()) {
                    Task stored = iterator.next();
                    if (stored.getId() == task.getId()) {
                        stored.setActive(false);
                    }
                }
            }

            // The back action closes the request screen even though no timer ever ran.
            this.activity.onBackPressed();
        }

    }

    /**
     * Needs this.activity set beforehand. The theme lookup falls back to LightTheme when it
     * throws, and the chosen theme decides every colour used later.
     */
    private void initViews(View view) {
        this.theme = R.style.LightTheme;

        try {
            this.theme = App.component.clock().resolveThemeResId(this.activity);
        } catch (Exception e) {
        }

        TypedArray attributes = this.activity.getTheme().obtainStyledAttributes(this.theme, new int[]{R.attr.text2pom});
        // TypedArray.getString gives null when the theme does not define text2pom as text.
        this.textColor = attributes.getString(0);
        attributes.recycle();
        this.authParent = (ConstraintLayout)view.findViewById(R.id.smartcard_auth_parent);
        this.authCard = (CardView)view.findViewById(R.id.smartcard_auth_card);
        this.authItem = (ConstraintLayout)view.findViewById(R.id.smartcard_auth_item);
        this.progressLayout = (ConstraintLayout)view.findViewById(R.id.smartcard_auth_progress_cl);
        this.progressBar = (ProgressBar)view.findViewById(R.id.smartcard_auth_progress);
        int[] colors = new int[]{ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
        // The layout's progress drawable must be a LayerDrawable whose layer 1 is a RotateDrawable
        // wrapping a GradientDrawable, or these casts throw; showWarningProgressColors and
        // showNormalProgressColors rely on the same structure.
        LayerDrawable progressDrawable = (LayerDrawable)this.progressBar.getProgressDrawable();
        GradientDrawable progressGradient = (GradientDrawable)((RotateDrawable)progressDrawable.getDrawable(1)).getDrawable();
        progressGradient.setColors(colors);
        this.progressText = (TextView)view.findViewById(R.id.smartcard_auth_progress_text);
        this.typeText = (TextView)view.findViewById(R.id.smartcard_auth_typ);
        this.amountText = (MyAmountTextView)view.findViewById(R.id.smartcard_auth_kwota);
        this.commissionText = (TextView)view.findViewById(R.id.smartcard_auth_prowizja);
        this.dataCard = (CardView)view.findViewById(R.id.smartcard_auth_card_data);
        this.dataItemLayout = (ConstraintLayout)view.findViewById(R.id.smartcard_auth_card_data_item);
        this.accountLabel = (TextView)view.findViewById(R.id.smartcard_auth_rachunek_label);
        this.transactionTypeLabel = (TextView)view.findViewById(R.id.smartcard_auth_typ_transakcji_label);
        this.transactionTypeText = (TextView)view.findViewById(R.id.smartcard_auth_typ_transakcji);
        this.accountText = (TextView)view.findViewById(R.id.smartcard_auth_rachunek);
        this.dateLabel = (TextView)view.findViewById(R.id.smartcard_auth_data_label);
        this.dateText = (TextView)view.findViewById(R.id.smartcard_auth_data);
        this.atmLabel = (TextView)view.findViewById(R.id.smartcard_auth_bankomat_label);
        this.atmText = (TextView)view.findViewById(R.id.smartcard_auth_bankomat);
        this.specCard = (CardView)view.findViewById(R.id.smartcard_auth_card_spec);
        this.specCardItem = (ConstraintLayout)view.findViewById(R.id.smartcard_auth_card_spec_item);
        this.specLabel = (TextView)view.findViewById(R.id.smartcard_auth_spec_label);
        this.specContainer = (LinearLayout)view.findViewById(R.id.smartcard_auth_spec);
        this.acceptButton = (ConstraintLayout)view.findViewById(R.id.accept_smartcard_auth_button);
        // The accept background must be a GradientDrawable; it gets a 3 px accent stroke and an
        // accent fill.
        GradientDrawable acceptBackground = (GradientDrawable)this.acceptButton.getBackground();
        acceptBackground.setStroke(3, ThemeColors.getInstance().getAccentColor());
        acceptBackground.setColor(ThemeColors.getInstance().getAccentColor());
        this.acceptButtonText = (TextView)view.findViewById(R.id.accept_smartcard_auth_button_text);
        this.rejectButton = (ConstraintLayout)view.findViewById(R.id.reject_smartcard_auth_button);
        this.rejectButtonText = (TextView)view.findViewById(R.id.reject_smartcard_auth_button_text);

        // The light theme gets a white track and white reject fill, and any other theme gets
        // #313131. Both use an accent stroke and accent text on the reject button.
        try {
            if (this.theme == R.style.LightTheme) {
                this.progressText.setTextColor(Color.parseColor("#000000"));
                this.rejectButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable rejectBackground = (GradientDrawable)this.rejectButton.getBackground();
                rejectBackground.setStroke(3, ThemeColors.getInstance().getAccentColor());
                rejectBackground.setColor(Color.parseColor("#ffffff"));
                // Layer 0 is the track; only shape, gradient and plain colour drawables are
                // recoloured, and any other type keeps the colour from the layout.
                Drawable trackDrawable = progressDrawable.getDrawable(0);
                if (trackDrawable instanceof ShapeDrawable) {
                    ((ShapeDrawable)trackDrawable).getPaint().setColor(Color.parseColor("#ffffff"));
                } else if (trackDrawable instanceof GradientDrawable) {
                    ((GradientDrawable)trackDrawable).setColor(Color.parseColor("#ffffff"));
                } else if (trackDrawable instanceof ColorDrawable) {
                    ((ColorDrawable)trackDrawable).setColor(Color.parseColor("#ffffff"));
                }
            } else {
                this.progressText.setTextColor(Color.parseColor("#ffffff"));
                this.rejectButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable rejectBackground = (GradientDrawable)this.rejectButton.getBackground();
                rejectBackground.setStroke(3, ThemeColors.getInstance().getAccentColor());
                rejectBackground.setColor(Color.parseColor("#313131"));
                Drawable trackDrawable = progressDrawable.getDrawable(0);
                if (trackDrawable instanceof ShapeDrawable) {
                    ((ShapeDrawable)trackDrawable).getPaint().setColor(Color.parseColor("#313131"));
                } else if (trackDrawable instanceof GradientDrawable) {
                    ((GradientDrawable)trackDrawable).setColor(Color.parseColor("#313131"));
                } else if (trackDrawable instanceof ColorDrawable) {
                    ((ColorDrawable)trackDrawable).setColor(Color.parseColor("#313131"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a header row with the same four equal-width, end-aligned columns as the entry rows,
     * in the semibold font at 12 sp. The cassette column has no title. Only showEntries calls it,
     * before the first entry row.
     */
    private void addSpecHeader() {
        LinearLayout row = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        row.setLayoutParams(rowParams);
        row.setOrientation(0);
        row.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8));
        TextView nominalHeader = new TextView(this.getActivity());
        nominalHeader.setText("Nominał");
        LinearLayout.LayoutParams nominalParams = new LinearLayout.LayoutParams(0, -2);
        nominalParams.weight = 1.0F;
        nominalHeader.setLayoutParams(nominalParams);
        TextView currencyHeader = new TextView(this.getActivity());
        currencyHeader.setText("Waluta");
        LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(0, -2);
        currencyParams.weight = 1.0F;
        currencyHeader.setLayoutParams(currencyParams);
        TextView quantityHeader = new TextView(this.getActivity());
        quantityHeader.setText("Ilość");
        LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(0, -2);
        quantityParams.weight = 1.0F;
        quantityHeader.setLayoutParams(quantityParams);
        TextView cassetteHeader = new TextView(this.getActivity());
        cassetteHeader.setText("");
        LinearLayout.LayoutParams cassetteParams = new LinearLayout.LayoutParams(0, -2);
        cassetteParams.weight = 1.0F;
        cassetteHeader.setLayoutParams(quantityParams);
        Typeface typeface = ResourcesCompat.getFont(this.activity, R.font.opensans_semibold);
        if (this.bankCode.equalsIgnoreCase("9511")) {
            typeface = ResourcesCompat.getFont(this.activity, R.font.poppinssemibold);
        }

        String color;
        // Black on the light theme and white otherwise, matching the entry rows.
        if (this.theme == R.style.LightTheme) {
            color = "#000000";
        } else {
            color = "#ffffff";
        }

        nominalHeader.setTextColor(Color.parseColor(color));
        nominalHeader.setTypeface(typeface);
        currencyHeader.setTextColor(Color.parseColor(color));
        currencyHeader.setTypeface(typeface);
        quantityHeader.setTextColor(Color.parseColor(color));
        quantityHeader.setTypeface(typeface);
        cassetteHeader.setTextColor(Color.parseColor(color));
        cassetteHeader.setTypeface(typeface);
        nominalHeader.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        currencyHeader.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        quantityHeader.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        cassetteHeader.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        nominalHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        currencyHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        quantityHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        cassetteHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        row.addView(nominalHeader);
        row.addView(currencyHeader);
        row.addView(quantityHeader);
        row.addView(cassetteHeader);
        this.specContainer.addView(row);
    }

    /**
     * Swaps the filled part of the progress bar to a gradient from a fixed warning colour to its
     * brightened form; the track layer is not touched.
     */
    private void showWarningProgressColors() {
        int[] colors = new int[]{-65536, App.component.clock().brightenColorValue(-65536)};
        LayerDrawable progressDrawable = (LayerDrawable)this.progressBar.getProgressDrawable();
        GradientDrawable progressGradient = (GradientDrawable)((RotateDrawable)progressDrawable.getDrawable(1)).getDrawable();
        progressGradient.setColors(colors);
    }

    /**
     * Brings back the accent gradient that initViews first set, after the warning colours have
     * been used.
     */
    private void showNormalProgressColors() {
        int[] colors = new int[]{ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
        LayerDrawable progressDrawable = (LayerDrawable)this.progressBar.getProgressDrawable();
        GradientDrawable progressGradient = (GradientDrawable)((RotateDrawable)progressDrawable.getDrawable(1)).getDrawable();
        progressGradient.setColors(colors);
    }

    /**
     * The order matters: activity must be set before initViews reads its theme, and views must be
     * bound before showNotification fills them. The listeners are attached last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (SmartCardActivity) getActivity();

        initViews(view);

        try {
            // Without arguments there is no request to show, so the hosting activity is finished.
            if (getArguments() != null) {
                Task task = getArguments().getParcelable("smartNotification");
                notification = task;
                showNotification(task);
                setupButtonListeners();
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Cancelling here stops ticks from writing to views of a destroyed hierarchy, and stops
     * onFinish from pressing back after the user has left.
     */
    @Override
    public void onDestroyView() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timerState = SmartCardDetailsFragment.TimerState.STOPPED;
        }
        super.onDestroyView();
    }

    /**
     * A CountDownTimer with a one-second interval: the constructor marks the state STARTED, each
     * tick redraws the bar and label, and the finish ends the request.
     */
    class AuthCountDownTimer extends CountDownTimer {
        AuthCountDownTimer(long millisInFuture) {
            super(millisInFuture, 1000L);
            SmartCardDetailsFragment.this.timerState = SmartCardDetailsFragment.TimerState.STARTED;
        }

        @Override
        public void onFinish() {
            if (SmartCardDetailsFragment.this.timerState != null) {
                SmartCardDetailsFragment.this.timerState = SmartCardDetailsFragment.TimerState.STOPPED;
            }

            SmartCardDetailsFragment.this.acceptButton.setVisibility(View.GONE);
            SmartCardDetailsFragment.this.rejectButton.setVisibility(View.GONE);
            Iterator<Task> iterator;
            if (SmartCardDetailsFragment.this.notification != null) {
                iterator = App.component.app().findActiveItem().getAddresses().iterator();

                while(iterator.hasNext()) {
                    Task stored = iterator.next();
                    if (stored.getId() == SmartCardDetailsFragment.this.notification.getId()) {
                        stored.setActive(false);
                    }
                }
            }

            SmartCardDetailsFragment.this.activity.onBackPressed();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Truncated to whole seconds, e.g. 89999 ms gives 89.
            long secondsLeft = millisUntilFinished / 1000L;
            int seconds = (int)secondsLeft;
            SmartCardDetailsFragment.this.timerState = SmartCardDetailsFragment.TimerState.STARTED;
            if (SmartCardDetailsFragment.this.progressBar != null) {
                // Hours are dropped from the label: 3725 s gives 125 s within the hour, shown as
                // "2:05".
                int secondsInHour = seconds % 3600;
                int minutes = secondsInHour / 60;
                int secondsInMinute = secondsInHour % 60;
                if (SmartCardDetailsFragment.this.progressBar != null) {
                    // The expression reduces to seconds, so the bar shows the seconds left and
                    // shrinks towards 0 as time runs.
                    SmartCardDetailsFragment.this.progressBar.setProgress(SmartCardDetailsFragment.this.progressBar.getMax() - (SmartCardDetailsFragment.this.progressBar.getMax() - seconds));
                }

                // Seconds are padded to two digits, e.g. 65 s shows as "1:05".
                if (secondsInMinute <= 9) {
                    SmartCardDetailsFragment.this.progressText.setText(minutes + ":0" + secondsInMinute);
                } else {
                    SmartCardDetailsFragment.this.progressText.setText(minutes + ":" + secondsInMinute);
                }

                try {
                    // last quarter of the time is shown in red
                    if ((double)(SmartCardDetailsFragment.this.progressBar.getMax() - (SmartCardDetailsFragment.this.progressBar.getMax() - seconds)) < (double)SmartCardDetailsFragment.this.totalSeconds * 0.25D) {
                        SmartCardDetailsFragment.this.showWarningProgressColors();
                    } else {
                        SmartCardDetailsFragment.this.showNormalProgressColors();
                    }
                } catch (Exception e) {
                }

            }
        }
    }
}
