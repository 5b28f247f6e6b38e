/*
 * Shows a transfer held in an Item argument next to the sender account from a MedicalRecord
 * argument, then passes both to the confirmation step. onViewCreated binds the views, styles the
 * toolbar and step markers, and hides the rows used only by the "sp" and "us" transfer types.
 * onResume reads the type, item and account from the fragment arguments and fills the screen
 * through showDetails. For those two types, showDetails also splits the structured title into its
 * own rows, with fillTaxFields handling "us". The button listener reads the same three fields at
 * click time and sends them on through the navigation action.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Must be hosted in a PrzelewyActivity: onViewCreated casts getActivity() to it, and the
 * NavController is looked up through that activity's przelewy_nav_host_fragment.
 */
public class PrzelewZapiszZdefiniowanySzczegolyFragment extends Fragment {

    private View rootView;
    PrzelewyActivity activity;
    NavController navController;
    WaitDialog progressDialog;
    private ImageView toolbar_img;
    private TextView toolbar_text;
    private FrameLayout toolbar_menu;
    private RelativeLayout krok2;
    private TextView krok2_text;
    private TextView numer;
    private RelativeLayout krok3;
    private CardView opis_card;
    private TextView opis;
    private TextView s_tytul_label;
    private TextView s_tytul;
    private TextView s_odbiorca_label;
    private TextView s_odbiorca;
    private TextView s_rachunekodbiorcy_label;
    private TextView s_rachunekodbiorcy;

    private TextView s_rachunekadawcy_label;
    private TextView s_rachunekadawcy;
    private TextView s_nadawcy_label;
    private TextView s_nadawcy;
    private MyNewButton button;
    /**
     * Read from the "typ" argument and compared trimmed and case-insensitively; only "sp" and "us"
     * unlock extra rows, and any other value shows just the common rows.
     */
    private String typ_przelewu;
    private Item zdefiniowany, last_zdefiniowany;

    private TextView s_nip_label;
    private TextView s_nip;
    private TextView s_faktura_label;
    private TextView s_faktura;
    private TextView s_opis_label;
    private TextView s_opis;

    private TextView s_typ_id_video;
    private TextView s_typ_id;
    private TextView s_id_video;
    private TextView s_id;
    private TextView s_okres_video;
    private TextView s_okres;
    private TextView s_symbol_video;
    private TextView s_symbol;
    private TextView s_idzob_label;
    private TextView s_idzob;

    private Dialog dialog = null;
    private ConfirmDialogParams helper = null;
    /**
     * Style resource used for theme attribute lookups; it stays LightTheme if resolving the app
     * theme throws.
     */
    int theme = R.style.LightTheme;

