/*
 * A screen for adding a device for the selected child: the user types a device name and, when
 * terms are configured, accepts them before moving on to a confirmation screen. When the screen is
 * reopened with a result in its arguments, it shows a QR code and its validity, or a message, in
 * place of the add button. onViewCreated stores the root view, and onActivityCreated then takes
 * the host activity, finds and styles the views, and closes the screen if no child is selected. It
 * then reads the arguments, fills the terms text and applies the result. onAction later uses the
 * stored source to choose where to navigate.
 */
package pl.alnedex.mobile2.fragment.junior;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Implements SimpleCallback so that onAction can send the user back to whichever screen opened
 * this one.
 */
public class JuniorDodajUrzadzenieFragment extends Fragment implements SimpleCallback  {
    JuniorActivity activity;
    NavController navController;
    WaitDialog progressDialog;
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private MyNewEditText deviceNameEdit;
    private MySwitchCompat termsSwitch;
    private TextView termsText;
    private MyNewButton addButton;
    private CardView qrCard;
    private ImageView qrImage;
    private TextView qrText;
    /**
     * Chooses the fallback toolbar title in setupToolbar when the app has no configured junior
     * title.
     */
    private String bankId = "";
    /**
     * Replaced in initViews by the theme's text2pom attribute, which is null if that theme does
     * not define it.
     */
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;
    /**
     * Holds the last validation alert so that repeated taps do not stack a second alert while one
     * is still showing.
     */
    private Dialog dialog = null;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ConfirmDialogParams messageDialog = null;
    /**
     * Filled from the "wynik", "text" and "nazwaUrzadzenia" arguments; an empty result or text
     * puts the screen in form mode.
     */
    private String result = "";
    private String resultText = "";
    private String spareText = "";
    private String spareTextTwo = "";
    private String deviceName = "";

    /**
     * Read from "zrodlo" and defaulted to "main" when that argument is absent; it stays empty when
     * the fragment has no arguments at all, and then onAction navigates nowhere.
     */
    private String source = "";

    public JuniorDodajUrzadzenieFragment() {
        // Required empty public constructor
    }

    /**
     * Encodes the code as a size×size QR matrix with a 2-module margin and UTF-8 content, then
     * copies it into a row-major ARGB pixel array. Returns null if encoding fails.
     */
    private Bitmap createQrBitmap(String code, int size){
        try{
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);

            hintMap.put(EncodeHintType.MARGIN, 2);

            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix byteBitMatrix = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, size, size, hintMap);

            int[] colorArray = new int[size * size];

            for(int i = 0; i < size; i++){
                for (int j = 0; j < size; j++){
                    int colorCode = Color.WHITE;
                    // BitMatrix.get takes (x, y), so j is the column and i is the row; for size
                    // 400 the pixel at row 1, column 3 lands at index 403.
                    if(byteBitMatrix.get(j, i)){
                        colorCode = Color.BLACK;
                    }
                    colorArray[i * size + j] = colorCode;
                }
            }

            Bitmap result = Bitmap.createBitmap(colorArray, size, size, Bitmap.Config.ARGB_8888);
            return result;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the most recently rendered QR bitmap.
     */
    Bitmap qrBitmap = null;
    private void showQrCode(String qrBase){
        try {
            // The side is 200 dp in pixels; when createQrBitmap returns null, the image view keeps
            // its previous content.
            qrBitmap = createQrBitmap(qrBase, dpToPx(200));

            if(qrBitmap != null) qrImage.setImageBitmap(qrBitmap);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showQrResult(String status, String text){
        // An empty status or text means there is no result yet: the switch is unchecked, the add
        // button is shown and the QR card is hidden.
        if(status.trim().equalsIgnoreCase("") || text.trim().equalsIgnoreCase("")){
            termsSwitch.setChecked(false);
            addButton.setVisibility(View.VISIBLE);
            qrCard.setVisibility(View.GONE);
        }else{
            addButton.setVisibility(View.GONE);
            qrCard.setVisibility(View.VISIBLE);
            // text holds the QR code content and the validity/message part separated by '#'
            String[] parts = text.split("#");
            // String.split drops trailing empty parts, so both "X" and "X#" give a one-element
            // array and parts[1] throws; onActivityCreated catches that and closes the screen.
            // With "X#Y", X is the QR content and Y is the displayed suffix.
            if(status.trim().equalsIgnoreCase("OK")){
                deviceNameEdit.setEnabled(false);
                showQrCode(parts[0]);
                qrText.setText(getString(R.string.wazny_do) + " " + parts[1]);
                termsSwitch.setChecked(true);
            }else{
                qrImage.setVisibility(View.GONE);
                qrText.setText(parts[1]);
                termsSwitch.setChecked(false);
            }
        }
    }

    /**
     * Builds an informational alert with an uppercased Polish-locale title and an OK button; the
     * empty negative label and the no-op callbacks make a press do nothing beyond closing the
     * alert. The params are also kept in messageDialog.
     */
    private ConfirmDialogParams createMessageDialog(String text){
        messageDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text,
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
                });
        return messageDialog;
    }

