/*
 * Shows up to four quick-loan options for one account and lets the user open an option's details
 * screen or its external link. onActivityCreated reads a LoanOffer and a MedicalRecord from the
 * fragment arguments and, only when both are present, runs initViews, bindData and
 * setupClickListeners in that order on the view saved by onViewCreated. bindData decides whether
 * each option card is visible from its amount and description, and Base64-decodes the description
 * and terms before showing them as plain text or as HTML. setupClickListeners reads that
 * visibility, so it must run after bindData. A card click copies that option into an AtmLoan and
 * navigates to the details destination.
 */
package pl.alnedex.mobile2.fragment.atm_pozyczka;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.LoanOffer;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class AtmKwotyPozyczkiFragment extends Fragment {

    /**
     * Toolbar views, looked up in initViews and set up by initToolbar, which must run after these
     * lookups.
     */
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * initViews casts this view's background to GradientDrawable to give it an accent stroke, so
     * the layout must give it a shape-type background or a ClassCastException is thrown.
     */
    private ConstraintLayout accountChangeItem;

    private TextView accountNameView;
    private TextView accountDecreeView;

    private MyAmountTextView accountBalanceView;

    /**
     * Option cards 1 to 4 match the numbered getters of loanOffer (getAmount1..4,
     * getDescription1..4 and so on). bindData hides a card with GONE, and setupClickListeners adds
     * listeners only to cards still VISIBLE.
     */
    private CardView option1Card;
    private CardView option2Card;
    private CardView option3Card;
    private CardView option4Card;

    /**
     * Amount views are looked up, but bindData writes the amounts through setAmountText using the
     * same view ids rather than through these fields.
     */
    private MyAmountTextView amount1View;
    private MyAmountTextView amount2View;
    private MyAmountTextView amount3View;
    private MyAmountTextView amount4View;

    private TextView description1View;
    private TextView description2View;
    private TextView description3View;
    private TextView description4View;

    /**
     * Each terms label is hidden together with its terms text when that option's terms string is
     * blank.
     */
    private TextView terms1LabelView;
    private TextView terms2LabelView;
    private TextView terms3LabelView;
    private TextView terms4LabelView;


    private TextView terms1View;
    private TextView terms2View;
    private TextView terms3View;
    private TextView terms4View;

    /**
     * Link views are underlined and given the accent colour in initViews; bindData puts the raw
     * link string in them.
     */
    private TextView link1View;
    private TextView link2View;
    private TextView link3View;
    private TextView link4View;

    /**
     * Rebuilt on every card click, so it only ever holds the most recently chosen option.
     */
    private AtmLoan loanRequest;

    /**
     * Saved in onViewCreated because view lookups wait until onActivityCreated, when the arguments
     * have been read.
     */
    private View rootView;

    /**
     * Account shown in the header, read from the "product" argument. Its currency is also used to
     * show every loan amount.
     */
    private MedicalRecord product;
    /**
     * Offer read from the "atmpozyczka" argument. It holds the four options as numbered fields,
     * with descriptions and terms Base64-encoded.
     */
    private LoanOffer loanOffer;

    /**
     * Cast from getActivity() in onActivityCreated, so hosting this fragment in any other activity
     * type throws ClassCastException.
     */
    private ATMPozyczkaActivity activity;

    private String defaultText="";
    /**
     * Fallback colour string passed to setAmountText. initViews overwrites it with the theme
     * attribute text2pom. TypedArray.getString returns null when the resolved style does not
     * define that attribute, so the fallback is lost in that case.
     */
    private String textColor="#414141";
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_atm_kwoty_pozyczki,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only stores the view. Lookups and binding happen later, in onActivityCreated, and only
        // when both arguments are present.
        this.rootView=view;



    }
/**
 * Style resource used to read theme attributes; it starts as LightTheme and initViews replaces it
 * with the resolved theme.
 */
