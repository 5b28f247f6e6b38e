/*
 * Lets the user order a card: it shows the chosen account, up to two card variants from a cart
 * loaded for that account, the delivery address and a switch, then moves on to the address or
 * details screens. The order lives in the hosting activity (getOrder/setOrder), so the card
 * selection, the switch state and the address survive navigation between the flow's fragments. On
 * view creation it binds views, then either loads a cart for the first active "RA" account or
 * redraws the order the activity already holds, then wires clicks. Picking another account through
 * ChooseBillActivity reloads the cart for that account. Failed cart data opens an alert whose
 * dismissal finishes the activity.
 */
package pl.alnedex.mobile2.fragment.zamawianie_kart;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Cart;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class ZamawianieKartyMainFragment extends Fragment
{
    /**
     * Host activity, cast in onViewCreated; every method below reads the shared order through it,
     * so none may run before that cast.
     */
    ZamawianieKartyActivity activity;
    NavController navController;

    private View rootView;
    private TextView addressText;
    private TextView addressChangeText;
    private MySwitchCompat threeDsSwitch;
    private MyNewButton mainButton;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    /**
     * Text colour for the balance; replaced in initViews by the theme's text2pom attribute.
     */
    private String cardName = "";
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;

    WaitDialog waitDialog;
    private Dialog progressDialog;
    /**
     * Holds whichever dialog parameters were built last; both dialog builders overwrite it.
     */
    private ConfirmDialogParams dialogParams = null;

    /**
     * Account currently shown; set by loadSelection for the default account and by
     * onActivityResult after a new pick.
     */
    private MedicalRecord selectedRecord;

    private ConstraintLayout billItem;
    private TextView billName;
    private TextView billDetail;
    private MyAmountTextView billAmount;
    private FrameLayout billFrame;
    private ImageView billArrow;

    private CardView type1Card;
    private ConstraintLayout type1Item;
    private ImageView type1Image;
    private TextView type1Name;
    private ImageView type1Arrow;
    private TextView type1Desc;

    private CardView type2Card;
    private ConstraintLayout type2Item;
    private ImageView type2Image;
    private TextView type2Name;
    private ImageView type2Arrow;
    private TextView type2Desc;

    /**
     * Kept so the same alert is not opened twice: each error path only creates a new one when this
     * is null or no longer showing.
     */
    private Dialog alertDialog;

    /**
     * Hides the toolbar menu, tints the back image with the accent colour and makes it close the
     * whole activity.
     */
    private void setupToolbar()
    {
        toolbarText.setText(getString(R.string.zamow_karte));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::closeActivity);
    }

    /**
     * Asks the repository for the cart of the given account id; the anonymous ScreenHost receives
     * the reply in setData and shows or hides the wait dialog.
     */
    private void loadCard(String number)
    {
        App.component.repository().loadCardOrder(number, new ScreenHost<String>() {
            @Override
            public Customer getUser()
            {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data)
            {
                if (waitDialog != null)
                    waitDialog.dismiss();

                // When the session's last response is not "OK", returns with nothing drawn; the
                // wait dialog has already been dismissed above.
                if (!App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK"))
                {
                    return;
                }
                else if (!data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase(""))
                {
                    //OK

                    try {
                        // Parses the reply leniently into a Cart, stores it as the activity's
                        // order and stamps it with the requested account id, so later lookups in
                        // showCart can match it against the user's accounts.
                        Cart cart = new Cart();
                        cart = new GsonBuilder().setLenient().create().fromJson(data, Cart.class);
                        activity.setOrder(cart);
                        activity.getOrder().setAccountId(number);
                        try {
                            // Preselects the first card variant; when the photo list is empty the
                            // exception is swallowed and no variant is active.
                            activity.getOrder().getPhotos().get(0).setActive(true);
                        } catch (Exception e) {

                        }
                        // Draws from the activity's order, the same object just parsed, so the
                        // click handlers in showCart change that stored order.
                        showCart(activity.getOrder());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // A reply that cannot be parsed or drawn shows the data-problem alert;
                        // dismissing it finishes the activity through buildMessageDialog.
                        if (alertDialog == null || !alertDialog.isShowing())
                        {
                            alertDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.problem_pob_dane)));
                            activity.styleDialog(alertDialog);
                            return;
                        }
                    }
                }
                else
                {
                    // Replies of "NOK", "error" or blank (case-insensitive, trimmed) are ignored
                    // with no message.
                    return;
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh()
            {
                // Shows the wait dialog; setData dismisses it again when the reply arrives.
                if (waitDialog != null)
                    waitDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Always reports itself active; returns null for user live data, current post and
                // container.
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity()
            {
                return activity;
            }
        });
    }


    /**
     * Fills the account row with name, formatted number and balance; a null record leaves the row
     * unchanged.
     */
    private void displayRecord(MedicalRecord obj)
    {
        if (obj != null)
        {
            billName.setText(obj.getName());
            billDetail.setText(App.component.clock().formatAccountNumber(obj.getNumber()));
            // Writes the balance into the saldo view by id through the decor view, using the theme
            // text colour read in initViews.
            App.component.clock().setAmountText(obj.getBalance(),obj.getCurrency(),textColor,false,activity.getWindow().getDecorView(), R.id.zamawianie_karty_rachunek_change_saldo);
        }
    }


    /**
     * Renders a cart: the account row for the order's account id, one or two card tiles, the
     * joined address and the switch state.
     */
    private void showCart(Cart cart)
    {
        //record
        List<MedicalRecord> records = App.component.app().findActiveItem().getAccounts();
        // Shows the first account whose id matches the order's account id, ignoring case; when
        // none matches, the row keeps its previous content.
        for (MedicalRecord rec : records)
        {
            if (activity.getOrder().getAccountId().equalsIgnoreCase(rec.getId()))
            {
                displayRecord(rec);
                break;
            }
        }

        // Both tiles start hidden so a cart with one variant does not leave a second tile from an
        // earlier cart on screen.
        type1Card.setVisibility(View.GONE);
        type2Card.setVisibility(View.GONE);

        // A cart without photos ends in the data-problem alert below instead of drawing anything.
        if (cart.getPhotos().size() > 0)
        {
            //karta
            if (cart.getPhotos().size() >= 1)
            {
                type1Card.setVisibility(View.VISIBLE);
                // Active variant gets a 5 px accent border with its arrow and description shown;
                // inactive gets a 5 px border of colour 0 (transparent) with both hidden.
                if (cart.getPhotos().get(0).isActive())
                {
                    ((GradientDrawable)type1Item.getBackground()).setStroke(5,
                            ThemeColors.getInstance().getAccentColor());
                    type1Arrow.setVisibility(View.VISIBLE);
                    type1Desc.setVisibility(View.VISIBLE);
                }
                else
                {
                    ((GradientDrawable)type1Item.getBackground()).setStroke(5,0);
                    type1Arrow.setVisibility(View.GONE);
                    type1Desc.setVisibility(View.GONE);
                }
                // Fixes the thumbnail at 70 x 44 dp before the bitmap is set.
                ConstraintLayout.LayoutParams para = (ConstraintLayout.LayoutParams)type1Image.getLayoutParams();
                para.height = AppUtils.dpToPx(44);
                para.width = AppUtils.dpToPx(70);
                type1Image.setLayoutParams(para);

                // The photo's currency field is decoded as Base64 image data; a blank value keeps
                // the layout's image, and a decode failure is swallowed.
                if (!cart.getPhotos().get(0).getCurrency().trim().equalsIgnoreCase(""))
                {
                    try {
                        byte[] encodedString = Base64.decode(cart.getPhotos().get(0).getCurrency(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(encodedString, 0, encodedString.length);
                        type1Image.setImageBitmap(AppUtils.roundBitmapCorners(bitmap));
                    } catch (Exception e) {

                    }
                }

                type1Name.setText(cart.getPhotos().get(0).getAccountName());
                type1Desc.setText(cart.getPhotos().get(0).getBalance());

                // Selecting tile one marks photo 0 active in the shared order and, when a second
                // variant exists, clears photo 1 and its highlight, so at most one of the two
                // stays active.
                type1Card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((GradientDrawable)type1Item.getBackground()).setStroke(5,
                                ThemeColors.getInstance().getAccentColor());
                        type1Arrow.setVisibility(View.VISIBLE);
                        type1Desc.setVisibility(View.VISIBLE);
                        activity.getOrder().getPhotos().get(0).setActive(true);

                        if (cart.getPhotos().size() >= 2)
                        {
                            ((GradientDrawable)type2Item.getBackground()).setStroke(5,0);
                            type2Arrow.setVisibility(View.GONE);
                            type2Desc.setVisibility(View.GONE);
                            activity.getOrder().getPhotos().get(1).setActive(false);
                        }
                    }
                });
            }


            // Tile two is drawn only when at least two photos exist; entries past index 1 are not
            // shown.
            if (cart.getPhotos().size() >= 2)
            {
                type2Card.setVisibility(View.VISIBLE);
                if (cart.getPhotos().get(1).isActive())
                {
                    ((GradientDrawable)type2Item.getBackground()).setStroke(5,
                            ThemeColors.getInstance().getAccentColor());
                    type2Arrow.setVisibility(View.VISIBLE);
                    type2Desc.setVisibility(View.VISIBLE);
                }
                else
                {
                    ((GradientDrawable)type2Item.getBackground()).setStroke(5,0);
                    type2Arrow.setVisibility(View.GONE);
                    type2Desc.setVisibility(View.GONE);
                }
                ConstraintLayout.LayoutParams para = (ConstraintLayout.LayoutParams)type2Image.getLayoutParams();
                para.height = AppUtils.dpToPx(44);
                para.width = AppUtils.dpToPx(70);
                type2Image.setLayoutParams(para);

                if (!cart.getPhotos().get(1).getCurrency().trim().equalsIgnoreCase(""))
                {
                    try {
                        byte[] encodedString = Base64.decode(cart.getPhotos().get(1).getCurrency(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(encodedString, 0, encodedString.length);
                        type2Image.setImageBitmap(AppUtils.roundBitmapCorners(bitmap));
                    } catch (Exception e) {

                    }
                }

                type2Name.setText(cart.getPhotos().get(1).getAccountName());
                type2Desc.setText(cart.getPhotos().get(1).getBalance());

                // Mirror of tile one: highlights tile two, clears tile one, and sets photo 1
                // active and photo 0 inactive in the shared order.
                type2Card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((GradientDrawable)type1Item.getBackground()).setStroke(5,0);
                        ((GradientDrawable)type2Item.getBackground()).setStroke(5,
                                ThemeColors.getInstance().getAccentColor());
                        type1Arrow.setVisibility(View.GONE);
                        type1Desc.setVisibility(View.GONE);
                        type2Arrow.setVisibility(View.VISIBLE);
                        type2Desc.setVisibility(View.VISIBLE);

                        activity.getOrder().getPhotos().get(0).setActive(false);
                        activity.getOrder().getPhotos().get(1).setActive(true);
                    }
                });
            }

            // Joins hint, tag, label and caption, then appends "/" and note when the note is not
            // blank; e.g. A, B, C, D and note E give "A B, C D/E".
            String addr = cart.getHint() + " " +
                    cart.getTag() + ", " +
                    cart.getLabel() + " " +
                    cart.getCaption();

            if (!cart.getNote().trim().equalsIgnoreCase(""))
            {
                addr += "/" + cart.getNote();
            }

            addressText.setText(addr);
            // Restores the switch from the order's ready flag, which the click handlers save
            // before every navigation.
            threeDsSwitch.setChecked(cart.isReady());
        }
        else
        {
            // No photos: the alert is shown only if none is already visible, and its dismissal
            // finishes the activity.
            if (alertDialog == null || !alertDialog.isShowing())
            {
                alertDialog = AppUtils.createAlertDialog(buildMessageDialog(getString(R.string.problem_pob_dane)));
                activity.styleDialog(alertDialog);
                return;
            }
        }
    }

    /**
     * Builds a one-button alert titled with the upper-cased warning string in Polish locale; only
     * dismissal acts, by finishing the activity, so callers use it for problems that end the flow.
     */
    private ConfirmDialogParams buildMessageDialog(String text)
    {
        dialogParams = new ConfirmDialogParams(activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text, getString(android.R.string.ok),"",
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true,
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
                    public void onDismiss()
                    {
                        activity.finish();
                    }
                });

        return dialogParams;
    }


    private void closeActivity(View view)
    {
        activity.finish();
    }


    /**
     * Binds and styles every view; must run before loadSelection and setClickListeners, which use
     * these fields.
     */
    private void initViews(View view)
    {
        // Looks up the nav host by id in the activity, so the host fragment must already be in the
        // activity's layout.
        navController = Navigation.findNavController(activity, R.id.zamawianie_karty_nav_host_fragment);

        waitDialog = new WaitDialog(activity,
                App.component.clock().resolveThemeResId(activity));

        // Kept only so onStop can dismiss it.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        // Falls back to LightTheme when resolving the user's theme throws.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e)
        {

        }

        // Reads the text2pom attribute from the resolved theme as a string colour; the TypedArray
        // is recycled right after the read.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);

        setupToolbar();

        billItem = view.findViewById(R.id.zamawianie_karty_rachunek_change_item);
        ((GradientDrawable)billItem.getBackground()).setStroke(3,
                ThemeColors.getInstance().getAccentColor());
        billName = view.findViewById(R.id.zamawianie_karty_rachunek_change_nazwa);
        billDetail = view.findViewById(R.id.zamawianie_karty_rachunek_change_dekret);
        billAmount = view.findViewById(R.id.zamawianie_karty_rachunek_change_saldo);
        billFrame = view.findViewById(R.id.zamawianie_karty_rachunek_change_frame);
        billArrow = view.findViewById(R.id.zamawianie_karty_rachunek_change_image);
        DrawableCompat.setTint(billArrow.getDrawable(),
                ThemeColors.getInstance().getAccentColor());

        type1Card = view.findViewById(R.id.zamawianie_karty_typ1);
        // Both variant tiles stay hidden until showCart has a cart to draw.
        type1Card.setVisibility(View.GONE);
        type1Item = view.findViewById(R.id.zamawianie_karty_typ1_item);
        type1Image = view.findViewById(R.id.zamawianie_karty_typ1_image);
        type1Name = view.findViewById(R.id.zamawianie_karty_typ1_name);
        type1Arrow = view.findViewById(R.id.zamawianie_karty_typ1_strzalka);
        DrawableCompat.setTint(type1Arrow.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        type1Desc = view.findViewById(R.id.zamawianie_karty_typ1_opis);

        type2Card = view.findViewById(R.id.zamawianie_karty_typ2);
        type2Card.setVisibility(View.GONE);
        type2Item = view.findViewById(R.id.zamawianie_karty_typ2_item);
        type2Image = view.findViewById(R.id.zamawianie_karty_typ2_image);
        type2Name = view.findViewById(R.id.zamawianie_karty_typ2_name);
        type2Arrow = view.findViewById(R.id.zamawianie_karty_typ2_strzalka);
        DrawableCompat.setTint(type2Arrow.getDrawable(),
                ThemeColors.getInstance().getAccentColor());
        type2Desc = view.findViewById(R.id.zamawianie_karty_typ2_opis);

        addressText = view.findViewById(R.id.zamawianie_karty_adres);
        addressChangeText = view.findViewById(R.id.zamawianie_karty_adres_zmien);
        addressChangeText.setTextColor(ThemeColors.getInstance().getAccentColor());

        threeDsSwitch = view.findViewById(R.id.zamawianie_karty_3ds_switch);
        // Defaults to on; showCart overwrites it with the order's ready flag.
        threeDsSwitch.setChecked(true);

        mainButton = view.findViewById(R.id.zamawianie_karty_main_button);
    }


    /**
     * Chooses what to draw first: with no order yet it takes the first active account of type "RA"
     * and loads its cart; otherwise it redraws the order already in the activity without loading
     * again.
     */
    private void loadSelection()
    {
        if (activity.getOrder() == null)
        {
            //bierzemy pierwsze konto
            MedicalRecord record = null;
            List<MedicalRecord> records = App.component.app().findActiveItem().getAccounts();
            for (MedicalRecord rec : records)
            {
                // Type is compared ignoring case, and only active accounts count; the first match
                // wins.
                if (rec.getType().equalsIgnoreCase("RA"))
                {
                    if (rec.isActive())
                    {
                        record = rec;
                        selectedRecord = record;
                        break;
                    }
                }
            }

            if (record != null)
            {
                type1Card.setVisibility(View.GONE);
                type2Card.setVisibility(View.GONE);

                loadCard(record.getId());
            }
            else
            {
                // No usable account ends the whole flow.
                activity.finish();
            }

            // Also runs after finish; with a null record displayRecord does nothing.
            displayRecord(record);

        }
        else
        {
            //lecimy na karce
            showCart(activity.getOrder());
        }
    }


    /**
     * Builds a two-button alert for a too-long address: the positive button saves the switch into
     * the order and opens the address fragment, the other button and dismissal do nothing.
     */
    private ConfirmDialogParams buildAddressDialog(String text)
    {
        dialogParams = new ConfirmDialogParams(activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text, getString(R.string.zmien_adres_wysylki_karty), getString(R.string.zamknij),
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        //navigate
                        try {
                            // Navigation happens only when an order exists; any navigation failure
                            // is printed and ignored.
                            if (activity.getOrder() != null)
                            {
                                activity.getOrder().setReady(threeDsSwitch.isChecked());
                                navController.navigate(R
                                        .id.action_zamawianieKartyMainFragment_to_zamawianieKartyAdresFragment);
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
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

        return dialogParams;
    }


    private void setClickListeners()
    {
        // Opens account selection with extra "wyk" set to "zamawianie_karty"; the reply arrives in
        // onActivityResult under request code 9004.
        billItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        getActivity(), ChooseBillActivity.class
                );
                intent.putExtra("wyk", "zamawianie_karty");
                startActivityForResult(intent, 9004);
            }
        });

        addressChangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.getOrder() != null)
                {
                    // Saves the switch into the order before leaving so showCart can restore it
                    // when this screen is drawn again.
                    activity.getOrder().setReady(threeDsSwitch.isChecked());
                    navController.navigate(R
                            .id.action_zamawianieKartyMainFragment_to_zamawianieKartyAdresFragment);
                }
            }
        });


        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Proceeds to the details fragment only with an order present and an address that
                // passes validateAddress; otherwise the tap does nothing or shows the address
                // alert.
                if (activity.getOrder() != null)
                {
                    if (validateAddress())
                    {
                        activity.getOrder().setReady(threeDsSwitch.isChecked());
                        navController.navigate(R
                                .id.action_zamawianieKartyMainFragment_to_zamawianieKartySzczegolyFragment);
                    }
                }

            }
        });
    }

    /**
     * Builds the street line from trimmed label and caption plus "/note" when the note is not
     * blank; hint and tag are not part of it.
     */
    private String buildAddressString()
    {
        String addr = activity.getOrder().getLabel().trim() + " " +
                activity.getOrder().getCaption().trim();

        if (!activity.getOrder().getNote().trim().equalsIgnoreCase(""))
        {
            addr += "/" +
                    activity.getOrder().getNote().trim();
        }

        return addr;
    }

    /**
     * Rejects the address when the trimmed line from buildAddressString exceeds 30 characters;
     * e.g. a 20-character label, 8-character caption and 3-character note give 20+1+8+1+3 = 33, so
     * the alert offering an address change appears and false is returned.
     */
    private boolean validateAddress()
    {
        boolean valid = true;

        String addr = buildAddressString();

        if (addr.trim().length() > 30)
        {
            valid = false;

            // Returns false even when an alert is already showing; only the second dialog is
            // skipped.
            if (alertDialog == null || !alertDialog.isShowing())
            {
                alertDialog = AppUtils.createAlertDialog(buildAddressDialog(getString(R.string.adres_dlugi2)));
                activity.styleDialog(alertDialog);
            }
        }

        return valid;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates without attaching; all binding happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_zamawianie_karty_main, container, false);
    }


    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only request 9004 with result code 1 and non-null data is handled; other results leave
        // the screen as it was.
        if (reqCode == 9004)
        {
            if (resCode == 1)
            {
                if (data != null)
                {
                    try {
                        // requireNonNull throws on missing extras, and that is swallowed along
                        // with any parcel error, so a bad reply changes nothing.
                        selectedRecord = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                        if (selectedRecord != null)
                        {
                            displayRecord(selectedRecord);
                            // Hides both tiles while the new account's cart loads, so variants of
                            // the previous account are not offered for it.
                            type1Card.setVisibility(View.GONE);
                            type2Card.setVisibility(View.GONE);
                            loadCard(selectedRecord.getId());
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The order of the calls below matters: the activity cast feeds initViews, initViews binds
        // the views loadSelection draws into, and listeners are wired last.
        super.onViewCreated(v, savedInstanceState);
        rootView = v;
        activity = (ZamawianieKartyActivity)getActivity();
        initViews(rootView);
        loadSelection();
        setClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    /**
     * Dismisses the progress dialog created in initViews whenever the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        progressDialog.dismiss();
    }
}
