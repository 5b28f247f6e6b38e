/*
 * Shows the details of the card selected in the hosting CardActivity and starts the actions that
 * can be taken on it. onViewCreated reads the selected Order2 from the activity, finds the views
 * and fills them. Some values come from the card itself. The account values come from the
 * MedicalRecord in the active item's accounts whose id matches the card's getColor value. The
 * public methods remove, confirm, applyFlag, confirmFlag and applyText each start an action: most
 * open a yes/no dialog that either navigates to the confirm screen or calls blockCard. applyText
 * fetches the PIN through the repository instead. showMenuDialog hands the card to a
 * CardMenuFragment with this fragment set as its target.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Base64;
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
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.CardMenuFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class CardDetailsFragment extends Fragment {

    private CardActivity activity;
    /**
     * Null until onViewCreated takes it from the activity. isCardMenuVisible,
     * setupBlockadesClicks, blockCard and showMenuDialog all read it afterwards.
     */
    private Order2 card = null;
    /**
     * Stays null when no account id matches the card, and is then put as a null parcelable into
     * every action bundle.
     */
    private MedicalRecord cardProduct = null;

    private Dialog loadingDialog = null;
    /**
     * Both params fields are replaced each time a dialog is built, so each one only holds the most
     * recent params.
     */
    private ConfirmDialogParams confirmDialog = null;
    private ConfirmDialogParams infoDialog = null;
    /**
     * The one dialog this fragment tracks. While it is showing, requests for another info or
     * confirm dialog are dropped rather than queued.
     */
    private Dialog pendingDialog = null;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private CardView topCard;
    private ImageView cardImage;
    private TextView cardName;
    private FrameLayout cardMenu;
    private ImageView cardMenuImage;
    private TextView cardNumber;
    private TextView cardStatusLabel;
    private TextView cardStatus;

    private CardView accountCard;
    private ConstraintLayout accountItem;
    private TextView accountName;
    private TextView accountDecree;
    private MyAmountTextView balanceView;

    private CardView detailsCard;
    private TextView ownerLabel;
    private TextView ownerName;
    private TextView blockadesLabel;
    private TextView blockades;
    private TextView dateLabel;
    private TextView expiryDate;
    private TextView nfcLabel;
    private TextView nfcStatus;

    private View rootView;

    /**
     * The fallback theme, kept if bindViews cannot resolve the current theme.
     */
    int themeRes = R.style.LightTheme;
    /**
     * Filled from a resource in onViewCreated. bindCard compares it with "9511" to pick the colour
     * of a negative balance.
     */
    private String bankNumber = "";
    /**
     * A hex colour string used for non-negative balances. bindViews overwrites it with the theme's
     * text2pom attribute.
     */
    private String textColor = "#414141";

    public CardDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; all binding waits for onViewCreated, when the view hierarchy exists.
        View view = inflater.inflate(R.layout.fragment_card_details, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Any failure during setup is printed and the host activity is finished, so a broken card
        // screen closes instead of staying half-filled.
        try {
            activity = (CardActivity) getActivity();
            bankNumber = getResources().getString(R.string.bank_knr);

            // bindViews must run before bindCard and setupBlockadesClicks, because both write to
            // view fields that only bindViews assigns.
            card = activity.getSelectedCard();
            if(card!= null) {
                bindViews(view);
                bindCard(card);
                setupBlockadesClicks();
            } else {
                // With no selected card there is nothing to show, so the activity is closed.
                activity.finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.szczegoly_karty));
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // When the menu is hidden, its listener is cleared as well, so a gone view keeps no
        // handler.
        if (isCardMenuVisible()) {
            toolbarMenu.setVisibility(View.VISIBLE);
            toolbarMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenuDialog();
                }
            });
        } else {
            toolbarMenu.setVisibility(View.GONE);
            toolbarMenu.setOnClickListener(null);
        }


        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon uses the activity's own back handling instead of popping
                // navigation here.
                activity.onBackPressed();
            }
        });
    }

    private void showInfoDialog(String message) {
        // A second tap while a dialog is open builds nothing. A new dialog is created only when
        // none exists or the last one has closed, and it is then passed to activity.styleDialog.
        if (pendingDialog == null || !pendingDialog.isShowing()) {
            pendingDialog = AppUtils.createAlertDialog(createInfoDialog(message));
            activity.styleDialog(pendingDialog);
        }
    }

    private void showConfirmDialog(String message, String action, Bundle bundle) {
        if (pendingDialog == null || !pendingDialog.isShowing()) {
            pendingDialog = AppUtils.createAlertDialog(createConfirmDialog(message, action, bundle));
            activity.styleDialog(pendingDialog);
        }
    }

    private ConfirmDialogParams createInfoDialog(final String message) {
        // The title is upper-cased with the Polish locale, so case mapping follows that language
        // rather than the device default. The second button text is empty and the flag is true,
        // unlike the yes/no variant.
        infoDialog = new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl","PL")),
                message, getString(R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onPositiveClick() {
                // Pressing OK sets the active item's level to 1 and finishes the activity, so
                // every info dialog ends the card screen.
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {

            }
        });
        return infoDialog;
    }

    private ConfirmDialogParams createConfirmDialog(final String message, final String action, final Bundle bundle) {
        confirmDialog = new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl","PL")),
                message, getString(R.string.tak), getString(R.string.nie), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onPositiveClick() {
                // Five action strings are forwarded to the confirm screen in a fresh bundle
                // holding card_action and cardProduct. Only "zablokuj" is carried out here through
                // blockCard. Any other string does nothing on yes.
                if (action.equalsIgnoreCase("odblokuj") || action.equalsIgnoreCase("aktywuj") || action.equalsIgnoreCase("zastrzez") || action.equalsIgnoreCase("odblokuj_nfc") || action.equalsIgnoreCase("zablokuj_nfc")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("card_action", action);
                    bundle.putParcelable("card_product", cardProduct);
                    // Navigation goes through the card nav host in the activity, not through this
                    // fragment's own view.
                    Navigation.findNavController(activity, R.id.my_nav_host_card_fragment).navigate(R.id.action_cardDetailsFragment_to_cardConfirmFragment, bundle);
                } else if(action.equalsIgnoreCase("zablokuj")) {
                    blockCard();
                }
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {

            }
        });
        return confirmDialog;
    }

    private void bindViews(View view) {
        // This reset plus the guarded lookup means a throwing theme resolver leaves LightTheme in
        // use.
        themeRes= R.style.LightTheme;
        try{
            themeRes = App.component.clock().resolveThemeResId(activity);

        }catch(Exception e){}
        // Reads text2pom from the resolved style as a string. Recycling right after releases the
        // TypedArray, which must not be read again.
        TypedArray themeArray = activity.getTheme().obtainStyledAttributes(themeRes, new int[] {R.attr.text2pom});
        textColor = themeArray.getString(0);
        themeArray.recycle();

        // Created once and shared by both repository calls: refresh shows it, setData dismisses
        // it, and onStop dismisses it too.
        loadingDialog = AppUtils.createWaitDialog(activity, false);

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // setupToolbar runs inside bindViews and reads card through isCardMenuVisible, so card must be
        // assigned before bindViews is called.
        setupToolbar();

        topCard = view.findViewById(R.id.card_details_top_card);
        cardImage = view.findViewById(R.id.card_details_top_card_card_image);
        cardName = view.findViewById(R.id.card_details_top_card_card_name);
        cardMenu = view.findViewById(R.id.card_details_top_card_card_menu2);
        cardMenuImage = view.findViewById(R.id.card_details_top_card_card_menu2_image);
        cardNumber = view.findViewById(R.id.card_details_top_card_card_number);
        cardStatusLabel = view.findViewById(R.id.card_details_top_card_card_status_label);
        cardStatus = view.findViewById(R.id.card_details_top_card_card_status);

        accountCard = view.findViewById(R.id.card_details_rachunek_card);
        accountItem = view.findViewById(R.id.card_details_rachunek_card_item);
        // Assumes the item's background is a GradientDrawable and gives it a 3-pixel stroke in the
        // accent colour.
        GradientDrawable innerDrawable = (GradientDrawable) accountItem.getBackground();
        innerDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        accountName = view.findViewById(R.id.card_details_rachunek_card_nazwa);
        accountDecree = view.findViewById(R.id.card_details_rachunek_card_dekret);
        balanceView = view.findViewById(R.id.card_details_rachunek_card_saldo);

        detailsCard = view.findViewById(R.id.card_details_card);
        ownerLabel = view.findViewById(R.id.card_details_wlasciciel_label);
        ownerName = view.findViewById(R.id.card_details_wlasciciel);
        blockadesLabel = view.findViewById(R.id.card_details_blokady_label);
        blockades = view.findViewById(R.id.card_details_blokady);
        dateLabel = view.findViewById(R.id.card_details_data_label);
        expiryDate = view.findViewById(R.id.card_details_data);
        nfcLabel = view.findViewById(R.id.card_details_nfc_label);
        nfcStatus = view.findViewById(R.id.card_details_nfc);
    }

    private void bindCard(Order2 card) {
        // Any exception stops binding at that point and is swallowed, leaving later views as the
        // layout defined them.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date calendarDate = new Date();
            cardName.setText(card.getUrl());
            cardNumber.setText(card.getTitle());
            try {
                Date date = null;
                // getNotes is expected as yyyy-MM-dd; for example "2027-08-31" is shown as
                // "08/27". If parsing throws, the raw notes text is shown instead.
                date = sdf.parse(card.getNotes());
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM/yy");
                String dateString = sdf2.format(date);
                expiryDate.setText(dateString);
            } catch (Exception e) {
                expiryDate.setText(card.getNotes());
            }
            ownerName.setText(card.getSubtitle());

            // Forces the card image to 110 by 80 dp, whatever the layout gives it.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardImage.getLayoutParams();
            params.height = AppUtils.dpToPx(80);
            params.width = AppUtils.dpToPx(110);
            cardImage.setLayoutParams(params);

            // getComment holds Base64 image data. A blank value skips decoding, and any decode or
            // bitmap failure is swallowed, keeping the layout's image.
            if (!card.getComment().trim().equalsIgnoreCase("")) {
                try {
                    byte[] decodedString = Base64.decode(card.getComment(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    cardImage.setImageBitmap(AppUtils.roundBitmapCorners(bitmap));
                }catch (Exception e){}
            }

            // This is a linear search comparing each account id with the card's getColor value,
            // ignoring case. The first match wins.
            List<MedicalRecord> productList = App.component.app().findActiveItem().getAccounts();
            for (MedicalRecord product: productList) {
                if (product.getId().equalsIgnoreCase(card.getColor())) {
                    cardProduct = product;
                    break;
                }
            }
            if(cardProduct !=null) {
                accountName.setText(cardProduct.getName());
                accountDecree.setText(App.component.clock().formatAccountNumber(cardProduct.getDecree()));
                try {
                    // A leading minus marks a negative balance. Masking Color.RED (0xFFFF0000)
                    // with 0xFFFFFF gives 0xFF0000, formatted as "#FF0000". For bankNumber 9511 a
                    // second call then overwrites the text using the accent colour.
                    if (cardProduct.getBalance().startsWith("-")) {
                        // setAmountText is given the decor view and the balance view's id rather
                        // than the balanceView field.
                        App.component.clock().setAmountText(cardProduct.getBalance(), cardProduct.getCurrency(), String.format("#%06X", (0xFFFFFF & Color.RED)), false,  activity.getWindow().getDecorView(), R.id.card_details_rachunek_card_saldo);
                        if (bankNumber.equalsIgnoreCase("9511")) {
                            App.component.clock().setAmountText(cardProduct.getBalance(), cardProduct.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false,  activity.getWindow().getDecorView(), R.id.card_details_rachunek_card_saldo);
                        }
                    } else {
                        App.component.clock().setAmountText(cardProduct.getBalance(), cardProduct.getCurrency(), textColor, false,  activity.getWindow().getDecorView(), R.id.card_details_rachunek_card_saldo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no matching account, both texts show the download-failed string and the
                // balance view is hidden.
                accountName.setText(getString(R.string.nieudane_pobieranie));
                accountDecree.setText(getString(R.string.nieudane_pobieranie));
                balanceView.setVisibility(View.GONE);
            }

            // getDetail is also compared with "0,00" to decide whether the blockades and the menu
            // are active.
            blockades.setText(card.getDetail()+" "+card.getReference());

            cardStatus.setText(card.getDescription());
            // A status text of "0" or "1" picks the off or on string. Any other value hides the
            // whole NFC row, label included.
            if (card.getStatusText().equalsIgnoreCase("0"))
                nfcStatus.setText(getString(R.string.wylaczone));
            else if (card.getStatusText().equalsIgnoreCase("1"))
                nfcStatus.setText(getString(R.string.wlaczone));
            else {
                nfcLabel.setVisibility(View.GONE);
                nfcStatus.setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }

    /**
     * The menu is hidden only when all three hold: the description equals "zastrzeżona", the
     * detail equals "0,00", and there are no items. For example, "zastrzeżona" with detail "12,50"
     * still shows the menu. If items cannot be read, the count stays 0. If the comparison throws,
     * the result stays true.
     */
    private boolean isCardMenuVisible() {
        boolean visible = true;
        int items = 0;
        try {
            items = card.getItems().size();
        }catch (Exception e){}
        try {
            if (!card.getDescription().equalsIgnoreCase("zastrzeżona") || (!card.getDetail().equalsIgnoreCase("0,00") || items > 0))
                visible = true;
            else
                visible = false;
        }catch(Exception e){
            e.printStackTrace();
        }
        return visible;
    }

    private void setupBlockadesClicks() {
        // Blockade rows open the blockades screen, without arguments, only when the detail amount
        // is not "0,00". Otherwise both listeners are cleared.
        if(!card.getDetail().equalsIgnoreCase("0,00")) {
            blockadesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_card_fragment).navigate(R.id.action_cardDetailsFragment_to_cardBlockadesFragment);
                }
            });
            blockades.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_card_fragment).navigate(R.id.action_cardDetailsFragment_to_cardBlockadesFragment);
                }
            });
        } else {
            blockadesLabel.setOnClickListener(null);
            blockades.setOnClickListener(null);
        }
    }

    /**
     * Asks a yes/no question for "zastrzez". Yes goes to the confirm screen through
     * createConfirmDialog.
     */
    public void remove(Order2 card) {
        Bundle bundle = new Bundle();
        bundle.putString("card_action", "zastrzez");
        bundle.putParcelable("card_product", cardProduct);
        showConfirmDialog(getString(R.string.czy_zastrzec_karte), "zastrzez", bundle);
    }

    public void confirm(Order2 card) {
        Bundle bundle = new Bundle();
        bundle.putString("card_action", "aktywuj");
        bundle.putParcelable("card_product", cardProduct);
        showConfirmDialog(getString(R.string.czy_aktywowac_karte2), "aktywuj", bundle);
    }

    /**
     * Its arguments are not read; it only starts the PIN fetch.
     */
    public void applyText(Order2 card, String text) {
        loadCardCode();
    }

    public void applyFlag(Order2 card, boolean flag) {
        // A card whose description is "tymczasowo zablokowana" gets the "odblokuj" flow through
        // the confirm screen. Any other description gets "zablokuj", which calls blockCard
        // directly on yes.
        if(card.getDescription().equalsIgnoreCase("tymczasowo zablokowana")) {
            Bundle bundle = new Bundle();
            bundle.putString("card_action", "odblokuj");
            bundle.putParcelable("card_product", cardProduct);
            showConfirmDialog(getString(R.string.czy_odblokowac_karte), "odblokuj", bundle);
        } else {
            Bundle bundle = new Bundle();
            showConfirmDialog(getString(R.string.czy_zablokowac_karte), "zablokuj", bundle);
        }
    }

    public void confirmFlag(Order2 card, boolean flag) {
        Bundle bundle;
        // true asks to enable, with "odblokuj_nfc", and false asks to disable, with
        // "zablokuj_nfc". Both go to the confirm screen on yes.
        if(flag) {
            bundle = new Bundle();
            bundle.putString("card_action", "odblokuj_nfc");
            bundle.putParcelable("card_product", cardProduct);
            showConfirmDialog(getString(R.string.czy_wlaczyc_zblizeniowosc), "odblokuj_nfc", bundle);
        } else {
            bundle = new Bundle();
            bundle.putString("card_action", "zablokuj_nfc");
            bundle.putParcelable("card_product", cardProduct);
            showConfirmDialog(getString(R.string.czy_wylaczyc_zblizeniowosc), "zablokuj_nfc", bundle);
        }
    }

    private void loadCardCode() {
        // Of the ScreenHost members, only getHostActivity, isActive, refresh and setData return or
        // do anything. The rest return null.
        App.component.repository().fetchCardPin(new ScreenHost<String>() {

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void refresh() {
                loadingDialog.show();
            }

            @Override
            public void setData(String result) {
                // The dismissal is skipped while the activity is finishing, so the dialog is not
                // touched after its window goes away.
                if (loadingDialog!=null && !activity.isFinishing())
                    loadingDialog.dismiss();
                // Success needs two things: the session's last response result must be "OK", and
                // the trimmed result must be neither "NOK" nor "error". The result is then passed
                // as "cpc" to the next screen, and navigation failures are swallowed. Otherwise
                // the info dialog appears, and its OK closes the activity.
                if(App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !result.trim().equalsIgnoreCase("NOK") && !result.trim().equalsIgnoreCase("error")) {
                    try{
                        Bundle bundle = new Bundle();
                        bundle.putString("cpc", result);
                        Navigation.findNavController(activity, R.id.my_nav_host_card_fragment).navigate(R.id.action_cardDetailsFragment_to_cardPodajFragment, bundle);
                    }catch (Exception e){}
                } else {
                    showInfoDialog(getString(R.string.problem_pob_dane));
                }
            }
        });
    }

    private void blockCard() {
        // Sends two empty strings, the card's code and "1", with a callback that follows the same
        // loading-dialog pattern as loadCardCode.
        App.component.repository().blockCard("", "", card.getCode(), "1", new ScreenHost<String>() {

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void refresh() {
                loadingDialog.show();
            }

            @Override
            public void setData(String result) {
                if (loadingDialog!=null && !activity.isFinishing())
                    loadingDialog.dismiss();
                Bundle bundle;
                // Failure is an "error" or empty result, or a last response other than "OK". text1
                // then carries the server message, or an empty string if it is blank. Both
                // outcomes navigate to the result screen with "akcja" set to "zablokuj" and
                // "wynik" giving the outcome.
                if(result.equalsIgnoreCase("error") || result.equalsIgnoreCase("") || !App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "zablokuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getCurrentOrder().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "zablokuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                } else {
                    bundle = new Bundle();
                    bundle.putString("akcja", "zablokuj");
                    bundle.putBoolean("wynik", true);
                    bundle.putString("text1", getString(R.string.karta_zostala_zablokowana));
                    bundle.putString("text2", "");
                    bundle.putString("text3", "");
                }
                Navigation.findNavController(activity, R.id.my_nav_host_card_fragment).navigate(R.id.action_cardDetailsFragment_to_cardResultFragment, bundle);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the fragment stops, so it is not left showing if a call
        // was still running.
        if(loadingDialog!=null)
            loadingDialog.dismiss();
    }

    private void showMenuDialog() {
        CardMenuFragment menuFragment = new CardMenuFragment();
        Bundle bundle = new Bundle();
        // The card goes to the menu under "karta". The target fragment and request code 300 let
        // the menu reach this fragment through getTargetFragment.
        bundle.putParcelable("karta", card);
        menuFragment.setArguments(bundle);
        menuFragment.setTargetFragment(CardDetailsFragment.this, 300);
        menuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }
}