    private void initViews(View view){
        // The activity must already be assigned, which onActivityCreated does before it calls this
        // method.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
        themeResId = R.style.LightTheme;
        try{
            // If the activity's theme cannot be read, themeResId keeps the LightTheme fallback set
            // just above.
            themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (Exception e){}
        TypedArray tt = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = tt.getString(0);
        tt.recycle();
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // Must run after the four toolbar views above have been found.
        setupToolbar();
        deviceNameEdit = view.findViewById(R.id.junior_dodaj_urzadzenie_edit);
        termsSwitch = view.findViewById(R.id.junior_dodaj_urzadzenie_switch);
        // The switch and the terms label stay hidden until loadTermsText decides whether terms
        // exist; the underline makes the label look like a link.
        termsSwitch.setVisibility(View.GONE);
        termsText = view.findViewById(R.id.junior_dodaj_urzadzenie_switch_text);
        termsText.setVisibility(View.GONE);
        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        addButton = view.findViewById(R.id.junior_dodaj_urzadzenie_button);

        qrCard = view.findViewById(R.id.junior_dodaj_urzadzenie_qr_card);
        // Hidden until showQrResult receives a non-empty result.
        qrCard.setVisibility(View.GONE);
        qrImage = view.findViewById(R.id.junior_dodaj_urzadzenie_qr_image);
        qrText = view.findViewById(R.id.junior_dodaj_urzadzenie_qr_text);
    }

    private void openWebLink(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW );
        // Opens the trimmed terms URL in whichever app handles ACTION_VIEW.
        intent.setData(Uri.parse(App.component.app().getTermsUrl().trim()));
        startActivity(intent);
    }

    private void setupToolbar(){
        // A non-empty configured junior title wins; otherwise bank id "8784" selects one fixed
        // title and any other value selects the other.
        if(!(App.component.app().getJuniorTitle().trim().equalsIgnoreCase(""))) {
            toolbarTitle.setText(App.component.app().getJuniorTitle().trim());
        }else if(bankId.trim().equalsIgnoreCase("8784")){
            toolbarTitle.setText("Alfa Kids");
        }else{
            toolbarTitle.setText("Beta Kids");
        }
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The menu icon is tinted but its container is hidden, so no menu is shown on this screen.
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v){
        activity.onBackPressed();
    }