int themeRes = R.style.LightTheme;
    private void initViews(View view){
        // Reset before each resolve, so that any exception from resolveThemeResId leaves
        // LightTheme in place rather than a value from an earlier call.
        themeRes = R.style.LightTheme;
        try {
            themeRes = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignored) {
        }
        // obtainStyledAttributes(resId, attrs) reads the attribute from that style resource, not
        // from the activity's current theme, so the resolved style alone decides the colour. The
        // array must be recycled after its single read.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(themeRes, new int[] {R.attr.text2pom});
        textColor = ta.getString(0);
        ta.recycle();
        toolbarImage =view.findViewById(R.id.new_toolbar_image);
        toolbarText =view.findViewById(R.id.new_toolbar_text);
        toolbarMenu =view.findViewById(R.id.new_toolbar_menu);

        initToolbar();
        // The stroke width of 3 is in pixels and the colour is the accent colour from ThemeColors.
        accountChangeItem =view.findViewById(R.id.atm_kwoty_pozyczki_rachunek_change_item);

        ((GradientDrawable)accountChangeItem.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());

        accountNameView =view.findViewById(R.id.atm_kwoty_pozyczki_rachunek_change_nazwa);

        accountDecreeView =view.findViewById(R.id.atm_kwoty_pozyczki_rachunek_change_dekret);

        accountBalanceView =view.findViewById(R.id.atm_kwoty_pozyczki_rachunek_change_saldo);


        option1Card =view.findViewById(R.id.atm_pozyczka_opcja_1);

        amount1View =view.findViewById(R.id.atm_pozyczka_kwota_1);

        description1View =view.findViewById(R.id.atm_pozyczka_opis_1);

        terms1View =view.findViewById(R.id.atm_pozyczka_regulamin_1);
        terms1LabelView =view.findViewById(R.id.atm_pozyczka_regulamin_1_label);

        link1View =view.findViewById(R.id.atm_pozyczka_link_1);

        // OR-ing keeps the view's existing paint flags and adds underlining.
        link1View.setPaintFlags(link1View.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        link1View.setTextColor(ThemeColors.getInstance().getAccentColor());


        option2Card =view.findViewById(R.id.atm_pozyczka_opcja_2);

        amount2View =view.findViewById(R.id.atm_pozyczka_kwota_2);

        description2View =view.findViewById(R.id.atm_pozyczka_opis_2);

        terms2View =view.findViewById(R.id.atm_pozyczka_regulamin_2);
        terms2LabelView =view.findViewById(R.id.atm_pozyczka_regulamin_2_label);

        link2View =view.findViewById(R.id.atm_pozyczka_link_2);
        link2View.setPaintFlags(link1View.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        link2View.setTextColor(ThemeColors.getInstance().getAccentColor());





        option3Card =view.findViewById(R.id.atm_pozyczka_opcja_3);

        amount3View =view.findViewById(R.id.atm_pozyczka_kwota_3);

        description3View =view.findViewById(R.id.atm_pozyczka_opis_3);

        terms3LabelView =view.findViewById(R.id.atm_pozyczka_regulamin_3_label);

        terms3View =view.findViewById(R.id.atm_pozyczka_regulamin_3);


        link3View =view.findViewById(R.id.atm_pozyczka_link_3);
        link3View.setPaintFlags(link1View.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        link3View.setTextColor(ThemeColors.getInstance().getAccentColor());


        option4Card =view.findViewById(R.id.atm_pozyczka_opcja_4);

        amount4View =view.findViewById(R.id.atm_pozyczka_kwota_4);

        description4View =view.findViewById(R.id.atm_pozyczka_opis_4);

        terms4LabelView =view.findViewById(R.id.atm_pozyczka_regulamin_4_label);

        terms4View =view.findViewById(R.id.atm_pozyczka_regulamin_4);



        link4View =view.findViewById(R.id.atm_pozyczka_link_4);
        link4View.setPaintFlags(link1View.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        link4View.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Sets the title, hides the menu container and tints the back image with the accent colour;
     * the image then works as a back button.
     */
    private void initToolbar(){
        Drawable drawable;
        toolbarText.setText(getString(R.string.szybka_pozyczka));

        toolbarMenu.setVisibility(View.GONE);

        drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        // The back image closes the whole activity through onBackClick.
        toolbarImage.setOnClickListener( view -> onBackClick(view));


    }


    /**
     * Opens option 1's link in whatever app handles ACTION_VIEW for that URI. It is registered
     * only when link 1 is non-blank. If no app can handle the URI, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    private void openLink(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(loanOffer.getLink1()));
        startActivity(intent);
    }

    /**
     * Fills the account header and then handles options 1 to 4 in the same way, each with its own
     * numbered getters and views. Any exception stops the rest of the binding and is only printed.
     * Cards not yet processed keep their inflated visibility, so setupClickListeners still adds
     * listeners to them.
     */
    private void bindData(){
        try {
            byte[] data = "".getBytes();
            String text = "";

            // Header: name, formatted account number and balance. The balance goes through
            // setAmountText with the decor view and the id of the balance view.
            if(product!=null){
                accountNameView.setText(product.getName());
                accountDecreeView.setText(App.component.clock().formatAccountNumber(product.getNumber()));
                App.component.clock().setAmountText(product.getBalance(),
                        product.getCurrency(),
                        textColor,
                        false,
                        activity.getWindow().getDecorView(),
                        R.id.atm_kwoty_pozyczki_rachunek_change_saldo);

            }

            // Each of the four blocks below decides its card's visibility, writes the amount, the
            // decoded description, the decoded terms (or hides them) and the link text.
            if(loanOffer!=null){

                // Both tests are on strings. Amount "0" hides the card, but "0.00" does not,
                // because it is not equal to "0". Amount "500" with a description of "  " hides
                // the card, because the trimmed description is empty. A null amount or description
                // throws an NPE, which the outer catch handles.
                if(!loanOffer.getAmount1().equalsIgnoreCase("0")&&!loanOffer.getDescription1().trim().equalsIgnoreCase("")) {


                    // The amount is formatted first and then shown in the account's currency, not
                    // in any currency of the offer. It is written through the decor view and the
                    // id of the amount view.
                    App.component.clock().setAmountText(App.component.clock().formatAmountOrInput(loanOffer.getAmount1()),
                            product.getCurrency(),
                            textColor,
                            false,
                            activity.getWindow().getDecorView(),
                            R.id.atm_pozyczka_kwota_1);

                    data = "".getBytes();
                    // Base64.DEFAULT decoding; malformed input throws IllegalArgumentException,
                    // which the outer catch handles, leaving this and later cards partly bound.
                    data = android.util.Base64.decode(loanOffer.getDescription1().getBytes(), android.util.Base64.DEFAULT);

                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    text = new String(data);

                    // containsHtmlTag decides between plain text and HTML. Text without tags is
                    // shown as it is, so characters like "&amp;" are not unescaped.
                    if (!App.component.clock().containsHtmlTag(text)) {
                        text = new String(data);
                        description1View.setText(text);
                    } else {
                        // render only the content of the body element when a full document is sent
                        if (text.contains("<body>") && text.contains("</body>")) {
                            // The match is lazy and uses DOTALL, so it may span lines and stops at
                            // the first closing tag: "<html><body><p>A</p></body></html>" gives
                            // "<p>A</p>". The contains checks are case-sensitive, so "<BODY>" is
                            // left whole. An empty "<body></body>" does not match ".+", so the
                            // full text is parsed.
                            Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                            if (m.find())
                                text = m.group(1);

                        }

                        Spanned sText = null;
                        // The flag-taking fromHtml exists from API 24; older devices use the
                        // one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sText = Html.fromHtml(text);
                        }

                        description1View.setText(sText);
                    }


                    // Blank terms hide both the label and the text; non-blank terms go through the
                    // same decode and HTML steps as the description.
                    if (!loanOffer.getTerms1().trim().equalsIgnoreCase("")) {
                        data = "".getBytes();
                        data = android.util.Base64.decode(loanOffer.getTerms1().getBytes(), android.util.Base64.DEFAULT);
                        text = new String(data);

                        if (!App.component.clock().containsHtmlTag(text)) {
                            text = new String(data);
                            terms1View.setText(text);
                        } else {
                            if (text.contains("<body>") && text.contains("</body>")) {
                                Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                                if (m.find())
                                    text = m.group(1);

                            }
                            Spanned sText = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                sText = Html.fromHtml(text);
                            }
                            terms1View.setText(sText);

                        }
                    }
                    else{
                        terms1LabelView.setVisibility(View.GONE);
                        terms1View.setVisibility(View.GONE);
                    }

                    // The link text is set even when empty; setupClickListeners adds the click
                    // handler only for a non-blank link.
                    link1View.setText(loanOffer.getLink1());
                }
                else{
                    // A hidden card also gets no card or link listener, because
                    // setupClickListeners checks visibility.
                    option1Card.setVisibility(View.GONE);
                }
                // Option 2 follows option 1's steps but takes the decor view from getActivity()
                // instead of the cached activity field; both refer to the same host here.
                if(!loanOffer.getAmount2().equalsIgnoreCase("0")&&!loanOffer.getDescription2().trim().equalsIgnoreCase("")) {
                    App.component.clock().setAmountText(App.component.clock().formatAmountOrInput(loanOffer.getAmount2()),
                            product.getCurrency(),
                            textColor,
                            false,
                            getActivity().getWindow().getDecorView(),
                            R.id.atm_pozyczka_kwota_2);

                    data = "".getBytes();
                    data = android.util.Base64.decode(loanOffer.getDescription2().getBytes(), android.util.Base64.DEFAULT);
                    text = new String(data);

                    if (!App.component.clock().containsHtmlTag(text)) {
                        text = new String(data);
                        description2View.setText(text);
                    } else {
                        if (text.contains("<body>") && text.contains("</body>")) {
                            Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                            if (m.find())
                                text = m.group(1);

                        }
                        Spanned sText = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sText = Html.fromHtml(text);
                        }
                        description2View.setText(sText);
                    }


                    if (!loanOffer.getTerms2().trim().equalsIgnoreCase("")) {
                        // Terms 2 to 4 are decoded the same way as terms 1.
                        data = android.util.Base64.decode(loanOffer.getTerms2().getBytes(), android.util.Base64.DEFAULT);
                        text = new String(data);
                        if (!App.component.clock().containsHtmlTag(text)) {
                            text = new String(data);
                            terms2View.setText(text);
                        } else {
                            if (text.contains("<body>") && text.contains("</body>")) {
                                Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                                if (m.find())
                                    text = m.group(1);

                            }
                            Spanned sText = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                sText = Html.fromHtml(text);
                            }
                            terms2View.setText(sText);
                        }
                    }
                    else{
                        terms2LabelView.setVisibility(View.GONE);
                        terms2View.setVisibility(View.GONE);
                    }
                    link2View.setText(loanOffer.getLink2());

                }
                else{
                    option2Card.setVisibility(View.GONE);
                }
                // Option 3: the same visibility rule and the same decode and render steps with
                // index 3.
                if(!loanOffer.getAmount3().equalsIgnoreCase("0")&&!loanOffer.getDescription3().trim().equalsIgnoreCase("")) {
                    App.component.clock().setAmountText(App.component.clock().formatAmountOrInput(loanOffer.getAmount3()),
                            product.getCurrency(),
                            textColor,
                            false,
                            getActivity().getWindow().getDecorView(),
                            R.id.atm_pozyczka_kwota_3);

                    data = android.util.Base64.decode(loanOffer.getDescription3().getBytes(), android.util.Base64.DEFAULT);
                    text = new String(data);
                    if (!App.component.clock().containsHtmlTag(text)) {
                        text = new String(data);
                        description3View.setText(text);
                    } else {
                        if (text.contains("<body>") && text.contains("</body>")) {
                            Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                            if (m.find())
                                text = m.group(1);

                        }
                        Spanned sText = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sText = Html.fromHtml(text);
                        }
                        description3View.setText(sText);
                    }


                    if (!loanOffer.getTerms3().trim().equalsIgnoreCase("")) {
                        data = android.util.Base64.decode(loanOffer.getTerms3().getBytes(), android.util.Base64.DEFAULT);
                        text = new String(data);
                        if (!App.component.clock().containsHtmlTag(text)) {
                            text = new String(data);
                            terms3View.setText(text);
                        } else {
                            if (text.contains("<body>") && text.contains("</body>")) {
                                Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                                if (m.find())
                                    text = m.group(1);

                            }
                            Spanned sText = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                sText = Html.fromHtml(text);
                            }
                            terms3View.setText(sText);

                        }
                    }
                    else{
                        terms3LabelView.setVisibility(View.GONE);
                        terms3View.setVisibility(View.GONE);
                    }
                    link3View.setText(loanOffer.getLink3());
                }

                else{
                    option3Card.setVisibility(View.GONE);
                }
                // Option 4: the same steps with index 4. It is the last block, so after it only
                // the catch remains.
                if(!loanOffer.getAmount4().equalsIgnoreCase("0")&&!loanOffer.getDescription4().trim().equalsIgnoreCase("")) {
                    App.component.clock().setAmountText(App.component.clock().formatAmountOrInput(loanOffer.getAmount4()),
                            product.getCurrency(),
                            textColor,
                            false,
                            getActivity().getWindow().getDecorView(),
                            R.id.atm_pozyczka_kwota_4);

                    data = android.util.Base64.decode(loanOffer.getDescription4().getBytes(), android.util.Base64.DEFAULT);
                    text = new String(data);
                    if (!App.component.clock().containsHtmlTag(text)) {
                        text = new String(data);
                        description4View.setText(text);
                    } else {
                        if (text.contains("<body>") && text.contains("</body>")) {
                            Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                            if (m.find())
                                text = m.group(1);

                        }
                        Spanned sText = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            sText = Html.fromHtml(text);
                        }
                        description4View.setText(sText);
                    }


                    if (!loanOffer.getTerms4().trim().equalsIgnoreCase("")) {
                        data = android.util.Base64.decode(loanOffer.getTerms4().getBytes(), android.util.Base64.DEFAULT);
                        text = new String(data);
                        if (!App.component.clock().containsHtmlTag(text)) {
                            text = new String(data);
                            terms4View.setText(text);
                        } else {
                            if (text.contains("<body>") && text.contains("</body>")) {
                                Matcher m = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(text);
                                if (m.find())
                                    text = m.group(1);

                            }
                            Spanned sText = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                sText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                sText = Html.fromHtml(text);
                            }
                            terms4View.setText(sText);

                        }
                    }
                    else{
                        terms4LabelView.setVisibility(View.GONE);
                        terms4View.setVisibility(View.GONE);
                    }
                    link4View.setText(loanOffer.getLink4());

                }
                else{
                    option4Card.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            // The exception is only printed. Views bound before the failure keep their values, and
            // the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Option 1's click handler. It copies the offer's name and id and option 1's raw fields into a
     * new AtmLoan. Description and terms are passed still Base64-encoded, because only the display
     * copies were decoded. The outgoing keys "atm_pozyczka" and "atm_product" differ from the keys
     * this fragment reads.
     */
    private void openDetails(View view){

            loanRequest= new AtmLoan();
            loanRequest.setName(loanOffer.getName());
            loanRequest.setId(loanOffer.getId());
            loanRequest.setAmount(loanOffer.getAmount1());
            loanRequest.setDescription(loanOffer.getDescription1());
            loanRequest.setLink(loanOffer.getLink1());
            loanRequest.setTerms(loanOffer.getTerms1());
            Bundle bundle = new Bundle();
            bundle.putParcelable("atm_pozyczka",loanRequest);
            bundle.putParcelable("atm_product",product);
            // Looks up the NavController by the nav host id R.id.my_nav_atm_pozyczka_fragment on
            // getActivity(). The action id must exist in that graph from this fragment.
            Navigation.findNavController(getActivity(), R.id.my_nav_atm_pozyczka_fragment)
            .navigate(R.id.action_atmKwotyPozyczkiFragment_to_atmPozyczkaDetailsFragment,bundle);

    }

    private void onBackClick(View view){
        // Calls finish() on getActivity() instead of navigating up, so back from this list leaves
        // ATMPozyczkaActivity.
        getActivity().finish();
    }

    /**
     * Must run after bindData: it adds listeners only to cards that bindData left VISIBLE, and a
     * link listener only when that card's link is non-blank.
     */
    private void setupClickListeners() {
        if (option1Card.getVisibility() == View.VISIBLE) {
            option1Card.setOnClickListener( view -> openDetails(view));
            // A blank link leaves the link view with no click handler, so tapping it does nothing.
            if (!loanOffer.getLink1().trim().equalsIgnoreCase("")) {
                link1View.setOnClickListener( view -> openLink(view));
            }
        }
        if (option2Card.getVisibility() == View.VISIBLE) {
            // Inline equivalent of openDetails for option 2, copying the index-2 fields into a
            // fresh AtmLoan and using the same navigation action and keys.
            option2Card.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   loanRequest = new AtmLoan();
                                                   loanRequest.setName(loanOffer.getName());
                                                   loanRequest.setId(loanOffer.getId());
                                                   loanRequest.setAmount(loanOffer.getAmount2());
                                                   loanRequest.setDescription(loanOffer.getDescription2());
                                                   loanRequest.setLink(loanOffer.getLink2());
                                                   loanRequest.setTerms(loanOffer.getTerms2());
                                                   Bundle bundle = new Bundle();
                                                   bundle.putParcelable("atm_pozyczka", loanRequest);
                                                   bundle.putParcelable("atm_product", product);
                                                   Navigation.findNavController(getActivity(), R.id.my_nav_atm_pozyczka_fragment)
                                                           .navigate(R.id.action_atmKwotyPozyczkiFragment_to_atmPozyczkaDetailsFragment,bundle);
                                               }
                                           }
            );
            // Inline equivalent of openLink for link 2.
            if (!loanOffer.getLink2().trim().equalsIgnoreCase("")) {
                link2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(loanOffer.getLink2()));
                        startActivity(intent);
                    }
                });
            }
        }
        if (option3Card.getVisibility() == View.VISIBLE) {
            // Option 3 version of the details handler, with the index-3 fields.
            option3Card.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loanRequest = new AtmLoan();
                                            loanRequest.setName(loanOffer.getName());
                                            loanRequest.setId(loanOffer.getId());
                                            loanRequest.setAmount(loanOffer.getAmount3());
                                            loanRequest.setDescription(loanOffer.getDescription3());
                                            loanRequest.setLink(loanOffer.getLink3());
                                            loanRequest.setTerms(loanOffer.getTerms3());
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("atm_pozyczka", loanRequest);
                                            bundle.putParcelable("atm_product", product);
                                            Navigation.findNavController(getActivity(), R.id.my_nav_atm_pozyczka_fragment)
                                                    .navigate(R.id.action_atmKwotyPozyczkiFragment_to_atmPozyczkaDetailsFragment,bundle);
                                        }
                                    }
            );
            // Inline equivalent of openLink for link 3.
            if (!loanOffer.getLink3().trim().equalsIgnoreCase("")) {
                link3View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(loanOffer.getLink3()));
                        startActivity(intent);
                    }
                });
            }
        }
        if (option4Card.getVisibility() == View.VISIBLE) {
            // Option 4 version of the details handler, with the index-4 fields.
            option4Card.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loanRequest = new AtmLoan();
                                            loanRequest.setName(loanOffer.getName());
                                            loanRequest.setId(loanOffer.getId());
                                            loanRequest.setAmount(loanOffer.getAmount4());
                                            loanRequest.setDescription(loanOffer.getDescription4());
                                            loanRequest.setLink(loanOffer.getLink4());
                                            loanRequest.setTerms(loanOffer.getTerms4());
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("atm_pozyczka", loanRequest);
                                            bundle.putParcelable("atm_product", product);
                                            Navigation.findNavController(getActivity(), R.id.my_nav_atm_pozyczka_fragment)
                                                    .navigate(R.id.action_atmKwotyPozyczkiFragment_to_atmPozyczkaDetailsFragment,bundle);
                                        }
                                    }
            );
            // Inline equivalent of openLink for link 4.
            if (!loanOffer.getLink4().trim().equalsIgnoreCase("")) {
                link4View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(loanOffer.getLink4()));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for bindData, which uses it to reach the window decor view.
        activity = (ATMPozyczkaActivity) getActivity();
        if(getArguments()!=null){
            // Incoming keys are "atmpozyczka" and "product"; these differ from the keys
            // openDetails writes for the next screen.
            loanOffer=getArguments().getParcelable("atmpozyczka");
            product=getArguments().getParcelable("product");
            // If either parcel is missing, or getArguments() is null, nothing is initialised or bound, and
            // the layout stays as inflated with no listeners.
            if(loanOffer!=null && product!=null) {
                // Uses the view saved in onViewCreated, which the lifecycle delivers before
                // onActivityCreated.
                initViews(rootView);

                bindData();
                // Comes after bindData because it reads the card visibility that bindData sets.
                setupClickListeners();
            }
        }

    }

}