    /**
     * Called from onResume, so each resume replaces the listener. The anonymous class reads the
     * fields when clicked, so it forwards whatever they hold at that moment.
     */
    private void setupButton() {
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("zdefiniowany", zdefiniowany);
                        bundle.putParcelable("rachunek", rachunek);
                        // The type comes in under the key "typ" but is forwarded under
                        // "typ_przelewu".
                        bundle.putString("typ_przelewu", typ_przelewu);
                        navController.navigate(R.id.action_przelewZapiszZdefiniowanySzczegolyFragment_to_przelewPotwierdzFragment, bundle);
                    }
                }
        );
    }

    private String placeholder = "";
    private String textColor = "#414141";

    private void initViews(View view) {
        // Resolves the controller through the activity's nav host view, so that view must already
        // exist in the activity layout or this call throws.
        this.navController = Navigation.findNavController(this.activity, R.id.przelewy_nav_host_fragment);
        this.progressDialog = new WaitDialog(this.activity, App.component.clock().resolveThemeResId(this.activity));

        // The default is set before the try so that a failure in resolveThemeResId, which is
        // swallowed, still leaves a valid style for the attribute lookup below.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(this.activity);
        } catch (Exception e) {}

        // read the text color from the current theme
        TypedArray ta = this.activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        // Replaces the default colour string with the theme's text2pom attribute.
        textColor = ta.getString(0);
        // Returns the array to the framework pool; it must not be read after this.
        ta.recycle();

        this.toolbar_img = (ImageView) view.findViewById(R.id.new_toolbar_image);
        this.toolbar_text = (TextView) view.findViewById(R.id.new_toolbar_text);
        this.toolbar_menu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        // Must come after the three toolbar lookups above, since setupToolbar dereferences them.
        this.setupToolbar();


        this.krok2 = (RelativeLayout) view.findViewById(R.id.krok2_rl);
        this.krok2_text = (TextView) view.findViewById(R.id.krok2_rl_text);
        this.numer = (TextView) view.findViewById(R.id.krok2_text);

        this.krok3 = (RelativeLayout) view.findViewById(R.id.krok3_rl);
        // Runs only after krok2, krok2_text, numer and krok3 are bound, because setupSteps uses
        // all four.
        this.setupSteps();

        this.opis_card = (CardView) view.findViewById(R.id.przelew_opis_item);

        this.opis = (TextView) view.findViewById(R.id.przelew_opis);

        this.s_tytul_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_tytul_label);

        this.s_tytul = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_tytul);
        this.s_odbiorca_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_odbiorca_label);
        this.s_odbiorca = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_odbiorca);
        this.s_rachunekodbiorcy_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_rachunek_odbiorcy_label);
        this.s_rachunekodbiorcy = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_rachunek_odbiorcy);

        this.s_rachunekadawcy_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card2_rachunek_nadawcy_label);
        this.s_rachunekadawcy = (TextView) view.findViewById(R.id.przelew_szczegoly_card2_rachunek_nadawcy);
        this.s_nadawcy_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card2_nadawca_label);
        this.s_nadawcy = (TextView) view.findViewById(R.id.przelew_szczegoly_card2_nadawca);

        this.button = (MyNewButton) view.findViewById(R.id.przelew_szczegoly_button);

        this.s_nip_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_nip_label);
        this.s_nip = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_nip);
        this.s_faktura_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_faktura_label);
        this.s_faktura = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_faktura);
        this.s_opis_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_opis_label);
        this.s_opis = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_opis);

        // The "sp" rows start hidden; showDetails reveals them only for that type.
        this.s_nip_label.setVisibility(View.GONE);
        this.s_nip.setVisibility(View.GONE);
        this.s_faktura_label.setVisibility(View.GONE);
        this.s_faktura.setVisibility(View.GONE);
        this.s_opis_label.setVisibility(View.GONE);
        this.s_opis.setVisibility(View.GONE);

        this.s_typ_id_video = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_typ_identyfikatora_label);
        this.s_typ_id = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_typ_identyfikatora);
        this.s_id_video = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_identyfikator_label);
        this.s_id = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_identyfikator);
        this.s_okres_video = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_okres_rozliczenia_label);
        this.s_okres = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_okres_rozliczenia);
        this.s_symbol_video = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_symbol_formularza_label);
        this.s_symbol = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_symbol_formularza);
        this.s_idzob_label = (TextView) view.findViewById(R.id.przelew_szczegoly_card1_identyfikator_zobowiazania_label);
        this.s_idzob = (TextView) view.findViewById(R.id.identyfikator_zobowiazania);

        // The "us" rows also start hidden, until showDetails sees that type.
        this.s_typ_id_video.setVisibility(View.GONE);
        this.s_typ_id.setVisibility(View.GONE);
        this.s_id_video.setVisibility(View.GONE);
        this.s_id.setVisibility(View.GONE);
        this.s_okres_video.setVisibility(View.GONE);
        this.s_okres.setVisibility(View.GONE);
        this.s_symbol_video.setVisibility(View.GONE);
        this.s_symbol.setVisibility(View.GONE);
        this.s_idzob_label.setVisibility(View.GONE);
        this.s_idzob.setVisibility(View.GONE);
    }



    /**
     * Needs the rachunek field set first. Blank values are skipped after trimming. The common rows
     * and the type rows sit in separate try blocks. A null getter result in the first block stops
     * the remaining common rows from being filled, but the type-specific block still runs.
     */
    private void showDetails(Item zdefiniowany){
        try{
            String s = "";
            // The description card is shown only for a non-blank name; otherwise its visibility
            // stays as the layout set it.
            if(!zdefiniowany.getName().trim().equalsIgnoreCase("")){
                this.opis_card.setVisibility(View.VISIBLE);
                this.opis.setVisibility(View.VISIBLE);
                s = zdefiniowany.getName();
                this.opis.setText(s);
            }
            // A blank title leaves the title row with whatever text it already had.
            if(!zdefiniowany.getTitle().trim().equalsIgnoreCase("")){
                s = zdefiniowany.getTitle().trim();
                this.s_tytul.setText(s);
            }
            s = "";
            if(!zdefiniowany.getRecipientName().trim().equalsIgnoreCase("")){
                s += zdefiniowany.getRecipientName().trim();
            }
            // Recipient lines are joined with the platform line separator. A blank first line
            // followed by a non-blank second one makes the text start with a separator.
            if(!zdefiniowany.getRecipientName2().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+zdefiniowany.getRecipientName2().trim();
            }
            if(!zdefiniowany.getRecipientAddress().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+zdefiniowany.getRecipientAddress().trim();
            }
            if(!zdefiniowany.getRecipientAddress2().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+zdefiniowany.getRecipientAddress2().trim();
            }
            this.s_odbiorca.setText(s);

            s = "";
            if(!zdefiniowany.getRecipientAccount().trim().equalsIgnoreCase("")){
                s += zdefiniowany.getRecipientAccount().trim();
            }
            this.s_rachunekodbiorcy.setText(s);

            s = "";
            // The sender account comes from the rachunek field, not from the method parameter.
            if(!rachunek.getAccountLine1().trim().equalsIgnoreCase("")){
                s += rachunek.getAccountLine1().trim();
            }
            if(!rachunek.getAccountLine2().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+rachunek.getAccountLine2().trim();
            }
            this.s_rachunekadawcy.setText(s);

            s = "";
            // Up to four owner lines are joined under the same blank-skipping rule.
            if(!rachunek.getOwnerLine1().trim().equalsIgnoreCase("")){
                s += rachunek.getOwnerLine1().trim();
            }
            if(!rachunek.getOwnerLine2().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+rachunek.getOwnerLine2().trim();
            }
            if(!rachunek.getOwnerLine3().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+rachunek.getOwnerLine3().trim();
            }
            if(!rachunek.getOwnerLine4().trim().equalsIgnoreCase("")){
                s += System.getProperty("line.separator")+rachunek.getOwnerLine4().trim();
            }
            this.s_nadawcy.setText(s);
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // The rows are made visible before parsing. A title missing one of the markers throws
            // inside the catch below, which leaves these rows shown but unfilled and also skips
            // the "us" block.
            if (typ_przelewu.trim().equalsIgnoreCase("sp")) {
                this.s_nip_label.setVisibility(View.VISIBLE);
                this.s_nip.setVisibility(View.VISIBLE);
                this.s_faktura_label.setVisibility(View.VISIBLE);
                this.s_faktura.setVisibility(View.VISIBLE);
                this.s_opis_label.setVisibility(View.VISIBLE);
                this.s_opis.setVisibility(View.VISIBLE);
                // Removing every "//" first turns text like "a//b" into "ab". The title is then
                // split from the end backwards, so the markers must run /VAT/, /IDC/, /INV/, then
                // an optional /TXT/. For "/VAT/10,00/IDC/1234567890/INV/FV1/TXT/abc": txt is
                // "abc", inv2 "FV1", idc2 "1234567890" and vat "10,00".
                String title = zdefiniowany.getTitle().replace("//", "");
                String txt = "";
                String inv2 = ""; // id z faktury
                String idc2 = "";
                String vat = "";
                if (title.indexOf("/TXT/") >= 0) {
                    String[] arr = title.split("/TXT/");
                    txt = arr[1];
                    arr = arr[0].split("/INV/");
                    inv2 = arr[1];
                    arr = arr[0].split("/IDC/");
                    idc2 = arr[1];
                    vat = arr[0].split("/VAT/")[1];
                } else {
                    // Without /TXT/, txt stays empty, so the description row is hidden below.
                    String[] arr = title.split("/INV/");
                    inv2 = arr[1];
                    arr = arr[0].split("/IDC/");
                    idc2 = arr[1];
                    vat = arr[0].split("/VAT/")[1];
                }

                this.s_nip.setText(idc2);
                this.s_faktura.setText(inv2);

                // A blank description hides its label and value again after they were shown above.
                if (!txt.trim().equalsIgnoreCase("")) {
                    this.s_opis.setText(txt);
                } else {
                    this.s_opis_label.setVisibility(View.GONE);
                    this.s_opis.setVisibility(View.GONE);
                }
            } else {
                // Other types hide these rows explicitly, so a later call with a different type
                // doesn't leave them showing.
                this.s_nip_label.setVisibility(View.GONE);
                this.s_nip.setVisibility(View.GONE);
                this.s_faktura_label.setVisibility(View.GONE);
                this.s_faktura.setVisibility(View.GONE);
                this.s_opis_label.setVisibility(View.GONE);
                this.s_opis.setVisibility(View.GONE);
            }

            // For "us", the tax rows replace the plain title row, and fillTaxFields fills them
            // from the same title.
            if (typ_przelewu.trim().equalsIgnoreCase("us")) {
                this.s_typ_id_video.setVisibility(View.VISIBLE);
                this.s_typ_id.setVisibility(View.VISIBLE);
                this.s_id_video.setVisibility(View.VISIBLE);
                this.s_id.setVisibility(View.VISIBLE);
                this.s_okres_video.setVisibility(View.VISIBLE);
                this.s_okres.setVisibility(View.VISIBLE);
                this.s_symbol_video.setVisibility(View.VISIBLE);
                this.s_symbol.setVisibility(View.VISIBLE);
                this.s_idzob_label.setVisibility(View.VISIBLE);
                this.s_idzob.setVisibility(View.VISIBLE);
                this.s_tytul_label.setVisibility(View.GONE);
                this.s_tytul.setVisibility(View.GONE);
                fillTaxFields(zdefiniowany.getTitle());
            } else {
                this.s_typ_id_video.setVisibility(View.GONE);
                this.s_typ_id.setVisibility(View.GONE);
                this.s_id_video.setVisibility(View.GONE);
                this.s_id.setVisibility(View.GONE);
                this.s_okres_video.setVisibility(View.GONE);
                this.s_okres.setVisibility(View.GONE);
                this.s_symbol_video.setVisibility(View.GONE);
                this.s_symbol.setVisibility(View.GONE);
                this.s_idzob_label.setVisibility(View.GONE);
                this.s_idzob.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a title shaped /TI/<type char><id>/OKR/<period>/SFP/<form>[/TXT/<obligation>] by
     * splitting from the end backwards. Traced on "/TI/N1234567890/OKR/24M03/SFP/VAT-7/TXT/abc":
     * txt is "abc", frm "VAT-7", tip2 "24M03" and idt "N1234567890". A missing marker or too short
     * a segment throws, and the exception is caught and printed. Every row from the failing step
     * onward is then left unfilled.
     */
    private void fillTaxFields(String tytul){
        try {
            String title = tytul.replace("//", "");
            String txt = "";
            String idt = "", tip2="0";
            String frm = "";
            String idz = "";
            String[] arr = null;
            // /TXT/ counts only past position 0; the same test decides the obligation row at the
            // end.
            if (title.indexOf("/TXT/") > 0) {
                arr = title.split("/TXT/");

                txt = arr[1];
                arr = arr[0].split("/SFP/");

                frm = arr[1];
                arr = arr[0].split("/OKR/");

                tip2 = arr[1];
                arr = arr[0].split("/TI/");

                idt = arr[1];
                // Each segment keeps only letters and digits, so frm "VAT-7" becomes "VAT7".
                idt = idt.replaceAll("[^a-zA-Z0-9]", "");
                idt = idt.replace("//", "");
                tip2 = tip2.replaceAll("[^a-zA-Z0-9]", "");
                tip2 = tip2.replace("//", "");
                frm = frm.replaceAll("[^a-zA-Z0-9]", "");
                frm = frm.replace("//", "");
                // Unlike the other segments, the obligation id keeps its punctuation.
                idz = txt.replace("//", "");
            } else {
                arr = title.split("/SFP/");

                frm = arr[1];
                arr = arr[0].split("/OKR/");

                tip2 = arr[1];
                arr = arr[0].split("/TI/");

                idt = arr[1];
                idt = idt.replaceAll("[^a-zA-Z0-9]", "");
                idt = idt.replace("//", "");
                tip2 = tip2.replaceAll("[^a-zA-Z0-9]", "");
                tip2 = tip2.replace("//", "");
                frm = frm.replaceAll("[^a-zA-Z0-9]", "");
                frm = frm.replace("//", "");
            }
            // The first identifier character picks the type label, so "N1234567890" shows "NIP".
            // Any other character leaves the row's text unchanged. An empty identifier throws
            // here.
            String value = idt.substring(0, 1);
            switch (value) {
                case "N":
                    s_typ_id.setText("NIP");
                    break;
                case "R":
                    s_typ_id.setText("REGON");
                    break;
                case "P":
                    s_typ_id.setText("PESEL");
                    break;
                case "1":
                    s_typ_id.setText("Dowód Osobisty");
                    break;
                case "2":
                    s_typ_id.setText("Paszport");
                    break;
            }
            // The period is read as a two-digit year, a letter at index 2, then the rest. "24M03"
            // shows "2024", a double space (okres already starts with one), the array entry picked
            // by "M", a space and "03". An unmatched letter leaves okres empty. A period under
            // three characters throws.
            if (!tip2.trim().equalsIgnoreCase("0")) {
                String tax_period = tip2.substring(2, 3);
                String okres = "";
                switch (tax_period) {
                    case "M":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[1];
                        break;
                    case "K":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[2];
                        break;
                    case "P":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[3];
                        break;
                    case "D":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[4];
                        break;
                    case "J":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[6];
                        break;
                    case "R":
                        okres = " " + getResources().getStringArray(R.array.tax_period_array)[5];
                        break;
                }
                s_okres.setText("20" + tip2.substring(0, 2) + " "+okres+" " + tip2.substring(3));
            }else if(tip2.trim().equalsIgnoreCase("0")){
                this.s_okres_video.setVisibility(View.GONE);
                this.s_okres.setVisibility(View.GONE);
            }
            // Shows the identifier without its type character: "N1234567890" shows "1234567890".
            s_id.setText(idt.substring(1));
            frm = frm.replace(" ", "");
            // Spaces and slashes are stripped once more before frm is shown as the form symbol.
            s_symbol.setText(frm.replace("/", ""));
            // Same /TXT/ test as above; without that marker, the obligation row is hidden.
            if (title.indexOf("/TXT/") > 0) {
                s_idzob.setText(idz);
            } else {
                this.s_idzob_label.setVisibility(View.GONE);
                this.s_idzob.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the title text, hides the menu slot, tints the icon with the accent colour and makes
     * the icon act as back.
     */
    private void setupToolbar() {
        this.toolbar_text.setText(getString(R.string.przelew_zdefiniowany));
        this.toolbar_menu.setVisibility(View.GONE);
        DrawableCompat.setTint(this.toolbar_img.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.toolbar_img.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toolbar icon backs out of this screen through the activity.
                        if(activity!=null) {
                            activity.onBackPressed();
                        }
                    }
                }
        );
    }

    /**
     * Marks step 2 as current with an accent background, a white label and a bold number, and
     * gives step 3 a grey background. Both step backgrounds must be GradientDrawable instances, or
     * the casts throw ClassCastException.
     */
    private void setupSteps() {
        ((GradientDrawable) this.krok2.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());

        int color = theme;
        this.krok2_text.setTextColor(Color.parseColor("#ffffff"));
        this.numer.setTypeface(null, Typeface.BOLD);

        ((GradientDrawable) this.krok3.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_przelew_zapisz_zdefiniowany_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        this.activity = ((PrzelewyActivity)this.getActivity());
        // Runs after activity is assigned, because initViews uses it for the nav controller, the
        // wait dialog and the theme lookups.
        this.initViews(view);
    }

    /**
     * Sender account, set in onResume from the "rachunek" argument and read directly by
     * showDetails and the button listener.
     */
    private MedicalRecord rachunek;
    /**
     * Arguments are read on every resume, so returning to this screen refills it from the same
     * bundle. A missing "typ" key makes get return null, and toString then throws. The catch skips
     * the rest of the block and leaves the item and account fields as they were.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.getArguments() != null) {
            try {
                typ_przelewu = this.getArguments().get("typ").toString();
                zdefiniowany = this.getArguments().getParcelable("zdefiniowany");
                rachunek = this.getArguments().getParcelable("rachunek");

                if (zdefiniowany != null && rachunek != null) {
                    try {
                        last_zdefiniowany = zdefiniowany;
                        showDetails(zdefiniowany);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With the item or account missing, the fragment backs out at once instead of
                    // showing an empty screen.
                    this.activity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Registered even when the arguments are absent or unreadable; in that case a click
        // forwards whatever the fields hold, possibly null.
        setupButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the wait dialog's window from outliving the fragment's view.
        if(this.progressDialog!=null) {
            this.progressDialog.dismiss();
        }
    }
}