    private int dpToPx(final int dp) {
        // Scales by the physical horizontal density xdpi over 160 rather than by the logical
        // density; for example, xdpi 320 turns 200 dp into 400 px.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void loadTermsText(){
        // Restores the name passed in the arguments, so returning from confirmation keeps what the
        // user typed.
        deviceNameEdit.setText(deviceName);
        // Terms are shown only when both the URL and the text are non-empty after trimming.
        if(App.component.app().getTermsUrl().trim().equalsIgnoreCase("") || App.component.app().getTermsText().trim().equalsIgnoreCase("")){
            termsSwitch.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
        }else{
            termsSwitch.setVisibility(View.VISIBLE);
            // Reset to unchecked here; showQrResult runs afterwards and may check it again for an
            // OK result.
            termsSwitch.setChecked(false);
            termsText.setVisibility(View.VISIBLE);
            try {
                // The configured terms text is Base64-encoded and decoded with the platform
                // default charset. Any failure in decoding or parsing is swallowed, leaving the
                // label with the text it already had.
                byte[] tekstBytes = Base64.decode(App.component.app().getTermsText().getBytes(), Base64.DEFAULT);
                String tekst = new String(tekstBytes);
                if(App.component.clock().containsHtmlTag(tekst)){
                    String html = new String(tekstBytes);
                    // Only the body's inner markup is kept; if "</body>" comes before "<body>",
                    // find() fails and group() throws, which the catch below absorbs.
                    if(html.contains("<body>") && html.contains("</body>")){
                        Pattern pattern = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(html);
                        matcher.find();
                        html = matcher.group(1);
                    }
                    Spanned spanned;
                    // On API 24 and above, flags 0 is the legacy mode, which matches the
                    // single-argument call used on older releases.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(html, 0);
                    }else{
                        spanned = Html.fromHtml(html);
                    }
                    termsText.setText(spanned);
                }else{
                    tekst = new String(tekstBytes);
                    termsText.setText(tekst);
                }
            }catch (Exception e){

            }

            if(termsText.getVisibility() == View.VISIBLE && !App.component.app().getTermsUrl().trim().equalsIgnoreCase("") && !App.component.app().getTermsText().trim().equalsIgnoreCase("")){
                // Tapping the terms label opens the terms URL.
                termsText.setOnClickListener(this::openWebLink);
            }
        }
    }

    private void setupAddButton(){
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a valid form navigates, passing the action "dodaj_urzadzenie" and the
                // trimmed device name to the confirmation screen.
                if(validateForm()){
                    Bundle params = new Bundle();
                    params.putString("akcja", "dodaj_urzadzenie");
                    params.putString("nazwa_urzadzenia", deviceNameEdit.getText().toString().trim());
                    navController.navigate(R.id.action_juniorDodajUrzadzenieFragment_to_juniorConfirmFragment, params);
                }
            }
        });
    }

    private boolean validateForm(){
        // A name of only spaces trims to "" and counts as empty.
        if(deviceNameEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createMessageDialog(
                        getString(R.string.nazwa_urzadzenia_pusta)
                ));
                activity.styleDialog(dialog);
            }
            deviceNameEdit.requestFocus();
            return false;
        }
        // The terms check applies only when loadTermsText made the switch visible, that is, when
        // terms are configured.
        if(termsSwitch.getVisibility() == View.VISIBLE) {
            if (!termsSwitch.isChecked()) {
                if (dialog == null || !dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(createMessageDialog(
                            getString(R.string.nie_zaakceptowano_regulaminu)
                    ));
                    activity.styleDialog(dialog);
                }
                termsSwitch.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_junior_dodaj_urzadzenie, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Kept because the views are looked up later, in onActivityCreated, once the activity is
        // available.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAction() {
        // A source of "szczegoly" returns to the child details screen and "main" to the junior
        // main screen; any other value does nothing.
        if(source.trim().equalsIgnoreCase("szczegoly")) {
            navController.navigate(R.id.action_juniorDodajUrzadzenieFragment_to_juniorSzczegolyDzieckoFragment);
        }else if(source.trim().equalsIgnoreCase("main")) {
        navController.navigate(R.id.action_juniorDodajUrzadzenieFragment_to_juniorMainFragment);
    }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is a JuniorActivity; any other host throws ClassCastException here.
        activity = (JuniorActivity) getActivity();
        initViews(rootView);
        // When getSelectedChild() returns null, the screen closes before the add button gets its listener
        // and before any arguments are read.
        if(this.activity.getSelectedChild() == null){
            activity.onBackPressed();
            return;
        }

        setupAddButton();

        // Each argument is read on its own, so one missing value falls back to its default without
        // affecting the others.
        try {
            if (getArguments() != null) {
                try {
                    result = getArguments().getString("wynik");
                    if (result == null) result = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "";
                }
                try {
                    resultText = getArguments().getString("text");
                    if (resultText == null) resultText = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    resultText = "";
                }
                try {
                    deviceName = getArguments().getString("nazwaUrzadzenia");
                    if (deviceName == null) deviceName = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceName = "";
                }
                try {
                    source = getArguments().getString("zrodlo");
                    if (source == null) source = "main";
                } catch (Exception e) {
                    e.printStackTrace();
                    source = "main";
                }
                // Terms are loaded first so that showQrResult has the final say on the switch
                // state and on the visibility of the button and the card.
                loadTermsText();
                showQrResult(result, resultText);
            } else {
                // Without arguments, the screen starts in form mode and the terms stay hidden.
                showQrResult("", "");
            }
        }catch (Exception e){
            e.printStackTrace();
            activity.onBackPressed();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // progressDialog is created in initViews, which always runs in onActivityCreated before
        // this point can be reached.
        progressDialog.dismiss();
    }
}
